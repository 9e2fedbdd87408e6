/*
 * Keeps databases, collections, objects and blobs entirely in Java maps, behind the same
 * data-store interfaces a real back end would implement. A service registers connectors under
 * "type.order" keys; a connector holds databases by name, and a database holds collections by
 * name. Each collection keeps objects and blobs in one HashMap keyed by id. Saved objects are
 * stored as JSUtils serialize/deserialize copies, and key-value cursors copy map values again on
 * the way out, so callers and the store do not share those maps. Queries walk the stored maps,
 * evaluate an and/or/not predicate tree, sort by the query's sort params and cut out a page by
 * from and size.
 */
package com.zenlafen.noserver.service;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.ICollectionType;
import com.zenlafen.core.common.interfaces.IConnector;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IDatabaseStatus;
import com.zenlafen.core.common.interfaces.IDriver;
import com.zenlafen.core.common.interfaces.IIdCursor;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.core.common.interfaces.IPredicate;
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.interfaces.IQueryType;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.core.common.model.FFGeoLocation;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.ffql.BooleanEvaluator;
import com.zenlafen.noserver.ffql.QueryException;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.models.FFModel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class InMemDataStoreService implements IDataStoreService {

	/**
	 * Connectors keyed by getKey(type, order); registering the same type and order again replaces
	 * the earlier connector in this map.
	 */
	private Map<String, IConnector> connectorMap = new TreeMap<String, IConnector> ();
	private IConnector primaryConnector = null;
	
	/**
	 * Builds the lookup key, e.g. type "kv" with order 0 gives "kv.0".
	 */
	private String getKey(String type, int order) {
		return type + "." + Integer.toString(order);
	}
	@Override
	public void addConnector(IConnector c, String cType, int cOrder, boolean isPrimary) {
		// Only one primary is allowed: a second one throws before the map is touched, so that
		// connector is not registered under its key either.
		if (isPrimary) {
			if (primaryConnector != null) {
				throw new IllegalStateException("primary connector has already been set");
			}
			primaryConnector = c;
		}
		connectorMap.put(getKey(cType, cOrder), c);
	}

	@Override
	public IConnector getPrimaryConnector() {
		return primaryConnector;
	}

	@Override
	public IConnector getConnector(String type, int order) {
		return connectorMap.get(getKey(type, order));
	}

	@Override
	public IDatabase createDatabase(String databaseName, String userName,
			String password) throws ServiceException {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public IDatabase findDatabase(String databaseName, String userName,
			String password) throws ServiceException {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public IDatabase findDatabase(String domain, String databaseName, String userName, String password) throws ServiceException {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public boolean removeDatabase(String databaseName, String userName,
			String password) throws ServiceException {
		throw new RuntimeException("Not Implemented");
	}
	
	/**
	 * Holds databases by name in a TreeMap; user name and password are handed to each new database
	 * but are not checked by findDatabase or removeDatabase.
	 */
	public static class InMemConnector implements IConnector {

		private final Map<String, InMemDatabase> databaseMap = new TreeMap<String, InMemDatabase>();
		
		@Override
		public IDatabase createDatabase(String databaseName, String userName,
				String password) throws ServiceException {
			// A duplicate name is rejected with IllegalStateException and leaves the existing
			// database in place.
			if (databaseMap.containsKey(databaseName)) {
				throw new IllegalStateException("createDatabase called, but database [" + databaseName + "] already exists");
			}
			InMemDatabase database = new InMemDatabase(databaseName, userName, password);
			databaseMap.put(databaseName, database);
			return database;
		}

		@Override
		public IDatabase findDatabase(String databaseName, String userName,
				String password) throws ServiceException {
			// Returns null when no database has this name.
			return databaseMap.get(databaseName);
		}

		@Override
		public boolean removeDatabase(String databaseName, String userName,
				String password) throws ServiceException {
			// Returns true whether or not a database of that name was present.
			databaseMap.remove(databaseName);
			return true;
		}

		@Override
		public void initialize(IDataStoreService dataStoreService, Object config) {
		}

		@Override
		public void close() {
		}

		@Override
		public String getHost() {
			throw new RuntimeException("Not Implemented");
		}

		@Override
		public String getUserName() {
			throw new RuntimeException("Not Implemented");		}

		@Override
		public String getPassword() {
			throw new RuntimeException("Not Implemented");		}

		@Override
		public IDriver getDriver() {
			throw new RuntimeException("Not Implemented");
		}

	}
	
	public static class InMemDatabase implements IDatabase {	
		
		private IDatabaseStatus status = IDatabaseStatus.OK;

		/**
		 * Any status other than OK counts as read-only.
		 */
		public boolean isReadOnly() {
			return !(status == IDatabaseStatus.OK);
        }
	
		@Override
		public IDatabaseStatus getStatus() throws ServiceException {
			return status;
		}

		@Override
		public void setStatus(IDatabaseStatus status) throws ServiceException {
			this.status = status;
		}

		@Override
		public void cloneFrom(IDatabase database) throws ServiceException {
			throw new RuntimeException("Not Implemented");
		}

		@Override
		public String getDatabaseName() {
			return m_databaseName;
		}

		/**
		 * Collections by name; createCollection, findCollection and removeCollection all go
		 * through this one map.
		 */
		private HashMap<String, ICollection> m_collections = new HashMap<String, ICollection>();
		private String m_databaseName;
		private String m_userName;
		private String m_password;

		public InMemDatabase(String databaseName, String userName,
				String password) {
			m_databaseName = databaseName;
			m_userName = userName;
			m_password = password;
		}

		@Override
		public ICollection createCollection(String collectionName)
				throws ServiceException {
			// A duplicate collection name raises ServiceException, unlike the connector's
			// IllegalStateException for duplicate databases.
			if (m_collections.get(collectionName) != null) {
				throw new ServiceException("ResourceCollection " + collectionName + " already exists");
			}

			ICollection collection = new InMemCollection(collectionName);
			m_collections.put(collectionName, collection);

			return collection;
		}

		/**
		 * Returns a new list, so callers can change it without touching the database; its order
		 * follows HashMap iteration and is unspecified.
		 */
		public List<ICollection> scan() throws ServiceException {
			List<ICollection> collectionList = new ArrayList<ICollection>();

			for (ICollection collection: m_collections.values()) {
				collectionList.add(collection);
			}

			return collectionList;
		}

		@Override
		public ICollection findCollection(String collectionName)
				throws ServiceException {
			return m_collections.get(collectionName);
		}

		@Override
		public boolean removeCollection(String collectionName)
				throws ServiceException {

			// True only if a collection with that name was present and has been removed.
			return (m_collections.remove(collectionName)) != null;
		}

		@Override
		public boolean indexCollection(String collectionName) {
			throw new RuntimeException("Not Implemented");
		}

		@Override
		public boolean supportsSQL() {
			return false;
		}

		@Override
		public Connection getConnection(String userName, String password) throws SQLException {
			throw new RuntimeException("not supported");
		}

		/**
		 * Cursor over a list built once in the constructor, so later writes to the collection do
		 * not show up in it. After close(), hasNext() and next() throw IllegalStateException; each
		 * call to either records lastUsed.
		 */
		private static class InMemKeyValueCursor implements IKeyValueCursor {
			private ArrayList<KeyValueObject> list = new ArrayList<KeyValueObject>();
			private int pointer = 0;
			private boolean closed = false;
			private long lastUsed = System.currentTimeMillis();
			private String description = null;


			private InMemKeyValueCursor(Map<String, Object> map) {
				for (Map.Entry<String, Object> entry: map.entrySet()) {
					// Only Map values are copied; other values, such as blob byte arrays, go into
					// the list as the same objects held by the collection.
					list.add(new KeyValueObject(entry.getKey(), (entry.getValue() instanceof Map) ? JSUtils.deserialize(JSUtils.serialize(entry.getValue())) : entry.getValue(), null)); // copies, as a database reads them
				}
			}
		    @Override
			public boolean isClosed() { return this.closed; }

		    @Override
			public String getDescription() { return this.description; }
		    @Override
			public void setDescription(String description) { this.description = description; }
		    @Override
			public String toString() { return super.toString() + (description == null ? "" : " " + description); }

			@Override
			public synchronized boolean hasNext() {
				if (closed) {
					throw new IllegalStateException("Cannot call hasNext(), cursor has been closed");
				}
				lastUsed = System.currentTimeMillis();
				return (pointer < list.size());
			}

			@Override
			public synchronized KeyValueObject next() {
				if (closed) {
					throw new IllegalStateException("Cannot call next(), cursor has been closed");
				}
				lastUsed = System.currentTimeMillis();
				// Reads, then advances the pointer; calling next() past the end without checking
				// hasNext() throws IndexOutOfBoundsException from the list.
				return list.get(pointer++);
			}

			@Override
			public void close() {
				closed = true;
			}

			public long lastUsed() {
				return lastUsed;
			}
		}

		/**
		 * One collection: reads, queries and writes all work on m_objMap, and the writing methods
		 * plus the scan in query() synchronize on this instance.
		 */
		public static class InMemCollection implements ICollection {

			private String m_collectionName;
			private ICollectionType m_collectionType = ICollectionType.Vanilla;
			/**
			 * Holds both copies made by save() and raw byte[] blobs from the URI persist(); both
			 * share one id space, so an id names either an object or a blob, never both.
			 */
			private HashMap<String, Object> m_objMap = new HashMap<String, Object>();	// use Object so that we can save primitives

			public InMemCollection(String collectionName) {
				m_collectionName = collectionName;
			}

	        @Override
			public void markStale() {       	
	        }

            @Override
			public boolean isAvailable() throws ServiceException {
                return true;
            }

			@Override
			public IObjectCursor find() throws ServiceException {
				// Iterates the stored values themselves, without the copying done by find(id) and
				// the key-value cursors.
				return new InMemObjectCursor(m_objMap.values());
			}

			@Override
			public String getCollectionName() {
				return m_collectionName;
			}

			@Override
			public IKeyValueCursor dumpCollection() throws ServiceException {
				return new InMemKeyValueCursor(m_objMap);
			}

			@Override
			public IKeyValueCursor query(final IQuery query) throws ServiceException {
				List<Map.Entry<String, Object>> hits = new ArrayList<Map.Entry<String, Object>>();
				// The scan takes the same lock as save(), the URI persist(), removeBlob(String,
				// boolean) and remove(String, String), so those writes cannot run while it
				// iterates.
				synchronized (this) {
					for (Map.Entry<String, Object> entry : m_objMap.entrySet()) {
						// Only Map values are tested, so stored blobs never match a query.
						if (entry.getValue() instanceof Map && matches(query, (Map) entry.getValue())) {
							hits.add(entry);
						}
					}
				}
				if (query.getSortParams() != null) {
					// Sort params are tried in order and the first non-zero comparison decides; a
					// descending param negates it. For [age asc, name desc] with equal ages, name
					// decides in reverse order.
					hits.sort((e1, e2) -> {
						for (IQuery.SortParam sp : query.getSortParams()) {
							try {
								int c = BooleanEvaluator.compareSingleObject(FFModel.getValueFromMap((Map) e1.getValue(), sp.getField()), FFModel.getValueFromMap((Map) e2.getValue(), sp.getField()));
								if (c != 0) {
									return sp.isAscending() ? c : -c;
								}
							} catch (QueryException e) {
								// A comparator cannot throw a checked exception, so a
								// QueryException is wrapped and propagates out of hits.sort.
								throw new IllegalArgumentException(e);
							}
						}
						return 0;
					});
				}
				// The count is all hits, taken before paging, so callers can learn the total while
				// reading one page.
				query.setResultCount(hits.size());
				// LinkedHashMap keeps the sorted order of the hits for the cursor.
				Map<String, Object> page = new LinkedHashMap<String, Object>();
				// A negative from is treated as 0.
				int from = Math.max(0, query.getFrom());
				// With 10 hits, from 8 and size 5 this is subList(8, 10), two entries; from 12
				// gives subList(10, 10), an empty page. The long addition keeps from + size from
				// overflowing when size is near Integer.MAX_VALUE.
				for (Map.Entry<String, Object> entry : hits.subList(Math.min(from, hits.size()), (int) Math.min(hits.size(), (long) from + query.getSize()))) {
					page.put(entry.getKey(), entry.getValue());
				}
				// Count-only queries get an empty cursor, but the result count has already been
				// set above.
				return new InMemKeyValueCursor(query.isCountOnly() ? new HashMap<String, Object>() : page);
			}

			// Evaluates an and/or/not tree of predicates over a stored map, as BooleanEvaluator does over FFModels
			private static boolean matches(IQuery query, Map obj) throws QueryException {
				// and and or read only the first two subqueries and short-circuit; not negates the
				// first. Leaf predicates fall through to the code below.
				switch (query.getType()) {
					case and: return matches(query.getSubQueries().get(0), obj) && matches(query.getSubQueries().get(1), obj);
					case or: return matches(query.getSubQueries().get(0), obj) || matches(query.getSubQueries().get(1), obj);
					case not: return !matches(query.getSubQueries().get(0), obj);
					default: break;
				}
				IPredicate p = query.getPredicate();
				Object value = FFModel.getValueFromMap(obj, p.getField());
				// With an origin set, the field is read as a geo-location map and replaced by its
				// distance from the origin; a non-map field becomes null.
				if (p.getOrigin() != null) {
					value = (value instanceof Map) ? FFGeoLocation.distance(new FFGeoLocation((Map) value), p.getOrigin()) : null;
				}
				Object v1 = p.getValue1(), v2 = p.getValue2();
				// Bounds given in reverse are swapped, so between 10 and 5 tests the range 5 to
				// 10.
				if (p.getType() == IQueryType.between && BooleanEvaluator.compareSingleObject(v1, v2) > 0) {
					v1 = p.getValue2();
					v2 = p.getValue1();
				}
				// A collection-valued field passes if any one element passes; a scalar is wrapped
				// as a one-element list. Tags ["a","b"] with eq "b" pass on the second element,
				// while an empty collection never passes.
				for (Object v : (value instanceof Collection) ? (Collection<?>) value : Collections.singletonList(value)) {
					List<Object> one = Collections.singletonList(v);
					boolean passed;
					switch (p.getType()) {
						case eq: passed = BooleanEvaluator.compareSingleObject(v, v1) == 0; break;
						case ne: passed = BooleanEvaluator.compareSingleObject(v, v1) != 0; break;
						case lt: passed = BooleanEvaluator.compareSingleObject(v, v1) < 0; break;
						case lte: passed = BooleanEvaluator.compareSingleObject(v, v1) <= 0; break;
						case gt: passed = BooleanEvaluator.compareSingleObject(v, v1) > 0; break;
						case gte: passed = BooleanEvaluator.compareSingleObject(v, v1) >= 0; break;
						case contains:
						// contains and contains_any are evaluated the same way, element by
						// element.
						case contains_any: passed = BooleanEvaluator.containsAny(one, v1)[0] == 1; break;
						// contains_all tests the whole field value rather than the current
						// element, so every iteration gives the same answer.
						case contains_all: passed = BooleanEvaluator.containsAll(Collections.singletonList(value), v1)[0] == 1; break;
						case starts_with: passed = BooleanEvaluator.compareStartsWith(one, v1)[0] == 0; break;
						// Both ends of the range are inclusive.
						case between: passed = BooleanEvaluator.compareSingleObject(v, v1) >= 0 && BooleanEvaluator.compareSingleObject(v, v2) <= 0; break;
						// Any predicate type not listed fails the whole query with QueryException.
						default: throw new QueryException("Un-handled query type " + p.getType());
					}
					if (passed) {
						return true;
					}
				}
				// No element passed the predicate.
				return false;
			}

			@Override
			public boolean isQueryCapable() {
				return true;
			}

			@Override
			public IObjectCursor find(String stem, boolean startsWith)
					throws ServiceException {

				// Only prefix matching is supported here; false is rejected.
				if (!startsWith) {
					throw new IllegalArgumentException("Don't know how to deal with startsWith == false");
				}

				// A HashSet merges stored values that are equal to each other, so two ids holding
				// equal maps yield one entry. Values are returned without copying.
				HashSet<Object> values = new HashSet<Object>();

				for (String key:m_objMap.keySet()) {
					if (key.startsWith(stem))
 {
						values.add(m_objMap.get(key));
					}
				}

				return new InMemObjectCursor(values);
			}

			@Override
			public IKeyValueCursor findKV(String stem, boolean startsWith, IQuery query)
					throws ServiceException {

				if (!startsWith) {
					throw new IllegalArgumentException("Don't know how to deal with startsWith == false");
				}

				// Keys are kept here, and the key-value cursor copies Map values as it is built.
				HashMap<String, Object> values = new HashMap<String, Object>();

				for (String key:m_objMap.keySet()) {
					if (key.startsWith(stem))
 {
						values.put(key, m_objMap.get(key));
					}
				}

				return new InMemKeyValueCursor(values);
			}

			@Override
			public IObjectCursor contains(String stem)
					throws ServiceException {
				return null;
			}

			@Override
			public Object find(String id) throws ServiceException {
				Object obj = m_objMap.get(id);
				return (obj instanceof Map) ? JSUtils.deserialize(JSUtils.serialize(obj)) : obj; // a copy, as a database reads it
			}

			@Override
			public IKeyValueCursor find(Set<String> ids) throws ServiceException {
				// A null or empty id set is rejected rather than returning an empty cursor.
				if (ids == null || ids.size() == 0) {
					throw new IllegalArgumentException("ids may not be null or empty");
				}

				Map<String, Object> map = new HashMap<String, Object>();

				for (String id: ids) {
					// Each value comes through find(id), so maps are copied, and an unknown id
					// maps to null and still appears in the cursor.
					map.put(id, find(id));
				}

				return new InMemKeyValueCursor(map);
			}

			@Override
			public IIdCursor index() throws ServiceException {
				// The cursor copies the current key set into an array, so later writes don't
				// change its sequence.
				return new InMemIdCursor(m_objMap.keySet());
			}

			@Override
			public IIdCursor index(String stem, boolean startsWith)
					throws ServiceException {
				List<String> keys = new ArrayList<String>();

				// true matches keys by prefix, false by suffix: stem ".png" with false matches
				// "a/x.png".
				for (String key: m_objMap.keySet()) {
					if (startsWith && key.startsWith(stem))
 {
						keys.add(key);
					}
					else if (!startsWith && key.endsWith(stem))
 {
						keys.add(key);
					}
				}

				return new InMemIdCursor(keys);
			}

			@Override
			public boolean index(String id) throws ServiceException {
				return m_objMap.containsKey(id);
			}

			/**
			 * On create, an existing id is rejected. Otherwise a serialize/deserialize copy is
			 * stored, so later changes to the caller's object don't reach the store. Returns the
			 * previous value for the id, or null.
			 */
			private synchronized Object save(String id, Object object, Class<?> classInstance, boolean isCreate) throws ServiceException {
				if (isCreate && m_objMap.containsKey(id)) {
					throw new ServiceException("Cannot persist - " + id + " already exists in " + getCollectionName());
				}
				return m_objMap.put(id, JSUtils.deserialize(JSUtils.serialize(object)));
			}

            @Override
			synchronized public Object persist(String id, Object object, Class<?> classInstance) throws ServiceException {
				// The three-argument persist always enforces that the id is new.
				return persist(id, object, classInstance, true);
			}

            @Override
			synchronized public Object persist(String id, Object object, Class<?> classInstance, boolean checkUnique) throws ServiceException {
                return save(id, object, classInstance, checkUnique);
            }

            @Override
			public Object merge(String id, Object object, Class<?> classInstance) throws ServiceException {
				// Inserts or overwrites without the uniqueness check; save() supplies the locking.
				return save(id, object, classInstance, false);
			}

            @Override
			public IStreamWithLength findStreamWithLength(String id)
            		throws ServiceException {

                // The id must hold a blob; an id holding a saved map fails this cast with
                // ClassCastException.
                byte[] bytes = (byte[])m_objMap.get(id);
                if (bytes == null) {
                    return null;
                }
                // The stream reads the stored array directly, and its length is the array's
                // length.
                return new IStreamWithLength(bytes.length, new ByteArrayInputStream(bytes));
			}

            @Override
			public InputStream findBlobStream(String id) throws ServiceException {
            	IStreamWithLength streamWithLength = findStreamWithLength(id);
            	return streamWithLength == null ? null : streamWithLength.getStream();
            }

            @Override
			public IStreamWithLength getStreamWithLengthFromURI(URI uriToFind)
            		throws ServiceException {
            	// the URI persist() returned: the blob's file
            	try {
            		// Reads straight from the file the URI names, not from the map; File(URI)
            		// accepts only absolute file: URIs.
            		File f = new File(uriToFind);
            		return new IStreamWithLength(f.length(), new FileInputStream(f));
            	}
            	catch (IOException e) {
            		throw new ServiceException(e);
            	}
            }

			@Override
			public synchronized URI persist(String id, URI blobUri, boolean saveToRepo)
					throws ServiceException {
				// Blob persist always requires a new id, whatever saveToRepo says.
				if (m_objMap.containsKey(id)) {
					throw new ServiceException("Cannot persist - " + id + " already exists in " + getCollectionName());
				}

				try {
                    File f = new File(blobUri);

                    // Create the byte array to hold the data
                    byte[] bytes = new byte[(int)f.length()];

                    // Read in the bytes
                    try (InputStream is = new FileInputStream(f)) {
                        // readFully fills the whole array or throws EOFException, an IOException,
                        // if the file holds fewer bytes than its length said.
                        new DataInputStream(is).readFully(bytes);
                    }

                    m_objMap.put(id, bytes);
					// The caller's URI is returned unchanged; the bytes also stay in the map for
					// findStreamWithLength and findBlobStream.
					return blobUri;
				}
				catch (IOException e) {
					NoServerLoggerWrapper.logStackTrace(e);
					throw new ServiceException(e);
				}
			}

			@Override
			public void removeBlob(String id) throws ServiceException {
				// Passes true for removeFromRepo, which the two-argument form does not consult.
				removeBlob(id, true);
			}

			@Override
			public synchronized void removeBlob(String id, boolean removeFromRepo)
					throws ServiceException {
	           // Removing an absent id does nothing and raises no error.
	           m_objMap.remove(id);
			}

			@Override
			public boolean remove(String id) throws ServiceException {
				return remove(id, null);
			}

			@Override
			public synchronized boolean remove(String id, String type) throws ServiceException {
				// The type argument is not consulted; true only if something was stored under the
				// id.
				return m_objMap.remove(id) != null;
			}

			@Override
			public ICollectionType getCollectionType() {
				return m_collectionType;
			}

			@Override
			public void setCollectionType(ICollectionType cType) {
				// Null is rejected so getCollectionType never returns null.
				if (cType == null) {
					throw new IllegalArgumentException("CollectionType may not be null");
				}
				m_collectionType = cType;
			}

			/**
			 * Copies the given values into an array when constructed; next() past the end returns
			 * null instead of throwing.
			 */
			public static class InMemObjectCursor implements IObjectCursor {

				private Object[] m_objs;
				private int m_ptr = 0;

				public InMemObjectCursor(Collection<Object> values) {
					m_objs = values.toArray(new Object[values.size()]);
				}

				@Override
				public boolean hasNext() {
					return m_ptr < m_objs.length;
				}

				@Override
				public Object next() {
					if (hasNext()) {
						return m_objs[m_ptr++];
					}
					else {
						return null;
					}
				}

                @Override
                public List<Object> toObjectList() {
                    return null;
                }
			}

			/**
			 * Same snapshot-array scheme as InMemObjectCursor, for ids; next() past the end
			 * returns null.
			 */
			public static class InMemIdCursor implements IIdCursor {

				private String[] m_ids;
				private int m_ptr = 0;

				public InMemIdCursor(Collection<String> ids) {
					m_ids = ids.toArray(new String[ids.size()]);
				}

                @Override
                public boolean hasNext() {
                    return m_ptr < m_ids.length;
                }

                @Override
                public String next() {
                    if (hasNext()) {
                        return m_ids[m_ptr++];
                    }
                    else {
                        return null;
                    }
                }
			}
		}
	}
}
