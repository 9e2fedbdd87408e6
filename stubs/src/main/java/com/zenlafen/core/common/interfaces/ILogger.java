// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

public interface ILogger {

    void trace(String className, String message);

    void info(String className, String message);

    void warn(String className, String message);

    void error(String className, String message);
}
