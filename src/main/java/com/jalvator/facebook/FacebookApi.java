/*
 * Wraps the Facebook Session API for one activity: login and logout, posting to the user's feed,
 * fetching the user's profile and friend list, and showing the app request dialog, with every
 * outcome reported to a FacebookEventListener. The activity's lifecycle calls (onStart, onStop,
 * onActivityResult, onSaveInstanceState) attach the shared statusCallback and feed login results
 * into the process-wide active session. SessionStatusCallback reports login and logout, and also
 * finishes a post that had to wait for publish permission. post, pendingPublishReauthorization and
 * postBundle together form that permission-retry loop. login must have opened the session first;
 * otherwise post, requestMeData, friendRequest and appRequest report ERROR_IS_NOT_SIGNED_IN.
 */
package com.jalvator.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object keeps per-instance state, but the Facebook session is the global active session, so
 * each method reads it again with Session.getActiveSession() instead of caching it.
 */
public class FacebookApi {
    /**
     * With this class you can invoke methods of Facebook SDK. Methods of this is associated with attached activity, so Facebook related jobs should be done on UIThread.
     */

    // Error codes
    public enum ErrorCode {
        /**
         * Failure codes handed to the listener: ERROR_ALREADY_LOGGED_OUT comes only from logout,
         * ERROR_ARGUMENT_IS_NULL only from post, and ERROR_USER_CANCELLED only from the app
         * request dialog.
         */
        OK, ERROR_ALREADY_LOGGED_OUT, ERROR_ARGUMENT_IS_NULL, ERROR_FACEBOOK_INTERNAL, ERROR_IS_NOT_SIGNED_IN, ERROR_USER_CANCELLED, ;
    }

    private static final String TAG = FacebookApi.class.getSimpleName();
    // Storage for current activity and saved instance state
    private Activity mActivity = null;
    /**
     * Read only by login, as the first place to restore a session from.
     */
    private Bundle mSavedInstanceState = null;
    /**
     * The publish permission set that post requires; it is checked with isSubsetOf against the
     * session's permissions and requested by requestPermission.
     */
    private final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    /**
     * True while a permission request started by post is outstanding. It switches
     * SessionStatusCallback from login/logout reporting to post-retry handling, and lets the post
     * callback recognise a second failure.
     */
    private boolean pendingPublishReauthorization = false;
    /**
     * A single instance, so the callback that onStop removes is the same object that onStart and
     * login added.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    /**
     * Parameters of the post waiting for permission; the status callback resends them on
     * OPENED_TOKEN_UPDATED, and they are cleared on success or final failure.
     */
    private Bundle postBundle = null;

    // Log enable variable and FacebookEventListener
    private boolean logEnabled = false;
    /**
     * Receives every result. The two-argument constructor leaves it null, so setEventListener must
     * be called before any method that reports, including setLogEnabled.
     */
    private FacebookEventListener mEventListener = null;

    /**
     * Only stores its arguments; no session is created or opened until login.
     */
    public FacebookApi(Activity activity, Bundle savedInstanceState, FacebookEventListener listener) {
        super();
        mActivity = activity;
        mSavedInstanceState = savedInstanceState;
        mEventListener = listener;
    }

    public void setLogEnabled(boolean value) {
        logEnabled = value;
        // One call switches logging for this object, the listener and ActivityObserver's static
        // flag together.
        mEventListener.setLogEnabled(logEnabled);
        ActivityObserver.setLogEnabled(logEnabled);
    }

    /**
     * @return Currently used FacebookEventListener
     */
    public FacebookEventListener getEventListener() {
        return mEventListener;
    }

    /**
     * Sets FacebookEventListener
     */
    public void setEventListener(FacebookEventListener eventListener) {
        mEventListener = eventListener;
    }

    public String getAccessToken() {
        logDebug("getAccessToken");
        Session session = Session.getActiveSession();
        logDebug("getAccessToken: session = " + session);
        // Null when there is no active session; otherwise whatever token that session holds.
        return session != null ? Session.getActiveSession().getAccessToken() : null;
    }

    //region ActivityObserverJavaAPI
    public FacebookApi(Activity activity, Bundle savedInstanceState) {
        // Delegates with a null listener.
        this(activity, savedInstanceState, null);
    }

    public void login() {
        logDebug("login: start login");
        Session session = Session.getActiveSession();
        logDebug("login: session = " + session);
        // Restores a session in order: first from the saved instance state, then by building a new
        // Session for the activity if that gave nothing.
        if (session == null) {
            if (mSavedInstanceState != null) {
                logDebug("login: trying to restore session from saved state");
                session = Session.restoreSession(mActivity, null, statusCallback, mSavedInstanceState);
                logDebug("login: session after restore = " + session);

            }
            if (session == null) {
                logDebug("login: trying to restore session from cache");
                session = new Session.Builder(mActivity).build();
                logDebug("login: session after restore = " + session);
            }
        }
        // Made active so later calls and callbacks all see this same session.
        Session.setActiveSession(session);

        // If the session is already open, no open call is made here.
        if (!session.isOpened()) {
            // A session that is not closed yet, fresh or restored, is opened in place for reading;
            // a closed one cannot be reopened, so openActiveSession creates and opens a new active
            // session, with true allowing the login UI.
            if (!session.isClosed()) {
                logDebug("login: openForRead");
                session.openForRead(new Session.OpenRequest(mActivity).setCallback(statusCallback));
            } else {
                logDebug("login: openActiveSession");
                Session.openActiveSession(mActivity, true, statusCallback);
            }
        }
    }

    /**
     * Should be called in activities's onStart method.
     */
    public void onStart(Activity activity) {
        logDebug("onStart: adding statusCallback");
        // Replaces the stored activity so later requests and dialogs run on the restarted
        // activity.
        mActivity = activity;
        Session session = Session.getActiveSession();
        if (session != null) {
            // Attaches the shared callback so session changes while the activity is visible reach
            // SessionStatusCallback.
            session.addCallback(statusCallback);
        } else {
            if (logEnabled) {
                Log.d(TAG, "onStart: session is null");
            }
        }
    }

    /**
     * Should be called in activities's onStop method.
     */
    public void onStop() {
        logDebug("onStop: removing statusCallback");
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(statusCallback);
        } else {
            if (logEnabled) {
                Log.d(TAG, "onStop: session is null");
            }
        }
    }

    /**
     * Should be called in activities's onActivityResult method.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
        Session session = Session.getActiveSession();
        if (session != null) {
            // Needed so results of the login and permission screens reach the session, which then
            // drives statusCallback.
            session.onActivityResult(mActivity, requestCode, resultCode, data);
        } else {
            if (logEnabled) {
                Log.e(TAG, "onActivityResult: session is null");
            }
        }

    }

    /**
     * Should be called in activities's onSaveInstanceState method.
     */
    public void onSaveInstanceState(Bundle outState) {
        // The saved bundle is what a later instance gets as savedInstanceState, and login restores
        // from it.
        Session.saveSession(Session.getActiveSession(), outState);
    }

    //endregion

    public void logout() {
        logDebug("logout: start logging out");
        Session session = Session.getActiveSession();
        // Success is not reported here: closing changes the session state, and
        // SessionStatusCallback reports it through its closed branch.
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
        } else {
            logWarning("logout: already was logged out");
            // Fails at once when there is no session or it is already closed.
            mEventListener.logout(true, ErrorCode.ERROR_ALREADY_LOGGED_OUT, null);
        }
    }

    /**
     * True if every element of subset is in superset, and true for an empty subset. Example:
     * ["publish_actions"] against ["public_profile"] gives false.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the arguments under the Graph feed field names; null arguments are stored as null
     * values in the Bundle.
     */
    public void post(String name, String caption, String description, String link, String pictureLink) {
        logDebug("post: name = " + name + ", caption = " + caption + ", description = " + description + ", link = " + link + ", picture = " + pictureLink);
        Bundle postParams = new Bundle();
        postParams.putString("name", name);
        postParams.putString("caption", caption);
        postParams.putString("description", description);
        postParams.putString("link", link);
        postParams.putString("picture", pictureLink);
        post(postParams);
    }

    /**
     * Ask for writing permission.
     */
    private void requestPermission() {
        logDebug("requestPermission: querying new permission");
        Session session = Session.getActiveSession();
        if (session != null) {
            // Starts the permission UI for PERMISSIONS; its result comes back through
            // onActivityResult and then the status callback.
            Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(mActivity, PERMISSIONS);
            session.requestNewPublishPermissions(request);
        } else {
            if (logEnabled) {
                Log.e(TAG, "requestPermission: session is null");
            }
        }
    }

    /**
     * Post object on user wall. In parameter you must set what you want to post. If all arguments filled then wall post with link, name, caption, description and picture is
     * made.
     */
    public void post(Bundle postParams) {
        logDebug("post: postParams = " + postParams);
        if (postParams == null) {
            Log.e(TAG, "postParams not specified");
            mEventListener.post(ErrorCode.ERROR_ARGUMENT_IS_NULL, "postParams is null");
            return;
        }

        Session session = Session.getActiveSession();
        // Stored before the login check so that a retry after reauthorization resends these same
        // parameters.
        postBundle = postParams;
        logDebug("post: session = " + session);
        if (session == null || !session.isOpened()) {
            mEventListener.post(ErrorCode.ERROR_IS_NOT_SIGNED_IN, "Facebook must call login first");
            Log.e(TAG, "post: Need to be logged in");
            return;
        }
        List<String> permissions = session.getPermissions();
        // Without publish permission, the post is not sent: permission is requested, the flag is
        // set, and SessionStatusCallback resends postBundle once the token is updated.
        if (!isSubsetOf(PERMISSIONS, permissions)) {
            requestPermission();
            pendingPublishReauthorization = true;
            return;
        }

        Request.Callback callback = new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                logDebug("post callback: response = " + response);
                FacebookRequestError error = response.getError();
                // On success the retry state is cleared and the post id is reported; the id stays
                // null if the response has no "id".
                if (error == null) {
                    JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                    logDebug("post callback: graphResponse = " + graphResponse);
                    String postId = null;
                    try {
                        postId = graphResponse.getString("id");
                    } catch (JSONException e) {
                        Log.e(TAG, "JSON error " + e.getMessage());
                    }
                    pendingPublishReauthorization = false;
                    postBundle = null;
                    mEventListener.post(postId);
                } else {
                    // If the flag is still set, this failure came from the resend after
                    // reauthorization, so the retry state is dropped and the error reported
                    // instead of asking for permission again, which could repeat forever.
                    if (pendingPublishReauthorization) {
                        pendingPublishReauthorization = false;
                        postBundle = null;
                        logDebug("post callback: cycle request detected, interrupting");
                    } else if (error.getCategory().equals(FacebookRequestError.Category.PERMISSION)) {
                        requestPermission();
                        pendingPublishReauthorization = true;
                        logDebug("post callback: outdated token, request publish permission again");
                        return;
                    }
                    mEventListener.post(ErrorCode.ERROR_FACEBOOK_INTERNAL, response.getError().getErrorMessage());
                }
            }
        };

        // Sends the parameters as a POST to the user's feed edge, with the callback above handling
        // the response.
        final Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
        final RequestAsyncTask task = new RequestAsyncTask(request);
        // The AsyncTask is started through runOnUiThread because execute must be called on the UI
        // thread.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                task.execute();
            }
        });
    }

    /**
     * Gets basic data of signed in user.
     */
    public void requestMeData() {
        logDebug("requestMeData");
        // The login check runs inside the runnable, so the session is read when it runs on the UI
        // thread, not when the method is called.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Session session = Session.getActiveSession();
                logDebug("requestMeData: session = " + session);
                if (session == null || !session.isOpened()) {
                    Log.e(TAG, "requestMeData: Need to be logged in");
                    mEventListener.meData(ErrorCode.ERROR_IS_NOT_SIGNED_IN, "Facebook must call login first");
                    return;
                }
                Bundle params = new Bundle();
                // Limits the response to these profile fields; the listener gets the raw JSON
                // object.
                params.putString("fields", "id,first_name,last_name,gender,picture");
                Request request = new Request(session, "/me", params, HttpMethod.GET, new Request.Callback() {
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        if (error == null) {
                            JSONObject meData = response.getGraphObject().getInnerJSONObject();
                            logDebug("requestMeData callback: meData = " + meData);
                            mEventListener.meData(meData);
                        } else {
                            logDebug("requestMeData callback: failed to get me data");
                            mEventListener.meData(ErrorCode.ERROR_FACEBOOK_INTERNAL, error.getErrorMessage());
                        }
                    }
                });
                // Runs the single request asynchronously; the result arrives in the callback
                // above.
                Request.executeBatchAsync(request);
            }
        });
    }

    /**
     * Gets friend list, which is returned as event parameter.
     */
    public void friendRequest() {
        // The session is read and checked on the calling thread, and the runnable uses that
        // captured instance.
        final Session session = Session.getActiveSession();
        logDebug("requestFriendList: session = " + session);
        if (session == null || !session.isOpened()) {
            Log.e(TAG, "requestFriendList: Need to be logged in");
            mEventListener.friendRequest(ErrorCode.ERROR_IS_NOT_SIGNED_IN, "Facebook must call login first");
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                // Asks for up to 5000 friends in one response; only the "data" array of that one
                // response is passed on.
                params.putString("limit", "5000");
                Request request = new Request(session, "/me/friends", params, HttpMethod.GET, new Request.Callback() {
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        if (error == null) {
                            JSONObject responseJson = response.getGraphObject().getInnerJSONObject();
                            logDebug("requestFriendList callback: responseJson = " + responseJson);
                            try {
                                JSONArray friendList = responseJson.getJSONArray("data");
                                mEventListener.friendRequest(friendList);
                            } catch (JSONException e) {
                                // A response without a "data" array is reported as an empty friend
                                // list, not as an error.
                                mEventListener.friendRequest(new JSONArray());
                                e.printStackTrace();
                            }
                        } else {
                            logDebug("requestFriendList callback: failed to get friend list, error = " + error.getErrorMessage());
                            mEventListener.friendRequest(ErrorCode.ERROR_FACEBOOK_INTERNAL, error.getErrorMessage());
                        }
                    }
                }, "v1.0");
                Request.executeBatchAsync(request);

            }
        });
    }

    /**
     * Shows dialog to ask active user to send app request.
     */
    public void appRequest(String to, String title, String message, String data, String filters) {
        final Session session = Session.getActiveSession();
        logDebug("appRequest: session = " + session);
        if (session == null || !session.isOpened()) {
            Log.e(TAG, "appRequest: Need to be logged in");
            mEventListener.appRequest(ErrorCode.ERROR_IS_NOT_SIGNED_IN, "Facebook must call login first");
            return;
        }
        // Built on the calling thread and made final so the UI-thread runnable can use it.
        final Bundle params = new Bundle();
        params.putString("to", to);
        params.putString("title", title);
        params.putString("message", message);
        params.putString("data", data);
        params.putString("filters", filters);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is built and shown inside runOnUiThread so its UI runs on the
                // activity's UI thread.
                WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(mActivity, session, params)).setOnCompleteListener(
                        new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values, FacebookException error) {
                                if (error != null) {
                                    // A cancel exception becomes ERROR_USER_CANCELLED; any other
                                    // exception is reported as ERROR_FACEBOOK_INTERNAL with its
                                    // message.
                                    if (error instanceof FacebookOperationCanceledException) {
                                        logDebug("appRequest: Request cancelled");
                                        mEventListener.appRequest(ErrorCode.ERROR_USER_CANCELLED, "Request cancelled by user");
                                    } else {
                                        logDebug("appRequest: Network Error");
                                        mEventListener.appRequest(ErrorCode.ERROR_FACEBOOK_INTERNAL, error.getMessage());
                                    }
                                } else {
                                    logDebug("appRequest: values = " + values);
                                    // A completed dialog without a "request" value is treated as a
                                    // cancel.
                                    final String requestId = values.getString("request");
                                    if (requestId != null) {
                                        logDebug("appRequest: Request sent");
                                        JSONArray sendedList = new JSONArray();
                                        // Example: with values to[0]=a and to[1]=b, the loop adds
                                        // a and b and stops at the missing to[2]; without to[0]
                                        // the list is empty.
                                        String idx = "to[0]";
                                        int i = 0;

                                        // Collects recipients stored under keys "to[0]", "to[1]", ...
                                        while (values.containsKey(idx)) {
                                            sendedList.put(values.getString(idx));
                                            idx = String.format(Locale.ENGLISH, "to[%d]", ++i);
                                        }
                                        mEventListener.appRequest(sendedList);
                                    } else {
                                        logDebug("appRequest: Request cancelled");
                                        mEventListener.appRequest(ErrorCode.ERROR_USER_CANCELLED, "Request cancelled by user");
                                    }
                                }
                            }

                        }).build();
                requestsDialog.show();
            }
        });

    }

    /**
     * Debug and warning output only appears after setLogEnabled(true).
     */
    private void logDebug(String text) {
        if (logEnabled) {
            Log.d(TAG, text);
        }
    }

    private void logWarning(String text) {
        if (logEnabled) {
            Log.w(TAG, text);
        }
    }

    /**
     * Handles every session state change delivered to statusCallback, in one of two modes chosen
     * by pendingPublishReauthorization.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState sessionState, Exception exception) {
            logDebug("SessionStatusCallback: session = " + session + ", state = " + sessionState + ", exception = " + exception);
            if (pendingPublishReauthorization) {
                // While waiting for permission, OPENED_TOKEN_UPDATED resends the stored post with
                // the flag still set, so a failure of that resend ends the loop; other states
                // without an exception are ignored.
                if (sessionState.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                    logDebug("SessionStatusCallback: token updated for publish");
                    post(postBundle);
                } else if (exception != null) {
                    // User denied the app the permission to post to a users
                    // feed, so updating the SessionState won't do much
                    logDebug("SessionStatusCallback: user denied the app");
                    // Clears the retry state so the next state change is handled as login or
                    // logout again.
                    pendingPublishReauthorization = false;
                    postBundle = null;
                    mEventListener.post(ErrorCode.ERROR_FACEBOOK_INTERNAL, exception.getLocalizedMessage());
                }
            } else {
                // Outside a pending post, any opened state, including a token update, is reported
                // as a successful login.
                if (session.isOpened()) {
                    logDebug("SessionStatusCallback: successfully logged in");
                    mEventListener.login();
                } else if (session.isClosed()) {
                    // CLOSED_LOGIN_FAILED is reported as a failed login; any other closed state,
                    // such as the one after logout closes the session, is reported as logout.
                    if (sessionState.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                        logDebug("SessionStatusCallback: login failed");
                        mEventListener.login(false, ErrorCode.ERROR_FACEBOOK_INTERNAL, exception.getLocalizedMessage());
                        return;
                    }
                    logDebug("SessionStatusCallback: logout succeeded");
                    mEventListener.logout();
                }
            }
        }
    }
}
