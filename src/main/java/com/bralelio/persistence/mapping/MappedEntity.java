package com.bralelio.persistence.mapping;

import java.util.List;

/**
 * A class of the app whose objects are stored as entities; its getMapping names the Java fields
 * to store and their persisted names.
 */
public interface MappedEntity {

	/**
	 * @return a list of MappedField
	 */
	@SuppressWarnings("rawtypes")
	List getMapping();
}
