/*
 * Stand-in for the back-end server, which cannot be had here: a small in-memory replacement of
 * its REST protocol for the tests and the example, started in-process on a free loopback port
 * with one app key and secret. Errors are {"error": "..."}.
 */
package backendstub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BackendServer {

	private final String appKey;
	private final String appSecret;
	private final HttpServer server;
	/** Stored objects by collection ("user" or "appdata/<name>"), then by _id. */
	private final Map<String, Map<String, JSONObject>> collections = new HashMap<String, Map<String, JSONObject>>();

	private BackendServer(String appKey, String appSecret) throws IOException {
		this.appKey = appKey;
		this.appSecret = appSecret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static BackendServer start(String appKey, String appSecret) throws IOException {
		return new BackendServer(appKey, appSecret);
	}

	/** The base URL that the client's settings take. */
	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	private static final class Reply {
		final int status;
		final Object json;

		Reply(int status, Object json) {
			this.status = status;
			this.json = json;
		}
	}

	private static Reply error(int status, String message) throws JSONException {
		return new Reply(status, new JSONObject().put("error", message));
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			reply = route(exchange);
		} catch (JSONException e) {
			reply = new Reply(400, "{\"error\": " + JSONObject.quote(e.getMessage()) + "}");
		}
		byte[] body = reply.json == null ? new byte[0] : reply.json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private Reply route(HttpExchange exchange) throws IOException, JSONException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		if (path.length < 3 || !path[2].equals(appKey)) {
			return error(404, "no app with this key");
		}
		String caller = caller(exchange.getRequestHeaders().getFirst("Authorization"));
		if (caller == null) {
			return error(401, "invalid credentials");
		}
		String method = exchange.getRequestMethod();
		String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
		String query = exchange.getRequestURI().getRawQuery();
		if (path[1].equals("user")) {
			String id = path.length > 3 ? path[3] : null;
			if ("login".equals(id) && method.equals("POST")) {
				return login(body);
			}
			if (id == null && method.equals("POST")) {
				return createUser(body, caller);
			}
			return crud(collection("user"), method, id, body, caller, query);
		}
		if (path[1].equals("appdata")) {
			if (path.length == 3) {
				return new Reply(200, new JSONObject().put("appKey", appKey));
			}
			return crud(collection("appdata/" + path[3]), method, path.length > 4 ? path[4] : null, body, caller, query);
		}
		return error(404, "no such route");
	}

	/** The calling user's _id, "" for the app's own key and secret, null when neither matches. */
	private String caller(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		if (credentials.length < 2) {
			return null;
		}
		if (credentials[0].equals(appKey) && credentials[1].equals(appSecret)) {
			return "";
		}
		for (JSONObject user : collection("user").values()) {
			if (credentials[0].equals(user.optString("username")) && credentials[1].equals(user.optString("password"))) {
				return user.optString("_id");
			}
		}
		return null;
	}

	private Map<String, JSONObject> collection(String name) {
		if (!collections.containsKey(name)) {
			collections.put(name, new LinkedHashMap<String, JSONObject>());
		}
		return collections.get(name);
	}

	private Reply crud(Map<String, JSONObject> objects, String method, String id, JSONObject body, String caller, String query)
			throws JSONException {
		if (id == null && method.equals("GET")) {
			JSONObject criteria = query == null || !query.startsWith("query=") ? new JSONObject()
					: new JSONObject(URLDecoder.decode(query.substring(6), StandardCharsets.UTF_8));
			JSONArray found = new JSONArray();
			for (JSONObject object : objects.values()) {
				if (matches(object, criteria)) {
					found.put(object);
				}
			}
			return new Reply(200, found);
		}
		if (id == null && method.equals("POST")) {
			return new Reply(201, store(objects, UUID.randomUUID().toString(), body, caller));
		}
		if (id == null) {
			return error(405, method + " needs an _id");
		}
		switch (method) {
			case "GET":
				return objects.containsKey(id) ? new Reply(200, objects.get(id)) : error(404, "no entity " + id);
			case "PUT":
				return new Reply(200, store(objects, id, body, caller));
			case "DELETE":
				return objects.remove(id) != null ? new Reply(204, null) : error(404, "no entity " + id);
			default:
				return error(405, method + " is not allowed");
		}
	}

	/** Keeps the _acl that was sent; a new entity stored by a user gets that user as creator. */
	private JSONObject store(Map<String, JSONObject> objects, String id, JSONObject object, String caller) throws JSONException {
		if (!objects.containsKey(id) && !caller.isEmpty()) {
			JSONObject acl = object.optJSONObject("_acl");
			object.put("_acl", (acl == null ? new JSONObject() : acl).put("creator", caller));
		}
		object.put("_id", id);
		object.put("_kmd", new JSONObject().put("lmt", Instant.now().toString()));
		objects.put(id, object);
		return object;
	}

	/** A username and password are generated when none were sent. */
	private Reply createUser(JSONObject user, String caller) throws JSONException {
		String id = UUID.randomUUID().toString();
		if (!user.has("username")) {
			user.put("username", "user-" + id);
		}
		if (!user.has("password")) {
			user.put("password", UUID.randomUUID().toString());
		}
		for (JSONObject other : collection("user").values()) {
			if (other.getString("username").equals(user.getString("username"))) {
				return error(409, "username " + user.getString("username") + " is taken");
			}
		}
		return new Reply(201, store(collection("user"), id, user, caller));
	}

	/** By username and password, or by a provider's access token in _socialIdentity. */
	private Reply login(JSONObject body) throws JSONException {
		JSONObject identity = body.optJSONObject("_socialIdentity");
		if (identity == null) {
			for (JSONObject user : collection("user").values()) {
				if (user.getString("username").equals(body.optString("username"))
						&& user.optString("password").equals(body.optString("password"))) {
					return new Reply(200, user);
				}
			}
			return error(401, "wrong username or password");
		}
		String provider = identity.keys().next();
		String token = accessToken(body, provider);
		if (token.isEmpty()) {
			return error(401, "empty access token");
		}
		for (JSONObject user : collection("user").values()) {
			if (token.equals(accessToken(user, provider))) {
				return new Reply(200, user);
			}
		}
		return error(404, "no user with this " + provider + " identity");
	}

	private static String accessToken(JSONObject user, String provider) {
		JSONObject identity = user.optJSONObject("_socialIdentity");
		JSONObject account = identity == null ? null : identity.optJSONObject(provider);
		return account == null ? null : account.optString("access_token");
	}

	/** Numbers compare by value, other values as text; a missing field matches nothing. */
	private static boolean matches(JSONObject object, JSONObject criteria) throws JSONException {
		for (Iterator<String> fields = criteria.keys(); fields.hasNext();) {
			String field = fields.next();
			JSONObject operators = criteria.getJSONObject(field);
			for (Iterator<String> ops = operators.keys(); ops.hasNext();) {
				String op = ops.next();
				Object stored = object.opt(field);
				Object wanted = operators.get(op);
				if (stored == null) {
					return false;
				}
				int order = stored instanceof Number && wanted instanceof Number
						? Double.compare(((Number) stored).doubleValue(), ((Number) wanted).doubleValue())
						: stored.toString().compareTo(wanted.toString());
				if (!holds(op, order)) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean holds(String op, int order) throws JSONException {
		switch (op) {
			case "$eq": return order == 0;
			case "$ne": return order != 0;
			case "$gt": return order > 0;
			case "$gte": return order >= 0;
			case "$lt": return order < 0;
			case "$lte": return order <= 0;
			default: throw new JSONException("unknown operator " + op);
		}
	}
}
