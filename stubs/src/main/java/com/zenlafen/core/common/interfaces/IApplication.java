// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.application.ApplicationClassLoader;

/**
 * A deployed application.
 */
public interface IApplication {

    String getDomain();

    String getApplicationContext();

    IDatabase getDatabase();

    ApplicationClassLoader getApplicationClassLoader();

    String getLoggingContext();

    String getApplicationPath();
}
