package com.jalvator.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.unity3d.player.UnityPlayer;

/**
 * Observer for android activity. Forwards activity callbacks to FacebookApi and stores request urls received with intents.
 */
public class ActivityObserver {
    private static final String SECTION = "social_data";
    private static final String REQUEST_KEY = "facebook_request_url";
    private static final String TAG = ActivityObserver.class.getSimpleName();
    private static boolean mLogEnabled = false;
    private static FacebookApi mFacebookApi = null;

    public static void setLogEnabled(boolean value) {
        mLogEnabled = value;
    }

    /**
     * @return returns initialized and ready to use FacebookApi
     */
    public static FacebookApi getFacebookApi() {
        logDebug("getFacebookApi");
        // Stays null until onCreate has run with a non-null activity, so callers must handle a
        // null result.
        if (mFacebookApi != null) {
            return mFacebookApi;
        } else {
            logError("getFacebookApi: FacebookApi is not initialized");
        }
        return mFacebookApi;
    }

    /**
     * Requests url, which was passed to the application with an intent.
     *
     * @return returns url or null. After return deletes request url.
     */
    public static String getRequestUrl() {
        // Read-once: a stored url is removed as soon as it is returned, so a second call returns
        // null until another intent stores a new one.
        logDebug("getRequestUrl");
        String urlString = null;
        Activity activity = getActivity();
        if (activity == null) return urlString;
        SharedPreferences sp = activity.getSharedPreferences(SECTION, Context.MODE_PRIVATE);
        urlString = sp.getString(REQUEST_KEY, null);
        logDebug("getRequestUrl: request url = " + urlString);
        if (urlString != null) {
            // commit() writes synchronously, so the removal is on disk before the url is handed
            // back.
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(REQUEST_KEY);
            editor.commit();
            logDebug("getRequestUrl: request url deleted");
        }
        return urlString;
    }

    /**
     * Should be called in activities's onCreate method
     *
     * @param savedInstanceState activity.getSavedInstanceState()
     */
    public static void onCreate(Bundle savedInstanceState) {
        logDebug("onCreate: savedInstanceState = " + savedInstanceState);
        Activity activity = getActivity();
        if (activity == null) return;
        Intent intent = activity.getIntent();
        logDebug("onCreate: intent = " + intent);
        logDebug("onCreate: intent.getExtras() = " + intent.getExtras());
        logDebug("onCreate: intent.getData() = " + intent.getData());
        // The intent is stored before FacebookApi exists, so a launch url is kept even if Facebook
        // setup fails later.
        processIntent(intent);

        logDebug("onCreate: initialize FacebookApi");
        // Only the first onCreate creates the instance; later calls, e.g. after activity
        // recreation, keep the first instance and its first saved state.
        if (mFacebookApi == null) {
            mFacebookApi = new FacebookApi(getActivity(), savedInstanceState, new FacebookEventListener());
        }
    }

    /**
     * Should be called in activities's onNewIntent method.
     *
     * @param intent newIntent which is received from base
     */
    public static void onNewIntent(Intent intent) {
        logDebug("onNewIntent: intent = " + intent);
        processIntent(intent);
    }

    /**
     * Should be called in activities's onStart method.
     */
    public static void onStart() {
        logDebug("onStart");
        if (mFacebookApi != null) {
            mFacebookApi.onStart(getActivity());
        } else {
            logError("onStart: FacebookApi is not initialized");
        }
    }

    /**
     * Should be called in activities's onResume method.
     */
    public static void onResume() {
        logDebug("onResume");
        // Uses UnityPlayer.currentActivity directly instead of getActivity(), so a missing
        // activity is not logged here.
        AppEventsLogger.activateApp(UnityPlayer.currentActivity);
    }

    /**
     * Should be called in activities's onPause method.
     */
    public static void onPause() {
        logDebug("onPause");
        AppEventsLogger.deactivateApp(UnityPlayer.currentActivity);
    }

    /**
     * Should be called in activities's onStop method.
     */
    public static void onStop() {
        logDebug("onStop");
        if (mFacebookApi != null) {
            mFacebookApi.onStop();
        } else {
            logError("onStop: FacebookApi is not initialized");
        }
    }

    /**
     * Should be called in activities's onActivityResult method.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("onActivityResult");
        if (mFacebookApi != null) {
            mFacebookApi.onActivityResult(requestCode, resultCode, data);
        } else {
            logError("onActivityResult: FacebookApi is not initialized");
        }
    }

    /**
     * Should be called in activities's onSaveInstanceState method.
     */
    public static void onSaveInstanceState(Bundle outState) {
        logDebug("onSaveInstanceState");
        if (mFacebookApi != null) {
            mFacebookApi.onSaveInstanceState(outState);
        } else {
            logError("onSaveInstanceState: FacebookApi is not initialized");
        }
    }

    /**
     * Processes intent and checks if request url exits. If request url exists than url is stored.
     */
    private static void processIntent(Intent intent) {
        logDebug("processIntent: intent = " + intent);
        // A null intent or one without data leaves any earlier unread url in place.
        if (intent == null) {
            logError("processIntent: intent is null");
            return;
        }
        Activity activity = getActivity();
        if (activity == null)
            return;
        Uri uri = intent.getData();
        if (uri == null) {
            logDebug("processIntent: target url not found");
            return;
        }
        // Overwrites any earlier url that getRequestUrl has not read yet; only the latest one
        // survives.
        String targetUrl = uri.toString();
        logDebug("processIntent: targetUrl = " + targetUrl);
        SharedPreferences.Editor editor = activity.getSharedPreferences(SECTION, Context.MODE_PRIVATE).edit();
        editor.putString(REQUEST_KEY, targetUrl);
        editor.commit();
    }

    /**
     * @return returns currentActivity of UnityPlayer
     */
    private static Activity getActivity() {
        logDebug("getActivity");
        Activity currentActivity = null;
        // Errors thrown while reading UnityPlayer, such as linkage errors, are printed and turn
        // into a null result instead of propagating.
        try {
            if (UnityPlayer.currentActivity == null) {
                logError("getActivity: currentActivity is null");
            }
            currentActivity = UnityPlayer.currentActivity;
        } catch (Error e) {
            e.printStackTrace();
        }
        return currentActivity;
    }

    /**
     * Debug output is gated by a static flag that FacebookApi.setLogEnabled also sets.
     */
    private static void logDebug(String text) {
        if (mLogEnabled) {
            Log.d(TAG, text);
        }
    }

    /**
     * Errors are logged whether or not logging is enabled.
     */
    private static void logError(String text) {
        Log.e(TAG, text);
    }
}
