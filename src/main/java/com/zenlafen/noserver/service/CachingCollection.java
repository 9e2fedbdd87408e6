/*
 * Wraps another ICollection with a read-through cache of single objects keyed by id and, for the
 * __grab_bags collection only, a cache of id sets keyed by prefix stem. Reads check the local
 * cache first and fill it from the delegate on a miss or an expired entry. Writes go to the
 * delegate first, then update the local cache, then publish a "reason#collection#key" message on a
 * shared pub/sub topic so other instances drop or extend their copies. All instances share static
 * state (a registry of instances, the topic, and a global disabled flag), and initialize must run
 * before any write can publish, since it is the only place the topic is set.
 */
package com.zenlafen.noserver.service;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.ICollectionType;
import com.zenlafen.core.common.interfaces.IIdCursor;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.core.common.interfaces.IPubSub;
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;

import java.io.InputStream;
import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CachingCollection implements ICollection
{
	private static final String CLASS_NAME = CachingCollection.class.getName();

	/**
	 * Each constructed instance registers itself here, so a later instance whose name differs only
	 * in case replaces the earlier one. Static invalidation, enable and disable calls reach only
	 * registered instances.
	 */
	private static Map<String, CachingCollection>
		c_collections = new LinkedHashMap<String, CachingCollection>(); // Keyed by collectionName.toLowerCase()

	// Total number of reads across all Collections
	private static int c_totalReads = 0;
	private static IPubSub c_pubSubService = null; // The PubSub service that we should use to distribute caching information
	private static String c_cacheTopic = null; // The topic we'll be subscribing/publishing on
	private static boolean c_verbose = false; // Means that the "info" messages regarding the cache are not suppressed
	private static boolean c_distributedCachingEnabled = false; // Means that we're using the default or configured IPubSub to distribute cache changes
	/**
	 * While true, updateCache stores nothing, stale() treats every entry as expired, and no
	 * invalidation messages are published; set by cacheDisableAll and cleared by cacheEnableAll.
	 */
	private static boolean c_disabled = false;
	private static IPubSub.Callback c_callback = null;

	// getting & setting the next two variables could change the entire cache strategy
	private static boolean c_publishBefore = false;
	/**
	 * With the defaults (before false, after true), each write publishes once, after the delegate
	 * write and the local cache update.
	 */
	private static boolean c_publishAfter = true;

	private ICollection delegate;
	private String collectionName;
	/**
	 * Per-instance counters for getCacheInfo; reads count find and index calls, and writes count
	 * persist, merge and remove calls.
	 */
	private int numReads, numWrites, numCacheHits;

	/**
	 * With a null pubSubService no subscription is made and c_cacheTopic stays null, so publishing
	 * is skipped. For example, domain "d" and context "c" give the topic "apps.cache.d.c".
	 */
	public static void initialize(boolean verbose, boolean distributedCachingEnabled, IPubSub pubSubService, String domain, String context)
	{
		c_verbose = verbose;
		c_distributedCachingEnabled = distributedCachingEnabled;
		c_pubSubService = pubSubService;
		if (c_pubSubService != null) {
			c_cacheTopic = "apps.cache." + domain + "." + context;

			NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Subscribing");
			c_callback = new IPubSub.Callback()
			{
				public void handleMessage(String topic, String contentType, byte[] message)
				{
					try {
						// A message "U#users#abc" splits into reason "U", collection "users" and
						// key "abc". Any exception, such as one from a message with fewer than
						// three parts, is caught and logged.
						String[] cacheInvalidationMessage = (new String(message, "UTF-8")).split("#"); // reason + "#" + collectionName + "#" + key
						CachingCollection.invalidateCache(cacheInvalidationMessage[0], cacheInvalidationMessage[1], cacheInvalidationMessage[2]);
					} catch (Throwable t) {
						NoServerLoggerWrapper.error(CLASS_NAME, "handleMessage threw : " + t.toString());
					}
				}
				// While disconnected, invalidation messages from other instances cannot arrive, so
				// caching is turned off for every registered collection.
				@Override
				public void handleDisconnect()
				{
					NoServerLoggerWrapper.forceWarn(CLASS_NAME, "PubSubService has become disconnected - caching temporarily disabled");
					CachingCollection.cacheDisableAll();
				}
				public void handleConnect()
				{
					NoServerLoggerWrapper.forceWarn(CLASS_NAME, "PubSubService has (re-)connected - caching (re-)enabled");
					CachingCollection.cacheEnableAll();
				}
			};
			try {
				c_pubSubService.subscribe(c_cacheTopic, c_callback);
			} catch (ServiceException e) {
				NoServerLoggerWrapper.error(CLASS_NAME, "Failed to subscribe to " + c_cacheTopic + " with exception : " + e.toString());
			}
			// Called directly so that caching starts disabled until handleConnect runs.
			if (!c_pubSubService.isConnected()) {
				// make sure we handle the special case of pubsub being in a disconnected state when we initialize
				c_callback.handleDisconnect();
			}
		}
	}

	/**
	 * Caches are emptied before the flag is cleared, so nothing cached before re-enabling is
	 * served afterwards.
	 */
	public static void cacheEnableAll()
	{
		for (CachingCollection cachingCollection : c_collections.values())
			cachingCollection.emptyCaches();
		c_disabled = false;
	}

	/**
	 * The flag is set before emptying, so updateCache refuses new entries while and after the
	 * caches are cleared.
	 */
	public static void cacheDisableAll()
	{
		c_disabled = true;
		for (CachingCollection cachingCollection : c_collections.values())
			cachingCollection.emptyCaches();
	}

	/**
	 * Unsubscribes from the cache topic; any failure is logged and not propagated to the caller.
	 */
	public static void terminate()
	{
		try {
			if (c_pubSubService != null) {
				NoServerLoggerWrapper.forceInfo(CLASS_NAME, "App is being unloaded - un-subscribing from " + c_cacheTopic);
				c_pubSubService.unSubscribe(c_cacheTopic, c_callback);
			} else {
				NoServerLoggerWrapper.forceInfo(CLASS_NAME, "App is being unloaded");
			}
		} catch (Throwable t) {
			NoServerLoggerWrapper.logStackTrace(t);
		}
	}

	// Invoked on receipt of a cache invalidation message: "C" updates the startsWith cache, "D" and "U" invalidate the cached key
	public static void invalidateCache(String reason, String collectionName, String key)
	{
		// Names are matched without a leading slash, so "/users" is rejected while "users" is
		// looked up.
		if (collectionName.startsWith("/")) {
			throw new IllegalArgumentException("Invalid collectionName " + collectionName);
		}
		// Messages for collections with no instance in this process are only logged.
		CachingCollection c = c_collections.get(collectionName.toLowerCase());
		boolean cacheUndefined = c == null;
		String message = "invalidateCache called (reason: " + reason + ") for " + (cacheUndefined ? "un-initialized" : "") + " collection [" + collectionName + "] key [" + key + "]";
		if (c != null) {

			/*
			 * Another thread may be reading a stale object from the database at the same time,
			 * so the delegate is told that its data may be stale.
			 */
			c.markStale();

			// Any reason other than "C" or "D", such as "U", only drops the _cache entry and
			// leaves the prefix sets unchanged.
			if ("C".equals(reason))
				c.updateStartsWithCache(key);
			else
				c.invalidateCache("D".equals(reason), key);
		}
		logIfVerboseOrTrace(message);
	}

	private static void logIfVerboseOrTrace(String message)
	{
		if (c_verbose)
			NoServerLoggerWrapper.forceInfo(CLASS_NAME, message);
		else if (NoServerLoggerWrapper.isTrace())
			NoServerLoggerWrapper.trace(CLASS_NAME, message);
	}

	/**
	 * Produces one line per registered collection, such as "users: Reads: 10 Cache hits: 4 Cache
	 * size: 3 Writes: 2".
	 */
	public static String getCacheInfo()
	{
		StringBuilder sb = new StringBuilder();
		for(CachingCollection c : c_collections.values())
		{
			sb.append(c.getCollectionName()).append(':');
			sb.append(" Reads: ").append(c.getNumReads());
			sb.append(" Cache hits: ").append(c.getNumCacheHits());
			sb.append(" Cache size: ").append(c._cache.size());
			sb.append(" Writes: ").append(c.getNumWrites());
			sb.append('\n');
		}
		return sb.toString();
	}

	private int maxSize = 0;
	private long maxCacheAge;
	/**
	 * Maps each key to (time cached in ms, value). Map values are stored as the string from
	 * JSUtils.serialize and turned back into an object on every hit.
	 */
	private Map<String, AbstractMap.SimpleEntry<Long, Object>> _cache;
	/**
	 * Maps a prefix stem to (time cached in ms, set of ids starting with that stem); it is only
	 * used when supportsStartsWithCache is true.
	 */
	private Map<String, AbstractMap.SimpleEntry<Long, Set<String>>> _startsWithCache;
	private boolean supportsStartsWithCache = false;
	/**
	 * False for __auth and __sessions, so writes to those collections never publish.
	 */
	private boolean shouldPublish = true;

	/**
	 * maxSize bounds each of the two LRU maps separately.
	 */
	public CachingCollection(String collectionName, ICollection delegate, int maxSize)
	{
		this.collectionName = collectionName;
		if ("/__grab_bags".substring(1).equalsIgnoreCase(this.collectionName)) {
			supportsStartsWithCache = true;
		}
		if ("/__auth".substring(1).equalsIgnoreCase(this.collectionName)) {
			shouldPublish = false;
		}
		if ("/__sessions".substring(1).equalsIgnoreCase(this.collectionName)) {
			shouldPublish = false;
		}

		c_collections.put(this.collectionName.toLowerCase(), this);
		this.delegate = delegate;
		this.maxSize = maxSize;

		// The cache age is 86,400,000 ms for __blobs and 300,000 ms for every other collection.
		if (this.collectionName.equalsIgnoreCase("/__blobs".substring(1))) {
			// The number of milliseconds that we cache /__blobs versions for is the number of milliseconds in 24 hours
			maxCacheAge = 24 * 60 * 60 * 1000;
		} else {
			// For other collections, the default max cacheable age is 5 minutes
			maxCacheAge = 5 * 60 * 1000;
		}
		NoServerLoggerWrapper.info("CachingCollection", "Creating new CachingCollection for " + this.collectionName + " with maxSize " + this.maxSize +
			" and maxCacheAge " + maxCacheAge);

		// Both maps are wrapped as synchronized maps because an access-ordered LruCache reorders
		// its entries even on get.
		_cache = Collections.synchronizedMap( new LruCache<String, AbstractMap.SimpleEntry<Long, Object>>(this.maxSize) );
		_startsWithCache = Collections.synchronizedMap(new LruCache<String, AbstractMap.SimpleEntry<Long, Set<String>>>(this.maxSize) );
	}

	public ICollection getDelegate() { return delegate; }

	// Passes the stale marking on to the delegate
	@Override public void markStale() { delegate.markStale(); }

	public synchronized void emptyCaches()
	{
		_cache.clear();
		_startsWithCache.clear();
	}

	/**
	 * Returns whether _cache held the key. Only a delete also removes the id from the prefix sets,
	 * because after an update the id still exists.
	 */
	public synchronized boolean invalidateCache(boolean deleted, String key)
	{
		if (deleted) {
			return removeFromCache(key) != null;
		} else {
			return _cache.remove(key) != null;
		}
	}

	// Returns null if and only if key does not exist in the cache
	private synchronized Object removeFromCache(String key)
	{
		// The prefix sets are cleaned before the entry is removed from _cache.
		removeSetItemFromStartsWithCache(key);
		return _cache.remove(key);
	}

	private synchronized void removeSetItemFromStartsWithCache(String itemId)
	{
		if (! supportsStartsWithCache) {
			return;
		}
		// This algorithm is N: at present, /__grab_bags is the only Collection where we use the _startsWithCache, so N is small
		// If & when this expands to other Collections, we need to optimize the delete algorithm
		Set<String> stemSet = _startsWithCache.keySet();
		// The stems are copied to an array first, because get on the access-ordered map reorders
		// it and would break a live keySet iteration. For example, itemId "bag/1/x" is removed
		// from the sets for both "bag/" and "bag/1".
		String[] stemArray = stemSet.toArray(new String[stemSet.size()]);
		for (String stem : stemArray) {
			if (itemId.startsWith(stem)) {
				AbstractMap.SimpleEntry<Long, Set<String>> startsWithCacheEntry = _startsWithCache.get(stem);
				Set<String> strings = startsWithCacheEntry.getValue();
				strings.remove(itemId);
			}
		}
	}

	private synchronized void incrementReads()
	{
		++numReads;

		// c_totalReads is shared by all collections, so the report is logged on the 100,000th,
		// 200,000th and every further 100,000th read in total.
		if ((++c_totalReads % 100000) == 0)
			NoServerLoggerWrapper.forceInfo(CLASS_NAME, '\n' + CachingCollection.getCacheInfo());
	}

	/**
	 * Map values are serialized, while URI and null values are stored as they are; any other type
	 * throws before anything is cached. After storing, the key is added to every cached prefix set
	 * it matches.
	 */
	public synchronized void updateCache(String key, Object obj)
	{
		if (c_disabled) {
			return;
		}

		if (obj instanceof Map)
		{
			AbstractMap.SimpleEntry<Long, Object> cacheEntry = new AbstractMap.SimpleEntry<Long, Object>(System.currentTimeMillis(), JSUtils.serialize(obj));
			_cache.put(key, cacheEntry);
		}
		else if (obj instanceof URI)
		{
			AbstractMap.SimpleEntry<Long, Object> cacheEntry = new AbstractMap.SimpleEntry<Long, Object>(System.currentTimeMillis(), obj);
			_cache.put(key, cacheEntry);
		}
		else if (obj == null)
		{
			AbstractMap.SimpleEntry<Long, Object> cacheEntry = new AbstractMap.SimpleEntry<Long, Object>(System.currentTimeMillis(), obj);
			_cache.put(key, cacheEntry);
		}
		else
		{
			throw new IllegalArgumentException("Caching not supported for objects of class " + obj.getClass().getName());
		}

		updateStartsWithCache(key);
	}

	/**
	 * Only stems that are already cached gain the key; a stem that is not cached is filled from
	 * the delegate on its next index call.
	 */
	private synchronized void updateStartsWithCache(String key)
	{
		if (! supportsStartsWithCache) {
			return;
		}

		// This algorithm is also N: at present, /__grab_bags is the only Collection where we use the _startsWithCache, so N is small
		// If & when this expands to other Collections, we need to optimize the add algorithm
		Set<String> stemSet = _startsWithCache.keySet();
		String[] stemArray = stemSet.toArray(new String[stemSet.size()]);
		for (String stem : stemArray) {
			if (key.startsWith(stem)) {
				Set<String> strings = _startsWithCache.get(stem).getValue();
				strings.add(key);
			}
		}
	}

	@Override
	public boolean isAvailable() throws ServiceException
	{
		return delegate.isAvailable();
	}

	/**
	 * With the 300,000 ms default, an entry cached at time t is still served at t+300,000 and is
	 * stale from t+300,001 on.
	 */
	private boolean stale(long cachedAt)
	{
		return c_disabled || System.currentTimeMillis() - cachedAt > maxCacheAge;
	}

	/**
	 * A stale entry is removed from both caches and reported as a miss. A new pair is returned, so
	 * deserializing never replaces the stored string.
	 */
	private synchronized AbstractMap.SimpleEntry<Long, Object> getCacheEntry(String key)
	{
		AbstractMap.SimpleEntry<Long, Object> cacheEntry = _cache.get(key);
		if (cacheEntry == null) {
			return null;
		}
		if (stale(cacheEntry.getKey())) {
			removeFromCache(key);
			return null;
		}
		Object value = cacheEntry.getValue();
		if (value instanceof String)
		{
			value = JSUtils.deserialize((String) value);
		}
		return new AbstractMap.SimpleEntry<Long, Object>(cacheEntry.getKey(), value);
	}

	/**
	 * Returns the live cached set rather than a copy, so later updateStartsWithCache and delete
	 * calls change what later callers see.
	 */
	private synchronized AbstractMap.SimpleEntry<Long, Set<String>> getStartsWithCacheEntry(String key)
	{
		AbstractMap.SimpleEntry<Long, Set<String>> cacheEntry = _startsWithCache.get(key);
		if ((cacheEntry != null) && stale(cacheEntry.getKey())) {
			_startsWithCache.remove(key);
			cacheEntry = null;
		}
		return cacheEntry;
	}

	public long getMaxCacheAge()
	{
		return maxCacheAge;
	}

	/**
	 * The new age also applies to entries that are already cached, because age is checked at read
	 * time.
	 */
	public void setMaxCacheAge(long maxCacheAge)
	{
		this.maxCacheAge = maxCacheAge;
	}

	/*************************************************************************************************************
	 *                           Here begins the implementation of ICollection
	 *************************************************************************************************************/

	@Override
	public Object find(String id) throws ServiceException
	{
		incrementReads();

		// On a miss, a null result from the delegate removes any entry for the id; any other
		// result is cached.
		AbstractMap.SimpleEntry<Long, Object> cacheEntry = getCacheEntry(id);
		if (cacheEntry != null)
		{
			++numCacheHits;
			return cacheEntry.getValue();
		}
		else
		{
			Object obj = delegate.find(id);
			if (obj == null) {
				removeFromCache(id);
			} else {
				this.updateCache(id, obj);
			}
			return obj;
		}
	}

	@Override
	public IKeyValueCursor find(Set<String> ids) throws ServiceException
	{
		// Bulk lookups bypass the cache and the counters.
		return delegate.find(ids);
	}

	@Override
	public IIdCursor index(String stem, boolean startsWith) throws ServiceException
	{
		// The guard comes before the startsWith check, so collections other than __grab_bags throw
		// even for exact-match calls.
		if (! supportsStartsWithCache) {
			throw new ServiceException("startsWithCache only supported for /__grab_bags");
		}
		incrementReads();
		if (! startsWith) {
			return delegate.index(stem, startsWith);
		}
		Set<String> strings;
		// On a miss, the full id list is read from the delegate cursor and cached with the current
		// time.
		AbstractMap.SimpleEntry<Long, Set<String>> startsWithCacheEntry = getStartsWithCacheEntry(stem);
		if (startsWithCacheEntry != null) {
			strings = startsWithCacheEntry.getValue();
			++numCacheHits;
		} else {
			strings = new HashSet<String>();
			IIdCursor cursor = delegate.index(stem, startsWith);
			while (cursor.hasNext()) {
				strings.add(cursor.next());
			}
			_startsWithCache.put(stem, new AbstractMap.SimpleEntry<Long, Set<String>>(System.currentTimeMillis(), strings));
		}
		// IdCursorImpl copies the set into an array under the instance lock, so the cursor is a
		// snapshot that the synchronized set updates cannot change while it is being copied.
		synchronized (this) {
			return new IdCursorImpl(strings);
		}
	}

	@Override
	public boolean index(String id) throws ServiceException
	{
		// Returns true for any key present in _cache, regardless of its age; otherwise the
		// delegate is asked.
		if (_cache.containsKey(id)) {
			return true;
		} else {
			return delegate.index(id);
		}
	}

	@Override
	public Object persist(String id, Object object, Class<?> classInstance) throws ServiceException
	{
		return persist(id, object, classInstance, true);
	}

	/**
	 * Publishes "C" only for the prefix-caching collection, so persists to other collections
	 * publish nothing. Returns the object that was passed in, not the delegate's result.
	 */
	@Override
	public Object persist(String id, Object object, Class<?> classInstance, boolean checkUnique) throws ServiceException
	{
		++numWrites;
		if (supportsStartsWithCache && c_publishBefore) {
			publishCacheInvalidationMessage("C", id);
		}

		delegate.persist(id, object, classInstance, checkUnique);

		// Add it to the cache *after* the delegate has written it
		this.updateCache(id, object);

		if (supportsStartsWithCache && c_publishAfter) {
			publishCacheInvalidationMessage("C", id);
		}
		return object;
	}

	/**
	 * Receivers of "U" drop only their _cache entry for the id.
	 */
	@Override
	public Object merge(String id, Object object, Class<?> classInstance) throws ServiceException
	{
		++numWrites;
		if (c_publishBefore) {
			publishCacheInvalidationMessage("U", id);
		}

		delegate.merge(id, object, classInstance);

		// Add it to the cache *after* the delegate has written it
		updateCache(id, object);

		if (c_publishAfter) {
			publishCacheInvalidationMessage("U", id);
		}
		return object;
	}

	/**
	 * For example, persisting "bag/1" to __grab_bags publishes "C#__grab_bags#bag/1". A failure to
	 * publish is logged and does not fail the write.
	 */
	private void publishCacheInvalidationMessage(String reason, String key)
	{
		if (! shouldPublish) {
			return;
		}
		if (c_distributedCachingEnabled) {
			try {
				if ((c_pubSubService != null) && (! c_disabled)) {
					String cacheInvalidationMessage = reason + "#" + collectionName + "#" + key;
					logIfVerboseOrTrace("Publishing cache invalidation msg : " + cacheInvalidationMessage);
					c_pubSubService.publish(c_cacheTopic, null, cacheInvalidationMessage.getBytes("UTF-8"));
				}
			} catch (Throwable t) {
				NoServerLoggerWrapper.error(CLASS_NAME, "publishCacheInvalidationMessage threw : " + t.toString());
			}
		}
	}

	@Override
	public boolean remove(String id) throws ServiceException
	{
		return remove(id, null);
	}

	/**
	 * Returns the delegate's result. The local caches are cleared even when the delegate reports
	 * that nothing was removed.
	 */
	@Override
	public boolean remove(String id, String type) throws ServiceException
	{
		++numWrites;
		if (c_publishBefore) {
			publishCacheInvalidationMessage("D", id);
		}

		boolean retVal = delegate.remove(id, type);

		removeFromCache(id);

		if (c_publishAfter) {
			publishCacheInvalidationMessage("D", id);
		}
		return retVal;
	}

	/**
	 * Each id is loaded through find(key), so this call counts one read plus one read per id and
	 * fills the cache in the delegate's index order.
	 */
	public IObjectCursor find() throws ServiceException
	{
		incrementReads();
		IIdCursor index = delegate.index();
		List<Object> objs = new ArrayList<Object>();
		while (index.hasNext())
		{
			String key = index.next();
			objs.add(this.find(key));
		}
		return new ObjCursorImpl(objs);
	}

	@Override
	public IIdCursor index() throws ServiceException
	{
		return delegate.index();
	}

	public String getCollectionName()
	{
		return collectionName;
	}

	@Override
	public IObjectCursor find(String stem, boolean startsWith) throws ServiceException
	{
		return delegate.find(stem, startsWith);
	}

	@Override
	public IKeyValueCursor findKV(String stem, boolean startsWith, IQuery query) throws ServiceException
	{
		return delegate.findKV(stem, startsWith, query);
	}

	@Override
	public IObjectCursor contains(String stem) throws ServiceException
	{
		return delegate.contains(stem);
	}

	/**
	 * On a hit, the cached URI is resolved through the delegate; a miss goes to the delegate and
	 * caches nothing.
	 */
	@Override
	public IStreamWithLength findStreamWithLength(String id) throws ServiceException
	{
		// For blobs the cache holds the backend URI, not the stream itself
		AbstractMap.SimpleEntry<Long, Object> cacheEntry = getCacheEntry(id);
		if (cacheEntry != null) {
			return delegate.getStreamWithLengthFromURI((URI)cacheEntry.getValue());
		} else {
			return delegate.findStreamWithLength(id);
		}
	}

	@Override
	public URI persist(String id, URI blobUri, boolean saveToRepo) throws ServiceException
	{
		++numWrites;
		if (supportsStartsWithCache && c_publishBefore) {
			publishCacheInvalidationMessage("C", id);
		}

		// The URI returned by the delegate is the one cached, and it is what findStreamWithLength
		// later resolves.
		URI returnedURI = delegate.persist(id, blobUri, saveToRepo);

		updateCache(id, returnedURI);

		if (supportsStartsWithCache && c_publishAfter) {
			publishCacheInvalidationMessage("C", id);
		}
		return returnedURI;
	}

    /**
     * Unlike remove, this method does not count toward numWrites.
     */
    @Override
    public void removeBlob(String id, boolean removeFromRepo) throws ServiceException
    {
		if (c_publishBefore) {
			publishCacheInvalidationMessage("D", id);
		}

		delegate.removeBlob(id, removeFromRepo);

		removeFromCache(id);

		if (c_publishAfter) {
			publishCacheInvalidationMessage("D", id);
		}
    }
    
    @Override
    public void removeBlob(String id) throws ServiceException
    {
    	removeBlob(id, true);
    }

	@Override
	public InputStream findBlobStream(String id) throws ServiceException
	{
		return delegate.findBlobStream(id);
	}

	@Override
	public IStreamWithLength getStreamWithLengthFromURI(URI uriToFind) throws ServiceException
	{
		return delegate.getStreamWithLengthFromURI(uriToFind);
	}

    @Override
    public IKeyValueCursor dumpCollection() throws ServiceException
    {
        return delegate.dumpCollection();
    }

    @Override
    public boolean isQueryCapable() throws ServiceException
    {
        return delegate.isQueryCapable();
    }

    @Override
    public IKeyValueCursor query(IQuery query) throws ServiceException
    {
        return delegate.query(query);
    }

	/*************************************************************************************************************
	 *                           Here ends the implementation of ICollection
	 *************************************************************************************************************/

	public int getNumReads()
	{
		return numReads;
	}

	public int getNumWrites()
	{
		return numWrites;
	}

	public int getNumCacheHits()
	{
		return numCacheHits;
	}

	/**
	 * The ids are copied into an array when the cursor is built; next returns null past the end
	 * instead of throwing.
	 */
	private static class IdCursorImpl implements IIdCursor
	{
		private int m_ptr = 0;
		private String[] m_ids;

		public IdCursorImpl(Collection<String> ids)
		{
			m_ids = ids.toArray(new String[ids.size()]);
		}

		@Override
		public boolean hasNext()
		{
			return m_ptr < m_ids.length;
		}

		@Override
		public String next()
		{
			if (hasNext()) {
				return m_ids[m_ptr++];
			} else {
				return null;
			}
		}
	}

	private static class ObjCursorImpl implements IObjectCursor
	{
		private int m_ptr = 0;
		private Object[] m_objs;

		public ObjCursorImpl(Collection<Object> objs)
		{
			m_objs = objs.toArray(new Object[objs.size()]);
		}

		public boolean hasNext()
		{
			return m_ptr < m_objs.length;
		}

		public Object next()
		{
			if (hasNext())
				return m_objs[m_ptr++];
			else
				return null;
		}

		public List<Object> toObjectList()
		{
			return Arrays.asList(m_objs);
		}
	}

	/**
	 * Because accessOrder is true, a get moves the entry to the end. When a put raises the size to
	 * maxEntries+1, the least recently used entry is evicted. With maxEntries 2, putting a and b,
	 * reading a, then putting c evicts b. A maxEntries of 0 evicts every entry as soon as it is
	 * put.
	 */
	private static class LruCache<A,B> extends LinkedHashMap<A,B>
	{
		private final int maxEntries;

		public LruCache( final int maxEntries )
		{
			super(maxEntries+1, 1.0f, true);

			this.maxEntries = maxEntries;
		}

		@Override protected boolean removeEldestEntry(final Map.Entry<A,B> eldest)
		{
			return super.size() > maxEntries;
		}
	}

	/**
	 * Both the collection type getter and setter are forwarded to the delegate.
	 */
	@Override
	public ICollectionType getCollectionType() {
		return delegate.getCollectionType();
	}
	
	@Override
	public void setCollectionType(ICollectionType cType) {
		delegate.setCollectionType(cType);
	}

}
