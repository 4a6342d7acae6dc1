/*
 * Reads record metadata out of a property map: the _kmd entry, a JSONObject, holds the
 * last-modified time, and the _acl entry holds the creator, the writer and reader id lists and the
 * global read/write flags. The constructor does all the parsing once and the getters expose the
 * results. hasWriteAccess compares the client's current user id against the creator and the writer
 * list.
 */
package com.bralelio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BralelioMetadata {

	public static final String FIELD_NAME = "_kmd";
	public static final String ACL = "_acl";

	private static final String CREATOR = "creator";

	private static final String LAST_MODIFIED = "lmt";

	private static final String GLOBAL_WRITE = "gw";
	private static final String GLOBAL_READ = "gr";

	private static final String WRITERS = "w";
	private static final String READERS = "r";

	private String lastModifiedTime;
	private String creatorId;
	private List<String> usersWithWriteAccess;
	private List<String> usersWithReadAccess;
	private Boolean globallyReadable;
	private Boolean globallyWritable;

	private KCSClient client;
	
	/**
	 * Any JSONException, such as a missing creator key, is printed and swallowed, and every field
	 * not yet assigned stays null. The _acl entry is read only when the map has a _kmd key, even
	 * if that key maps to null.
	 */
	protected BralelioMetadata(KCSClient client, HashMap<String, Object> objectMap) {
		this.client = client;
		try {
			if (objectMap.containsKey(FIELD_NAME)) {
				Object obj = objectMap.get(FIELD_NAME);
				if (obj != null && obj instanceof JSONObject) {
					this.lastModifiedTime = ((JSONObject) obj).getString(LAST_MODIFIED);
				}

				if (objectMap.containsKey(ACL)) {
					Object obj2 = objectMap.get(ACL);
					if (obj2 != null && obj2 instanceof JSONObject) {
						JSONObject acl = (JSONObject) obj2;
						this.creatorId = acl.getString(CREATOR);

						// org.json's getJSONArray throws JSONException when the key is missing, so
						// an _acl without w ends parsing here and the readers list and both global
						// flags stay null.
						if (acl.getJSONArray(WRITERS) != null) {
							JSONArray userList = acl.getJSONArray(WRITERS);
							this.usersWithWriteAccess = new ArrayList<String>();
							for (int i = 0; i < userList.length(); i++) {
								this.usersWithWriteAccess.add(userList.getString(i));
							}
						}

						if (acl.getJSONArray(READERS) != null) {
							JSONArray userList = acl.getJSONArray(READERS);
							this.usersWithReadAccess = new ArrayList<String>();
							for (int i = 0; i < userList.length(); i++) {
								this.usersWithReadAccess.add(userList.getString(i));
							}
						}

						// The has checks leave an absent flag as null rather than false, which is
						// why these fields are Boolean.
						if(acl.has(GLOBAL_READ)) {
							this.globallyReadable = acl.getBoolean(GLOBAL_READ);
						}
						if(acl.has(GLOBAL_WRITE)) {
							this.globallyWritable = acl.getBoolean(GLOBAL_WRITE);
						}
					}
				}
			}
		} catch (JSONException e) {
	        e.printStackTrace();
        }
	}

	@SuppressWarnings("unchecked")
    public boolean hasWriteAccess(){
		// Needs a current user set on the client. A creator match decides first, then the writer
		// list; the global write flag is not consulted.
		String userId = (String) client.getCurrentUser().getAttribute("_id");
		if (userId.equals(this.creatorId)) {
			return true;
		} else {
			if (this.usersWithWriteAccess != null && this.usersWithWriteAccess.contains(userId)) {
				return true;
			}
		}
		return false;
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public List<String> getUsersWithReadAccess() {
		return usersWithReadAccess;
	}

	public List<String> getUsersWithWriteAccess() {
		return usersWithWriteAccess;
	}

	public Boolean isGloballyReadable() {
		return globallyReadable;
	}

	public Boolean isGloballyWritable() {
		return globallyWritable;
	}

}
