package com.bralelio;

import java.util.EnumMap;

/**
 * The app's key and secret on the back end and the base URL of that back end.
 */
public class BralelioSettings {

	public enum Option {
		APP_KEY, APP_SECRET, BASE_URL
	}

	/**
	 * All three options are always put, so getString returns null only when a null was passed in.
	 */
	private final EnumMap<Option, String> options = new EnumMap<Option, String>(Option.class);

	public BralelioSettings(String appKey, String appSecret, String baseUrl) {
		options.put(Option.APP_KEY, appKey);
		options.put(Option.APP_SECRET, appSecret);
		options.put(Option.BASE_URL, baseUrl);
	}

	public String getString(Option option) {
		return options.get(option);
	}

	/**
	 * Returned as given: pingService appends "/appdata/<key>/", so a trailing slash here yields a
	 * double slash.
	 */
	public String httpsHostPortUrl() {
		return getString(Option.BASE_URL);
	}
}
