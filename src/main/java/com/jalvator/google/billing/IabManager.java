/*
 * Wraps IabHelper for a Unity caller that refers to purchases only by token. It keeps an in-memory
 * map from token to Purchase, which inventory queries and successful purchases fill and successful
 * consumption empties. Each asynchronous helper call finishes in one of the listener fields, which
 * updates the map and then reports to Unity through IabCallback. Consuming therefore only works
 * for tokens seen earlier from queryInventory or a completed purchase in this instance.
 */
package com.jalvator.google.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.jalvator.google.billing.util.IabHelper;
import com.jalvator.google.billing.util.IabResult;
import com.jalvator.google.billing.util.Inventory;
import com.jalvator.google.billing.util.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class IabManager
{
    private final static String TAG = IabManager.class.getSimpleName();
    private Activity mActivity = null;
    private boolean logEnabled = false;
    /**
     * Keyed by purchase token; a token seen again overwrites its earlier entry.
     */
    private HashMap<String, Purchase> mInventory = new HashMap<String, Purchase>();
    private IabCallback mBillingCallback = new IabCallback();
    /**
     * The request code the purchase flow is launched with, so the resulting activity result can be
     * told apart from others passed to handleActivityResult.
     */
    private static final int RC_REQUEST = 10001;
    private IabHelper mIabHelper;

    public IabManager(Activity activity)
    {
        mActivity = activity;
        logDebug("IabManager: construct IabHelper");
        // new Handler() binds to the Looper of the thread running this constructor, so it must be
        // a thread with a Looper, such as the UI thread.
        mIabHelper = new IabHelper(mActivity, new Handler());
    }

    public IabCallback getBillingCallback()
    {
        return mBillingCallback;
    }

    public void setLogEnabled(boolean isEnable)
    {
        // Logged before the flag changes, so this line appears only if logging was already on.
        logDebug("setLogEnabled: isEnable = " + isEnable);
        logEnabled = isEnable;
        mIabHelper.enableDebugLogging(logEnabled);
        mBillingCallback.setLogEnabled(logEnabled);
    }

    public void checkBillingSupported()
    {
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            @Override
            public void onIabSetupFinished(IabResult result)
            {
                logDebug("Setup finished.");
                // Unity learns the setup outcome first; the log lines below are local only.
                mBillingCallback.billingSupported(result.isSuccess());
                if (!result.isSuccess())
                {
                    logError("checkBillingSupported.onIabSetupFinished: Problem setting up in-app billing: result = " + result);
                }
                else
                {
                    logDebug("checkBillingSupported.onIabSetupFinished: Setup successful.");
                }
            }

            @Override
            public void onIabServiceDisconnected()
            {
                logDebug("checkBillingSupported.onIabServiceDisconnected");
                mBillingCallback.iabServiceDisconnected();
            }
        });
    }

    public void queryInventory()
    {
        logDebug("queryInventory: Querying inventory");
        mIabHelper.queryInventoryAsync(false, mGotInventoryListener);
    }

    public void launchPurchaseFlow(String productId, String developerPayload)
    {
        logDebug("launchPurchaseFlow: sku = " + productId + ", developerPayload = " + developerPayload);
        mIabHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
    }

    public String getSkuDetails(String productId)
    {
        logDebug("getSkuDetails: sku = " + productId);
        // Runs synchronously on the calling thread and returns the helper's string unchanged.
        String details = mIabHelper.querySkuDetails(productId);
        logDebug("getSkuDetails: detailsJson = " + details);
        return details;
    }

    public String getPurchaseCheck(String purchaseToken)
    {
        logDebug("getPurchaseCheck: purchaseToken = " + purchaseToken);
        // Only tokens from an earlier inventory query or successful purchase are found; otherwise
        // null is returned, and the warning shows only when logging is enabled.
        Purchase p = mInventory.get(purchaseToken);
        String check = null;
        if (p != null)
        {
            check = p.getOriginalJson();
            logDebug("getPurchaseCheck: purchase found: " + check);
        }
        else
        {
            logWarning("getPurchaseCheck: purchase not found");
        }
        return check;
    }

    /**
     *  Start purchase consumption workflow.
     *  @param token - purchase token
     */
    public void consumePurchase(String token)
    {
        logDebug("consumePurchase: token = " + token);
        Purchase p = mInventory.get(token);
        // An unknown token is silently ignored, and no callback reaches Unity.
        if (p != null)
        {
            mIabHelper.consumeAsync(p, mConsumeFinishedListener);
        }
    }

    /**
     *  Start multiple purchase consumption workflow.
     *  @param tokensJson - JSON array of tokens
     */
    public void consumePurchaseArray(String tokensJson)
    {
        logDebug("consumePurchaseArray: tokens = " + tokensJson);
        List<Purchase> purchases = new ArrayList<Purchase>();
        try
        {
            JSONArray jArray = new JSONArray(tokensJson);
            // For example, given ["a","b"] where only "a" is in the map, one purchase is consumed
            // and "b" is skipped.
            for( int i = 0; i < jArray.length(); i++ )
            {
                // jArray.get returns an Object; a non-string entry such as a number never equals a
                // String key, so it is skipped.
                Object token = jArray.get(i);
                Purchase p = mInventory.get(token);
                if (p != null)
                {
                    purchases.add(p);
                }
            }
        }
        catch (JSONException e)
        {
            // A malformed array throws in the JSONArray constructor, leaving the list empty so
            // nothing is consumed.
            e.printStackTrace();
        }
        // The helper is not called when no token matched, so Unity gets no array callback in that
        // case.
        if (!purchases.isEmpty())
        {
            mIabHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        logDebug("handleActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
        return mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void dispose()
    {
        logDebug("dispose: Destroying helper.");
        // After dispose, the helper is null, so no other method that uses it may be called on this
        // instance.
        if (mIabHelper != null)
        {
            mIabHelper.dispose();
            mIabHelper = null;
        }
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            logDebug("onQueryInventoryFinished: result = " + result + ", inventory = " + inventory);
            // A failed query is only logged; Unity receives no inventory callback.
            if (result.isFailure())
            {
                logError("onQueryInventoryFinished: Failed to query inventory: result = " + result);
            }
            else
            {
                // Entries from earlier queries are not cleared, only added to or overwritten.
                for (Purchase p : inventory.getAllPurchases())
                {
                    mInventory.put(p.getToken(), p);
                }
                List<Purchase> restoredPurchases = inventory.getAllPurchases();
                mBillingCallback.inventoryReceived(result, restoredPurchases);
                logDebug("onQueryInventoryFinished: Query inventory was successful.");
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            logDebug("onIabPurchaseFinished: result = " + result + ", purchase = " + purchase);
            if (result.isFailure())
            {
                // Both branches send the same callback, and only the log level differs, so
                // cancellations do not appear as errors.
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
                {
                    logDebug("onIabPurchaseFinished: purchasing result = " + result);
                    mBillingCallback.purchaseFinished(result, purchase);
                }
                else
                {
                    logError("onIabPurchaseFinished: purchasing result = " + result);
                    mBillingCallback.purchaseFinished(result, purchase);
                }
                // A failed purchase leaves the token map unchanged.
                return;
            }
            // Storing the purchase lets Unity later consume it or read its check by token.
            mInventory.put(purchase.getToken(), purchase);
            mBillingCallback.purchaseFinished(result, purchase);
            logDebug("onIabPurchaseFinished: Purchase successful.");
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            logDebug("onConsumeFinished: result: " + result + ", purchase: " + purchase);
            // On failure, the token stays in the map so consumption can be retried, but Unity is
            // not notified.
            if (result.isSuccess())
            {
                logDebug("onConsumeFinished: consumption successful");
                mInventory.remove(purchase.getToken());
                mBillingCallback.consumingFinished(result, purchase);
            }
            else
            {
                logError("onConsumeFinished: Error while consuming, result = " + result);
            }
            logDebug("onConsumeFinished: end consumption flow.");
        }
    };

    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener()
    {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
        {
            logDebug("onConsumeMultiFinished");
            // Every purchase is removed whatever its individual result, and Unity then receives
            // each result paired with its purchase.
            for (Purchase purchase : purchases)
            {
                mInventory.remove(purchase.getToken());
            }
            mBillingCallback.consumingFinished(results, purchases);
            logDebug("onConsumeMultiFinished: End consumption flow.");
        }
    };

    private void logDebug(String msg)
    {
        if (logEnabled)
            Log.d(TAG, msg);
    }

    private void logWarning(String msg)
    {
        // Warnings are gated by the flag like debug messages, while errors below are always
        // logged.
        if (logEnabled)
            Log.w(TAG, msg);
    }

    private void logError(String msg)
    {
        Log.e(TAG, msg);
    }

}
