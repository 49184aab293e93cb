/*
 * Test double for the in-app billing service that reports the purchase tokens it was built with as
 * owned. Each token maps to a purchase JSON for one fixed product. getPurchases appends those
 * records, each with a "sig-"-prefixed signature, to the lists in the superclass's answer, and
 * consumePurchase drops a token so later queries stop listing it.
 */
package com.jalvator.google.billing;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Tests only: a store where the user has paid for the purchases given, each signed "sig-<token>". */
class PaidBillingService extends InAppBillingService {

	/** Token -> purchase JSON. */
	final Map<String, String> owned = new LinkedHashMap<String, String>();

	PaidBillingService(Context context, String... tokens) {
		super(context);
		for (String token : tokens) {
			owned.put(token, json(token));
		}
	}

	static String json(String token) {
		return "{\"productId\":\"stars_pack_small\",\"purchaseToken\":\"" + token + "\"}";
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
		for (String token : owned.keySet()) {
			answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(owned.get(token));
			// The data and the signature are added in the same pass, so index i of both lists
			// belongs to the same token.
			answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("sig-" + token);
		}
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// Only the first consume of a token gets RESULT_OK; a repeated or unknown token gets
		// RESULT_ITEM_NOT_OWNED.
		return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
