package com.bralelio.util;

import java.util.HashMap;

/**
 * A JSON object built field by field with put; JsonUtils writes it as an object.
 */
public class JsonObjectWrapper extends HashMap<String, Object> {

	/**
	 * Being a Map, it goes through toJsonValue's map branch and is written as a nested object.
	 */
	private static final long serialVersionUID = 1L;
}
