/*
 * Turns billing results into JSON strings and sends them to Unity through the inherited invoke,
 * addressed by receiver names that start with defaults and can be replaced by the setters. Every
 * purchase is encoded the same way: an object whose "check" is the purchase's original JSON in
 * URL-safe, unwrapped Base64 and whose "signature" is the purchase signature. If building the JSON
 * throws a JSONException, the trace is printed and whatever was built so far is still sent.
 */
package com.jalvator.google.billing;

import android.util.Base64;

import com.jalvator.common.UnityCallback;
import com.jalvator.google.billing.util.IabResult;
import com.jalvator.google.billing.util.Purchase;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IabCallback extends UnityCallback
{
    /**
     * These names choose the Unity-side receiver for each event; a setter called before the event
     * changes where it is delivered.
     */
    private String mBillingSupportedCallback = "OnBillingSupported";
    private String mIabServiceDisconnectedCallback = "OnIabServiceDisconnected";
    private String mInventoryReceivedCallback = "OnInventoryReceived";
    private String mPurchaseFinishedCallback = "OnPurchaseFinished";
    private String mConsumingFinishedCallback = "OnConsumingFinished";
    private String mConsumingFinishedArrayCallback = "OnConsumingFinishedArray";


    public IabCallback()
    {
        super();
        // Overwrites the TAG inherited from UnityCallback so base-class log lines carry this
        // class's name.
        TAG = IabCallback.class.getSimpleName();
    }

    public void setBillingSupportedCallback(String billingSupportedCallback)
    {
        this.mBillingSupportedCallback = billingSupportedCallback;
    }

    public void setIabServiceDisconnectedCallback(String iabServiceDisconnectedCallback)
    {
        this.mIabServiceDisconnectedCallback = iabServiceDisconnectedCallback;
    }

    public void setInventoryReceivedCallback(String inventoryReceivedCallback)
    {
        this.mInventoryReceivedCallback = inventoryReceivedCallback;
    }

    public void setPurchaseFinishedCallback(String purchaseFinishedCallback)
    {
        this.mPurchaseFinishedCallback = purchaseFinishedCallback;
    }

    public void setConsumingFinishedCallback(String consumingFinishedCallback)
    {
        this.mConsumingFinishedCallback = consumingFinishedCallback;
    }

    public void setConsumingFinishedArrayCallback(String consumingFinishedArrayCallback)
    {
        this.mConsumingFinishedArrayCallback = consumingFinishedArrayCallback;
    }

    void billingSupported(boolean isBillingSupported)
    {
        JSONObject jResult = new JSONObject();
        try
        {
            // The payload is {"billingSupported":true} or {"billingSupported":false}.
            jResult.put("billingSupported", isBillingSupported);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        invoke(mBillingSupportedCallback, jResult.toString());
    }

    void iabServiceDisconnected()
    {
        // This event carries no message argument, only the receiver name.
        invoke(mIabServiceDisconnectedCallback);
    }

    /**
     * Builds {"statusCode":N,"orders":[{"check":...,"signature":...},...]}, one entry per purchase
     * in list order; an empty list gives "orders":[].
     */
    void inventoryReceived(IabResult result, List<Purchase> inventory)
    {
        JSONObject jResult = new JSONObject();
        try
        {
            jResult.put("statusCode", result.getResponse());
            JSONArray jPurchases = new JSONArray();
            for (Purchase purchase : inventory)
            {
                JSONObject jPurchase = new JSONObject();
                // URL_SAFE uses '-' and '_' instead of '+' and '/'. NO_WRAP omits line breaks, so
                // the whole encoding stays one JSON string value; getBytes uses the platform
                // default charset.
                jPurchase.put("check", Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
                jPurchase.put("signature", purchase.getSignature());
                jPurchases.put(jPurchase);
            }
            jResult.put("orders", jPurchases);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        invoke(mInventoryReceivedCallback, jResult.toString());
    }

    void purchaseFinished(IabResult result, Purchase purchase)
    {
        JSONObject jResult = new JSONObject();
        try
        {
            jResult.put("statusCode", result.getResponse());
            // On a failed or cancelled purchase the purchase may be null, and the "order" key is
            // then left out, leaving only "statusCode".
            if (purchase != null)
            {
                JSONObject jPurchase = new JSONObject();
                jPurchase.put("check", Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
                jPurchase.put("signature", purchase.getSignature());
                jResult.put("order", jPurchase);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        invoke(mPurchaseFinishedCallback, jResult.toString());
    }

    /**
     * Unlike purchaseFinished, this method has no null check, so purchase must be non-null.
     */
    void consumingFinished(IabResult result, Purchase purchase)
    {
        JSONObject jResult = new JSONObject();
        try
        {
            jResult.put("statusCode", result.getResponse());
            JSONObject jPurchase = new JSONObject();
            jPurchase.put("check", Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
            jPurchase.put("signature", purchase.getSignature());
            jResult.put("order", jPurchase);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        invoke(mConsumingFinishedCallback, jResult.toString());
    }

    /**
     * Pairs results and purchases by position: the first result goes with the first purchase, and
     * so on. The results list must have at least as many entries as purchases, or iR.next() throws
     * NoSuchElementException.
     */
    void consumingFinished(List<IabResult> result, List<Purchase> purchases)
    {
        JSONArray jResult = new JSONArray();
        try
        {
            final Iterator<IabResult> iR = result.iterator();
            for (Purchase purchase : purchases)
            {
                IabResult r = iR.next();
                JSONObject jTxResult = new JSONObject();
                jTxResult.put("statusCode", r.getResponse());
                JSONObject jPurchase = new JSONObject();
                jPurchase.put("check", Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
                jPurchase.put("signature", purchase.getSignature());
                jTxResult.put("order", jPurchase);
                // The final payload is a JSON array of {"statusCode","order"} objects, one per
                // consumed purchase, in list order.
                jResult.put(jTxResult);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        invoke(mConsumingFinishedArrayCallback, jResult.toString());
    }
}
