// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

public interface ISerializer {

    String serialize(Object object);

    /** To Maps, Lists and plain values. */
    Object deserialize(String data, ClassLoader classLoader);

    /** To an instance of classInstance. */
    Object deserialize(String data, Class<?> classInstance, ClassLoader classLoader);
}
