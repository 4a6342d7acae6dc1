/*
 * Maps between Java objects implementing MappedEntity and the generic EntityDict records of one
 * named collection. Each entity's getMapping list pairs a Java field name with a persisted name,
 * and reflection getters and setters move values along those pairs. toMap and toEntityDict go from
 * object to record for save, while fromEntityDict and fromMap go from record to object for load,
 * findBy, all and fetch. Query and filter calls are forwarded to one shared EntityCollection, so
 * added criteria stay in effect across fetches until cleared. Single-record operations each use a
 * fresh EntityDict, and asynchronous results pass through two callback adapters that do the
 * mapping before calling the caller's callback.
 */
package com.bralelio;

import com.bralelio.exception.BralelioException;
import com.bralelio.exception.MappingException;
import com.bralelio.persistence.EntityCollection;
import com.bralelio.persistence.EntityDict;
import com.bralelio.persistence.mapping.MappedEntity;
import com.bralelio.persistence.mapping.MappedField;
import com.bralelio.persistence.query.Query;
import com.bralelio.util.ListCallback;
import com.bralelio.util.ReflectionHelper;
import com.bralelio.util.ScalarCallback;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MappedAppdata {

	/**
	 * Adapts a list of records to the caller's typed list callback by creating one clazz instance
	 * per record, so clazz needs an accessible no-argument constructor.
	 */
	private final class DefaultCollectionCallback extends ListCallback<EntityDict> {

		private final ListCallback<? extends MappedEntity> delegate;
		private final Class<? extends MappedEntity> clazz;

		public DefaultCollectionCallback(Class<? extends MappedEntity> clazz, ListCallback<? extends MappedEntity> delegate) {
			this.delegate = delegate;
			this.clazz = clazz;
		}

		@Override
		public void onFailure(Throwable error) {
			this.delegate.onFailure(error);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(List<EntityDict> entities) {

			ArrayList<MappedEntity> returnEntities = new ArrayList<MappedEntity>();
			try {
				// A null list is reported as success with an empty list.
				if (null != entities) {
					for (EntityDict entity : entities) {
						MappedEntity object = this.clazz.newInstance();
						fromEntityDict(entity, object);
						returnEntities.add(object);
					}
				}
			} catch (MappingException mapEx) {
				this.delegate.onFailure(mapEx);
				return;
			} catch (Exception e) {
				this.delegate.onFailure(e);
				return;
			}
			this.delegate.onSuccess((List) returnEntities);
		}
	}

	/**
	 * Adapts a single-record callback: it fills the caller's own MappedEntity in place and hands
	 * that same object to the typed callback.
	 */
	private final class DefaultScalarCallback<T> extends ScalarCallback<EntityDict> {
		private ScalarCallback<T> callback;
		private MappedEntity mc;

		private DefaultScalarCallback(MappedEntity mc, ScalarCallback<T> callback) {
			this.mc = mc;
			this.callback = callback;
		}

		@Override
		public void onFailure(Throwable error) {
			this.callback.onFailure(error);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(EntityDict result) {
			try {
				fromEntityDict(result, mc);
			} catch (Throwable e) {
				// Every throwable from mapping, errors included, is wrapped in a BralelioException
				// that names its class and message.
				this.callback.onFailure(new BralelioException("mapping error: " + e.getClass() + " " + e.getMessage()));
				return;
			}
			this.callback.onSuccess((T) mc);
		}
	}

	private final KCSClient client;
	private final String collectionName;
	private final EntityCollection collDelegate;

	/**
	 * Creates its own EntityCollection, so filters and queries set on this object apply to it
	 * alone.
	 */
	public MappedAppdata(KCSClient client, String collectionName) {
		this(client, collectionName, new EntityCollection(client, collectionName));
	}

	MappedAppdata(KCSClient client, String collectionName, EntityCollection collDelegate) {
		this.collectionName = collectionName;
		this.client = client;
		this.collDelegate = collDelegate;
	}

	/**
	 * @param field
	 * @param op
	 * @param bool
	 * @see com.bralelio.persistence.EntityCollection#addFilterCriteria(java.lang.String, java.lang.String, boolean)
	 */
	public void addFilterCriteria(String field, String op, boolean bool) {
		this.collDelegate.addFilterCriteria(field, op, bool);
	}

	/**
	 * @param field
	 * @param op
	 * @param ch
	 * @see com.bralelio.persistence.EntityCollection#addFilterCriteria(java.lang.String, java.lang.String, char)
	 */
	public void addFilterCriteria(String field, String op, char ch) {
		this.collDelegate.addFilterCriteria(field, op, ch);
	}

	/**
	 * @param field
	 * @param op
	 * @param date
	 * @see com.bralelio.persistence.EntityCollection#addFilterCriteria(java.lang.String, java.lang.String, java.util.Date)
	 */
	public void addFilterCriteria(String field, String op, Date date) {
		this.collDelegate.addFilterCriteria(field, op, date);
	}

	/**
	 * @param field
	 * @param op
	 * @param dub
	 * @see com.bralelio.persistence.EntityCollection#addFilterCriteria(java.lang.String, java.lang.String, double)
	 */
	public void addFilterCriteria(String field, String op, double dub) {
		this.collDelegate.addFilterCriteria(field, op, dub);
	}

	/**
	 * @param field
	 * @param op
	 * @param integer
	 * @see com.bralelio.persistence.EntityCollection#addFilterCriteria(java.lang.String, java.lang.String, int)
	 */
	public void addFilterCriteria(String field, String op, int integer) {
		this.collDelegate.addFilterCriteria(field, op, integer);
	}

	/**
	 * @param field
	 * @param op
	 * @param s
	 * @see com.bralelio.persistence.EntityCollection#addFilterCriteria(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void addFilterCriteria(String field, String op, String s) {
		this.collDelegate.addFilterCriteria(field, op, s);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> all(Class<? extends MappedEntity> clazz) throws BralelioException {

		// Runs synchronously. Errors from fetching the records propagate as thrown, while any
		// failure during mapping is rethrown as MappingException with the original class and
		// message.
		List<EntityDict> entities = this.collDelegate.all();
		ArrayList<MappedEntity> returnEntities = new ArrayList<MappedEntity>();

		try {
			for (EntityDict entity : entities) {
				MappedEntity object = clazz.newInstance();
				object = fromEntityDict(entity, object);
				returnEntities.add(object);
			}
			// The unchecked cast relies on T matching clazz; a mismatch surfaces only when the
			// caller reads the elements.
			return (List<T>) returnEntities;
		} catch (Exception e) {
			throw new MappingException("cannot instantiate MappedEntity: " + e.getClass() + " " + e.getMessage());
		}
	}

	public <T> void all(Class<? extends MappedEntity> clazz, ListCallback<? extends MappedEntity> callback) {
		this.collDelegate.all(new DefaultCollectionCallback(clazz, callback));
	}

	/**
	 * Uses whatever criteria or query has been set on the shared collection. A RuntimeException
	 * thrown while starting the fetch goes to the callback instead of to the caller.
	 */
	public <T> void fetchByFilterCriteria(Class<? extends MappedEntity> clazz, ListCallback<? extends MappedEntity> callback) {

		try {
			this.collDelegate.fetch(new DefaultCollectionCallback(clazz, callback));
		} catch (RuntimeException re) {
			callback.onFailure(re);
			return;
		}

	}

	public <T> void fetch(Class<? extends MappedEntity> clazz, ListCallback<? extends MappedEntity> callback) {
		this.fetchByFilterCriteria(clazz, callback);
	}

	/**
	 * @param query
	 * @see com.bralelio.persistence.EntityCollection#setQuery(com.bralelio.persistence.query.Query)
	 */
	public void setQuery(Query query) {
		this.collDelegate.setQuery(query);
	}

	public void clearFilterCriteria() {
		this.collDelegate.clearFilterCriteria();
	}

	public void delete(String objectId) throws BralelioException {
		EntityDict ed = new EntityDict(this.client, this.collectionName);
		ed.delete(objectId);
	}

	public void delete(String objectId, ScalarCallback<Void> callback) {
		EntityDict ed = new EntityDict(this.client, this.collectionName);
		ed.delete(objectId, callback);
	}

	/**
	 * Each findBy overload fills the given entity from the matching record through
	 * DefaultScalarCallback and passes that same entity to the callback.
	 */
	public <T> void findBy(MappedEntity entity, String field, boolean value, ScalarCallback<T> callback) {
		EntityDict ed = new EntityDict(this.client, this.collectionName);
		ed.findBy(field, value, new DefaultScalarCallback<T>(entity, callback));
	}

	public <T> void findBy(MappedEntity entity, String field, char value, ScalarCallback<T> callback) {
		EntityDict ed = new EntityDict(this.client, this.collectionName);
		ed.findBy(field, value, new DefaultScalarCallback<T>(entity, callback));

	}

	public <T> void findBy(MappedEntity entity, String field, Date value, ScalarCallback<T> callback) {
		EntityDict ed = new EntityDict(this.client, this.collectionName);
		ed.findBy(field, value, new DefaultScalarCallback<T>(entity, callback));
	}

	public <T> void findBy(MappedEntity entity, String field, double value, ScalarCallback<T> callback) {
		EntityDict ed = new EntityDict(this.client, this.collectionName);
		ed.findBy(field, value, new DefaultScalarCallback<T>(entity, callback));

	}

	public <T> void findBy(MappedEntity entity, String field, int value, ScalarCallback<T> callback) {
		EntityDict ed = new EntityDict(this.client, this.collectionName);
		ed.findBy(field, value, new DefaultScalarCallback<T>(entity, callback));
	}

	public <T> void findBy(MappedEntity entity, String field, String value, ScalarCallback<T> callback) {
		EntityDict ed = new EntityDict(this.client, this.collectionName);
		ed.findBy(field, value, new DefaultScalarCallback<T>(entity, callback));
	}

	/**
	 * Loads into a fresh record and copies the mapped values into entity. It returns the separate
	 * instance built by fromMap, so the returned object and entity hold the same values but are
	 * different objects.
	 */
	@SuppressWarnings("unchecked")
	public <T> T load(MappedEntity entity, String objectId) throws BralelioException {
		EntityDict dict = new EntityDict(this.client, this.collectionName);
		dict.load(objectId);
		return (T) fromEntityDict(dict, entity);
	}

	public <T> void load(MappedEntity entity, String objectId, ScalarCallback<T> callback) {
		EntityDict ed = new EntityDict(this.client, this.collectionName);
		ed.load(objectId, new DefaultScalarCallback<T>(entity, callback));
	}

	/**
	 * Fails with MappingException before any network call if the mapping is empty or lacks an _id
	 * field.
	 */
	public void save(MappedEntity mc) throws BralelioException {
		EntityDict dict = toEntityDict(mc);
		dict.save();
	}

	public void save(MappedEntity mc, ScalarCallback<Void> callback) {
		try {
			EntityDict dict = toEntityDict(mc);
			// The record the save produces is not mapped back, so mc keeps its values; success
			// reaches the caller as null.
			dict.save(new ScalarCallback<EntityDict>() {
				@Override
				public void onSuccess(EntityDict result) {
					callback.onSuccess(null);
				}

				@Override
				public void onFailure(Throwable error) {
					callback.onFailure(error);
				}
			});
		} catch (Throwable e) {
			callback.onFailure(e);
			return;
		}

	}

	// -- Helpers -- //

	private HashMap<String, Object> toMap(Object o) throws MappingException {

		// Produces a map from persisted name to getter value for every mapped field; a null getter
		// result is stored as a null entry.
		Object mappedObject = null;

		if (o instanceof MappedEntity) {
			HashMap<String, Object> map = new HashMap<String, Object>();

			MappedEntity mc = (MappedEntity) o;
			@SuppressWarnings("unchecked")
            List<MappedField> mappedFields = mc.getMapping();

			if (null != mappedFields && !mappedFields.isEmpty()) {

				Class<? extends Object> c = o.getClass();

				for (MappedField field : mappedFields) {
					String mappedName = field.getJavaFieldName();
					String fieldName = field.getPersistFieldName();
					Method getter = ReflectionHelper.getDeclaredGetter(c, mappedName);
					mappedObject = ReflectionHelper.invokeGetter(mc, getter);
					map.put(fieldName, mappedObject);
				}

				return map;
			} else {
				throw new MappingException("getMapping() must not return null or empty list on MappedEntity " + o.getClass());
			}

		} else {
			throw new MappingException("Cannot convert non-MappedEntity classes");
		}

	}

	/**
	 * Builds a new instance of mappedClass through its public no-argument constructor and sets
	 * each mapped field from objectMap by persisted name. Each catch records its message and
	 * returns, but the finally block then throws MappingException with that message, which
	 * replaces the return. The object is returned only when no exception is caught.
	 */
	@SuppressWarnings("unused")
	private Object fromMap(HashMap<String, Object> objectMap, Class<?> mappedClass) throws MappingException {

		boolean exceptionFlag = false;
		String message = "";
		Object mappedObject = null;

		try {

			if (!MappedEntity.class.isAssignableFrom(mappedClass)) {
				throw new java.lang.ClassCastException("Can only inflate MappedEntity and derived classes");
			}

			Constructor<?> con = mappedClass.getConstructor();
			mappedObject = con.newInstance();

			@SuppressWarnings("unchecked")
			List<MappedField> mappedFields = ((MappedEntity) mappedObject).getMapping();

			for (MappedField field : mappedFields) {

				String mappedName = field.getJavaFieldName();
				String fieldName = field.getPersistFieldName();
				Object value = null;

				// The persisted name _kmd is not copied raw; it becomes a BralelioMetadata built
				// from the whole map, which also holds _acl.
				if (fieldName.equals("_kmd")) {
					value = new BralelioMetadata(this.client, objectMap);
				} else {
					value = objectMap.get(fieldName);
				}

				Method setter = ReflectionHelper.getDeclaredSetter(mappedClass, mappedName);
				// Absent or null values are set as an empty string on a String setter; any other
				// setter is skipped, so its field keeps its default.
				if (value == null && setter.getParameterTypes()[0] != String.class) continue;
				// Only the first parameter type is checked, so each setter is expected to take
				// exactly one argument.
				ReflectionHelper.invokeSetter((MappedEntity) mappedObject, setter, value == null ? "" : value);

			}
		} catch (InstantiationException e) {
			exceptionFlag = true;
			e.printStackTrace();
			message = e.getMessage();
			return mappedObject;
		} catch (IllegalAccessException e) {
			exceptionFlag = true;
			e.printStackTrace();
			message = e.getMessage();
			return mappedObject;
		} catch (NoSuchMethodException e) {
			exceptionFlag = true;
			e.printStackTrace();
			message = e.getMessage();
			return mappedObject;
		} catch (IllegalArgumentException e) {
			exceptionFlag = true;
			e.printStackTrace();
			message = e.getMessage();
			return mappedObject;
		} catch (InvocationTargetException e) {
			exceptionFlag = true;
			e.printStackTrace();
			message = e.getMessage();
			return mappedObject;
		} catch (RuntimeException e) {
			exceptionFlag = true;
			e.printStackTrace();
			message = e.getMessage();
			return mappedObject;
		} finally {

			if (exceptionFlag) {
				throw new MappingException(message);
			}
		}

		return mappedObject;
	}

	/**
	 * Requires a mapped field whose persisted name is _id. Its getter value is put under _id
	 * first, then every mapped value, _id included, is copied in, so both puts carry the same
	 * value. For a mapping of id to _id and name to title, the record gets _id and title.
	 */
	private EntityDict toEntityDict(MappedEntity mappedEntity) throws MappingException {

		@SuppressWarnings("unchecked")
		List<MappedField> mappedFields = mappedEntity.getMapping();
		if (null != mappedFields && !mappedFields.isEmpty()) {
			Class<? extends MappedEntity> clazz = mappedEntity.getClass();
			EntityDict returnDict = new EntityDict(this.client, this.collectionName);
			HashMap<String, Object> map = toMap(mappedEntity);
			String idJavaName = "";
			boolean hasId = false;

			for (MappedField field : mappedFields) {
				String mappedName = field.getJavaFieldName();
				if (field.getPersistFieldName().equals("_id")) {
					hasId = true;
					idJavaName = mappedName;
				}
			}

			// idJavaName is empty only if the _id field's Java name is itself empty, and that case
			// is rejected too.
			if (hasId && !idJavaName.equals("")) {
				Method getter = ReflectionHelper.getDeclaredGetter(clazz, idJavaName);
				Object obj = ReflectionHelper.invokeGetter(mappedEntity, getter);
				returnDict.putProperty("_id", obj);
			} else {
				throw new MappingException("The '_id' field must be mapped on MappedEntity " + mappedEntity.getClass());
			}

			for (String key : map.keySet()) {
				returnDict.putProperty(key, map.get(key));
			}

			return returnDict;

		} else {
			throw new MappingException("getMapping() must not return null or empty list on MappedEntity " + mappedEntity.getClass());
		}

	}

	/**
	 * Copies _kmd, _acl and each mapped persisted property into a map, builds a new instance with
	 * fromMap, then copies every mapped field from that instance into mappedEntity through getter
	 * and setter pairs. The new instance is returned, and mappedEntity ends up with the same
	 * values.
	 */
	private MappedEntity fromEntityDict(EntityDict entity, MappedEntity mappedEntity) throws MappingException {

		@SuppressWarnings("unchecked")
		List<MappedField> mappedFields = mappedEntity.getMapping();
		Class<? extends MappedEntity> clazz = mappedEntity.getClass();
		HashMap<String, Object> map = new HashMap<String, Object>();
		boolean hasId = false;

		// add the metadata and ACL fields

		map.put(BralelioMetadata.FIELD_NAME, entity.getProperty(BralelioMetadata.FIELD_NAME));
		map.put(BralelioMetadata.ACL, entity.getProperty(BralelioMetadata.ACL));

		for (MappedField field : mappedFields) {
			String fieldName = field.getPersistFieldName();
			if (fieldName.equals("_id")) {
				hasId = true;
			}
			// Whatever getProperty returns, null included, is passed on; fromMap then turns a null
			// into an empty string or skips the setter.
			map.put(fieldName, entity.getProperty(fieldName));
		}

		// The _id check runs after the map is built but before any object is created, so a mapping
		// without _id never touches mappedEntity.
		if (!hasId) {
			throw new MappingException("The '_id' field must be mapped on MappedEntity " + mappedEntity.getClass());
		}

		Object mapObject = fromMap(map, clazz);

		for (MappedField field : mappedFields) {
			String mappedName = field.getJavaFieldName();
			Method setter = ReflectionHelper.getDeclaredSetter(clazz, mappedName);
			Method getter = ReflectionHelper.getDeclaredGetter(clazz, mappedName);
			Object obj = ReflectionHelper.invokeGetter((MappedEntity) mapObject, getter);

			// Null getter results are passed to the setter unchanged here, unlike in fromMap.
			ReflectionHelper.invokeSetter(mappedEntity, setter, obj);
		}

		return (MappedEntity) mapObject;
	}

}
