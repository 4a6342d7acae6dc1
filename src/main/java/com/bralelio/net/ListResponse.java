package com.bralelio.net;

import org.json.JSONArray;

/**
 * A successful reply whose body is a JSON array.
 */
public class ListResponse extends Response {

	private final JSONArray jsonArray;

	public ListResponse(int statusCode, String statusText, JSONArray jsonArray) {
		// The error text is null, since only 2xx replies build this type.
		super(statusCode, statusText, null);
		this.jsonArray = jsonArray;
	}

	public JSONArray getJsonArray() {
		return jsonArray;
	}
}
