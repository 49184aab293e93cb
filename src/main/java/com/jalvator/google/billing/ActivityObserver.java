/*
 * Ties a single static IabManager to the activity lifecycle. onCreate builds it once from
 * UnityPlayer's current activity, and onActivityResult forwards results to it. onDestroy disposes
 * and clears it, so the next onCreate builds a fresh one. Between onDestroy and the next onCreate,
 * getBillingManager returns null and activity results are dropped.
 */
package com.jalvator.google.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ActivityObserver
{
    private static final String TAG = ActivityObserver.class.getSimpleName();
    private static boolean mLogEnabled = false;
    private static IabManager mBillingManager = null;

    public static void setLogEnabled(boolean mLogEnabled)
    {
        ActivityObserver.mLogEnabled = mLogEnabled;
    }

    public static IabManager getBillingManager()
    {
        return mBillingManager;
    }

    private static Activity getActivity()
    {
        logDebug("getActivity");

        Activity activity = null;
        try
        {
            if (UnityPlayer.currentActivity == null)
            {
                logError("getActivity: currentActivity is null");
            }
            // If currentActivity is null, that null is returned, and IabManager is then
            // constructed with a null activity.
            activity = UnityPlayer.currentActivity;
        }
        catch (Error err)
        {
            err.printStackTrace();
        }
        return activity;
    }

    public static void onCreate(Bundle savedInstanceState)
    {
        // A repeated onCreate keeps the existing manager instead of replacing it, so its token map
        // and callback names survive.
        if (mBillingManager == null)
        {
            mBillingManager = new IabManager(getActivity());
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mBillingManager != null)
        {
            // The boolean from handleActivityResult is discarded, so a result the manager does not
            // handle is simply ignored here.
            mBillingManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onDestroy()
    {
        if (mBillingManager != null)
        {
            mBillingManager.dispose();
            // Clearing the field stops a disposed manager from being reused and lets the next
            // onCreate create a new one.
            mBillingManager = null;
        }
    }

    private static void logDebug(String msg)
    {
        if (mLogEnabled) Log.d(TAG, msg);
    }

    private static void logError(String msg)
    {
        Log.e(TAG, msg);
    }

}
