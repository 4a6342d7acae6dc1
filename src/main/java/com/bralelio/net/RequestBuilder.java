/*
 * Builds and sends one HTTP request with HttpURLConnection, adding a Basic Authorization header
 * and an optional JSON body. The reply is then sorted by its status and the first character of its
 * body into a Response, ScalarResponse or ListResponse. Credentials are read from the client when
 * makeRequest runs, so a log-in between building and sending changes who signs. Request data must
 * be set before makeRequest, and each call opens its own connection.
 */
package com.bralelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bralelio.BralelioSettings;
import com.bralelio.BralelioUser;
import com.bralelio.KCSClient;
import com.bralelio.exception.BralelioException;

/**
 * One HTTP request to the back end, signed with the current user's credentials when it has both,
 * else with the app's key and secret.
 */
public class RequestBuilder {

	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String PUT = "PUT";
	public static final String DELETE = "DELETE";

	private final String method;
	private final KCSClient client;
	private final String url;
	/**
	 * Null means no body and no Content-Type header; GET and DELETE callers leave it null.
	 */
	private String requestData;

	public RequestBuilder(String method, KCSClient client, String url) {
		this.method = method;
		this.client = client;
		this.url = url;
	}

	public void setRequestData(String requestData) {
		this.requestData = requestData;
	}

	/**
	 * Every HTTP status comes back as a Response; a 2xx JSON body as a ScalarResponse or
	 * ListResponse. Only a failure to talk to the back end throws.
	 */
	public Response makeRequest() throws BralelioException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			// The header is "Basic " followed by the Base64 of the UTF-8 text "name:password", for
			// example of "ann:secret".
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString(credentials().getBytes(StandardCharsets.UTF_8)));
			if (requestData != null) {
				// setDoOutput must come before getOutputStream, or no body can be written.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				OutputStream out = connection.getOutputStream();
				out.write(requestData.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			// Reading the status code is done only after the body is written, because it completes
			// the exchange with the server.
			int status = connection.getResponseCode();
			boolean success = status / 100 == 2;
			// A non-2xx body comes from the error stream, which may be null; the body is then "".
			InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
			// Trimmed so that leading whitespace does not hide the "{" or "[" tested below.
			String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			String statusText = connection.getResponseMessage();
			connection.disconnect();
			// For a 2xx reply, a body starting with "{" gives a ScalarResponse and one starting
			// with "[" gives a ListResponse. Anything else, such as an empty 204 body, gives a
			// plain Response with null error text, while a 404 carries its body as error text.
			if (success && body.startsWith("{")) {
				return new ScalarResponse(status, statusText, new JSONObject(body));
			}
			if (success && body.startsWith("[")) {
				return new ListResponse(status, statusText, new JSONArray(body));
			}
			return new Response(status, statusText, success ? null : body);
		} catch (IOException e) {
			throw new BralelioException("request to " + url + " failed: " + e.getMessage());
		} catch (JSONException e) {
			// Reached when a 2xx body starts with "{" or "[" but does not parse as JSON.
			throw new BralelioException("reply of " + url + " is no JSON: " + e.getMessage());
		}
	}

	private String credentials() {
		BralelioUser user = client.getCurrentUser();
		// Falls back to the app key and secret when there is no current user or its username or
		// password is null.
		if (user != null && user.getUsername() != null && user.getPassword() != null) {
			return user.getUsername() + ":" + user.getPassword();
		}
		BralelioSettings settings = client.settings();
		return settings.getString(BralelioSettings.Option.APP_KEY) + ":"
				+ settings.getString(BralelioSettings.Option.APP_SECRET);
	}
}
