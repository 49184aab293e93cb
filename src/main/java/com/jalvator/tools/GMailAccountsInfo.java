/*
 * Returns the names of the device's Google-type accounts as a JSON string for Unity. Without
 * GET_ACCOUNTS it returns an error message instead. The result is an emails array on success or an
 * errorMsg field without permission. A JSON failure while adding the array returns null.
 */
package com.jalvator.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GMailAccountsInfo {
	private static Activity getContext() {
		Activity context = null;
		try {
			context = UnityPlayer.currentActivity;
		} catch (Error e) {
			e.printStackTrace();
		}
		return context;
	}

	public static String getAccounts() {
		JSONObject resultJson = new JSONObject();
		int permission = getContext().checkCallingOrSelfPermission("android.permission.GET_ACCOUNTS");
		if (permission == PackageManager.PERMISSION_GRANTED) {
			AccountManager accountManager = (AccountManager) getContext().getSystemService(Context.ACCOUNT_SERVICE);
			// A device with no such accounts yields an empty array, not an error.
			Account[] accounts = accountManager.getAccountsByType("com.google");

			JSONArray emailArray = new JSONArray();
			for (Account account : accounts) {
				emailArray.put(account.name);
			}
			try {
				resultJson.put("emails", emailArray);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			try {
				resultJson.put("errorMsg", "Missing android.permission.GET_ACCOUNTS permission");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resultJson.toString();
	}
}
