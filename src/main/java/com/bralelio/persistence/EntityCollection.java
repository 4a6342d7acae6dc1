/*
 * Lists the entities of one collection by a GET on the collection's URL, with the Query as
 * URL-encoded JSON in the query parameter for fetch and with no parameter for all. Filter criteria
 * build up in the Query held by the collection until clearFilterCriteria or setQuery replaces it.
 * The blocking find does the request, and the callback forms run it in a NetworkTask. newEntity
 * supplies both the URL and each result, so a subclass that overrides it, as UserCollection does,
 * changes both.
 */
package com.bralelio.persistence;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import com.bralelio.KCSClient;
import com.bralelio.exception.BralelioException;
import com.bralelio.net.RequestBuilder;
import com.bralelio.persistence.query.Query;
import com.bralelio.util.ListCallback;
import com.bralelio.util.NetworkTask;

/**
 * The entities of one collection, all of them or those that match its filter criteria.
 */
public class EntityCollection {

	protected final KCSClient knvy;
	private final String collectionName;
	/**
	 * Starts empty; adding the same field and operator twice keeps only the later value, because
	 * Query puts into a map.
	 */
	private Query query = new Query();

	public EntityCollection(KCSClient client, String collectionName) {
		this.knvy = client;
		this.collectionName = collectionName;
	}

	/**
	 * An empty entity of this collection; its base URL is the collection's.
	 */
	protected EntityDict newEntity() {
		// Overridden by subclasses to return another EntityDict type, which then decides the base
		// URL as well.
		return new EntityDict(knvy, collectionName);
	}

	public void addFilterCriteria(String field, String op, boolean value) {
		// Several operators on one field combine into one object, for example $gt 20 and $lt 40 on
		// age give {"age":{"$gt":20,"$lt":40}}.
		query.addCriteria(field, op, value);
	}

	public void addFilterCriteria(String field, String op, char value) {
		query.addCriteria(field, op, value);
	}

	public void addFilterCriteria(String field, String op, Date value) {
		query.addCriteria(field, op, value);
	}

	public void addFilterCriteria(String field, String op, double value) {
		query.addCriteria(field, op, value);
	}

	public void addFilterCriteria(String field, String op, int value) {
		query.addCriteria(field, op, value);
	}

	public void addFilterCriteria(String field, String op, String value) {
		query.addCriteria(field, op, value);
	}

	public void setQuery(Query query) {
		this.query = query;
	}

	public void clearFilterCriteria() {
		// A new Query is made rather than emptying the old one, since that one may be a caller's
		// object passed to setQuery.
		this.query = new Query();
	}

	public List<EntityDict> all() throws BralelioException {
		// A null query adds no query parameter, so every entity of the collection comes back.
		return find(null);
	}

	public void all(ListCallback<EntityDict> callback) {
		find(null, callback);
	}

	/**
	 * Gives the callback the entities that match the filter criteria.
	 */
	public void fetch(ListCallback<EntityDict> callback) {
		// Sends the current criteria; with none added, the Query is "{}" and is still sent as the
		// parameter.
		find(query, callback);
	}

	List<EntityDict> find(Query query) throws BralelioException {
		EntityDict collection = newEntity();
		String url = collection.getBaseurl();
		if (query != null) {
			url += "?query=" + URLEncoder.encode(query.toString(), StandardCharsets.UTF_8);
		}
		// send throws on a non-2xx reply; a successful reply here is read as a JSON array of
		// entities.
		JSONArray found = (JSONArray) collection.send(RequestBuilder.GET, url, null);
		List<EntityDict> entities = new ArrayList<EntityDict>();
		for (int i = 0; i < found.length(); i++) {
			EntityDict entity = newEntity();
			// Each element becomes a fresh entity from newEntity, so results share this
			// collection's client and name.
			entity.fromJSONObject(found.optJSONObject(i));
			entities.add(entity);
		}
		return entities;
	}

	private void find(final Query query, ListCallback<EntityDict> callback) {
		// The query is captured as final so the background thread uses the one given, even if the
		// collection's query is replaced meanwhile.
		new NetworkTask<List<EntityDict>>(callback) {
			@Override
			public List<EntityDict> perform() throws BralelioException {
				return find(query);
			}
		}.execute();
	}
}
