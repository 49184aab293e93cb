/*
 * Sends network-monitoring events to Unity as JSON strings through the inherited invoke. One event
 * says whether a wait dialog should be shown; the other gives each new network state with its type
 * name. The callback names are static, so a setter on any instance changes them for all instances.
 */
package com.jalvator.tools;

import com.jalvator.common.UnityCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class CMCallback extends UnityCallback {
    private static String mShowWaitDialogCallback = "OnShowWaitDialog";
    private static String mChangeNetworkStateCallback = "OnChangeNetworkState";

    public CMCallback() {
        super();
        TAG = CMCallback.class.getSimpleName();
    }

    public void setShowWaitDialogCallback(final String showWaitDialogCallback) {
        mShowWaitDialogCallback = showWaitDialogCallback;
    }

    public void setChangeNetworkStateCallback(final String changeNetworkStateCallback) {
        mChangeNetworkStateCallback = changeNetworkStateCallback;
    }

    void showWaitDialog(final Boolean isShow) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("isShow", isShow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        invoke(mShowWaitDialogCallback, resultJson.toString());
    }

    void changeNetworkState(final ConnectStateReceiver.NetworkState state, final String networkTypeName) {
        JSONObject resultJson = new JSONObject();
        try {
            // The enum is stored as an object. When the JSON is turned into a string it appears as
            // its name, for example "CONNECTED".
            resultJson.put("state", state);
            resultJson.put("networkTypeName", networkTypeName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        invoke(mChangeNetworkStateCallback, resultJson.toString());
    }
}
