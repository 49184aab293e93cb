/*
 * Static front end for network monitoring. monitorNetwork registers or unregisters one shared
 * ConnectStateReceiver for connectivity broadcasts on the Unity activity, and isMonitoring guards
 * against registering twice or unregistering when not registered. The class also holds the host
 * and port the receiver probes. When no host was set, getDestHost falls back to a ping_domain
 * string resource and then to google.com.
 */
package com.jalvator.tools;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ConnectManager {
    private final static String TAG = "ConnectManager";

    private static String destHost = null;
    /**
     * Port the probe uses unless setHostAndPort changes it.
     */
    private static int destPort = 80;

    private static ConnectStateReceiver connectStateReceiver = new ConnectStateReceiver();
    private static IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    private static boolean logEnabled = false;
    private static boolean isMonitoring = false;

    static {
        // One filter catches both connectivity changes and background-data setting changes. The
        // receiver acts only on connectivity changes.
        intentFilter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
    }

    public static void setLogEnabled(boolean isEnable) {
        logEnabled = isEnable;
        connectStateReceiver.setLogEnabled(logEnabled);
    }

    public static CMCallback getCMCallback() {
        return connectStateReceiver.getCMCallback();
    }

    public static void monitorNetwork(boolean isMonitor) {
        logDebug("monitorNetwork: " + isMonitor);
        if (isMonitor) {
            if (!isMonitoring) {
                getContext().registerReceiver(connectStateReceiver, intentFilter);
            } else {
                logWarning("Network is alredy in monitor state, droping this call");
            }
        } else {
            if (isMonitoring) {
                getContext().unregisterReceiver(connectStateReceiver);
            } else {
                logWarning("Network is not in monitor state, droping this call");
            }
        }
        // Set after either branch, including the dropped calls, so the flag always equals the last
        // requested mode.
        isMonitoring = isMonitor;
    }

    private static void logDebug(String msg) {
        if (logEnabled) {
            Log.d(TAG, msg);
        }
    }

    private static void logWarning(String msg) {
        if (logEnabled) {
            Log.w(TAG, msg);
        }
    }

    private static Context getContext() {
        Activity context = null;
        try {
            context = UnityPlayer.currentActivity;
        } catch (Error e) {
            e.printStackTrace();
        }
        return context;
    }

    private static Resources getResources() {
        return getContext().getResources();
    }

    public static void setHostAndPort(String host, int port) {
        logDebug("setHostAndPort: host = " + host + ", port = " + port);
        destHost = host;
        destPort = port;
    }

    public static String getDestHost() {
        if (destHost != null) {
            return destHost;
        } else {
            String package_name = getContext().getPackageName();
            // getIdentifier returns 0 when the resource is missing, which leads to the google.com
            // fallback. The lookup repeats on every call while no host is set.
            int domain_id = getResources().getIdentifier("ping_domain", "string", package_name);
            String domain = domain_id != 0 ? getResources().getString(domain_id) : null;
            if (domain == null) {
                return "google.com";
            } else {
                return domain;
            }
        }
    }

    public static int getDestPort() {
        return destPort;
    }
}
