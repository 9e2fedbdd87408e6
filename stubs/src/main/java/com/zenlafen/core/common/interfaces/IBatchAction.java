// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

/**
 * A job that IBatchService.queue() runs on a worker thread.
 */
public abstract class IBatchAction {

    public abstract void execute(Object payload) throws Exception;
}
