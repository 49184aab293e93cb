/*
 * Turns connectivity broadcasts into network-state reports for Unity. onReceive ignores a repeat
 * of the last NetworkInfo state and reports NO_NETWORK or DISCONNECTED directly. For a connected
 * network it starts a PingTask that opens TCP sockets to ConnectManager's host and port until one
 * succeeds or time runs out. Every report goes through onChangeNetworkState, which first hides the
 * wait dialog if one was requested. A DISCONNECTED report requests that dialog, and the same flag
 * selects the ping's longer time limit.
 */
package com.jalvator.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;

public class ConnectStateReceiver extends BroadcastReceiver {
    private final static String TAG = "ConnectStateReceiver";

    private boolean isShowSpinner = false;
    private boolean logEnabled = false;

    /**
     * Last state seen in a broadcast. It starts as null, so the first broadcast is never treated
     * as a duplicate.
     */
    private NetworkInfo.State state;
    private CMCallback mCMCallback = new CMCallback();

    private String networkTypeName = null;

    /**
     * The reachability check of the latest connected state; a state change cancels it, so its
     * result is never reported after a newer state.
     */
    private PingTask pingTask = null;

    public enum NetworkState {
        CONNECTED, DISCONNECTED,
        /**
         * CONNECTED, NO_INTERNET and NO_PERMISSION come from PingTask. DISCONNECTED and NO_NETWORK
         * come from onReceive directly.
         */
        NO_INTERNET, NO_NETWORK, NO_PERMISSION
    }

    public CMCallback getCMCallback() {
        return mCMCallback;
    }

    public void setLogEnabled(boolean isEnable) {
        logEnabled = isEnable;
        mCMCallback.setLogEnabled(logEnabled);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logDebug("onReceive: action = " + action);

        // Only logged. An initial sticky broadcast is then handled like any other.
        if (isInitialStickyBroadcast()) {
            logDebug("onReceive: isInitialStickyBroadcast = true");
        }

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Compares NetworkInfo.State values. For example, a second CONNECTED broadcast in a
            // row returns here without starting a new ping.
            if (info.getState() == state) {
                logDebug("onReceive: Duplicate state = " + state);
                return;
            }
            state = info.getState();
            networkTypeName = info.getTypeName();
            if (pingTask != null) {
                // cancel(false) lets a socket attempt already in progress finish. The loop exits
                // at its next isCancelled check.
                pingTask.cancel(false);
            }
            logDebug("onReceive: Network state changed!");
            if (info.isAvailable()) {
                logDebug("onReceive: Network available!");
                if (info.isConnected()) {
                    logDebug("onReceive: Network connected!");
                    // 0: long wait while the spinner is shown, 1: short check
                    if (isShowSpinner) {
                        pingTask = (PingTask) new PingTask().execute(0);
                    } else {
                        pingTask = (PingTask) new PingTask().execute(1);
                    }
                } else {
                    logDebug("onReceive: Not connected!");
                    onChangeNetworkState(NetworkState.DISCONNECTED);
                    // The spinner is requested after the DISCONNECTED report, because
                    // onChangeNetworkState would otherwise hide it again straight away.
                    showSpinner();
                }
            } else {
                logDebug("onReceive: Network not available");
                onChangeNetworkState(NetworkState.NO_NETWORK);
            }
        }
    }

    private void onChangeNetworkState(NetworkState state) {
        logDebug("onChangeNetworkState: state = " + state);
        // The hide request is sent before the new state.
        dismissWaitDialog();
        mCMCallback.changeNetworkState(state, networkTypeName);
    }

    private void showSpinner() {
        logDebug("showSpinner");
        mCMCallback.showWaitDialog(true);
        isShowSpinner = true;
    }

    private void dismissWaitDialog() {
        logDebug("dismissWaitDialog");
        // Only a spinner this receiver asked for is hidden, so no hide message is sent when none
        // was shown.
        if (isShowSpinner) {
            mCMCallback.showWaitDialog(false);
        }
        isShowSpinner = false;
    }

    private class PingTask extends AsyncTask<Integer, Integer, NetworkState> {
        private long time = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            time = System.currentTimeMillis();
        }

        /**
         * Retries roughly once a second until a socket opens, the task is cancelled or the time
         * limit for the mode runs out. Mode 0 allows 60 s and mode 1 allows 10 s, measured from
         * onPreExecute.
         */
        @Override
        protected NetworkState doInBackground(Integer... params) {
            boolean ping = false;
            while (!ping && !isCancelled()) {
                // The socket is closed however the attempt ends.
                try (Socket socket = new Socket()) {
                    logDebug("doInBackground: Wait...");
                    // connect returns or throws, so reaching the next line means the host was
                    // reachable. An attempt may take only what is left of the mode's time limit.
                    socket.connect(new InetSocketAddress(ConnectManager.getDestHost(), ConnectManager.getDestPort()),
                            (int) Math.max(1, (0 == params[0] ? 60 * 1000 : 10 * 1000) - (System.currentTimeMillis() - time)));
                    if (socket.isConnected()) {
                        ping = true;
                        socket.close();
                    }
                } catch (SecurityException e) {
                    return NetworkState.NO_PERMISSION;
                } catch (Exception e) {
                    ping = false;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    }
                }

                // Runs after every attempt, including a successful one, before the loop condition
                // is checked again.
                if (0 == params[0]) {
                    if ((System.currentTimeMillis() - time) > 60 * 1000) {
                        return NetworkState.NO_INTERNET;
                    }
                } else if (1 == params[0]) {
                    if ((System.currentTimeMillis() - time) > 10 * 1000) {
                        return NetworkState.NO_INTERNET;
                    }
                }
            }

            // Reached after a successful connect, and also when the task is cancelled. For a
            // cancelled task, AsyncTask does not pass the result to onPostExecute.
            return NetworkState.CONNECTED;
        }

        @Override
        protected void onPostExecute(NetworkState result) {
            super.onPostExecute(result);
            switch (result) {
                case CONNECTED:
                    logDebug("onPostExecute: Connected!");
                    break;
                case NO_INTERNET:
                    logDebug("onPostExecute: Connected, but no access to internet!");
                    break;
                case NO_PERMISSION:
                    logDebug("onPostExecute: missing android.permission.INTERNET permission!");
                    break;
            }

            onChangeNetworkState(result);
        }
    }

    private void logDebug(String msg) {
        if (logEnabled) {
            Log.d(TAG, msg);
        }
    }
}
