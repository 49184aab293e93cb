package com.jalvator.google.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON, unchanged, and the store's signature of that
 * JSON. No signature is verified here; both are handed on to the game.
 */
public class Purchase
{
    private final String mOriginalJson;
    private final String mSignature;
    private final String mToken;

    Purchase(String originalJson, String signature) throws JSONException
    {
        mOriginalJson = originalJson;
        mSignature = signature;
        mToken = new JSONObject(originalJson).optString("purchaseToken", null);
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }

    /**
     * The purchase token from the JSON, or null when it holds none.
     */
    public String getToken()
    {
        return mToken;
    }

    @Override
    public String toString()
    {
        return "Purchase: " + mOriginalJson;
    }
}
