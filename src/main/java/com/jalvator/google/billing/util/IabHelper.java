/*
 * Binds the store's billing service, keeps it in mService only after it reports in-app billing as
 * supported, and runs purchase queries, the purchase screen, product detail lookups and
 * consumption against it. Every operation first checks mService, so before setup succeeds, after a
 * disconnect, or after dispose it reports IABHELPER_NOT_SET_UP. A purchase spans two calls that
 * share mRequestCode and mPurchaseListener: launchPurchaseFlow records them and starts the screen,
 * and handleActivityResult later matches the screen's result against them. dispose sets mDisposed,
 * which runOnHandler checks when each queued task runs, so no callback fires after it.
 */
package com.jalvator.google.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speaks to the store's in-app billing service (version 3) for this app: binds the service, checks
 * that billing is supported, queries owned purchases and product details, runs the purchase flow
 * and consumes purchases. Every listener is called on the thread of the Handler given to the
 * constructor; the asynchronous operations also make their service calls there, one after another,
 * so their results come in the order they were started. No public key is known, so no signature is
 * verified: purchase JSON and signature are handed on as the store gave them.
 */
public class IabHelper
{
    private static final String TAG = IabHelper.class.getSimpleName();

    // Response codes of the store.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * The helper also reports this code itself when the service can't be bound or the binder gives
     * no interface, so a 3 does not always come from the store.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own codes, for failures the store gave no code for.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    /** The purchase screen was closed with RESULT_CANCELED. */
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * Returned wherever mService is null, which covers before setup, a store that answered other
     * than OK, a lost service and a disposed helper.
     */
    public static final int IABHELPER_NOT_SET_UP = -1008;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The action and the package together pick the store's billing service for bindService in
     * startSetup.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    // Keys of the service's bundles and of the purchase screen's result.
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);

        /** The bound service went away; the helper is not set up until it connects again. */
        void onIabServiceDisconnected();
    }

    public interface QueryInventoryFinishedListener
    {
        /** inventory is null when the query failed. */
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        /** purchase is null when the purchase failed. */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener
    {
        /** results.get(i) belongs to purchases.get(i). */
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * Both bindService and unbindService go through this one context, so the connection is unbound
     * on the context that bound it.
     */
    private final Context mContext;
    private final Handler mHandler;
    private boolean mDebugLog = false;
    /**
     * Read only in runOnHandler and never reset, so once disposed the helper delivers no further
     * callbacks, even after a new startSetup.
     */
    private boolean mDisposed = false;
    /**
     * Identifies the current connection; callbacks of an older connection compare themselves with
     * it and are ignored.
     */
    private ServiceConnection mServiceConn = null;
    /** Set only while the service is connected and supports billing. */
    private IInAppBillingService mService = null;
    /**
     * Together with mPurchaseListener this marks a running purchase flow; a non-null listener
     * means a screen result is awaited for this request code.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    public IabHelper(Context ctx, Handler handler)
    {
        mContext = ctx.getApplicationContext();
        mHandler = handler;
    }

    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }

    /**
     * Binds the store's billing service and checks that it supports in-app billing. The listener
     * hears the result, and later whether the service was lost. A new call replaces an earlier
     * connection.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        logDebug("startSetup");
        // Dropping any earlier connection first also clears mService, so until the new service has
        // answered, every operation reports IABHELPER_NOT_SET_UP.
        unbind();
        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // A connection replaced by a later startSetup, or cleared by unbind, can still be
                // called back; such calls change nothing.
                if (mServiceConn != this)
                {
                    return;
                }
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try
                {
                    // AIDL's asInterface gives null for a null binder, which is treated as billing
                    // unavailable rather than risking a NullPointerException.
                    int response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK)
                    {
                        // mService is set only on OK, so a store answering another code stays
                        // unused and later calls see IABHELPER_NOT_SET_UP.
                        mService = service;
                        result = new IabResult(response, "Setup successful.");
                    }
                    else
                    {
                        result = new IabResult(response, "In-app billing unavailable.");
                    }
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while checking billing support.");
                }
                // Connection callbacks arrive on the main thread; routing the result through the
                // handler keeps the listener on the handler's thread like all other listeners.
                deliverSetup(listener, result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                if (mServiceConn != this)
                {
                    return;
                }
                logDebug("Billing service disconnected.");
                // Operations from now on report IABHELPER_NOT_SET_UP until the system reconnects
                // this same connection and onServiceConnected sets mService again.
                mService = null;
                runOnHandler(new Runnable()
                {
                    public void run()
                    {
                        listener.onIabServiceDisconnected();
                    }
                });
            }
        };
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(STORE_PACKAGE);
        // A false return means no matching service was found; clearing mServiceConn keeps unbind
        // from unbinding a connection that was never bound.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
        {
            mServiceConn = null;
            deliverSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service can't be bound."));
        }
    }

    /**
     * Queries the purchases the user owns. Inventory holds purchases only, so querySkuDetails asks
     * for nothing more; details are read one by one through querySkuDetails(String).
     */
    public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener)
    {
        // Queuing on the handler runs the service calls there, after any operation queued earlier,
        // and delivers the result from the same task.
        runOnHandler(new Runnable()
        {
            public void run()
            {
                // A new inventory per query; since it is handed on only on success, purchases read
                // from earlier pages are dropped when a later page fails.
                Inventory inventory = new Inventory();
                IabResult result = queryPurchases(inventory);
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
            }
        });
    }

    private IabResult queryPurchases(Inventory inventory)
    {
        if (mService == null)
        {
            return notSetUp();
        }
        // Null asks for the first page; each answer may carry a token for the next. Example: the
        // first page returns token "x", the second none, so the loop runs twice and the inventory
        // holds both pages in order.
        String continuationToken = null;
        try
        {
            do
            {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                // A bundle without RESPONSE_CODE counts as OK, see getResponseCode.
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK)
                {
                    return new IabResult(response, "Error querying owned purchases.");
                }
                ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                // Purchases and signatures are paired by index, so lists of different length are
                // rejected as a whole rather than paired wrongly.
                if (data == null || signatures == null || data.size() != signatures.size())
                {
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Owned purchases without data or signatures.");
                }
                for (int i = 0; i < data.size(); i++)
                {
                    // The Purchase constructor parses the JSON; one malformed entry throws
                    // JSONException, caught below, and fails the whole query.
                    inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                }
                continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            }
            while (!TextUtils.isEmpty(continuationToken));
        }
        catch (RemoteException e)
        {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while querying owned purchases.");
        }
        catch (JSONException e)
        {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase JSON: " + e.getMessage());
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory query successful.");
    }

    /**
     * Starts the store's purchase screen for sku from act. Its result must be handed to
     * handleActivityResult; the listener then hears how the purchase ended.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload)
    {
        // Unlike the other operations this calls the service on the caller's thread; only a
        // failure is delivered through the handler.
        logDebug("launchPurchaseFlow: sku = " + sku);
        IabResult failure;
        if (mService == null)
        {
            failure = notSetUp();
        }
        else
        {
            try
            {
                Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
                int response = getResponseCode(buy);
                // Read before the response check; it is only used when the response is OK.
                PendingIntent buyIntent = buy.getParcelable(BUY_INTENT);
                if (response != BILLING_RESPONSE_RESULT_OK)
                {
                    failure = new IabResult(response, "Unable to buy " + sku + ".");
                }
                else if (buyIntent == null)
                {
                    failure = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent for " + sku + ".");
                }
                else
                {
                    // Recorded before the screen starts so handleActivityResult can recognise its
                    // result.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
            }
            catch (RemoteException e)
            {
                failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while asking for a buy intent.");
            }
            catch (IntentSender.SendIntentException e)
            {
                // The listener was stored just before the launch threw; clearing it keeps a later
                // result with this request code from being taken for a running flow.
                mPurchaseListener = null;
                failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to start the purchase screen.");
            }
        }
        // Every failure path ends here, so the listener hears of it asynchronously with a null
        // purchase.
        deliverPurchase(listener, failure, null);
    }

    /**
     * Finishes the purchase flow with the purchase screen's result. Returns false when the result
     * is not the one of a running purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Before any flow mPurchaseListener is null, so every result returns false; after a launch
        // with request code 1001, only a result with code 1001 is taken, and only once.
        if (requestCode != mRequestCode || mPurchaseListener == null)
        {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before delivery, so a second result for the same request returns false.
        mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        // Cancellation is checked before the data, so a cancelled screen reports
        // IABHELPER_USER_CANCELLED whatever extras it carries.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
        }
        else if (resultCode != Activity.RESULT_OK)
        {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result code " + resultCode + ".");
        }
        else if (data == null)
        {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result.");
        }
        else
        {
            // getExtras may be null; getResponseCode reads that as OK, so success then rests on
            // the purchase data and signature checks below.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                result = new IabResult(response, "Purchase failed.");
            }
            else if (purchaseData == null || signature == null)
            {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase result without data or signature.");
            }
            else
            {
                try
                {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
                }
                catch (JSONException e)
                {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase JSON: " + e.getMessage());
                }
            }
        }
        deliverPurchase(listener, result, purchase);
        return true;
    }

    /**
     * Asks the service for the details of one product, on the calling thread. Returns the details
     * JSON, or null when the product is unknown or the query failed.
     */
    public String querySkuDetails(String sku)
    {
        // Runs on the calling thread and blocks on the remote call, unlike the queued operations.
        if (mService == null)
        {
            logError("querySkuDetails: " + notSetUp());
            return null;
        }
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(sku);
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, skus);
        try
        {
            Bundle answer = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            ArrayList<String> details = answer.getStringArrayList(DETAILS_LIST);
            int response = getResponseCode(answer);
            if (response != BILLING_RESPONSE_RESULT_OK || details == null)
            {
                logError("querySkuDetails: no details, response " + response);
                return null;
            }
            // Only the entry whose productId equals sku is returned; optString gives an empty
            // string for a missing productId, so such an entry never matches a non-empty sku, and
            // no match ends in null below.
            for (String json : details)
            {
                if (new JSONObject(json).optString("productId").equals(sku))
                {
                    return json;
                }
            }
        }
        catch (RemoteException e)
        {
            logError("querySkuDetails: RemoteException");
        }
        catch (JSONException e)
        {
            logError("querySkuDetails: bad details JSON: " + e.getMessage());
        }
        return null;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        runOnHandler(new Runnable()
        {
            public void run()
            {
                // consume runs inside the queued task, so the service call happens on the
                // handler's thread and in order with other queued operations.
                listener.onConsumeFinished(purchase, consume(purchase));
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
    {
        runOnHandler(new Runnable()
        {
            public void run()
            {
                // One result per purchase in the same order; a failed consumption does not stop
                // the rest.
                List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases)
                {
                    results.add(consume(purchase));
                }
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    private IabResult consume(Purchase purchase)
    {
        if (mService == null)
        {
            return notSetUp();
        }
        try
        {
            // getToken is null when the purchase JSON had no purchaseToken; it is passed to the
            // service as it is.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            // The store's code is kept unchanged; only the message depends on whether it was OK.
            return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getToken());
        }
        catch (RemoteException e)
        {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming " + purchase.getToken());
        }
    }

    /**
     * Unbinds the service. Listeners of operations still pending are not called any more.
     */
    public void dispose()
    {
        logDebug("dispose");
        // Set before unbinding so tasks already queued on the handler are skipped when they come
        // to run.
        mDisposed = true;
        // With the listener cleared, handleActivityResult returns false for a screen result
        // arriving after dispose.
        mPurchaseListener = null;
        unbind();
    }

    private void unbind()
    {
        if (mServiceConn != null)
        {
            mContext.unbindService(mServiceConn);
            // Cleared so a second unbind, from dispose or startSetup, does not unbind again;
            // mService is cleared even when no connection existed.
            mServiceConn = null;
        }
        mService = null;
    }

    /**
     * The store leaves RESPONSE_CODE out when all went well, and may give it as an int or a long.
     */
    private static int getResponseCode(Bundle bundle)
    {
        // A null bundle or a missing key both count as OK. Example: Integer 7 gives 7, Long 7L
        // gives 7, the String "7" gives IABHELPER_BAD_RESPONSE.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null)
        {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    private static IabResult notSetUp()
    {
        return new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
    }

    private void deliverSetup(final OnIabSetupFinishedListener listener, final IabResult result)
    {
        // Logged at once on the caller's thread; the listener runs later on the handler's thread.
        logDebug("setup: " + result);
        runOnHandler(new Runnable()
        {
            public void run()
            {
                listener.onIabSetupFinished(result);
            }
        });
    }

    private void deliverPurchase(final OnIabPurchaseFinishedListener listener, final IabResult result, final Purchase purchase)
    {
        logDebug("purchase: " + result);
        runOnHandler(new Runnable()
        {
            public void run()
            {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * Every listener call passes through here; mDisposed is checked when the task runs, not when
     * it is posted, so a dispose in between drops it.
     */
    private void runOnHandler(final Runnable task)
    {
        mHandler.post(new Runnable()
        {
            public void run()
            {
                if (!mDisposed)
                {
                    task.run();
                }
            }
        });
    }

    private void logDebug(String msg)
    {
        // Debug messages need enableDebugLogging(true); logError always logs.
        if (mDebugLog)
            Log.d(TAG, msg);
    }

    private void logError(String msg)
    {
        Log.e(TAG, msg);
    }
}
