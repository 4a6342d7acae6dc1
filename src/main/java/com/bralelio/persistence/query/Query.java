package com.bralelio.persistence.query;

import java.util.LinkedHashMap;

import org.json.JSONException;

import com.bralelio.exception.BralelioException;
import com.bralelio.util.JsonUtils;

/**
 * Filter criteria on the fields of a collection, with the back end's operators $eq, $ne, $gt,
 * $gte, $lt and $lte.
 */
public class Query {

	/**
	 * Insertion order is kept for fields and operators, so toString lists criteria in the order
	 * they were added.
	 */
	private final LinkedHashMap<String, LinkedHashMap<String, Object>> criteria = new LinkedHashMap<String, LinkedHashMap<String, Object>>();

	public void addCriteria(String field, String op, Object value) {
		if (!criteria.containsKey(field)) {
			criteria.put(field, new LinkedHashMap<String, Object>());
		}
		// Another operator on the same field joins it, e.g. $gt 20 then $lt 40; the same operator
		// again replaces its value.
		criteria.get(field).put(op, value);
	}

	/**
	 * The criteria as the back end's JSON, such as {"age":{"$gt":20,"$lt":40}}.
	 */
	@Override
	public String toString() {
		try {
			return JsonUtils.toJson(criteria);
		} catch (JSONException e) {
			// BralelioException is unchecked, so this escapes toString and fails the find that
			// builds the URL.
			throw new BralelioException("invalid query: " + e.getMessage());
		}
	}
}
