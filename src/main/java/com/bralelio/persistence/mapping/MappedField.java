package com.bralelio.persistence.mapping;

/**
 * A Java field of a MappedEntity and the name it is stored under.
 */
public class MappedField {

	private final String javaFieldName;
	private final String persistFieldName;

	/**
	 * The Java name drives the accessor names, e.g. "title" means getTitle and setTitle; the
	 * persisted name, e.g. "_id", is the entity key.
	 */
	public MappedField(String javaFieldName, String persistFieldName) {
		this.javaFieldName = javaFieldName;
		this.persistFieldName = persistFieldName;
	}

	public String getJavaFieldName() {
		return javaFieldName;
	}

	public String getPersistFieldName() {
		return persistFieldName;
	}
}
