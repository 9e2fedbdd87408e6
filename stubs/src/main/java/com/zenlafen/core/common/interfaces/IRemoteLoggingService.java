// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

import java.util.Map;

/**
 * Stores log lines of an application and returns them by query.
 */
public interface IRemoteLoggingService {

    void log(Map<String, Object> payload);

    IKeyValueCursor getLog(IQuery query, String domain, String appName) throws ServiceException;
}
