// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

public interface IDataStoreService {

    void addConnector(IConnector connector, String type, int order, boolean isPrimary);

    IConnector getPrimaryConnector();

    IConnector getConnector(String type, int order);

    IDatabase createDatabase(String databaseName, String userName, String password) throws ServiceException;

    IDatabase findDatabase(String databaseName, String userName, String password) throws ServiceException;

    IDatabase findDatabase(String domain, String databaseName, String userName, String password) throws ServiceException;

    boolean removeDatabase(String databaseName, String userName, String password) throws ServiceException;
}
