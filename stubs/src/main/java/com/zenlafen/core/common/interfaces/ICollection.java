// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

import java.io.InputStream;
import java.net.URI;
import java.util.Set;

/**
 * A key/value collection of documents (Maps) and blobs.
 */
public interface ICollection {

    void markStale();

    boolean isAvailable() throws ServiceException;

    String getCollectionName();

    IObjectCursor find() throws ServiceException;

    Object find(String id) throws ServiceException;

    IKeyValueCursor find(Set<String> ids) throws ServiceException;

    IObjectCursor find(String stem, boolean startsWith) throws ServiceException;

    IKeyValueCursor findKV(String stem, boolean startsWith, IQuery query) throws ServiceException;

    IObjectCursor contains(String stem) throws ServiceException;

    IKeyValueCursor dumpCollection() throws ServiceException;

    IKeyValueCursor query(IQuery query) throws ServiceException;

    boolean isQueryCapable() throws ServiceException;

    IIdCursor index() throws ServiceException;

    IIdCursor index(String stem, boolean startsWith) throws ServiceException;

    boolean index(String id) throws ServiceException;

    Object persist(String id, Object object, Class<?> classInstance) throws ServiceException;

    Object persist(String id, Object object, Class<?> classInstance, boolean checkUnique) throws ServiceException;

    Object merge(String id, Object object, Class<?> classInstance) throws ServiceException;

    URI persist(String id, URI blobUri, boolean saveToRepo) throws ServiceException;

    IStreamWithLength findStreamWithLength(String id) throws ServiceException;

    InputStream findBlobStream(String id) throws ServiceException;

    IStreamWithLength getStreamWithLengthFromURI(URI uriToFind) throws ServiceException;

    void removeBlob(String id) throws ServiceException;

    void removeBlob(String id, boolean removeFromRepo) throws ServiceException;

    boolean remove(String id) throws ServiceException;

    boolean remove(String id, String type) throws ServiceException;

    ICollectionType getCollectionType();

    void setCollectionType(ICollectionType collectionType);
}
