/*
 * Holds one entity's fields in a HashMap and moves them between the back end, JSON text and disk.
 * save, load and delete build URLs from the collection base URL and go through send, which writes
 * the map with JsonUtils, makes the request through the factory, throws on a non-2xx reply and
 * returns the parsed JSON. fromJSONObject replaces the whole map, so after save or load the dict
 * holds exactly what the reply contained. The callback forms run the blocking methods in a
 * NetworkTask, and findBy queries through EntityCollection.
 */
package com.bralelio.persistence;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.bralelio.BralelioSettings;
import com.bralelio.KCSClient;
import com.bralelio.exception.BralelioException;
import com.bralelio.net.ListResponse;
import com.bralelio.net.RequestBuilder;
import com.bralelio.net.RequestBuilderFactory;
import com.bralelio.net.Response;
import com.bralelio.net.ScalarResponse;
import com.bralelio.persistence.query.Query;
import com.bralelio.util.JsonUtils;
import com.bralelio.util.NetworkTask;
import com.bralelio.util.ScalarCallback;

/**
 * One stored entity of a collection, as a map of its fields.
 */
public class EntityDict {

	protected KCSClient knvy;
	/**
	 * Can be supplied through the three-argument constructor, so requests can be built by another
	 * RequestBuilder.
	 */
	protected RequestBuilderFactory rbfactory;
	protected HashMap<String, Object> map = new HashMap<String, Object>();
	private String collectionName;

	/**
	 * Leaves the client, collection and factory null, so only the map, JSON and disk methods can
	 * be used on such a dict.
	 */
	public EntityDict() {
	}

	public EntityDict(KCSClient client, String collectionName) {
		this(client, collectionName, new RequestBuilderFactory());
	}

	public EntityDict(KCSClient client, String collectionName, RequestBuilderFactory rbfactory) {
		this.knvy = client;
		this.collectionName = collectionName;
		this.rbfactory = rbfactory;
	}

	public EntityDict(EntityDict entity) {
		this(entity.knvy, entity.collectionName, entity.rbfactory);
		// Copies the entries, not the values, so a nested JSONObject is shared between the two
		// dicts.
		map.putAll(entity.map);
	}

	public Object getProperty(String key) {
		return map.get(key);
	}

	public void putProperty(String key, Object value) {
		map.put(key, value);
	}

	public String getId() {
		// _id must hold a String; any other stored type makes this cast throw ClassCastException.
		return (String) map.get("_id");
	}

	protected String getBaseurl() {
		// For example, the back end's base URL followed by /appdata/kid_example/books.
		return String.format("%s/appdata/%s/%s", knvy.httpsHostPortUrl(),
				knvy.settings().getString(BralelioSettings.Option.APP_KEY), collectionName);
	}

	/**
	 * Creates the entity when it has no _id, else stores it under its _id; the dict then holds
	 * what the back end stored.
	 */
	public EntityDict save() throws BralelioException {
		String id = getId();
		// Without an _id the map is POSTed to the collection URL; with one, it is PUT to the URL
		// ending in that id. Either way the whole map, _id included, is the body.
		Object stored = id == null ? send(RequestBuilder.POST, getBaseurl(), map) : send(RequestBuilder.PUT, getBaseurl() + "/" + id, map);
		// Replaces the fields with the reply, so an _id returned after a POST is kept and the next
		// save goes as a PUT.
		fromJSONObject((JSONObject) stored);
		return this;
	}

	public void save(ScalarCallback<EntityDict> callback) {
		new NetworkTask<EntityDict>(callback) {
			@Override
			public EntityDict perform() throws BralelioException {
				// Runs on a background thread; the callback receives this same dict, now filled
				// from the reply.
				return EntityDict.this.save();
			}
		}.execute();
	}

	public EntityDict load(String id) throws BralelioException {
		// Loads into this dict, discarding any fields it held before.
		fromJSONObject((JSONObject) send(RequestBuilder.GET, getBaseurl() + "/" + id, null));
		return this;
	}

	public void load(final String id, ScalarCallback<EntityDict> callback) {
		new NetworkTask<EntityDict>(callback) {
			@Override
			public EntityDict perform() throws BralelioException {
				return load(id);
			}
		}.execute();
	}

	public void delete(String id) throws BralelioException {
		// The id is passed in rather than read from the map, and the reply's JSON is ignored; only
		// a non-2xx status throws.
		send(RequestBuilder.DELETE, getBaseurl() + "/" + id, null);
	}

	public void delete(final String id, ScalarCallback<Void> callback) {
		new NetworkTask<Void>(callback) {
			@Override
			public Void perform() throws BralelioException {
				delete(id);
				return null;
			}
		}.execute();
	}

	/**
	 * Gives the callback the first entity of the collection whose field equals the value.
	 */
	public void findBy(final String field, final Object value, ScalarCallback<EntityDict> callback) {
		new NetworkTask<EntityDict>(callback) {
			@Override
			public EntityDict perform() throws BralelioException {
				// A fresh Query is used, so no filter criteria of any collection apply.
				Query query = new Query();
				query.addCriteria(field, "$eq", value);
				// Fetches every match and returns the first; with none, the exception below
				// reaches the callback's onFailure.
				List<EntityDict> found = new EntityCollection(knvy, collectionName).find(query);
				if (found.isEmpty()) {
					throw new BralelioException("no entity in " + collectionName + " with " + field + " " + value);
				}
				return found.get(0);
			}
		}.execute();
	}

	/**
	 * Replaces the fields with the object's; nested objects stay JSONObjects.
	 */
	protected void fromJSONObject(JSONObject object) {
		// Cleared first so fields missing from the new object do not linger.
		map.clear();
		for (Iterator<String> keys = object.keys(); keys.hasNext();) {
			String key = keys.next();
			// Values are kept as org.json gives them, so nested arrays stay JSONArray and a JSON
			// null is JSONObject.NULL.
			map.put(key, object.opt(key));
		}
	}

	public void readEntityFromDisk(File file) throws BralelioException {
		try {
			// Reads the whole file as one UTF-8 JSON object; IO and JSON errors both become a
			// BralelioException.
			fromJSONObject(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
		} catch (IOException | JSONException e) {
			throw new BralelioException("cannot read " + file + ": " + e.getMessage());
		}
	}

	public void writeEntityToDisk(File file) throws IOException {
		try {
			// JsonUtils leaves null values out and writes dates as ISO-8601 UTC text; a
			// JSONException is rethrown as an IOException.
			Files.write(file.toPath(), JsonUtils.toJson(map).getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Sends a request with the fields as its body, and gives the JSON of the reply; a reply that
	 * is not 2xx throws with its error text.
	 */
	Object send(String method, String url, Map<String, Object> body) throws BralelioException {
		RequestBuilder request = rbfactory.create(method, knvy, url);
		try {
			if (body != null) {
				// Only a non-null body is written as JSON; GET and DELETE pass null and send no
				// body.
				request.setRequestData(JsonUtils.toJson(body));
			}
		} catch (JSONException e) {
			throw new BralelioException("cannot write entity: " + e.getMessage());
		}
		Response response = request.makeRequest();
		// For a failed status the error text is the reply's body.
		if (response.getStatusCode() / 100 != 2) {
			throw new BralelioException(response.getErrorText());
		}
		if (response instanceof ScalarResponse) {
			return ((ScalarResponse) response).getJsonObject();
		}
		// Null for a 2xx reply whose body is neither an object nor an array, such as an empty
		// reply to a DELETE.
		return response instanceof ListResponse ? ((ListResponse) response).getJsonArray() : null;
	}
}
