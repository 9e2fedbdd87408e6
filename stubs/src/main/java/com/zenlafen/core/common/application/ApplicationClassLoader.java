// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.application;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of a deployed application.
 */
public class ApplicationClassLoader extends URLClassLoader {

    public ApplicationClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
