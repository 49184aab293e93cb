/*
 * Forwards activity start and stop events to EasyTracker, using whatever activity UnityPlayer
 * currently holds. getActivity logs an error when that activity is null but still returns it. It
 * returns null if reading it throws an Error. Debug messages appear only after
 * setLogEnabled(true), while errors are always logged.
 */
package com.jalvator.google.analytics;

import android.app.Activity;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.unity3d.player.UnityPlayer;

public class ActivityObserver
{
    private static final String TAG = ActivityObserver.class.getSimpleName();
    private static boolean mLogEnabled = false;

    public static void setLogEnabled(boolean mLogEnabled)
    {
        ActivityObserver.mLogEnabled = mLogEnabled;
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
            activity = UnityPlayer.currentActivity;
        }
        catch (Error err)
        {
            err.printStackTrace();
        }
        return activity;
    }

    public static void onStart()
    {
          // getActivity runs twice here, once for the tracker instance and once for the start
          // call, so with logging on each call writes two debug lines.
          EasyTracker.getInstance(getActivity()).activityStart(getActivity());
    }

    public static void onStop()
    {
          // Mirrors onStart, so it should be called on the same activity that onStart was called
          // on.
          EasyTracker.getInstance(getActivity()).activityStop(getActivity());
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
