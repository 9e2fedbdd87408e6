// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

/**
 * Scheduler (5-field cron patterns) and asynchronous job queue.
 */
public interface IBatchService {

    /** Runs task.run() each time the cron pattern fires; returns the id to deschedule it with. */
    String schedule(String cronPattern, IApplication application, ISchedulable task);

    void deschedule(String scheduledId);

    /** Throws if the cron pattern is invalid. */
    void validateSchedule(String cronPattern);

    /** Calls action.execute(payload) once, asynchronously. */
    void queue(IBatchAction action, IApplication application, Object payload);
}
