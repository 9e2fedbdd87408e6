// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

/**
 * A task that IBatchService.schedule() runs on every fire of its cron pattern.
 */
public interface ISchedulable extends Runnable {

    void run();

    String getScheduledId();
}
