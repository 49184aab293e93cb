/*
 * Stand-in for the graph object a Facebook SDK Response hands out (the service can't be had
 * here): it holds the JSON the stand-in Graph answered.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphObject {

	private final JSONObject json;

	GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
