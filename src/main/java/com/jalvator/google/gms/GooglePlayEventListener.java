/*
 * Adapts each GooglePlayServices.EventListener event into a call to the inherited invoke with a
 * configurable callback name and, for events that carry a result, a JSONObject payload. Every
 * payload is built by getJson, which starts from an optional map of event data and then adds a
 * success flag and, when the outcome is not a clean success, an error code and message. Person
 * objects from person and friends loads are flattened into nested JSON by personToJson. Callback
 * names default to fixed strings and can be replaced through chainable setters before events
 * arrive.
 */
package com.jalvator.google.gms;

import com.google.android.gms.plus.model.people.Person;
import com.jalvator.common.UnityCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayEventListener extends UnityCallback implements GooglePlayServices.EventListener
{
    /**
     * Default callback names; each is read only when its event fires, so a setter takes effect for
     * every later event of that kind.
     */
    private String mConnectCallback = "OnConnect";
    private String mSignInCallback = "OnSignIn";
    private String mSignOutCallback = "OnSignOut";
    private String mRevokeAccessCallback = "OnRevokeAccess";
    private String mDisconnectCallback = "OnDisconnect";
    private String mShareCallback = "OnShare";
    private String mAchievementsShowCallback = "OnAchievementsShow";
    private String mLeaderboardsShowCallback = "OnLeaderboardsShow";
    private String mPersonLoadCallback = "OnPersonLoad";
    private String mFriendsLoadCallback = "OnFriendsLoad";
    private String mPlayerLoadCallback = "OnPlayerLoad";
    private String mPlayerImageLoadCallback = "OnPlayerImageLoad";

    public GooglePlayEventListener()
    {
        // Overwrites the inherited TAG so that any logging in the superclass is labelled with this
        // class's name.
        TAG = GooglePlayEventListener.class.getSimpleName();
    }

    @Override
    public void setLogEnabled(final boolean isLogEnabled)
    {
        super.setLogEnabled(isLogEnabled);
    }

    /**
     * Each setter returns this, so several names can be changed in one chained expression on a
     * freshly built listener.
     */
    public GooglePlayEventListener setConnectCallback(final String callback)
    {
        mConnectCallback = callback;
        return this;
    }

    public GooglePlayEventListener setSignInCallback(final String callback)
    {
        mSignInCallback = callback;
        return this;
    }

    public GooglePlayEventListener setSignOutCallback(final String callback)
    {
        mSignOutCallback = callback;
        return this;
    }

    public GooglePlayEventListener setRevokeAccessCallback(final String callback)
    {
        mRevokeAccessCallback = callback;
        return this;
    }

    public GooglePlayEventListener setDisconnectCallback(final String callback)
    {
        mDisconnectCallback = callback;
        return this;
    }

    public GooglePlayEventListener setShareCallback(final String callback)
    {
        mShareCallback = callback;
        return this;
    }

    public GooglePlayEventListener setAchievementsShowCallback(final String callback)
    {
        mAchievementsShowCallback = callback;
        return this;
    }

    public GooglePlayEventListener setLeaderboardsShowCallback(final String callback)
    {
        mLeaderboardsShowCallback = callback;
        return this;
    }

    public GooglePlayEventListener setPersonLoadCallback(final String callback)
    {
        mPersonLoadCallback = callback;
        return this;
    }

    public GooglePlayEventListener setFriendsLoadCallback(final String callback)
    {
        mFriendsLoadCallback = callback;
        return this;
    }

    public GooglePlayEventListener setPlayerLoadCallback(final String callback)
    {
        mPlayerLoadCallback = callback;
        return this;
    }

    public GooglePlayEventListener setPlayerImageLoadCallback(final String callback)
    {
        mPlayerImageLoadCallback = callback;
        return this;
    }

    @Override
    public void onConnect()
    {
        invoke(mConnectCallback);
    }

    @Override
    public void onSignIn(final boolean result, final int clientsRequested, final GooglePlayServices.ErrorCode code, final String message)
    {
        final HashMap<String, Object> value = new HashMap<String, Object>();

        // The number of clients requested is carried as an extra "clients" entry beside the
        // success and error fields.
        value.put("clients", clientsRequested);

        invoke(mSignInCallback, getJson(result, code, message, value));
    }

    @Override
    public void onSignOut(final boolean result, final int clientsRequested, final GooglePlayServices.ErrorCode code, final String message)
    {
        final HashMap<String, Object> value = new HashMap<String, Object>();

        value.put("clients", clientsRequested);

        invoke(mSignOutCallback, getJson(result, code, message, value));
    }

    @Override
    public void onRevokeAccess(final boolean result, final GooglePlayServices.ErrorCode code, final String message)
    {
        invoke(mRevokeAccessCallback, getJson(result, code, message));
    }

    @Override
    public void onDisconnect()
    {
        invoke(mDisconnectCallback);
    }

    @Override
    public void onShare(final boolean result, final GooglePlayServices.ErrorCode code, final String message)
    {
        invoke(mShareCallback, getJson(result, code, message));
    }

    @Override
    public void onAchievementsShow(final boolean result, final GooglePlayServices.ErrorCode code, final String message)
    {
        invoke(mAchievementsShowCallback, getJson(result, code, message));
    }

    @Override
    public void onLeaderboardsShow(final boolean result, final GooglePlayServices.ErrorCode code, final String message)
    {
        invoke(mLeaderboardsShowCallback, getJson(result, code, message));
    }

    /**
     * Copies selected Person fields into a flat JSONObject, nesting "image" and "name" as
     * sub-objects only when the person has them; if any getter or put throws, the stack trace is
     * printed and the object is returned with just the fields added so far.
     */
    private JSONObject personToJson(final Person person)
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("id", person.getId());
            json.put("displayName", person.getDisplayName());

            final int genderCode = person.getGender();
            // Gender code 0 maps to "male", 1 to "female", and any other value, for example 2, to
            // "other".
            json.put("gender", (genderCode == 0 ? "male" : (genderCode == 1 ? "female" : "other")));

            json.put("url", person.getUrl());
            // Only object type 0 is reported as "person"; every other value is reported as "page".
            json.put("objectType", (person.getObjectType() == 0 ? "person" : "page"));
            json.put("circledByCount", person.getCircledByCount());
            json.put("isPlusUser", person.isPlusUser());
            json.put("verified", person.isVerified());
            json.put("language", person.getLanguage());

            // Both checks are needed because a person can have an image object with no URL; in
            // that case no "image" key is written.
            if (person.hasImage() && person.getImage().hasUrl())
            {
                json.put("image", new JSONObject()
                    .put("url", person.getImage().getUrl()));
            }

            if (person.hasName())
            {
                final Person.Name personName = person.getName();

                final String familyName = personName.getFamilyName();
                final String givenName = personName.getGivenName();

                json.put("name", new JSONObject()
                    .put("familyName", familyName)
                    .put("givenName", givenName));
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void onPersonLoad(final boolean result, final Person person, final GooglePlayServices.ErrorCode code, final String message)
    {
        final HashMap<String, Object> value = new HashMap<String, Object>();

        // A null person leaves the map empty, so the payload then has only the success and error
        // fields.
        if (person != null)
        {
            value.put("person", personToJson(person));
        }

        invoke(mPersonLoadCallback, getJson(result, code, message, value));
    }

    @Override
    public void onFriendsLoad(final boolean result, final List<Person> friends, final GooglePlayServices.ErrorCode code, final String message)
    {
        final HashMap<String, Object> value = new HashMap<String, Object>();

        // A null list omits the "friends" key, while an empty list yields an empty JSON array;
        // each entry is converted with personToJson.
        if (friends != null)
        {
            final JSONArray jArray = new JSONArray();

            for (final Person person : friends)
            {
                jArray.put(personToJson(person));
            }

            value.put("friends", jArray);
        }

        invoke(mFriendsLoadCallback, getJson(result, code, message, value));
    }

    @Override
    public void onPlayerLoad(final boolean result, final JSONObject player, final GooglePlayServices.ErrorCode code, final String message)
    {
        final HashMap<String, Object> value = new HashMap<String, Object>();

        if (player != null)
        {
            // The player is already a JSONObject and is nested as it is, without conversion.
            value.put("player", player);
        }

        invoke(mPlayerLoadCallback, getJson(result, code, message, value));
    }

    @Override
    public void onPlayerImageLoad(final boolean result, final GooglePlayServices.ErrorCode code, final String message)
    {
        invoke(mPlayerImageLoadCallback, getJson(result, code, message));
    }

    /**
     * Payload for events that carry no extra data; it delegates with a null map.
     */
    private JSONObject getJson(final boolean success, final GooglePlayServices.ErrorCode code, final String message)
    {
        return getJson(success, code, message, null);
    }

    private JSONObject getJson(final boolean success, final GooglePlayServices.ErrorCode code, final String message, final Map<String, Object> anyData)
    {
        // The event map becomes the base object, so its keys such as "clients", "person" or
        // "friends" sit at the top level beside "success".
        final JSONObject json = anyData != null ? new JSONObject(anyData) : new JSONObject();

        try
        {
            json.put("success", success);

            // Error fields are added when either the code is not OK or the result is false; for
            // example success=false with code OK still adds errorCode OK and an errorMsg, while
            // success=true with code OK adds neither.
            if (GooglePlayServices.ErrorCode.OK != code || !success)
            {
                json.put("errorCode", code);
                json.put("errorMsg", getErrorMessage(message));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Replaces a null message with "not specified" so that errorMsg always carries text.
     */
    private String getErrorMessage(final String message)
    {
        return message == null ? "not specified" : message;
    }
}
