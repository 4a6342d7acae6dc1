package com.bralelio.net;

import org.json.JSONObject;

/**
 * A successful reply whose body is a JSON object.
 */
public class ScalarResponse extends Response {

	private final JSONObject jsonObject;

	public ScalarResponse(int statusCode, String statusText, JSONObject jsonObject) {
		// The error text is null, since only 2xx replies build this type.
		super(statusCode, statusText, null);
		this.jsonObject = jsonObject;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}
}
