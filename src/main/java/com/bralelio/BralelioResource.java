package com.bralelio;

/**
 * A file resource of the app on the back end, named by its path.
 */
public class BralelioResource {

	private final KCSClient client;
	private final String pathToFile;

	/**
	 * Only keeps the client and path; building one makes no request.
	 */
	public BralelioResource(KCSClient client, String pathToFile) {
		this.client = client;
		this.pathToFile = pathToFile;
	}
}
