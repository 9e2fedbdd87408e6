// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

public interface IConnector {

    IDatabase createDatabase(String databaseName, String userName, String password) throws ServiceException;

    IDatabase findDatabase(String databaseName, String userName, String password) throws ServiceException;

    boolean removeDatabase(String databaseName, String userName, String password) throws ServiceException;

    void initialize(IDataStoreService dataStoreService, Object config);

    void close();

    String getHost();

    String getUserName();

    String getPassword();

    IDriver getDriver();
}
