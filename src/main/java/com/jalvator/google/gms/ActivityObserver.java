package com.jalvator.google.gms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.plus.PlusShare;
import com.unity3d.player.UnityPlayer;

/**
 * Static bridge between the Unity activity and GooglePlayServices. The host activity forwards its
 * lifecycle calls here, so all state is shared across the process.
 */
public class ActivityObserver
{
    private static final String TAG = ActivityObserver.class.getSimpleName();

    /**
     * Only debug output depends on this flag; logError always writes.
     */
    private static boolean mLogEnabled = false;
    /**
     * Stays null until onCreate finds a current activity. The lifecycle forwarders log an error
     * and do nothing while it is null.
     */
    private static GooglePlayServices mGooglePlayServices = null;

    private static final String SECTION = "social_data";
    private static final String REQUEST_KEY = "google_plus_deep_link_id";

    // Public methods

    /**
     * Метод используется для логирования, отключено по умолчанию
     *
     * @param isLogEnabled true для включения логирования, false - иначе
     */
    public static void setLogEnabled(final boolean isLogEnabled)
    {
        mLogEnabled = isLogEnabled;
    }

    /**
     * Возвращает ссылку на класс для работы с сервисами GooglePlay
     *
     * @return объект класса GooglePlayServices
     */
    public static GooglePlayServices getGooglePlayServices()
    {
        logDebug("getGooglePlayServices");

        if (mGooglePlayServices == null)
        {
            logError("getGooglePlayServices: GooglePlayServices is not initialized");
        }

        // Returns null if called before onCreate has run with an activity.
        return mGooglePlayServices;
    }

    /**
     * Получает Id диплинка, сохранённый ранее методом processIntent
     *
     * @return id диплинка или null, если он не был получен ранее методом processIntent
     */
    public static String getDeepLinkId()
    {
        logDebug("getDeepLinkId");

        // The id can be read only once. A stored id is removed after it is read, so a second call
        // returns null until processIntent stores a new one.
        String deepLinkId = null;

        final Activity activity = getActivity();

        if (activity != null)
        {
            final SharedPreferences sp = activity.getSharedPreferences(SECTION, Context.MODE_PRIVATE);
            deepLinkId = sp.getString(REQUEST_KEY, null);

            logDebug("getDeepLinkId: deep link id = " + deepLinkId);

            // если Id диплинка получен, сохранённый Id удаляется

            if (deepLinkId != null)
            {
                final SharedPreferences.Editor editor = sp.edit();
                editor.remove(REQUEST_KEY);
                // commit writes synchronously, so the id is already removed from storage when this
                // method returns.
                editor.commit();

                logDebug("getDeepLinkId: deep link id deleted");
            }
        }

        return deepLinkId;
    }

    // Methods for Activity lifecycle observing

    /**
     * Обработчик жизненного цикла Activity, вызать в соответствующем методе
     *
     * @param savedInstanceState stadard param
     */
    public static void onCreate(final Bundle savedInstanceState)
    {
        logDebug("onCreate: savedInstanceState = " + savedInstanceState);

        // With no current activity, no link is read and GooglePlayServices is not created.
        final Activity activity = getActivity();

        if (activity != null)
        {
            final Intent intent = activity.getIntent();
            logDebug("onCreate: intent = " + intent);
            logDebug("onCreate: intent.getExtras() = " + intent.getExtras());
            logDebug("onCreate: intent.getData() = " + intent.getData());

            // получает id диплинка и сохраняет его

            processIntent(intent);

            // создание класса для работы с play services

            logDebug("onCreate: initialize GooglePlayServices");
            // Each onCreate replaces any earlier instance, so a recreated activity gets a fresh
            // one bound to it.
            mGooglePlayServices = new GooglePlayServices(getActivity(), new GooglePlayEventListener());
        }
    }

    /**
     * Обработчик жиненного цикла Activity, вызвать в соответствующем методе
     *
     * @param intent stadard param
     */
    public static void onNewIntent(final Intent intent)
    {
        logDebug("onNewIntent: intent = " + intent);

        // A new intent's link id overwrites any id that getDeepLinkId has not yet read.
        processIntent(intent);
    }

    /**
     * Обработчик жиненного цикла Activity, вызвать в соответствующем методе
     */
    public static void onStart()
    {
        logDebug("onStart");

        if (mGooglePlayServices == null)
        {
            logError("onStart: GooglePlayServices is not initialized");
        }
        else
        {
            mGooglePlayServices.onStart(getActivity());
        }
    }

    /**
     * Обработчик жиненного цикла Activity, вызвать в соответствующем методе
     */
    public static void onStop()
    {
        logDebug("onStop");

        if (mGooglePlayServices == null)
        {
            logError("onStop: GooglePlayServices is not initialized");
        }
        else
        {
            mGooglePlayServices.onStop();
        }
    }

    /**
     * Обработчик жиненного цикла Activity, вызать в соответствующем методе
     *
     * @param requestCode  stadard param
     * @param responseCode stadard param
     * @param intent       stadard param
     */
    public static void onActivityResult(final int requestCode, final int responseCode, final Intent intent)
    {
        logDebug("onActivityResult");

        if (mGooglePlayServices == null)
        {
            logError("onActivityResult: GooglePlayServices is not initialized");
        }
        else
        {
            mGooglePlayServices.onActivityResult(requestCode, responseCode, intent);
        }
    }

    // Private methods

    private static void processIntent(final Intent intent)
    {
        logDebug("processIntent: intent = " + intent);

        if (intent == null)
        {
            logError("processIntent: intent is null");
        }
        else
        {
            final Activity activity = getActivity();

            if (activity != null)
            {
                final String deepLinkId = PlusShare.getDeepLinkId(intent);

                // An intent without a link leaves an earlier unread id in place.
                if (deepLinkId == null)
                {
                    logDebug("processIntent: deepLinkId not found");
                }
                else
                {
                    logDebug("processIntent: deepLinkId = " + deepLinkId);

                    final SharedPreferences sp = activity.getSharedPreferences(SECTION, Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sp.edit();
                    editor.putString(REQUEST_KEY, deepLinkId);
                    editor.commit();
                }
            }
        }
    }

    private static Activity getActivity()
    {
        logDebug("getActivity");

        Activity activity = null;

        // Catching Error covers linkage errors such as a missing UnityPlayer class; the method
        // then returns null.
        try
        {
            if (UnityPlayer.currentActivity == null)
            {
                logError("getActivity: currentActivity is null");
            }

            activity = UnityPlayer.currentActivity;
        }
        catch (Error e)
        {
            e.printStackTrace();
        }

        return activity;
    }

    private static void logDebug(final String message)
    {
        if (mLogEnabled)
        {
            Log.d(TAG, message);
        }
    }

    private static void logError(final String message)
    {
        Log.e(TAG, message);
    }
}
