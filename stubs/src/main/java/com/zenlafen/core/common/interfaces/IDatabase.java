// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A database of named key/value collections. Collection names carry no leading slash.
 */
public interface IDatabase {

    IDatabaseStatus getStatus() throws ServiceException;

    void setStatus(IDatabaseStatus status) throws ServiceException;

    void cloneFrom(IDatabase database) throws ServiceException;

    String getDatabaseName();

    /** Fails if the collection exists. */
    ICollection createCollection(String collectionName) throws ServiceException;

    /** Returns null if the collection does not exist. */
    ICollection findCollection(String collectionName) throws ServiceException;

    boolean removeCollection(String collectionName) throws ServiceException;

    boolean indexCollection(String collectionName);

    boolean supportsSQL();

    Connection getConnection(String userName, String password) throws SQLException;
}
