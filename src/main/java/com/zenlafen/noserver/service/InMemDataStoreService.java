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
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class InMemDataStoreService implements IDataStoreService {

	private Map<String, IConnector> connectorMap = new TreeMap<String, IConnector> ();
	private IConnector primaryConnector = null;
	
	private String getKey(String type, int order) {
		return type + "." + Integer.toString(order);
	}
	@Override
	public void addConnector(IConnector c, String cType, int cOrder, boolean isPrimary) {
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
	
	public static class InMemConnector implements IConnector {

		private final Map<String, InMemDatabase> databaseMap = new TreeMap<String, InMemDatabase>();
		
		@Override
		public IDatabase createDatabase(String databaseName, String userName,
				String password) throws ServiceException {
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
			return databaseMap.get(databaseName);
		}

		@Override
		public boolean removeDatabase(String databaseName, String userName,
				String password) throws ServiceException {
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
			if (m_collections.get(collectionName) != null) {
				throw new ServiceException("ResourceCollection " + collectionName + " already exists");
			}

			ICollection collection = new InMemCollection(collectionName);
			m_collections.put(collectionName, collection);

			return collection;
		}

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
			ICollection collection = (ICollection)m_collections.get(collectionName);
			return collection;
		}

		@Override
		public boolean removeCollection(String collectionName)
				throws ServiceException {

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

		private static class InMemKeyValueCursor implements IKeyValueCursor {
			private ArrayList<KeyValueObject> list = new ArrayList<KeyValueObject>();
			private int pointer = 0;
			private boolean closed = false;
			private long lastUsed = System.currentTimeMillis();
			private String description = null;


			private InMemKeyValueCursor(Map<String, Object> map) {
				for (Map.Entry<String, Object> entry: map.entrySet()) {
					list.add(new KeyValueObject(entry.getKey(), entry.getValue(), null));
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

		public static class InMemCollection implements ICollection {

			private String m_collectionName;
			private ICollectionType m_collectionType = ICollectionType.Vanilla;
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
			public IKeyValueCursor query(IQuery query) throws ServiceException {
				throw new RuntimeException("Not Implemented");
			}

			@Override
			public boolean isQueryCapable() {
				return false;
			}

			@Override
			public IObjectCursor find(String stem, boolean startsWith)
					throws ServiceException {

				if (!startsWith) {
					throw new IllegalArgumentException("Don't know how to deal with startsWith == false");
				}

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
				return obj;
			}

			@Override
			public IKeyValueCursor find(Set<String> ids) throws ServiceException {
				if (ids == null || ids.size() == 0) {
					throw new IllegalArgumentException("ids may not be null or empty");
				}

				Map<String, Object> map = new HashMap<String, Object>();

				for (String id: ids) {
					map.put(id, find(id));
				}

				return new InMemKeyValueCursor(map);
			}

			@Override
			public IIdCursor index() throws ServiceException {
				return new InMemIdCursor(m_objMap.keySet());
			}

			@Override
			public IIdCursor index(String stem, boolean startsWith)
					throws ServiceException {
				List<String> keys = new ArrayList<String>();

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
				m_objMap.get(id);
				return m_objMap.containsKey(id);
			}

			private synchronized Object save(String id, Object object, Class<?> classInstance, boolean isCreate) throws ServiceException {
				if (isCreate && m_objMap.containsKey(id)) {
					throw new ServiceException("Cannot persist - " + id + " already exists in " + getCollectionName());
				}
				return m_objMap.put(id, JSUtils.deserialize(JSUtils.serialize(object)));
			}

            @Override
			synchronized public Object persist(String id, Object object, Class<?> classInstance) throws ServiceException {
				return persist(id, object, classInstance, true);
			}

            @Override
			synchronized public Object persist(String id, Object object, Class<?> classInstance, boolean checkUnique) throws ServiceException {
                return save(id, object, classInstance, true);
            }

            @Override
			public Object merge(String id, Object object, Class<?> classInstance) throws ServiceException {
				return save(id, object, classInstance, false);
			}

            @Override
			public IStreamWithLength findStreamWithLength(String id)
            		throws ServiceException {

                byte[] bytes = (byte[])m_objMap.get(id);
                if (bytes == null) {
                    return null;
                }
                return new IStreamWithLength(bytes.length, new ByteArrayInputStream(bytes));
			}

            @Override
			public InputStream findBlobStream(String id) throws ServiceException {
            	return findStreamWithLength(id).getStream();
            }

            @Override
			public IStreamWithLength getStreamWithLengthFromURI(URI uriToFind)
            		throws ServiceException {
            	throw new RuntimeException("Not Implemented");
            }

			@Override
			public URI persist(String id, URI blobUri, boolean saveToRepo)
					throws ServiceException {
				if (m_objMap.containsKey(id)) {
					throw new ServiceException("Cannot persist - " + id + " already exists in " + getCollectionName());
				}

				try {
                    File f = new File(blobUri);

                    InputStream is = new FileInputStream(f);

                    // Create the byte array to hold the data
                    byte[] bytes = new byte[(int)f.length()];

                    // Read in the bytes
                    is.read(bytes);

                    is.close();

                    m_objMap.put(id, bytes);
					return blobUri;
				}
				catch (IOException e) {
					NoServerLoggerWrapper.logStackTrace(e);
					throw new ServiceException(e);
				}
			}

			@Override
			public void removeBlob(String id) throws ServiceException {
				removeBlob(id, true);
			}

			@Override
			public void removeBlob(String id, boolean removeFromRepo)
					throws ServiceException {
	           m_objMap.remove(id);
			}

			@Override
			public boolean remove(String id) throws ServiceException {
				return remove(id, null);
			}

			@Override
			public boolean remove(String id, String type) throws ServiceException {
				return m_objMap.remove(id) != null;
			}

			@Override
			public ICollectionType getCollectionType() {
				return m_collectionType;
			}

			@Override
			public void setCollectionType(ICollectionType cType) {
				if (cType == null) {
					throw new IllegalArgumentException("CollectionType may not be null");
				}
				m_collectionType = cType;
			}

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
