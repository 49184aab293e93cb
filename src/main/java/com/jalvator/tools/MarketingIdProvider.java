/*
 * Reads device identifiers through the current Unity activity: the Android ID, the IMEI when
 * READ_PHONE_STATE is granted, and an MD5 hex digest of that IMEI. Each public method looks the
 * activity up again through getContext, so a null activity makes them throw. getImeiMD5 builds on
 * getImei and returns null wherever getImei does.
 */
package com.jalvator.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MarketingIdProvider {

	private static final String TAG = MarketingIdProvider.class.getSimpleName();

	private static Activity getContext() {
		Activity context = null;
		try {
			// An Error thrown while reading this field is printed, and null is returned instead.
			context = UnityPlayer.currentActivity;
		} catch (Error e) {
			e.printStackTrace();
		}
		return context;
	}
	
	public static String getAndroidId() {
		return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getImei() {
		String imei = null;
		if( getContext().checkCallingOrSelfPermission( Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED ) {
			TelephonyManager telephonyManager = (TelephonyManager)getContext().getSystemService( Context.TELEPHONY_SERVICE );
			imei = telephonyManager.getDeviceId();
		}
		else {
			Log.e(TAG, "Missing android.permission.READ_PHONE_STATE permission" );
		}
		// Stays null when the permission check fails.
		return imei;
	}
	
	public static String getImeiMD5() {
		String deviceId = getImei();
		String md5 = null;
		// A null IMEI skips hashing, so the result stays null.
		if( deviceId != null ) {
			try {
				MessageDigest mdEnc = MessageDigest.getInstance("MD5");
		        mdEnc.update(deviceId.getBytes(), 0, deviceId.length());
		        // Padded to 32 hex chars, since BigInteger drops leading zeros.
		        md5 = String.format("%032x", new BigInteger(1,mdEnc.digest()));
		    }
	        catch(NoSuchAlgorithmException e) {
	        	Log.e(TAG, e.getLocalizedMessage());
	        	e.printStackTrace();
			}
	        catch(Exception e) {
	        	Log.e(TAG, e.getLocalizedMessage());
	        }
		}
		return md5;
	}
}
