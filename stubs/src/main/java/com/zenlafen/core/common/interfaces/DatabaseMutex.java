// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

import java.util.HashMap;
import java.util.Map;

/**
 * An expiring try-lock per (database, name). Each lock is an entry {expires: epoch ms} in the collection
 * "__mutex" of that database, so every node using the same database sees it.
 */
public class DatabaseMutex {

    private static final String MUTEX_COLLECTION = "__mutex";

    /**
     * Takes the lock if it is free or has expired, and keeps it for timeoutInSeconds.
     *
     * @return true if the lock was taken, false if someone else holds it
     */
    public static synchronized boolean createMutex(IDatabase database, String mutexName, long timeoutInSeconds) {
        try {
            ICollection mutexes = getMutexCollection(database);
            long now = System.currentTimeMillis();
            Object existing = mutexes.find(mutexName);
            if (existing instanceof Map) {
                Object expires = ((Map) existing).get("expires");
                if (expires instanceof Number && ((Number) expires).longValue() > now) {
                    return false;
                }
            }
            Map<String, Object> mutex = new HashMap<String, Object>();
            mutex.put("expires", now + timeoutInSeconds * 1000L);
            mutexes.merge(mutexName, mutex, Map.class);
            return true;
        } catch (ServiceException e) {
            throw new IllegalStateException("createMutex " + mutexName + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Releases the lock.
     *
     * @return true if it existed
     */
    public static synchronized boolean removeMutex(IDatabase database, String mutexName) {
        try {
            return getMutexCollection(database).remove(mutexName);
        } catch (ServiceException e) {
            throw new IllegalStateException("removeMutex " + mutexName + " failed: " + e.getMessage(), e);
        }
    }

    private static ICollection getMutexCollection(IDatabase database) throws ServiceException {
        ICollection mutexes = database.findCollection(MUTEX_COLLECTION);
        if (mutexes == null) {
            mutexes = database.createCollection(MUTEX_COLLECTION);
        }
        return mutexes;
    }
}
