// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.service;

/**
 * The host's own logger; writes to standard output.
 */
public class LOGGER {

    /** Logs at info level whatever the configured level. */
    public static void forceInfo(String className, String message) {
        System.out.println("INFO " + className + " - " + message);
    }
}
