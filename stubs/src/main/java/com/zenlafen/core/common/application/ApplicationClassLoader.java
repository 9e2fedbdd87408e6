// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.application;

/**
 * The class loader of a deployed application.
 */
public class ApplicationClassLoader extends ClassLoader {
}
