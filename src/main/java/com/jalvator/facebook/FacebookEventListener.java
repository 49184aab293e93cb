/*
 * Builds JSON result payloads for login, logout, post, profile-data, friend-request and
 * app-request events, and passes each payload with that event's callback method name to the
 * inherited invoke. Each event has up to three overloads: a success shortcut that passes
 * ErrorCode.OK and a null message, an error overload whose success flag comes from errorCode ==
 * ErrorCode.OK, and a full overload that adds one data key. Each overload ends in getJson, which
 * puts the success flag and, when needed, error fields into the object. Callback names are mutable
 * fields with defaults, so renaming them through the setters affects only events fired afterwards.
 */
package com.jalvator.facebook;

import com.jalvator.common.UnityCallback;
import com.jalvator.facebook.FacebookApi.ErrorCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookEventListener extends UnityCallback {
	
	/**
	 * Default callback names, used until a setter replaces them; a setter does no check for null
	 * or empty names.
	 */
	private String mLoginCallback = "OnLogin";
	private String mLogoutCallback = "OnLogout";
	private String mPostCallback = "OnPost";
	private String mMeDataCallback = "OnMeData";
	private String mFriendRequestCallback = "OnFriendRequest";
	private String mAppRequestCallback = "OnAppRequest";
	
	public FacebookEventListener(){
		TAG = FacebookEventListener.class.getSimpleName();
	}
	
	public void setLoginCallback(String methodName) {
		mLoginCallback = methodName;
	}
	/**
	 * This method set name of callback method for event Logout.
	 * @param methodName name of callback method.
	 */
	public void setLogoutCallback(String methodName) {
		mLogoutCallback = methodName;
	}
	
	/**
	 * This method set name of callback method for event Post.
	 * @param methodName name of callback method.
	 */
	public void setPostCallback(String methodName) {
		mPostCallback = methodName;
	}
	/**
	 * This method set name of callback method for event MeData.
	 * @param methodName name of callback method.
	 */
	public void setMeDataCallback(String methodName) {
		mMeDataCallback = methodName;
	}
	/**
	 * This method set name of callback method for event FriendRequest.
	 * @param methodName name of callback method.
	 */
	public void setFriendRequestCallback(String methodName) {
		mFriendRequestCallback = methodName;
	}
	/**
	 * This method set name of callback method for event AppRequest.
	 * @param methodName name of callback method.
	 */
	public void setAppRequestCallback(String methodName) {
		mAppRequestCallback = methodName;
	}
	
	void login() {
		login(true, ErrorCode.OK, null);
	}
	
	void login(boolean success , ErrorCode errorCode, String errorMsg) {
		invoke(mLoginCallback, getJson(success, errorCode, errorMsg));
	}
	
	void logout() {
		logout(true, ErrorCode.OK, null);
	}
	
	void logout(boolean success, ErrorCode errorCode, String errorMsg) {
		invoke(mLogoutCallback, getJson(success, errorCode, errorMsg));
	}
	
	void post(String postId) {
		post(true, postId, ErrorCode.OK, null);
	}
	
	void post(ErrorCode errorCode, String errorMsg) {
		// Success is derived rather than passed, so post(ErrorCode.OK, msg) reports success with
		// no error fields and msg is dropped.
		invoke(mPostCallback, getJson(errorCode == ErrorCode.OK, errorCode, errorMsg));
	}
	
	void post(boolean success, String postId, ErrorCode errorCode, String errorMsg) {
		Map<String, Object> data = new HashMap<String, Object>();
		// The full overloads add exactly one key per event, so the payload holds that key next to
		// success and any error fields.
		data.put("postId", postId);
		invoke(mPostCallback, getJson(success, errorCode, errorMsg, data));
	}
	
	void meData(JSONObject meData) {
		meData(true, meData, ErrorCode.OK, null);
	}
	
	void meData(ErrorCode errorCode, String errorMsg) {
		invoke(mMeDataCallback, getJson(errorCode == ErrorCode.OK, errorCode, errorMsg));
	}
	
	void meData(boolean success, JSONObject meData, ErrorCode errorCode, String errorMsg) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("meData", meData);
		invoke(mMeDataCallback, getJson(success, errorCode, errorMsg, data));
	}
	
	void friendRequest(JSONArray friendList) {
		friendRequest(true, friendList, ErrorCode.OK, null);
	}
	
	void friendRequest(ErrorCode errorCode, String errorMsg) {
		invoke(mFriendRequestCallback, getJson(errorCode == ErrorCode.OK, errorCode, errorMsg));
	}
	
	void friendRequest(boolean success, JSONArray friendList, ErrorCode errorCode, String errorMsg) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("friendList", friendList);
		invoke(mFriendRequestCallback, getJson(success, errorCode, errorMsg, data));
	}
	
	void appRequest(JSONArray sendedList) {
		appRequest(true, sendedList, ErrorCode.OK, null);
	}
	
	void appRequest(ErrorCode errorCode, String errorMsg) {
		invoke(mAppRequestCallback, getJson(errorCode == ErrorCode.OK, errorCode, errorMsg));
	}
	
	void appRequest(boolean success, JSONArray sendedList, ErrorCode errorCode, String errorMsg) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("sendedList", sendedList);
		invoke(mAppRequestCallback, getJson(success, errorCode, errorMsg, data));
	}
	
	private JSONObject getJson(boolean success, ErrorCode errorCode, String errorMsg) {
		return getJson(success, errorCode, errorMsg, null);
	}
	
	private JSONObject getJson(boolean success, ErrorCode errorCode, String errorMsg, Map<String, Object> data) {
		// Seeding from the map keeps the event data in the same object as the status fields.
		JSONObject json = data != null ? new JSONObject(data) : new JSONObject();
		try {
			json.put("success", success);
			// Error fields are added when either signal shows failure; for example login(false,
			// ErrorCode.OK, null) still gets errorCode OK and errorMsg "not specified".
			if (ErrorCode.OK != errorCode || !success) {
				json.put("errorCode", errorCode);
				json.put("errorMsg", getErrorMessage(errorMsg));
			}
		} catch (JSONException e) {
			// On a JSONException the trace is printed and the partly filled object is still
			// returned, so callers never get null.
			e.printStackTrace();
		}
		return json;
	}
	
	private String getErrorMessage(String errorMsg) {
		// A null message becomes "not specified", so failure payloads always carry an errorMsg
		// value.
		return errorMsg == null ? "not specified" : errorMsg; 
	}
	

}
