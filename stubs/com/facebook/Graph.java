/*
 * Stand-in for the Facebook graph server (the servers can't be had here). The people are the
 * device's accounts of type "com.facebook.auth.login": the first is the signed-in user, the
 * others are the user's friends; ids and names derive from the account names. It answers
 * GET me, GET me/friends and POST me/feed (which needs publish_actions and keeps the post).
 */
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Graph {

	public static final String ACCOUNT_TYPE = "com.facebook.auth.login";
	private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());
	private static final Map<String, Bundle> posts = new LinkedHashMap<String, Bundle>();

	private Graph() {
	}

	/**
	 * The user, then the friends: "id" (the name in lower case, words joined by dots), "name" and,
	 * for a name of two parts, "first_name" and "last_name".
	 */
	public static List<JSONObject> people(Context context) {
		List<JSONObject> people = new ArrayList<JSONObject>();
		for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
			String name = account.name.trim();
			String[] parts = name.split("\\s+");
			JSONObject person = new JSONObject();
			try {
				person.put("id", name.toLowerCase(Locale.ROOT).replaceAll("\\s+", "."));
				person.put("name", name);
				if (parts.length == 2) {
					person.put("first_name", parts[0]);
					person.put("last_name", parts[1]);
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			people.add(person);
		}
		return people;
	}

	/**
	 * A new id for a post or a request.
	 */
	public static String newId() {
		return String.valueOf(lastId.incrementAndGet());
	}

	static Response answer(Session session, String graphPath, Bundle parameters, HttpMethod method) {
		if (session == null || !session.isOpened()) {
			return error("Session is not open", FacebookRequestError.Category.OTHER);
		}
		List<JSONObject> people = people(session.getContext());
		if (people.isEmpty()) {
			return error("No Facebook account on this device", FacebookRequestError.Category.OTHER);
		}
		JSONObject me = people.get(0);
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		try {
			if (method == HttpMethod.GET && path.equals("me")) {
				String fields = parameters.getString("fields");
				if (fields == null) {
					return ok(me);
				}
				JSONObject answer = new JSONObject();
				for (String field : fields.split(",")) {
					if (me.has(field.trim())) {
						answer.put(field.trim(), me.get(field.trim()));
					}
				}
				return ok(answer);
			}
			if (method == HttpMethod.GET && path.equals("me/friends")) {
				String limit = parameters.getString("limit");
				int max = limit != null ? Integer.parseInt(limit) : Integer.MAX_VALUE;
				JSONArray data = new JSONArray();
				for (int i = 1; i < people.size() && data.length() < max; i++) {
					JSONObject friend = people.get(i);
					data.put(new JSONObject().put("id", friend.get("id")).put("name", friend.get("name")));
				}
				return ok(new JSONObject().put("data", data));
			}
			if (method == HttpMethod.POST && path.equals("me/feed")) {
				if (!session.getPermissions().contains("publish_actions")) {
					return error("Posting needs the publish_actions permission", FacebookRequestError.Category.PERMISSION);
				}
				String id = me.getString("id") + "_" + newId();
				synchronized (posts) {
					posts.put(id, new Bundle(parameters));
				}
				return ok(new JSONObject().put("id", id));
			}
		} catch (JSONException e) {
			return error(e.getMessage(), FacebookRequestError.Category.OTHER);
		} catch (NumberFormatException e) {
			return error("Bad limit: " + e.getMessage(), FacebookRequestError.Category.OTHER);
		}
		return error("Unknown request: " + method + " " + graphPath, FacebookRequestError.Category.OTHER);
	}

	private static Response ok(JSONObject json) {
		return new Response(new GraphObject(json), null);
	}

	private static Response error(String message, FacebookRequestError.Category category) {
		return new Response(null, new FacebookRequestError(message, category));
	}
}
