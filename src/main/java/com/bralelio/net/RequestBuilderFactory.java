package com.bralelio.net;

import com.bralelio.KCSClient;

/**
 * Builds the requests of the client and its entities.
 */
public class RequestBuilderFactory {

	/**
	 * Each call returns a new builder; request data set on one is not shared.
	 */
	public RequestBuilder create(String method, KCSClient client, String url) {
		return new RequestBuilder(method, client, url);
	}
}
