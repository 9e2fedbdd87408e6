package com.zenlafen.noserver.service;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;

import java.util.Map;

/**
 * Internal-only access to object instances.
 */
public interface AppInternalDataService {
    Map internalOnlyGetInstance( String className, String objGuid) throws FFHttpExceptionInternalServerError, ServiceException;

    void internalOnlyDeleteInstance(String className, String objGuid) throws ServiceException, FFHttpExceptionInternalServerError;

    void internalOnlyCreateOrUpdateInstance( String className, String objGuid, Map metaData ) throws FFHttpExceptionInternalServerError, ServiceException;

    void internalOnlyCreateInstance( String className, String objGuid, Map metaData ) throws FFHttpExceptionInternalServerError, ServiceException;

}
