// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

public interface IKeyValueCursor {

    boolean hasNext();

    /** Returns null at the end. */
    KeyValueObject next() throws ServiceException;

    void close();

    long lastUsed();

    boolean isClosed();

    String getDescription();

    void setDescription(String description);
}
