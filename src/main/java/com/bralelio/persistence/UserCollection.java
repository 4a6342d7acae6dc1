package com.bralelio.persistence;

import com.bralelio.KCSClient;

/**
 * The users of the app, as a collection.
 */
public class UserCollection extends EntityCollection {

	public UserCollection(KCSClient client) {
		// The null name is never used: every entity, including the one whose base URL find
		// requests, comes from newEntity.
		super(client, null);
	}

	@Override
	protected EntityDict newEntity() {
		return new BralelioUserImpl(knvy);
	}
}
