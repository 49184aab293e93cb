package com.jalvator.google.gms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One GoogleApiClient serves every client selected in the bit mask. The host activity must forward
 * onStart, onStop and onActivityResult to this object.
 */
public class GooglePlayServices implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ImageManager.OnImageLoadedListener {

    /**
     * Enum consist of all errors codes using in this class
     */
    public enum ErrorCode {
        OK, // no errors, everything is ok
        ERROR_USER_CANCELLED, // operation cancelled by user
        ERROR_SERVICE_IN_CONNECTING_STATE, // service in connecting state
        ERROR_SERVICE_IN_DISCONNECTED_STATE, // service in disconnected state
        ERROR_CLIENT_IS_NOT_SIGNED_IN, // attemption to access functionality of non-existing client
        ERROR_ALREADY_SIGNED_IN, // attemption to sign in on already signed in client
        ERROR_EXTRA_CLIENTS, // attemption to sign out from clients that was not signed in
        ERROR_UNKNOWN_CLIENTS, // some unknown clients was used
        ERROR_BAD_CONFIG, // service was configured incorrectly
        ERROR_BAD_ARGUMENT, // some argument was null or was in incorrect state
        ERROR_EXCEPTION_HAPPENED, // exception happened in code
        ERROR_FAILED_TO_LOAD_IMAGE, // failed to load image from uri
        ERROR_FAILED_TO_LOAD_PERSON, // failed to load person data from server
        ERROR_FAILED_TO_LOAD_PLAYER, // failed to load player data from server
        ERROR_NO_IMAGE, // player does not has any image
        ERROR_FAILED_TO_GET_PLAYER, // getting current player null object
        ERROR_FAILED_TO_GET_IMAGE_URI, // failed to get uri of player image
        UNKNOWN, // some unknown error happened
    }

    /**
     * Clients values
     * @see mNewClients
     * @see mRequestedClients
     * @see mLastRequestedClients
     */
    // none client
    public static final int CLIENT_NONE = 0;
    // google games services client
    public static final int CLIENT_GAMES = 1;
    // google+ services client
    public static final int CLIENT_PLUS = 2;
    // google game appstate services client
    public static final int CLIENT_APPSTATE = 4;
    // union of all clients
    public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS | CLIENT_APPSTATE;

    /**
     * Event listener interface.
     * Used for notification user code about completing some operations in this class object
     */
    public static interface EventListener {
        /**
         * Setup in user code log enabled/disabled flag or other status code logging
         */
        public void setLogEnabled(boolean enable);
        /**
         * Achievements show was launched
         *
         * @param success - true (success) if achievement activity was showed, false otherwise
         * @param errorCode - error code, one from ErrorCodes enumerator
         * @param errorMsg - error message, it will be not null if success is false
         */
        public void onAchievementsShow(boolean success, ErrorCode errorCode, String errorMsg);
        /**
         * Leaderboards show was launched
         *
         * @param success - true (success) if leaderboards activity was showed, false otherwise
         * @param errorCode - error code, one from ErrorCodes enumerator
         * @param errorMsg - error message, it will be not null if success is false
         */
        public void onLeaderboardsShow(boolean success, ErrorCode errorCode, String errorMsg);
        /**
         * Google Play Services login finished
         *
         * @param success - true (success) if user was signed in successfully, false otherwise
         * @param clients - value containing clients that was requested to sign in
         * @param errorCode - error code, one from ErrorCodes enumerator
         * @param errorMsg - error message, it will be not null if success is false
         */
        public void onSignIn(boolean success, int clients, ErrorCode errorCode, String errorMsg);
        /**
         * Google Play Services logout finished
         *
         * @param success - true (success) if user was signed out successfully, false otherwise
         * @param clients - value containing clients that was requested to sign out
         * @param errorCode - error code, one from ErrorCodes enumerator
         * @param errorMsg - error message, it will be not null if success is false
         */
        public void onSignOut(boolean success, int clients, ErrorCode errorCode, String errorMsg);
        /**
         * Google Play Services connected
         */
        public void onConnect();
        /**
         * Google Play Services disconnected
         */
        public void onDisconnect();
        /**
         * Google Play Services access revoked
         *
         * @param success - true (success) if access was revoked, false otherwise
         * @param errorCode - error code, one from ErrorCodes enumerator
         * @param errorMsg - error message, it will be not null if success is false
         */
        public void onRevokeAccess(boolean success, ErrorCode errorCode, String errorMsg);
        /**
         * Image from google games service loaded to user
         *
         * @param success - true (success) if image was loaded to user, false otherwise
         * @param errorCode - error code, one from ErrorCodes enumerator
         * @param errorMsg - error message, it will be not null if success is false
         */
        public void onPlayerImageLoad(boolean success, ErrorCode errorCode, String errorMsg);
        /**
         * Person from google plus sercice loaded to user
         *
         * @param success - true (success) if person data was loaded to user, false otherwise
         * @param person - person data
         * @param errorCode - error code, one from ErrorCodes enumerator
         * @param errorMsg - error message, it will be not null if success is false
         */
        public void onPersonLoad(boolean success, Person person, ErrorCode errorCode, String errorMsg);
        /**
         * Friends list from google plus service loaded to user
         * @param success - true (success) if friends data was loaded to user, false otherwise
         * @param friends - list of friends of person
         * @param errorCode - error code, one from ErrorCodes enumerator
         * @param errorMsg - error message, it will be not null if success is false
         */
        public void onFriendsLoad(boolean success, List<Person> friends, ErrorCode errorCode, String errorMsg);
        /**
         * Player from google games service loaded to user
         * @param success - true (success) if player data was loaded to user, false otherwise
         * @param player - player data
         * @param errorCode - error code, one from ErrorCodes enumerator
         * @param errorMsg - error message, it will be not null if success is false
         */
        public void onPlayerLoad(boolean success, JSONObject player, ErrorCode errorCode, String errorMsg);
        /**
         * Callback for plus share operation
         *
         * @param success - true (success) if sharing passed successfully, false otherwise
         * @param errorCode - error code, one from ErrorCodes enumerator
         * @param errorMsg - error message, it will be not null if success is false
         */
        public void onShare(boolean success, ErrorCode errorCode, String errorMsg);
    }

    /**
     * Constructor of GooglePlayServices object
     *
     * @param activity - android activity
     * @param listener - listener object implementing EventListener interface
     */
    public GooglePlayServices(Activity activity, EventListener listener) {
        // No client is built and nothing connects here; signIn does that.
        logDebug("GooglePlayServices: activity = " + activity + ", listener = " + listener);

        // save activity
        mActivity = activity;

        // save listener object
        mEventListener = listener;
    }

    /**
     * Get GoogleApiClient java object
     *
     * @return GoogleApiClient java object, or null if it was not configured yet
     */
    public GoogleApiClient getApiClient() {
        // signIn replaces this object whenever it rebuilds, so a reference taken earlier can
        // become stale.
        return mGoogleApiClient;
    }

    /**
     * Get event listener object (what you obtain at creation or by setEventListener)
     *
     * @return listener object
     */
    public EventListener getEventListener() {
        return mEventListener;
    }

    /**
     * Get current user player image loaded from google games server
     *
     * @return player image as array of bytes or null if has image not loaded yet
     */
    public byte[] getPlayerImage() {
        logDebug("getPlayerImage");
        return mPlayerImage;
    }

    /**
     * Set in this class log status and log status for nested objects
     *
     * @param value - log status
     */
    public void setLogEnabled(boolean value) {
        // save in variable
        mLogEnabled = value;
        // setup it for listener object
        mEventListener.setLogEnabled(mLogEnabled);
        // setup it for ActivityObserver class object
        ActivityObserver.setLogEnabled(mLogEnabled);
    }

    /**
     * Set android activity
     *
     * @param activity - android activity
     */
    public void setActivity(Activity activity) {
        logDebug("setActivity: activity = " + activity);
        // onStart also replaces the activity, and onStop clears it.
        mActivity = activity;
    }

    /**
     * Set listener object
     *
     * @param listener - listener object
     */
    public void setEventListener(EventListener listener) {
        logDebug("setEventListener: listener = " + listener);
        mEventListener = listener;
    }

    /**
     * Check if object connected
     *
     * @return true if connected, false otherwise
     */
    public boolean isConnected() {
        // Before the first signIn no client exists, so this reports false.
        return mGoogleApiClient == null ? false : mGoogleApiClient.isConnected();
    }

    /**
     * Is object currently in connecting state
     *
     * @return true if connecting state, false otherwise
     */
    public boolean isConnecting() {
        return mConnecting;
    }

    /**
     * Check if games clients was requested for sign in (connection)
     *
     * @return true (was requested connection) or false
     */
    public boolean gamesRequested() {
        // This reflects the requested flags, not a confirmed connection. Flags are added before
        // connecting and removed on sign out success, cancel or an unresolved failure.
        return (mRequestedClients & CLIENT_GAMES) != 0;
    }

    /**
     * Check if plus clients was requested for sign in (connection)
     *
     * @return true (was requested connection) or false
     */
    public boolean plusRequested() {
        return (mRequestedClients & CLIENT_PLUS) != 0;
    }

    /**
     * Check if appstate client was requested for sign in (connection)
     *
     * @return true (was requested connection) or false
     */
    public boolean appstateRequested() {
        return (mRequestedClients & CLIENT_APPSTATE) != 0;
    }

    /**
     * Check existing of listener object
     *
     * @return true if listener object exists or false otherwise
     */
    private boolean eventListenerAvailable() {
        // An error is logged on every call made while no listener is set.
        if (mEventListener == null) {
	        logError("listenerAvailable: mEventListener is null, specify it at construct or with method setEventListener");
        }
        return mEventListener != null;
    }

    /**
     * Check activity to be available or not
     *
     * @return true if activity exists or false otherwise
     */
    private boolean activityAvailable() {
        if (mActivity == null) {
	        logError("activityAvailable: mActivity is null, specify it at construct or with method setActivity");
        }
        return mActivity != null;
    }

    /**
     * Starts google games sign in (just a-la connect)
     */
    public void gamesSignIn() {
        logDebug("gamesSignIn");
        signIn(CLIENT_GAMES);
    }

    /**
     * Starts google plus sign in (just a-la connect)
     */
    public void plusSignIn() {
        logDebug("plusSignIn");
        signIn(CLIENT_PLUS);
    }

    /**
     * Starts google game appstate sign in (just a-la connect)
     */
    public void appstateSignIn() {
        logDebug("appstateSignIn");
        signIn(CLIENT_APPSTATE);
    }

    /**
     * Start signing in you game with some clients
     *
     * @param clients - selectively clients like CLIENT_GAMES or CLIENT_PLUS, or both like (CLIENT_GAMES | CLIENT_PLUS)
     */
    public void signIn(int clients) {
        // mLastRequestedClients is set only after every check passed, so a refused call leaves
        // the clients of a sign in in flight alone, and the later onSignIn names this call's.
        logDebug("signIn: clients = " + clients);

        // checking activity existing
        if (!activityAvailable()) {
            // The activity is checked first because the builder and the popup view lookup both
            // need it.
            if (eventListenerAvailable()) {
                mEventListener.onSignIn(false, clients, ErrorCode.ERROR_BAD_CONFIG, "mActivity is null");
            }
            return;
        }

        // checking clients
        if ((clients & ~CLIENT_ALL) != 0) {
            int unknown_clients = clients & ~CLIENT_ALL;
            String errors_text = "some unknown clients was requested for sign in, unknown clients = " + unknown_clients;
            logError("signIn: " + errors_text);
            if (eventListenerAvailable()) {
	            mEventListener.onSignIn(false, clients, ErrorCode.ERROR_UNKNOWN_CLIENTS, errors_text);
            }
            return;
        }

        // checking connecting state
        if (isConnecting()) {
            // mConnecting stays true from connect() or a resolution until onConnected, disconnect,
            // a cancel or an unresolved failure clears it. A second sign in during that time is
            // refused, not queued.
            String errors_text = "service is currently in connecting state";
            logError("signIn: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onSignIn(false, clients, ErrorCode.ERROR_SERVICE_IN_CONNECTING_STATE, errors_text);
            }
            return;
        }

        // save clients
        mLastRequestedClients = clients;

        // signIn was called
        mSignInCalled = true;

        // if mConnectionResult present
        if (mConnectionResult != null) {
            // it means we have pending sign-in flow
            logDebug("signIn: continuing pending sign-in flow");
            // The clients argument only updates mLastRequestedClients on this path. The stored
            // failure is resolved with the client built earlier, and nothing is rebuilt.
            resolveConnectionResult();
        }
        else {
            // if client not requested, we need to create new GoogleApiClient connection
            if ((mRequestedClients & clients) != clients) {
                // if already connected -- disconnect
                logDebug("signIn: starting new sign-in flow");
                // The rebuilt client replaces the old object, so a live connection on the old one
                // is closed first.
                if (isConnected()) {
                   	disconnect();
                }

                // creating new client referring to client list
                mNewClients = (~mRequestedClients) & clients;
                // add newly connected clients

                mRequestedClients |= clients;
                // mRequestedClients now holds the union of old and new bits, and the builder below
                // adds an API for every bit in it, old ones included.
                logDebug("signIn: clients to sign in: " + mNewClients);


                // start new google api client
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
                if (gamesRequested()) {
                    builder.addApi(Games.API, Games.GamesOptions.builder().build());
                    builder.addScope(Games.SCOPE_GAMES);
                    // games popups are shown over the first child of the content view
                    View some_view = mActivity.findViewById(android.R.id.content);
                    // The content view is cast to ViewGroup and its first child hosts the games
                    // popups. The activity's layout must therefore be set before a games sign in.
                    ViewGroup vg = (ViewGroup)some_view;
                    View popup_view = vg.getChildAt(0);
                    builder.setViewForPopups(popup_view);
                }
                if (plusRequested()) {
                    builder.addApi(Plus.API, Plus.PlusOptions.builder().build());
                    builder.addScope(Plus.SCOPE_PLUS_LOGIN);
                    builder.addScope(Plus.SCOPE_PLUS_PROFILE);
                }
                if (appstateRequested()) {
                    builder.addApi(AppStateManager.API);
                    builder.addScope(AppStateManager.SCOPE_APP_STATE);
                }
                mGoogleApiClient = builder.build();
            } else {
                // the client already built connects this call's clients
                mNewClients = clients;
            }

            // try to connect with already created instance of GoogleApiClient
            connect();
        }
    }

    /**
     * Connect instance of GoogleApiClient
     */
    private void connect() {
        logDebug("connect");

        // With no client built yet this only logs; no listener method is called.
        if (mGoogleApiClient == null) {
            logError("connect: calling connect while is not configured");
        }
        else if (isConnected()) {
            logDebug("connect: already connected");
            // An already connected client still reports onConnect. For a sign in call it also
            // reports onSignIn with success true but code ERROR_ALREADY_SIGNED_IN, so a non-OK
            // code does not always mean failure.
            if (eventListenerAvailable()) {
                mEventListener.onConnect();
                // notify add not-added clients
                if (mSignInCalled) {
                    mEventListener.onSignIn(
                        true, mLastRequestedClients, ErrorCode.ERROR_ALREADY_SIGNED_IN,
                        "This clients: " + mLastRequestedClients + " already signed in"
                    );
                }
            }
            // this sign in is answered, so a later onConnected must not answer it again
            mSignInCalled = false;
        }
        else {
            logDebug("connect: starting connection");
            // mConnecting is set before connect() so a failure callback and signIn both see the
            // attempt in flight.
            mConnecting = true;
            mGoogleApiClient.connect();
        }
    }

    /**
     * Disconnect GoogleApiClient instance
     */
    private void disconnect() {
        logDebug("disconnect");
        // mConnecting is cleared even when nothing is connected, so a new signIn can proceed after
        // a pending connect is abandoned. onDisconnect fires only when a live connection was
        // closed.
        mConnecting = false;
        if (isConnected()) {
            logDebug("disconnect: disconnecting client");
            mGoogleApiClient.disconnect();
            if (eventListenerAvailable()) {
                mEventListener.onDisconnect();
            }
        }
    }
    
    /**
     * Reconnect GoogleApiClient instance
     */
    private void reconnect() {
        logDebug("reconnect");
        if (mGoogleApiClient == null) {
            logError("reconnect: calling connect while is not configured");
            return;
        }

        // The library's reconnect is used only on a live connection. Otherwise the ordinary
        // connect path runs, which also sets mConnecting.
        if (isConnected()) {
            logDebug("reconnect: reconnecting client");
            mGoogleApiClient.reconnect();
        } else {
            logWarning("reconnect: called when client is not connected");
            connect();
        }
    }

    /**
     * Starts google games sign out
     */
    public void gamesSignOut() {
        logDebug("gamesSignOut");
        signOut(CLIENT_GAMES);
    }

    /**
     * Starts google plus sign out
     */
    public void plusSignOut() {
        logDebug("plusSignOut");
        signOut(CLIENT_PLUS);
    }

    /**
     * Starts google game appstate sign out
     */
    public void appstateSignOut() {
        logDebug("appstateSignOut");
        signOut(CLIENT_APPSTATE);
    }

    /**
     * Signs out your game from particular clients
     *
     * @param clients - games, plus or appstate, or several of them
     */
    public void signOut(int clients) {
        logDebug("signOut: clients = " + clients);

        // checking unknown clients
        int unknown_clients = clients & ~CLIENT_ALL;
        // Masking with ~CLIENT_ALL catches every foreign bit, including those of negative values.
        // For clients = 12 the unknown part is 8.
        if (unknown_clients != 0) {
            String errors_text = "can't handle unknown clients, clients = " + unknown_clients;
	        logError("signOut: " + errors_text);
            if (eventListenerAvailable()) {
	            mEventListener.onSignOut(false, clients, ErrorCode.ERROR_UNKNOWN_CLIENTS, errors_text);
            }
            return;
        }

        // checking extra clients
        int extra_clients = clients & ~mRequestedClients;
        // Only clients currently held may be signed out. With mRequestedClients = 1 and clients =
        // 3 the extra part is 2, and nothing at all is signed out.
        if (extra_clients != 0) {
            String errors_text = "some unconnected clients was requested for sign out, extra clients = " + extra_clients;
	        logError("signOut: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onSignOut(false, clients, ErrorCode.ERROR_EXTRA_CLIENTS, errors_text);
            }
            return;
        }

        // checking global connection (still all clients connected)
        if (!isConnected()) {
            // Every sign out goes through the live client, so a disconnected object rejects the
            // whole request.
            String errors_text = "mGooglePlayServices is not connected";
	        logError("signOut: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onSignOut(false, clients, ErrorCode.ERROR_SERVICE_IN_DISCONNECTED_STATE, errors_text);
            }
            return;
        }

        // signing out from the plus client
        if (plusRequested() && (clients & CLIENT_PLUS) != 0) {
            // Plus sign out completes synchronously here: the default account is cleared, success
            // is reported at once, and the flag is dropped before the games and appstate requests
            // are sent.
            logDebug("signOut: \u0441learing default account on PlusClient");
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            logDebug("signOut: plus client sign out success");
            if (eventListenerAvailable()) {
                mEventListener.onSignOut(true, CLIENT_PLUS, ErrorCode.OK, null);
            }
            // cleaning client flag
            mRequestedClients &= ~CLIENT_PLUS;
            // disconnect if no more clients
            if (mRequestedClients == CLIENT_NONE) {
                // The connection closes as soon as no client flag remains.
                disconnect();
            }
        }

        // signing out from the games client
        if (gamesRequested() && (clients & CLIENT_GAMES) != 0) {
            // Games and appstate sign outs are asynchronous. Each flag is cleared only in its own
            // success callback, so gamesRequested() stays true until then. Each client gets its
            // own onSignOut call.
            logDebug("signOut: signing out from the Google API Client");
            ResultCallback<com.google.android.gms.common.api.Status> callback = new ResultCallback<com.google.android.gms.common.api.Status>() {
                @Override
                public void onResult(com.google.android.gms.common.api.Status status) {
                    logDebug("signOut: Games.signOut.onResult: status = " + status);
                    if (status.isSuccess()) {
                       	logDebug("signOut: Games.signOut.onResult: games client sign out success");
                        if (eventListenerAvailable()) {
                            mEventListener.onSignOut(true, CLIENT_GAMES, ErrorCode.OK, null);
                        }
                        // clean games client flag
                        mRequestedClients &= ~CLIENT_GAMES;
                        // disconnect if no more clients
                        if (mRequestedClients == CLIENT_NONE) {
                            // When the last flag clears inside a callback, the disconnect happens
                            // there, after signOut itself has returned.
                            disconnect();
                        }
                    } else { // failed to signout, maybe it has resolution
                        logWarning("signOut: Games.signOut.onResult: failed to sign out games client");
                        if (eventListenerAvailable()) {
                            mEventListener.onSignOut(false, CLIENT_GAMES, ErrorCode.UNKNOWN, "status code = " + status.getStatusCode());
                        }
                        // checking for resolution
                        if (status.hasResolution()) {
                            logDebug("signOut: Games.signOut.onResult: problem has resolution, starting it");
                            try {
                                // The resolution is sent without a request code, so its outcome
                                // never reaches onActivityResult. A cancelled intent is only
                                // printed.
                                status.getResolution().send();
                            }
                            catch(android.app.PendingIntent.CanceledException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            };
            Games.signOut(mGoogleApiClient).setResultCallback(callback);
        }

        // signing out from the AppState client
        if (appstateRequested() && (clients & CLIENT_APPSTATE) != 0) {
            logDebug("signOut: signing out from the AppState API Client");
            ResultCallback<com.google.android.gms.common.api.Status> callback = new ResultCallback<com.google.android.gms.common.api.Status>() {
                @Override
                public void onResult(com.google.android.gms.common.api.Status status) {
                    logDebug("signOut: AppStateManager.signOut.onResult: status = " + status);
                    if (status.isSuccess()) {
                       	logDebug("signOut: AppStateManager.signOut.onResult: appstate client sign out success");
                        if (eventListenerAvailable()) {
                            mEventListener.onSignOut(true, CLIENT_APPSTATE, ErrorCode.OK, null);
                        }
                        // clean appstate client flag
                        mRequestedClients &= ~CLIENT_APPSTATE;
                        // disconnect if no more clients
                        if (mRequestedClients == CLIENT_NONE) {
                            disconnect();
                        }
                    } else { // failed to signout, maybe it has resolution
                        logWarning("signOut: AppStateManager.signOut.onResult: failed to sign out appstate client");
                        if (eventListenerAvailable()) {
                            mEventListener.onSignOut(false, CLIENT_APPSTATE, ErrorCode.UNKNOWN, "status code = " + status.getStatusCode());
                        }
                        // checking for resolution
                        if (status.hasResolution()) {
                            logDebug("signOut: AppStateManager.signOut.onResult: problem has resolution, starting it");
                            try {
                                status.getResolution().send();
                            }
                            catch(android.app.PendingIntent.CanceledException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            };
            AppStateManager.signOut(mGoogleApiClient).setResultCallback(callback);
        }
    }

    /**
     * Revoke access for plus client
     */
    public void plusRevokeAccess() {
        logDebug("plusRevokeAccess");
        // access can be revoked only if active requested
        if (!isConnected()) {
            String errors_text = "need to be connected to google play services for revoke access";
	        logError("plusRevokeAccess: "+errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onRevokeAccess(false, ErrorCode.ERROR_SERVICE_IN_DISCONNECTED_STATE, errors_text);
            }
        } else {
            // if plus client was not connected
            if (!plusRequested()) {
                String errors_text = "Plus client is not connected";
                logError("plusRevokeAccess: "+errors_text);
                if (eventListenerAvailable()) {
                    mEventListener.onRevokeAccess(false, ErrorCode.ERROR_CLIENT_IS_NOT_SIGNED_IN, errors_text);
                }
            } else {
                // setting up callback for when revokeAccessAndDisconnect results.
                ResultCallback<com.google.android.gms.common.api.Status> callback = new ResultCallback<com.google.android.gms.common.api.Status>() {
                    @Override
                    public void onResult(com.google.android.gms.common.api.Status status) {
                        logDebug("plusRevokeAccess: status = " + status);
                        if(status.isSuccess()){
                            // Access revoked. Start afresh.
                            logDebug("plusRevokeAccess: access revoked");
                            if (eventListenerAvailable()) {
                                // On success only the plus flag is dropped; games and appstate
                                // flags stay set.
                                mEventListener.onRevokeAccess(true, ErrorCode.OK, null);
                            }
                            // clean plus client flag
                            mRequestedClients &= ~CLIENT_PLUS;
                            // disconnect if no more clients
                            if (mRequestedClients == CLIENT_NONE) {
                                disconnect();
                            }
                        } else {
                            // Access not revoked
                            logError("plusRevokeAccess: failed to revoke access");
                            if (eventListenerAvailable()) {
                                mEventListener.onRevokeAccess(false, ErrorCode.UNKNOWN, "status code = " + status.getStatusCode());
                            }
                            // checking maybe that status has resolution
                            if (status.hasResolution()) {
                                logDebug("plusRevokeAccess: Plus.signOut.onResult: problem has resolution, starting it");
                                try {
                                    status.getResolution().send();
                                }
                                catch(android.app.PendingIntent.CanceledException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                };

                // reseting default account
                Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                // Revoke access (sign out and deauthorize user)
                PendingResult<com.google.android.gms.common.api.Status> result =
                    Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient);
                // call callback when revoking process finished
                result.setResultCallback(callback);
            }
        }
    }

    /**
     * onStart call from activity
     */
    public void onStart(Activity activity) {
        // The activity passed here replaces the one onStop cleared, so this must run before any
        // call that needs an activity. Connecting resumes only when a client exists, at least one
        // flag is held, and no connect or resolution is pending. mSignInCalled is normally false
        // here, so onConnected then reports onConnect without onSignIn.
        logDebug("onStart: activity = " + activity);

        // save current new activity
        mActivity = activity;

        // if no signin called -- exiting
        if (mGoogleApiClient == null) {
            return;
        }

        // if nothing requested
        if (mRequestedClients == CLIENT_NONE) {
            return;
        }

        // connecting to google api client according stored flags
        if (isConnected()) {
            logWarning("onStart: client was already connected on onStart()");
        } else if (!isConnecting()) {
            logDebug("onStart: connecting client");
            connect();
        }
    }

    /**
     * onStop call from activity
     */
    public void onStop() {
        // The activity reference is always dropped and mExpectingResolution cleared, so a
        // resolution left pending across a stop does not block a new one. mRequestedClients
        // survives, which lets onStart reconnect the same clients.
        logDebug("onStop");

        // if no signin called -- exiting
        if (mGoogleApiClient == null) {
            mExpectingResolution = false;
            mActivity = null;
            return;
        }

        // if nothing requested
        if (mRequestedClients == CLIENT_NONE) {
            mExpectingResolution = false;
            mActivity = null;
            return;
        }

        // if connected -- disconnect
        if (isConnected()) {
            logDebug("onStop: disconnecting client due to onStop");
            disconnect();
        } else if (isConnecting() || mExpectingResolution) {
            // it's OK, we're just waiting for connection result, so no big deal
        } else {
            logWarning("onStop: client already disconnected when we got onStop");
        }

        // clean expecting resolution for future sign in calls
        mExpectingResolution = false;
        // clean activity
        mActivity = null;
    }

    /**
     * Google Play Services onActivityResult
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        logDebug("onActivityResult: requestCode = " + requestCode + ", responseCode = " + responseCode + ", intent = " + intent);

		// Dispatch relies on the RC_ constants alone. The achievements and leaderboard screens
		// report success on any close, whatever responseCode is.
		switch (requestCode) {
            case RC_ACHIEVEMENTS: {
                logDebug("onActivityResult: achievement activity closed");
                if (eventListenerAvailable()) {
                    mEventListener.onAchievementsShow(true, ErrorCode.OK, null);
                }
                break;
            }
            case RC_LEADERBOARD: {
                logDebug("onActivityResult: leaderboard activity closed");
                if (eventListenerAvailable()) {
                    mEventListener.onLeaderboardsShow(true, ErrorCode.OK, null);
                }
                break;
            }
            case RC_RESOLVE: {
                // We're coming back from an activity that was launched to resolve a
                // connection problem. For example, the sign-in UI.
                // we're not expecting any result resolution anymore
                mExpectingResolution = false;

                // mExpectingResolution is already cleared at this point, so a further failure can
                // launch a new resolution.
                if (responseCode == Activity.RESULT_OK) {
                    // ready to try to connect again.
                    logDebug("onActivityResult: resolution was RESULT_OK, so connecting current client again");
                    // RESULT_OK retries with the existing client. mConnectionResult stays set
                    // until onConnected or a new failure replaces it.
                    connect();
                } else if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                    logDebug("onActivityResult: resolution was RECONNECT_REQUIRED, so reconnecting");
                    reconnect();
                } else if (responseCode == Activity.RESULT_CANCELED) {
                    // User cancelled.
                    logDebug("onActivityResult: got a cancellation result, so disconnecting");
                    // notify about if sign in was performed
                    if (mSignInCalled && eventListenerAvailable()) {
                        mEventListener.onSignIn(
                            false, mLastRequestedClients, ErrorCode.ERROR_USER_CANCELLED,
                            "operation cancelled by user"
                        );
                    }
                    // clean for future sign in calls
                    mConnectionResult = null;
                    // Cancel forgets every requested client. The next signIn sees
                    // mRequestedClients = 0 and builds a fresh client.
                    mRequestedClients = CLIENT_NONE;
                    mLastRequestedClients = CLIENT_NONE;
                    mSignInCalled = false;
                    mConnecting = false;
                } else {
                    // Whatever the problem we were trying to solve, it was not
                    // solved. So give up.
                    logDebug("onActivityResult: unknown response code = " + responseCode + ", so disconnecting");
                    // notify about if sign in was performed
                    if (mSignInCalled && eventListenerAvailable()) {
                        mEventListener.onSignIn(
                            false, mLastRequestedClients, ErrorCode.UNKNOWN,
                            "response code = " + responseCode
                        );
                    }
                    // clean for future sign in calls
                    mConnectionResult = null;
                    // Any other result resets the same state as a cancel, but reports
                    // ErrorCode.UNKNOWN with the raw response code.
                    mRequestedClients = CLIENT_NONE;
                    mLastRequestedClients = CLIENT_NONE;
                    mSignInCalled = false;
                    mConnecting = false;
                }
                break;
            }
            // google plus sharing activity result
            case RC_SHARING: {
                // result of share activity
                if (responseCode == Activity.RESULT_OK)
                {
                    // Sharing succeeded.
                    logDebug("onActivityResult: sharing successfully done");
                    if (eventListenerAvailable()) {
	                    mEventListener.onShare(true, ErrorCode.OK, null);
                    }
                }
                else if (responseCode == Activity.RESULT_CANCELED)
                {
                    // perhaps the user clicked the 'Cancel' button
                    logDebug("onActivityResult: sharing cancelled");
                    if (eventListenerAvailable()) {
                	    mEventListener.onShare(false, ErrorCode.ERROR_USER_CANCELLED, "operation cancelled by user");
                    }
                }
                else
                {
                    logDebug("onActivityResult: sharing has unknown error");
                    if (eventListenerAvailable()) {
                	    mEventListener.onShare(false, ErrorCode.UNKNOWN, "response code = " + responseCode);
                    }
                }
            }
        }
    }

    /**
     * Google Play Services connected
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        logDebug("onConnected: connectionHint = " + connectionHint);

        // notify and reset flags
        mConnecting = false;
        // Clearing the stored failure makes the next signIn take the normal path instead of
        // resuming a resolution.
        mConnectionResult = null;

        if (eventListenerAvailable()) {
	        mEventListener.onConnect();

            // notify about if sign in was performed
            if (mSignInCalled) {
                // The bits added by the last rebuild are reported, or the call's clients when
                // signIn reused the existing client.
                mEventListener.onSignIn(
                    true, mNewClients, ErrorCode.OK, null
                );
            }
        }

        // clean for future sign in calls
        mSignInCalled = false;
        // The reset happens whether or not a listener exists, so a missed notification is not
        // replayed later.
        mLastRequestedClients = CLIENT_NONE;
        mNewClients = CLIENT_NONE;
    }

    /**
     * Google Play Services connection failed
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The result is kept so that resolveConnectionResult, or a later signIn, can resume the
        // same flow. mConnecting stays as connect() left it.
        logDebug("onConnectionFailed: result = " + connectionResult);

        // setup pending result flag
        mConnectionResult = connectionResult;

        // try to resolve problem
		resolveConnectionResult();
    }

    /**
     * Google Play Services connection suspended
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Only the listener is told. Flags and mConnecting are left unchanged.
        logDebug("onConnectionSuspended: cause=" + cause);
        if (eventListenerAvailable()) {
	        mEventListener.onDisconnect();
        }
    }

    /**
     * Google Games Services image request callback
     */
    @Override
    public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
        logDebug("onImageLoaded: uri = " + uri + ", drawable = " + drawable + ", isRequestedDrawable = " + isRequestedDrawable);

        if (drawable == null) {
            String errors_text = "drawable is null";
	        logError("onImageLoaded: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onPlayerImageLoad(false, ErrorCode.ERROR_FAILED_TO_LOAD_IMAGE, errors_text);
            }
            return;
        }

        logDebug("onImageLoaded: icon width = " + drawable.getMinimumWidth() + ", height = " + drawable.getMinimumHeight());

        // The drawable is taken to be a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        // width * height is only the initial capacity, and the stream grows as needed; a 96 by 96
        // icon starts with a 9216 byte buffer. PNG is lossless, so the quality value 100 has no
        // effect.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight());
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // Each load replaces mPlayerImage, and getPlayerImage returns this same array.
        mPlayerImage = stream.toByteArray();

        if (eventListenerAvailable()) {
            mEventListener.onPlayerImageLoad(true, ErrorCode.OK, null);
        }
    }

    /**
     * Shows error dialog (when user cannot resolve an error)
     */
    private void showErrorDialog(int errorCode) {
        // This runs after the sign-in state was reset. RC_RESOLVE is passed so that any activity
        // the dialog starts reports back through onActivityResult. A null dialog is simply not
        // shown.
        logError("showErrorDialog: Google Play Services is not available, reason = "
	        + GooglePlayServicesUtil.getErrorString(errorCode));

        if (activityAvailable()) {
            // Create the error dialog
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, mActivity, RC_RESOLVE);

            // Show error dialog if appropriate dialog created successfully
            if (dialog != null) {
                dialog.show();
            }
        }
    }

	/**
	 * Try to resolve problem 'mConnectionResult' in interaction between
	 * google play services application on user's device
	 */
	private void resolveConnectionResult() {
        logDebug("resolveConnectionResult");

        // nothing to resolve
        if (mConnectionResult == null) {
            String errors_text = "mConnectionResult = null";
            logError("resolveConnectionResult: " + errors_text);
            return;
        }

        // if we don't have an activity available, there is no way we can resolve it
        if (!activityAvailable()) {
            return;
        }

        // If already expecting a result from the last resolution, don't launch another resolution.
        if (mExpectingResolution) {
            // A second launch would stack resolution screens. onActivityResult and onStop clear
            // this flag.
            logDebug("resolveConnectionResult: we're already expecting the result of a previous resolution");
            return;
        }

        // check that result can be resolved
        mConnecting = true;
        // mConnecting is set before either branch so signIn is refused while a resolution runs;
        // the no-resolution branch clears it again.
        if (mConnectionResult.hasResolution()) {
            logDebug("resolveConnectionResult: result has resolution. Starting it");
            try {
                // The flag is set before launching, so a failure callback that arrives meanwhile
                // returns early above.
                mExpectingResolution = true;
                mConnectionResult.startResolutionForResult(mActivity, RC_RESOLVE);
            } catch (IntentSender.SendIntentException e) {
                // try again; the resolution did not start, so the retry's failure may start one
                logDebug("resolveConnectionResult: SendIntentException, so connecting again");
                mExpectingResolution = false;
                connect();
            }
        } else {
            logDebug("resolveConnectionResult: result has no resolution");
            // onSignIn is sent only while a sign in is in progress. A failure after an onStart
            // reconnect just shows the dialog.
            if (mLastRequestedClients != CLIENT_NONE && mSignInCalled && eventListenerAvailable()) {
                mEventListener.onSignIn(false, mLastRequestedClients, ErrorCode.UNKNOWN,
                    "result code = " + mConnectionResult.getErrorCode()
                );
            }
            // The error code is read before mConnectionResult is cleared, because showErrorDialog
            // needs it after the reset.
            int code = mConnectionResult.getErrorCode();
            // clean for future sign in calls
            mConnectionResult = null;
            mExpectingResolution = false;
            // Every flag is reset so the next signIn builds a new client.
            mRequestedClients = CLIENT_NONE;
            mLastRequestedClients = CLIENT_NONE;
            mSignInCalled = false;
            mConnecting = false;
            showErrorDialog(code);
        }
	}

	/**
	 * Request to publish activity to google plus with preview and comments
     *
     * This method sends request to launch native google plus share activity. As result this activity
     * user publish to all his circles post with selected text and link.
	 *
	 * @param name - name of link
	 * @param description - description of link
     * @param text - text of user's comment
	 * @param link - url
	 * @param image - url of image that used as preview
     * @param marketingData - application-specific data in JSON format
	 */
	public void plusShare(String name, String description, String text, String link, String image, String marketingData) {
        logDebug("plusShare: name = " + name + ", description = " + description + ", text = " + text + ", link = " + link + ", image = " + image + ", marketingData = " + marketingData);
        // to is null on this path, so no recipients are set.
        plusShare(name, description, text, link, image, marketingData, null);
    }

    /**
     * Request to publish to users in circle with text like "Hello, world!"
     *
     * This method sends request to launch native google plus share activity. As result this activity
     * user publish to selected with [to] people users post with selected text and link.
     *
     * @param name - name of link
     * @param description - description of link
     * @param text - text of user's comment
     * @param link - url
     * @param image - url of image that used as preview
     * @param marketingData - application-specific data in JSON format
     * @param to - users to share (format: users json array)
     */
    public void plusShare(String name, String description, String text, String link, String image, String marketingData, String to) {
        logDebug("plusShare: name = " + name + ", description = " + description + ", text = " + text + ", link = " + link + ", image = " + image + ", marketingData = " + marketingData + ", to = " + to);
        // needShortUrl is false on this path, so the snippet link is never shortened.
        plusShare(name, description, text, link, image, marketingData, false, to);
    }

    /**
     * Request to publish activity to google plus with preview and comments
     *
     * This method sends request to launch native google plus share activity. As result this activity
     * user publish to all his circles post with selected text and link.
     *
     * @param name - name of link
     * @param description - description of link
     * @param text - text of user's comment
     * @param link - url
     * @param image - url of image that used as preview
     * @param marketingData - application-specific data in JSON format
     * @param needShortUrl - flag indicating that snippetUrl should be shorten (but it can be long url if shortening was not possible)
     * @param to - users to share (format: users json array)
     */
    public void plusShare(String name, String description, String text, String link, String image, String marketingData, boolean needShortUrl, String to) {
        logDebug("plusShare: name = " + name + ", description = " + description + ", text = " + text + ", link = " + link + ", image = " + image + ", marketingData = " + marketingData + ", needShortUrl = " + needShortUrl);

        // checking connection
        if (!isConnected()) {
            String errors_text = "need to be connected to google play services for sharing available";
            logError("plusShare: "+errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onShare(false, ErrorCode.ERROR_SERVICE_IN_DISCONNECTED_STATE, errors_text);
            }
            return;
        }

        // checking one of clients signing in
        if (!plusRequested() && !gamesRequested()) {
            // Either the plus flag or the games flag is enough to pass this check.
            String errors_text = "nor plus client and nor games client did not authorized";
            logError("plusShare: "+errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onShare(false, ErrorCode.ERROR_CLIENT_IS_NOT_SIGNED_IN, errors_text);
            }
            return;
        }

        // checking activity existing
        if (!activityAvailable()) {
            if (eventListenerAvailable()) {
                mEventListener.onShare(false, ErrorCode.ERROR_BAD_CONFIG, "mActivity is null");
            }
            return;
        }

        // checking arguments
        if (name == null) {
            String errors_text = "argument 'name' cannot be null";
            logError("plusShare: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onShare(false, ErrorCode.ERROR_BAD_ARGUMENT, errors_text);
            }
            return;
        }
        if (description == null) {
            String errors_text = "argument 'description' cannot be null";
            logError("plusShare: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onShare(false, ErrorCode.ERROR_BAD_ARGUMENT, errors_text);
            }
            return;
        }
        if (link == null) {
            String errors_text = "argument 'link' cannot be null";
            logError("plusShare: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onShare(false, ErrorCode.ERROR_BAD_ARGUMENT, errors_text);
            }
            return;
        }
        if (image == null) {
            String errors_text = "argument 'image' cannot be null";
            logError("plusShare: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onShare(false, ErrorCode.ERROR_BAD_ARGUMENT, errors_text);
            }
            return;
        }

        // call_to_action_url keeps the original link, fragment included. It serves as the deep
        // link id and call to action target, while tmpUrl becomes the snippet URL.
        String call_to_action_url = link;

        // getting resource string
        String callToActionLabel = getResStr(RES_CALL_TO_ACTION_LABEL);
        if (callToActionLabel == null) {
            logWarning("plusShare: callToActionLabel not found in resources");
            // This fallback label is used when the app has no call_to_action_label string, or when
            // no activity is set for the lookup.
            callToActionLabel = "OPEN_APP";
        }
        logDebug("plusShare: callToActionLabel = " + callToActionLabel);

        // The payload holds name, description, image and, optionally, marketingData. text and link
        // are not part of it.
        JSONObject jo = new JSONObject();
        try {
            jo.put("name", name);
            jo.put("description", description);
            jo.put("image", image);
			// attach marketing data to deep link
            if (marketingData != null) {
                try {
                    // marketingData that is not valid JSON is dropped silently, and the share
                    // continues without it.
                    jo.put("marketingData", new JSONObject(marketingData));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (eventListenerAvailable()) {
                String error_text = e.getMessage();
                if (error_text == null) {
                    error_text = "JSON creation error";
                }
                mEventListener.onShare(false, ErrorCode.ERROR_EXCEPTION_HAPPENED, error_text);
            }
            return;
        }

        String jsonString = jo.toString();
        logDebug("plusShare: jsonStr = " + jsonString);

        // NO_WRAP keeps the Base64 on one line. The standard alphabet can still produce '+', '/'
        // and '=', which Uri.encode escapes below. getBytes uses the platform default charset.
        String encoded = Base64.encodeToString(jsonString.getBytes(), Base64.NO_WRAP);
        logDebug("plusShare: data = " + encoded);

        // generate call to action url with stored data
        String tmpUrl = link;
        // For link "A#top", tmpUrl becomes "A" and then "A?data=E", where E is the escaped
        // payload. For "A?x=1" it becomes "A?x=1&data=E".
        if (call_to_action_url.contains("#")) // drop the fragment part of the link
            tmpUrl = call_to_action_url.substring(0, call_to_action_url.indexOf('#'));
        String delimeter = "?";
        if (tmpUrl.contains("?")) {
            delimeter = "&";
        }
        tmpUrl = tmpUrl.concat(delimeter)
                .concat("data=")
                .concat(Uri.encode(encoded));

        logDebug("plusShare: snippetUrl = " + tmpUrl);

        // isValidUrl keeps malformed results from reaching the network call. On the UI thread,
        // which must not wait for the network, the long URL is kept.
        if (needShortUrl && URLUtil.isValidUrl(tmpUrl) && Looper.myLooper() != Looper.getMainLooper()) { // short url for plus snippet if need
            logDebug("plusShare: try to short snippetUrl");
            try {
                // get() blocks the calling thread until the task finishes. On any failure the long
                // URL is kept, and the task itself also returns the long URL on error.
                tmpUrl = new UrlShortenerTask().execute(tmpUrl).get();
            } catch (Exception ex) {
                logDebug("plusShare: failed to shorten snippetUrl");
                ex.printStackTrace();
            }
        }

        Uri snippetUrl = Uri.parse(tmpUrl);

        // The call to action shows the snippet URL, short or long, and carries the original link
        // as its deep link id.
        PlusShare.Builder builder = new PlusShare.Builder(mActivity)
                .addCallToAction(callToActionLabel, snippetUrl, call_to_action_url)
                .setContentDeepLinkId(call_to_action_url)
                .setContentUrl(snippetUrl);

        // Set recepients to users
        if (to != null && to.length() > 0) {
            try {
                JSONArray jsTo = new JSONArray(to);
                List<Person> friends = new ArrayList<>();
                for (int i = 0; i < jsTo.length(); i++) {
                    String uid = jsTo.getString(i);
                    // Each recipient is built from an id string with a single space as display
                    // name, so the array must hold id strings.
                    Person friend = PlusShare.createPerson(uid, " ");
                    friends.add(friend);
                }
                // The sender comes from the Plus API of this client, which only a plus sign in adds.
                builder.setRecipients(plusRequested() ? Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) : null, friends);
            } catch (JSONException e) {
                // Invalid JSON in to only skips the recipients; the share still starts.
                e.printStackTrace();
            }
        }

        // Set text of comment
        if (text != null) {
			builder.setText(text);
		}

        Intent shareIntent = builder.getIntent();

        // The result comes back under RC_SHARING, so the host activity must forward it to
        // onActivityResult.
        mActivity.startActivityForResult(shareIntent, RC_SHARING);
    }

    /**
     * Get Google Plus current user as Person object
     */
    public void plusLoadMePerson() {
        logDebug("plusLoadMePerson");

        // check connection
        if (!isConnected()) {
            String errors_text = "need to be connected to google play services for requests available";
            logError("plusLoadMePerson: "+errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onPersonLoad(false, null, ErrorCode.ERROR_SERVICE_IN_DISCONNECTED_STATE, errors_text);
            }
            return;
        }

        // check requested client
        if (!plusRequested()) {
            String errors_text = "plus client is not connected";
            logError("plusLoadMePerson: "+errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onPersonLoad(false, null, ErrorCode.ERROR_CLIENT_IS_NOT_SIGNED_IN, errors_text);
            }
            return;
        }


        // check current cached person data
        Person me = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
        // A person the client already holds is returned without a request.
        if (me != null) {
            logDebug("plusLoadMePerson: load person from cache, without request");
            if (eventListenerAvailable()) {
                mEventListener.onPersonLoad(true, me, ErrorCode.OK, null);
            }
            return;
        } else {
            logWarning("plusLoadMePerson: getCurrentPerson return null");
        }

        logDebug("plusLoadMePerson: loading me data with request");

        // "me" asks for the signed-in user. Only the first buffer entry is reported, and the
        // buffer is closed after the listener returns.
        PendingResult<People.LoadPeopleResult> pendingPersonResult = Plus.PeopleApi.load(mGoogleApiClient, "me");
        ResultCallback<People.LoadPeopleResult> callback = new ResultCallback<People.LoadPeopleResult>() {
            @Override
            public void onResult(People.LoadPeopleResult loadPeopleResult) {
                if (loadPeopleResult.getStatus().isSuccess()) {
                    PersonBuffer personBuffer = loadPeopleResult.getPersonBuffer();
                    if (personBuffer != null) {
                        Iterator<Person> it = personBuffer.iterator();
                        if (it.hasNext()) {
                            Person nxt = it.next();
                            logDebug("plusLoadMePerson.Plus.PeopleApi.load.onResult: loaded person = " + nxt);
                            if (eventListenerAvailable()) {
                                mEventListener.onPersonLoad(true, nxt, ErrorCode.OK, null);
                            }
                        }
                        personBuffer.close();
                    } else {
                        String error_text = "person buffer is null";
                        logError("plusLoadMePerson.Plus.PeopleApi.load.onResult: " + error_text);
                        if (eventListenerAvailable()) {
                            mEventListener.onPersonLoad(false, null, ErrorCode.ERROR_FAILED_TO_LOAD_PERSON, error_text);
                        }
                    }
                } else {
                    String error_text = "failed to load person information";
                    logError("plusLoadMePerson.Plus.PeopleApi.load.onResult: " + error_text);
                    if (eventListenerAvailable()) {
                        mEventListener.onPersonLoad(false, null, ErrorCode.ERROR_FAILED_TO_LOAD_PERSON, error_text);
                    }
                }
            }
        };
        pendingPersonResult.setResultCallback(callback);
    }

    /**
     * Get Google Plus people visible to the current user
     */
    public void plusLoadFriends() {
        logDebug("plusLoadFriends");

        // check connection
        if (!isConnected()) {
            String errors_text = "need to be connected to google play services for requests available";
            logError("plusLoadFriends: "+errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onFriendsLoad(false, null, ErrorCode.ERROR_SERVICE_IN_DISCONNECTED_STATE, errors_text);
            }
            return;
        }

        // check requested client
        if (!plusRequested()) {
            String errors_text = "plus client is not connected";
            logError("plusLoadFriends: "+errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onFriendsLoad(false, null, ErrorCode.ERROR_CLIENT_IS_NOT_SIGNED_IN, errors_text);
            }
            return;
        }

        logDebug("plusLoadFriends: loading me data with request");

        // A null page token requests only the first page; further pages are not fetched.
        PendingResult<People.LoadPeopleResult> pendingFriendsResult = Plus.PeopleApi.loadVisible(mGoogleApiClient, null);
        ResultCallback<People.LoadPeopleResult> callback = new ResultCallback<People.LoadPeopleResult>() {
            @Override
            public void onResult(People.LoadPeopleResult loadPeopleResult) {
                if (loadPeopleResult.getStatus().isSuccess()) {
                    PersonBuffer personBuffer = loadPeopleResult.getPersonBuffer();
                    if (personBuffer != null) {
                        ArrayList<Person> friends = new ArrayList<Person>();
                        for (Person e : personBuffer) {
                            friends.add(e);
                        }
                        if (eventListenerAvailable()) {
                            mEventListener.onFriendsLoad(true, friends, ErrorCode.OK, null);
                        }
                        // The buffer is closed only after the listener returns, so the listener
                        // sees live entries.
                        personBuffer.close();
                    } else {
                        String error_text = "person buffer is null";
                        logError("plusLoadFriends.Plus.PeopleApi.loadVisible.onResult: " + error_text);
                        if (eventListenerAvailable()) {
                            mEventListener.onFriendsLoad(false, null, ErrorCode.ERROR_FAILED_TO_LOAD_PERSON, error_text);
                        }
                    }
                } else {
                    String error_text = "failed to load person information";
                    logError("plusLoadFriends.Plus.PeopleApi.loadVisible.onResult: " + error_text);
                    if (eventListenerAvailable()) {
                        mEventListener.onFriendsLoad(false, null, ErrorCode.ERROR_FAILED_TO_LOAD_PERSON, error_text);
                    }
                }
            }
        };
        pendingFriendsResult.setResultCallback(callback);
    }

    /**
     * Convert Player object to JSON serialized object
     *
     * @param player - Player object
     */
    private JSONObject getPlayerJson(Player player)
    {
        logDebug("getPlayerJson");

        if (player == null)
        {
            logError("getPlayerJson: player is null");
            return null;
        }

        try
        {
            // This parses Player.toString(): the text between the first '{' and the last '}' is
            // split before each "Key=" into key=value pairs, so a value may hold ',' or '='.
            // "P{Id=7, Name=Doe, Ann}" gives {"Id":"7","Name":"Doe, Ann"}, so every value is a
            // string. Any parse failure yields null instead of throwing.
            String strPlayer = player.toString();
            int start_idx = strPlayer.indexOf('{') + 1;
            int finish_idx = strPlayer.lastIndexOf('}');
            strPlayer = strPlayer.substring(start_idx, finish_idx);

            String[] tokens = strPlayer.split(",\\s*(?=\\w+=)");

            JSONObject json_object = new JSONObject();

            for (String token : tokens)
            {
                String[] key_value_pair = token.trim().split("=", 2);
                json_object.put(key_value_pair[0], key_value_pair[1]);
            }

            return json_object;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Load current player data from google games service
     */
    public void gamesLoadPlayer() {
        logDebug("gamesLoadPlayer");

        // check connected
        if (!isConnected()) {
            String errors_text = "need to be connected to google play services";
            logDebug("gamesLoadPlayer: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onPlayerLoad(false, null, ErrorCode.ERROR_SERVICE_IN_DISCONNECTED_STATE, errors_text);
            }
            return;
        }

        // check games client
        if (!gamesRequested()) {
            String errors_text = "Games client is not signed in";
            logDebug("gamesLoadPlayer: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onPlayerLoad(false, null, ErrorCode.ERROR_CLIENT_IS_NOT_SIGNED_IN, errors_text);
            }
            return;
        }

        // check current cached player data
        Player me = Games.Players.getCurrentPlayer(mGoogleApiClient);
        if (me != null) {
            logDebug("gamesLoadPlayer: load player from cache, without request");
            if (eventListenerAvailable()) {
                // getPlayerJson can return null, so success true does not guarantee a non-null
                // player object.
                mEventListener.onPlayerLoad(true, getPlayerJson(me), ErrorCode.OK, null);
            }
            return;
        } else {
            logWarning("gamesLoadPlayer: getCurrentPlayer return null");
        }

        logDebug("gamesLoadPlayer: loading player data with request");

        // "me" loads the signed-in player. Only the first buffer entry is reported.
        PendingResult<Players.LoadPlayersResult> pendingPlayer = Games.Players.loadPlayer(mGoogleApiClient, "me");
        ResultCallback<Players.LoadPlayersResult> callback = new ResultCallback<Players.LoadPlayersResult>() {
            @Override
            public void onResult(Players.LoadPlayersResult loadPlayersResult) {
                if (loadPlayersResult.getStatus().isSuccess()) {
                    PlayerBuffer playerBuffer = loadPlayersResult.getPlayers();
                    if (playerBuffer != null) {
                        Iterator<Player> it = playerBuffer.iterator();
                        if (it.hasNext()) {
                            Player nxt = it.next();
                            logDebug("gamesLoadPlayer.Games.Players.loadPlayer.onResult: loaded player = " + nxt);
                            if (eventListenerAvailable()) {
                                mEventListener.onPlayerLoad(true, getPlayerJson(nxt), ErrorCode.OK, null);
                            }
                        }
                        playerBuffer.close();
                    } else {
                        String error_text = "player buffer is null";
                        logError("gamesLoadPlayer.Games.Players.loadPlayer.onResult: " + error_text);
                        if (eventListenerAvailable()) {
                            mEventListener.onPlayerLoad(false, null, ErrorCode.ERROR_FAILED_TO_LOAD_PLAYER, error_text);
                        }
                    }
                } else {
                    String error_text = "failed to load player information";
                    logError("gamesLoadPlayer.Games.Players.loadPlayer.onResult: " + error_text);
                    if (eventListenerAvailable()) {
                        mEventListener.onPlayerLoad(false, null, ErrorCode.ERROR_FAILED_TO_LOAD_PLAYER, error_text);
                    }
                }
            }
        };
        pendingPlayer.setResultCallback(callback);
    }

	/**
	 * Load current player avatar image
	 */
	public void gamesLoadPlayerImage() {
		// The activity is checked first because ImageManager.create needs it.
		logDebug("gamesLoadPlayerImage");

        // if we don't have an activity to running, there is no way we can run request
        if (!activityAvailable()) {
            if (eventListenerAvailable()) {
                mEventListener.onPlayerImageLoad(false, ErrorCode.ERROR_BAD_CONFIG, "mActivity is null");
            }
            return;
        }

        // checking games service enabled or not
        if (!isConnected()) {
            String errors_text = "need to be connected to google play services";
            logDebug("onGamesLoadImageClick: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onPlayerImageLoad(false, ErrorCode.ERROR_SERVICE_IN_DISCONNECTED_STATE, errors_text);
            }
            return;
        }

        // checking games client
        if (!gamesRequested()) {
            String errors_text = "Games client is not signed in";
            logDebug("onGamesLoadImageClick: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onPlayerImageLoad(false, ErrorCode.ERROR_CLIENT_IS_NOT_SIGNED_IN, errors_text);
            }
            return;
        }

        // can't get current player
        Player me = Games.Players.getCurrentPlayer(mGoogleApiClient);
        if (me == null) {
            String errors_text = "can't get current player";
            logDebug("onGamesLoadImageClick: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onPlayerImageLoad(false, ErrorCode.ERROR_FAILED_TO_GET_PLAYER, errors_text);
            }
            return;
        }

		// The hi-res image is preferred, and the icon image is the fallback.
		Uri imageUri = null;
        // try to get hi res image
        if (me.hasHiResImage()) {
			logDebug("onGamesLoadImageClick: player has hi res image");
			imageUri = me.getHiResImageUri();
        } // if it has no hi res image, try to get at least low res image
		else if (me.hasIconImage()) {
			logDebug("onGamesLoadImageClick: player has lo res image");
			imageUri = me.getIconImageUri();
		} // hm, seems like user has no image from games service
        else {
            String errors_text = "player has no image";
			logDebug("onGamesLoadImageClick: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onPlayerImageLoad(false, ErrorCode.ERROR_NO_IMAGE, errors_text);
            }
			return;
		}

        // oops...
		if (imageUri == null) {
            String errors_text = "can't get image uri";
			logDebug("onGamesLoadImageClick: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onPlayerImageLoad(false, ErrorCode.ERROR_FAILED_TO_GET_IMAGE_URI, errors_text);
            }
			return;
		}

		// Start loading image
		if (mImageManager == null)
			mImageManager = ImageManager.create(mActivity);
		// The ImageManager is created once, with the activity current at that time, and then
		// reused. The result arrives in onImageLoaded.
		mImageManager.loadImage(this, imageUri);
	}

	/**
	 * Show achievements of current player from google play services
	 *
	 * Actually this method is using achievement activity, to show it android activity for result
	 */
	public void gamesAchievementsShow() {
		logDebug("gamesAchievementsShow");

        // checking games service enabled or not
        if (!isConnected()) {
            String errors_text = "need to be connected to google play services for show achievements";
            logError("gamesAchievementsShow: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onAchievementsShow(false, ErrorCode.ERROR_SERVICE_IN_DISCONNECTED_STATE, errors_text);
            }
            return;
        }

        // checking games client
        if (!gamesRequested()) {
            String errors_text = "Games is not signed in";
            logError("gamesAchievementsShow: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onAchievementsShow(false, ErrorCode.ERROR_CLIENT_IS_NOT_SIGNED_IN, errors_text);
            }
            return;
        }

        // if we don't have an activity to running, there is no way we can run request
        if (!activityAvailable()) {
            if (eventListenerAvailable()) {
                mEventListener.onAchievementsShow(false, ErrorCode.ERROR_BAD_CONFIG, "mActivity is null");
            }
            return;
        }

        // getting achievements intent
		Intent intent = Games.Achievements.getAchievementsIntent(mGoogleApiClient);
		if (intent == null) {
			logError("gamesAchievementsShow: can't get achievements intent");
			return;
		}

		logDebug("gamesAchievementsShow: start opening achievements activity");
		mActivity.startActivityForResult(intent, RC_ACHIEVEMENTS);
	}

	/**
	 * Increment achievement in google play services
	 *
	 *
	 * @param achievementId - name of achievement enumerated in strings.xml with google play service id
	 * like <string name="achievement_example">ACHIEVEMENT_ID</string>, achievementId here
	 * represents by android_name=achievement_example
	 * @param numSteps - number of steps to increment by
	 * @param immediate - true to send the update immediately and log its result
	 */
	public void gamesAchievementIncrement(String achievementId, int numSteps, boolean immediate) {
        // Failures in this method are only logged; no listener method is called.
        logDebug("gamesAchievementIncrement: achievementId = " + achievementId + ", numSteps = " + numSteps);

        // checking connection
        if (!isConnected()) {
            logError("gamesAchievementIncrement: need to be connected to Google Games Services before usage this functionality");
            return;
        }

        // checking requested client
        if (!gamesRequested()) {
            logError("gamesAchievementIncrement: Games is not signed in");
            return;
        }

	    // getting real id
	    String achievementRealId = getResStr(achievementId);
	    // achievementId is a string resource name, not the service id. getResStr also returns null
	    // when no activity is set.
	    if (achievementRealId == null) {
		    logError("gamesAchievementIncrement: achievementId = " + achievementId + " not found");
		    return;
	    }
	    logDebug("gamesAchievementIncrement: achievementRealId = " + achievementRealId);

        // check numSteps
        if (numSteps <= 0) {
            // The step count is checked only after the resource lookup, so an unknown name is
            // reported first.
            logError("gamesAchievementIncrement: numSteps can't be less than or equal to zero");
            return;
        }

		logDebug("gamesAchievementIncrement: start incrementing achievement");
		// Only the immediate variant sets a callback. The other call's result is never seen here.
		if (immediate) {
			ResultCallback<Achievements.UpdateAchievementResult> callback = new ResultCallback<Achievements.UpdateAchievementResult>() {
				@Override
				public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
					logDebug("gamesAchievementIncrement: status = " + updateAchievementResult.getStatus()
					+", achievementId = " + updateAchievementResult.getAchievementId());
				}
			};
			Games.Achievements.incrementImmediate(mGoogleApiClient, achievementRealId, numSteps).setResultCallback(callback);
		} else {
			Games.Achievements.increment(mGoogleApiClient, achievementRealId, numSteps);
		}
	}

	/**
	 * Unlock achievement in google play services
	 *
	 *
	 * @param achievementId - name of achievement enumerated in strings.xml with google play service id
	 * like <string name="achievement_example">ACHIEVEMENT_ID</string>, achievementId here
	 * represents by android_name=achievement_example
	 * @param immediate - true to send the update immediately and log its result
	 */
	public void gamesAchievementUnlock(String achievementId, boolean immediate) {
        // Failures in this method are only logged; no listener method is called.
        logDebug("gamesAchievementUnlock: achievementId = " + achievementId);

        // checking connection
        if (!isConnected()) {
            logError("gamesAchievementUnlock: need to be connected to Google Games Services before usage this functionality");
            return;
        }

        // checking requested client
        if (!gamesRequested()) {
            logError("gamesAchievementUnlock: Games is not signed in");
            return;
        }

	    // getting real id
	    String achievementRealId = getResStr(achievementId);
	    if (achievementRealId == null) {
		    logError("gamesAchievementUnlock: achievementId = " + achievementId + " not found");
		    return;
	    }
	    logDebug("gamesAchievementUnlock: achievementRealId = " + achievementRealId);

		logDebug("gamesAchievementUnlock: start unlocking achievement");
        if (immediate) {
	        ResultCallback<Achievements.UpdateAchievementResult> callback = new ResultCallback<Achievements.UpdateAchievementResult>() {
		        @Override
		        public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
			        logDebug("gamesAchievementUnlock: status = " + updateAchievementResult.getStatus()
					        +", achievementId = " + updateAchievementResult.getAchievementId());
		        }
	        };
	        Games.Achievements.unlockImmediate(mGoogleApiClient, achievementRealId).setResultCallback(callback);
        } else {
	        Games.Achievements.unlock(mGoogleApiClient, achievementRealId);
        }
	}

	/**
	 * Reveal (secret) achievement in google play services
	 *
	 *
	 * @param achievementId - name of achievement enumerated in strings.xml with google play service id
	 * like <string name="achievement_example">ACHIEVEMENT_ID</string>, achievementId here
	 * represents by android_name=achievement_example
	 * @param immediate - true to send the update immediately and log its result
	 */
	public void gamesAchievementReveal(String achievementId, boolean immediate) {
        // Failures in this method are only logged; no listener method is called.
        logDebug("gamesAchievementReveal: achievementId = " + achievementId);

        // checking connection
        if (!isConnected()) {
            logError("gamesAchievementReveal: need to be connected to Google Games Services before usage this functionality");
            return;
        }

        // checking requested client
        if (!gamesRequested()) {
            logError("gamesAchievementReveal: Games is not signed in");
            return;
        }

	    // getting real id
	    String achievementRealId = getResStr(achievementId);
	    if (achievementRealId == null) {
		    logError("gamesAchievementReveal: achievementId = " + achievementId + " not found");
		    return;
	    }
	    logDebug("gamesAchievementReveal: achievementRealId = " + achievementRealId);


		logDebug("gamesAchievementReveal: start revealing achievement");
        if (immediate) {
	        ResultCallback<Achievements.UpdateAchievementResult> callback = new ResultCallback<Achievements.UpdateAchievementResult>() {
		        @Override
		        public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
			        logDebug("gamesAchievementReveal: status = " + updateAchievementResult.getStatus()
					        +", achievementId = " + updateAchievementResult.getAchievementId());
		        }
	        };
	        Games.Achievements.revealImmediate(mGoogleApiClient, achievementRealId).setResultCallback(callback);
        } else {
	        Games.Achievements.reveal(mGoogleApiClient, achievementRealId);
        }
	}

	/**
	 * Set steps of achievement in google play services
	 *
	 *
	 * @param achievementId - name of achievement enumerated in strings.xml with google play service id
	 * like <string name="achievement_example">ACHIEVEMENT_ID</string>, achievementId here
	 * represents by android_name=achievement_example
	 * @param steps - number of steps to set
	 * @param immediate - true to send the update immediately and log its result
	 */
	public void gamesAchievementSetSteps(String achievementId, int steps, boolean immediate) {
        // steps is passed through unchecked, unlike numSteps in gamesAchievementIncrement.
        // Failures are only logged.
        logDebug("gamesAchievementSetSteps: achievementId = " + achievementId + ", steps = " + steps);

        // checking connection
        if (!isConnected()) {
            logError("gamesAchievementSetSteps: need to be connected to Google Games Services before usage this functionality");
            return;
        }

        // checking requested client
        if (!gamesRequested()) {
            logError("gamesAchievementSetSteps: Games is not signed in");
            return;
        }

	    // getting real id
	    String achievementRealId = getResStr(achievementId);
	    if (achievementRealId == null) {
		    logError("gamesAchievementSetSteps: achievementId = " + achievementId + " not found");
		    return;
	    }
	    logDebug("gamesAchievementSetSteps: achievementRealId = " + achievementRealId);


		logDebug("gamesAchievementSetSteps: start setting achievement steps");
        if (immediate) {
	        ResultCallback<Achievements.UpdateAchievementResult> callback = new ResultCallback<Achievements.UpdateAchievementResult>() {
		        @Override
		        public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
			        logDebug("gamesAchievementSetSteps: status = " + updateAchievementResult.getStatus()
					        +", achievementId = " + updateAchievementResult.getAchievementId());
		        }
	        };
	        Games.Achievements.setStepsImmediate(mGoogleApiClient, achievementRealId, steps).setResultCallback(callback);
        } else {
	        Games.Achievements.setSteps(mGoogleApiClient, achievementRealId, steps);
        }
	}

	/**
	 * Show all leaderboards of your game on screen
	 */
	public void gamesLeaderboardsShow() {
		logDebug("gamesLeaderboardsShow");

        // checking games service enabled or not
        if (!isConnected()) {
            String errors_text = "need to be connected to google play services for show achievements";
            logError("gamesLeaderboardsShow: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onLeaderboardsShow(false, ErrorCode.ERROR_SERVICE_IN_DISCONNECTED_STATE, errors_text);
            }
            return;
        }

        // checking games client
        if (!gamesRequested()) {
            String errors_text = "Games is not signed in";
            logError("gamesLeaderboardsShow: " + errors_text);
            if (eventListenerAvailable()) {
                mEventListener.onLeaderboardsShow(false, ErrorCode.ERROR_CLIENT_IS_NOT_SIGNED_IN, errors_text);
            }
            return;
        }

        // if we don't have an activity to running, there is no way we can run request
        if (!activityAvailable()) {
            if (eventListenerAvailable()) {
                mEventListener.onLeaderboardsShow(false, ErrorCode.ERROR_BAD_CONFIG, "mActivity is null");
            }
            return;
        }

        // getting leaderboards intent
		Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient);
		if (intent == null) {
			logError("gamesLeaderboardsShow: can't get leaderboard intent");
			return;
		}

		logDebug("gamesLeaderboardsShow: start opening leaderboard activity");
		mActivity.startActivityForResult(intent, RC_LEADERBOARD);
	}

	/**
	 * Show leaderboard of your game
	 *
	 * @param leaderboardId - name of leaderboard enumerated in strings.xml with google play service id
	 * like <string name="leaderboard_example">LEADERBOARD_ID</string>, leaderboardId here
	 * represents by android_name=leaderboard_example
	 */
	public void gamesLeaderboardShow(String leaderboardId) {
        // Failures before the activity check are only logged. A missing activity is reported
        // through onLeaderboardsShow.
        logDebug("gamesLeaderboardShow: leaderboardId = " + leaderboardId);

        // checking connection
        if (!isConnected()) {
            logError("gamesLeaderboardShow: need to be connected to Google Games Services before usage this functionality");
            return;
        }

        // checking requested client
        if (!gamesRequested()) {
            logError("gamesLeaderboardShow: Games is not signed in");
            return;
        }

        // if we don't have an activity to running, there is no way we can run request
        if (!activityAvailable()) {
            if (eventListenerAvailable()) {
                mEventListener.onLeaderboardsShow(false, ErrorCode.ERROR_BAD_CONFIG, "mActivity is null");
            }
            return;
        }

	    // getting real id
	    String leaderboardRealId = getResStr(leaderboardId);
	    if (leaderboardRealId == null) {
		    logError("gamesLeaderboardShow: leaderboardId = " + leaderboardId + " not found");
		    return;
	    }
	    logDebug("gamesLeaderboardShow: leaderboardRealId = " + leaderboardRealId);


	    // getting leaderboard intent
		Intent intent = Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboardRealId);

		if (intent == null) {
			logError("gamesLeaderboardShow: can't get leaderboard intent");
			return;
		}

		logDebug("gamesLeaderboardShow: start opening leaderboard activity");
		mActivity.startActivityForResult(intent, RC_LEADERBOARD);
	}

	/**
	 * Submit values into leaderboard
	 *
	 * @param leaderboardId - name of leaderboard enumerated in strings.xml with google play service id
	 * like <string name="leaderboard_example">LEADERBOARD_ID</string>, leaderboardId here
	 * represents by android_name=leaderboard_example
	 * @param score - result score
	 */
	public void gamesLeaderboardScoreSubmit(String leaderboardId, long score) {
        logDebug("gamesLeaderboardScoreSubmit: leaderboardId = " + leaderboardId + ", score = " + score);

        // checking connection
        if (!isConnected()) {
            logError("gamesLeaderboardScoreSubmit: need to be connected to Google Games Services before usage this functionality");
            return;
        }

        // checking requested client
        if (!gamesRequested()) {
            logError("gamesLeaderboardScoreSubmit: Games is not signed in");
            return;
        }

	    // getting real id
	    String leaderboardRealId = getResStr(leaderboardId);
	    if (leaderboardRealId == null) {
		    logError("gamesLeaderboardScoreSubmit: leaderboardId " + leaderboardId + " not found");
		    return;
	    }
	    logDebug("gamesLeaderboardScoreSubmit: leaderboardRealId = " + leaderboardRealId);

		logDebug("gamesLeaderboardScoreSubmit: start submitting score");
		// The submit result is not observed.
		Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardRealId, score);
	}

	/**
	 * Load achievements data to debug achivements
	 */
	public void gamesAchievementsList() {
		logDebug("gamesAchievementsList");

        // checking connection
        if (!isConnected()) {
            logError("gamesAchievementsList: need to be connected to Google Games Services before usage this functionality");
            return;
        }

        // checking requested client
        if (!gamesRequested()) {
            logError("gamesAchievementsList: Games is not signed in");
            return;
        }

		// true forces a reload from the server instead of using cached data.
		PendingResult<Achievements.LoadAchievementsResult> resultPendingResult =
            Games.Achievements.load(mGoogleApiClient, true);

		ResultCallback<Achievements.LoadAchievementsResult> onAchievementsLoaded =
            new ResultCallback<Achievements.LoadAchievementsResult>() {
                @Override
                public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult) {
                    logDebug("gamesAchievementsList.onAchievementsLoaded: result = " + loadAchievementsResult);

                    if (!loadAchievementsResult.getStatus().isSuccess()) {
                        logWarning("gamesAchievementsList.Games.Achievements.onResult: failed to load, status = " + loadAchievementsResult.getStatus());
                        return;
                    }
                    AchievementBuffer achievementBuffer = loadAchievementsResult.getAchievements();

                    // Entries are only logged, and the buffer is closed afterwards.
                    for (Achievement entry : achievementBuffer) {
                        logDebug("gamesAchievementsList.Games.Achievements.onResult: achievement = " + entry);
                    }

                    achievementBuffer.close();
                }
            };

		resultPendingResult.setResultCallback(onAchievementsLoaded);
	}

	/**
	 * Load leaderboards meta data to debug leaderboards
	 */
	public void gamesLeaderboardsList() {
		logDebug("gamesLeaderboardsList");

        // checking connection
        if (!isConnected()) {
            logError("gamesLeaderboardsList: need to be connected to Google Games Services before usage this functionality");
            return;
        }

        // checking requested client
        if (!gamesRequested()) {
            logError("gamesLeaderboardsList: Games is not signed in");
            return;
        }

		// true forces a reload from the server instead of using cached data.
		PendingResult<Leaderboards.LeaderboardMetadataResult> resultPendingResult =
            Games.Leaderboards.loadLeaderboardMetadata(mGoogleApiClient, true);

		ResultCallback<Leaderboards.LeaderboardMetadataResult> onLeaderboardMetadataLoaded
            = new ResultCallback<Leaderboards.LeaderboardMetadataResult>() {
			@Override
			public void onResult(Leaderboards.LeaderboardMetadataResult loadLeaderboardMetadataResult) {
				logDebug("gamesLeaderboardsList.onLeaderboardMetadataLoaded: result = " + loadLeaderboardMetadataResult);

				if (!loadLeaderboardMetadataResult.getStatus().isSuccess()) {
					logWarning("gamesLeaderboardsList.Games.Leaderboards.onResult: failed to load, status = " + loadLeaderboardMetadataResult.getStatus());
					return;
				}

				LeaderboardBuffer leaderboardBuffer = loadLeaderboardMetadataResult.getLeaderboards();

				for (Leaderboard entry : leaderboardBuffer) {
					logDebug("gamesLeaderboardsList.Games.Leaderboards.onResult: leaderboard = " + entry);
				}

				loadLeaderboardMetadataResult.getLeaderboards().close();
			}
		};

		resultPendingResult.setResultCallback(onLeaderboardMetadataLoaded);
	}

    /**
     * Logging inform string if enabled
     *
     * @param str - string to logging
     */
	private static void logDebug(String str) {
		// mLogEnabled is static, so setLogEnabled on any instance switches logging for all
		// instances.
		if (mLogEnabled)
			Log.d(TAG, str);
	}

    /**
     * Logging warning string if enabled
     *
     * @param str - string to logging
     */
    private static void logWarning(String str) {
        if (mLogEnabled)
            Log.w(TAG, str);
    }

    /**
     * Logging error string always
     *
     * @param str - string to logging
     */
    private static void logError(String str) {
        // Errors are logged whether logging is enabled or not.
        Log.e(TAG, str);
    }

	/**
	 * Get string resource value
     *
	 * @param strRes - resource name of string
	 */
	private String getResStr(String strRes) {
		logDebug("getResStr: resName = " + strRes);
        String retValue = null;
        // Without an activity this returns null, which callers report as "not found".
        if (activityAvailable()) {
            // getIdentifier returns 0 for an unknown name. The name is looked up in the activity's
            // own package.
            final int strId = mActivity.getResources().getIdentifier(strRes, RES_TYPE_STRING, mActivity.getPackageName());
            if (strId != 0) {
                retValue = mActivity.getString(strId);
            } else {
	            logWarning("getResStr: resource \""+strRes+"\" not found");
        	}
        }
		return retValue;
	}

    /**
     * Inner class responsible for shorten urls with the google url shortener service
     */
    class UrlShortenerTask extends AsyncTask<String, Void, String> {

        private String mApiUrl = "https://www.googleapis.com/urlshortener/v1/url";

        @Override
        protected String doInBackground(String... params) {
            logDebug("UrlShortenerTask.doInBackground: params.length = " + params.length);
            // A missing argument yields null; plusShare always passes a non-null URL.
            if (params.length == 0 || params[0] == null) {
                String error_text = "missing arguments";
                logError("UrlShortenerTask.doInBackground: " + error_text);
                return null;
            }

            String longUrl = params[0];
            logDebug("UrlShortenerTask.doInBackground: longUrl = " + longUrl);

            String shortUrl;
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(mApiUrl);
            try {
                JSONObject json = new JSONObject();
                json.put("longUrl", longUrl);
                logDebug("UrlShortenerTask.doInBackground: request json = " + json);
                StringEntity se = new StringEntity(json.toString());
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-Type", "application/json");
                httpPost.setEntity(se);

                HttpResponse httpResponse = httpclient.execute(httpPost);
                HttpEntity entity = httpResponse.getEntity();
                String respjson = EntityUtils.toString(entity);
                JSONObject jsonObject = new JSONObject(respjson);
                logDebug("UrlShortenerTask.doInBackground: response json = " + jsonObject);

                // The short link is read from the response field "id". A missing field throws and
                // falls through to the long URL.
                shortUrl = jsonObject.getString("id");
                logDebug("UrlShortenerTask.doInBackground: shorten url = " + shortUrl);
                return shortUrl;
            } catch (Exception e) {
                logWarning("UrlShortenerTask.doInBackground: failed to shorten url, return long url");
                e.printStackTrace();
                // Returning the long URL gives the caller a usable link even when shortening
                // fails.
                return longUrl;
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

    // helper objects and variables
	private static final String TAG = GooglePlayServices.class.getSimpleName();
    // enable logging
	private static boolean mLogEnabled = false;

    // flag, indicating that now object is connecting
	private boolean mConnecting = false;
    // flag indicating that object expects some result
	private boolean mExpectingResolution = false;
    // flag indicating that sign in method was invoked
	private boolean mSignInCalled = false;

    // android activity
	private Activity mActivity = null;
    // instance of GoogleApiClient object
	private GoogleApiClient mGoogleApiClient = null;
    // image manager for load images from google games api
	private ImageManager mImageManager = null;
    // google play services callback interface
	private EventListener mEventListener = null;
    // result retrieved from connection attempt
	private ConnectionResult mConnectionResult = null;
    // clients that was requested for sign in
    private int mRequestedClients = CLIENT_NONE;
    // clients that was newly requested for sign in
    private int mNewClients = CLIENT_NONE;
    // clients requested by the last sign in call
    private int mLastRequestedClients = CLIENT_NONE;
    // loaded player image
    private byte[] mPlayerImage = null;

    // request codes we use when launching an activity
    private static final int RC_RESOLVE = 6801;
    /**
     * onActivityResult dispatches on these codes alone, so they must stay distinct from each other
     * and from the host activity's own request codes.
     */
    private static final int RC_SHARING = 6811;
	private static final int RC_ACHIEVEMENTS = 6821;
	private static final int RC_LEADERBOARD = 6831;

    // string type is strings resources
	private static final String RES_TYPE_STRING = "string";
	// call to action label for plus sharing
	private static final String RES_CALL_TO_ACTION_LABEL = "call_to_action_label";
}
