/*
 * Reports the result of an asset-bundle unpack as a JSON string, passed to the inherited invoke
 * under a callback name that can be changed. A status of 0 carries the path. Any other status
 * carries an error message, which is also logged.
 */
package com.jalvator.tools;

import com.jalvator.common.UnityCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class AbmCallback extends UnityCallback {
    private String mAssetBundlesPathReceivedCallback = "OnAssetBundlesPathReceived";

    public AbmCallback() {
        super();
        TAG = AbmCallback.class.getSimpleName();
    }

    public void setAssetBundlesPathReceivedCallback(final String assetBundlesPathReceivedCallback) {
        this.mAssetBundlesPathReceivedCallback = assetBundlesPathReceivedCallback;
    }

    void assetBundlesPathReceived(final int statusCode, final String path) {
        assetBundlesPathReceived(statusCode, path, null);
    }

    void assetBundlesPathReceived(final int statusCode, final String path, final String errorMsg) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("statusCode", statusCode);
            // Only status 0 counts as success. For example, status 2 yields an object with
            // statusCode 2 and errorMsg, and no path key.
            if (statusCode == 0) {
                resultJson.put("path", path);
            } else {
                resultJson.put("errorMsg", errorMsg);
                logError(errorMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        invoke(mAssetBundlesPathReceivedCallback, resultJson.toString());
    }
}
