/*
 * Declares get, delete, create-or-update and create operations on object instances, each addressed
 * by a resource location and a guid. The write operations take the instance data as a Map. Any of
 * them may throw ServiceException or FFHttpExceptionInternalServerError.
 */
package com.zenlafen.noserver.service;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;

import java.util.Map;

/**
 * Internal-only access to object instances.
 */
public interface AppInternalDataService {
    Map internalOnlyGetInstance( String resourceLocation, String guid) throws FFHttpExceptionInternalServerError, ServiceException;

    void internalOnlyDeleteInstance(String resourceLocation, String guid) throws ServiceException, FFHttpExceptionInternalServerError;

    void internalOnlyCreateOrUpdateInstance( String resourceLocation, String guid, Map map ) throws FFHttpExceptionInternalServerError, ServiceException;

    void internalOnlyCreateInstance( String resourceLocation, String guid, Map map ) throws FFHttpExceptionInternalServerError, ServiceException;

}
