// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

import java.util.List;

public interface IObjectCursor {

    boolean hasNext();

    Object next();

    List<Object> toObjectList();
}
