package com.bralelio.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes field maps as JSON text.
 */
public class JsonUtils {

	/**
	 * Nested maps become objects and dates ISO-8601 UTC text, so stored dates and date criteria
	 * compare as text; null values are left out.
	 */
	public static String toJson(Map<String, ?> map) throws JSONException {
		return toJsonObject(map).toString();
	}

	private static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// Keys must be Strings or the cast throws ClassCastException.
			json.put((String) entry.getKey(), toJsonValue(entry.getValue()));
		}
		return json;
	}

	private static Object toJsonValue(Object value) throws JSONException {
		if (value instanceof Map) {
			return toJsonObject((Map<?, ?>) value);
		}
		if (value instanceof Date) {
			// A new format per call, as SimpleDateFormat is not thread-safe; Locale.US keeps the
			// digits ASCII.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			// UTC makes the literal Z true, e.g. new Date(1000L) gives 1970-01-01T00:00:01.000Z.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.format((Date) value);
		}
		return value;
	}
}
