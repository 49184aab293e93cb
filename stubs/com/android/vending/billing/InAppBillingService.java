/*
 * Stand-in for the store's in-app billing service (the store is not rebuilt here). It answers as
 * the store would for a user who pays nothing: billing is supported, a catalog of three made-up
 * products of the game has details, a known product gets a buy screen intent whose only outcome
 * without payment is the screen being closed, the user owns nothing (no purchases, and consuming
 * answers "item not owned"), and an unknown product is "item unavailable". A run registers it
 * with Robolectric's bindService shadow for the action
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {

	public static final String PACKAGE = "com.android.vending";
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	/** Action of the buy screen intent handed out by getBuyIntent. */
	public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

	protected static final int RESULT_OK = 0;
	protected static final int RESULT_BILLING_UNAVAILABLE = 3;
	protected static final int RESULT_ITEM_UNAVAILABLE = 4;
	protected static final int RESULT_DEVELOPER_ERROR = 5;
	protected static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	/** Product id -> details JSON. */
	private final Map<String, String> mCatalog = new LinkedHashMap<String, String>();

	public InAppBillingService(Context context) {
		mContext = context;
		addProduct("stars_pack_small", "100 Stars", "A handful of stars.", 990000L, "$0.99");
		addProduct("stars_pack_large", "600 Stars", "A sky full of stars.", 4990000L, "$4.99");
		addProduct("no_ads", "No Ads", "Play without advertisements.", 1990000L, "$1.99");
	}

	private void addProduct(String sku, String title, String description, long micros, String price) {
		try {
			JSONObject details = new JSONObject();
			details.put("productId", sku);
			details.put("type", "inapp");
			details.put("price", price);
			details.put("price_amount_micros", micros);
			details.put("price_currency_code", "USD");
			details.put("title", title);
			details.put("description", description);
			mCatalog.put(sku, details.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null) {
			answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return answer;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			if (mCatalog.containsKey(sku)) {
				details.add(mCatalog.get(sku));
			}
		}
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!mCatalog.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return answer;
		}
		// The buy screen shows the product; with no payment it can only be closed, which the
		// caller's activity hears as RESULT_CANCELED.
		Intent screen = new Intent(PURCHASE_ACTION).setPackage(PACKAGE)
				.putExtra("ITEM_ID", sku)
				.putExtra("SKU_DETAILS", mCatalog.get(sku))
				.putExtra("CALLER_PACKAGE", packageName)
				.putExtra("DEVELOPER_PAYLOAD", developerPayload);
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}
}
