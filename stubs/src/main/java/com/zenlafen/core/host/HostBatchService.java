// Stand-in for the host server that loads this module: its scheduler (5-field cron) and queue of async work.
package com.zenlafen.core.host;

import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.IBatchAction;
import com.zenlafen.core.common.interfaces.IBatchService;
import com.zenlafen.core.common.interfaces.ILogger;
import com.zenlafen.core.common.interfaces.ISchedulable;

import java.util.BitSet;
import java.util.Calendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class HostBatchService implements IBatchService {

    private final ILogger logger;
    private final Map<String, Cron> schedules = new ConcurrentHashMap<String, Cron>();
    private final ExecutorService workers = Executors.newFixedThreadPool(4, HostBatchService::daemon);
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(HostBatchService::daemon);

    HostBatchService(ILogger logger) {
        this.logger = logger;
        // check the schedules one second into every minute
        clock.scheduleAtFixedRate(() -> tick(Calendar.getInstance()), 61000 - System.currentTimeMillis() % 60000, 60000, TimeUnit.MILLISECONDS);
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "host-batch");
        thread.setDaemon(true);
        return thread;
    }

    void tick(Calendar now) {
        for (final Cron cron : schedules.values()) {
            if (cron.matches(now)) {
                workers.submit(() -> run(cron.task, null));
            }
        }
    }

    private void run(Object job, Object payload) {
        try {
            if (job instanceof IBatchAction) {
                ((IBatchAction) job).execute(payload);
            } else {
                ((ISchedulable) job).run();
            }
        } catch (Throwable t) {
            logger.error(HostBatchService.class.getName(), "Batch job " + job + " failed: " + t);
        }
    }

    public String schedule(String cronPattern, IApplication application, ISchedulable task) {
        Cron cron = new Cron(cronPattern);
        cron.task = task;
        String id = UUID.randomUUID().toString();
        schedules.put(id, cron);
        return id;
    }

    public void deschedule(String scheduledId) {
        if (scheduledId != null) {
            schedules.remove(scheduledId);
        }
    }

    public void validateSchedule(String cronPattern) {
        new Cron(cronPattern);
    }

    public void queue(final IBatchAction action, IApplication application, final Object payload) {
        workers.submit(() -> run(action, payload));
    }

    void shutdown() {
        clock.shutdownNow();
        workers.shutdown();
    }

    /** min hour dom mon dow, each *, n, a-b, lists a,b and steps (*, n or a-b)/n; dow 0-7 with 0 and 7 Sunday. */
    static class Cron {
        private static final int[][] RANGES = { { 0, 59 }, { 0, 23 }, { 1, 31 }, { 1, 12 }, { 0, 7 } };
        private final BitSet[] fields = new BitSet[5];
        private final boolean anyDayOfMonth, anyDayOfWeek;
        ISchedulable task;

        Cron(String pattern) {
            // Unlike common cron implementations, this stub rejects macros such as @daily and
            // names such as JAN or MON. A macro fails the five-field check, and each number goes
            // through Integer.parseInt, so a name throws NumberFormatException.
            String[] parts = pattern.trim().split("\\s+");
            if (parts.length != 5) {
                throw new IllegalArgumentException("Schedule [" + pattern + "] must have 5 fields: minute hour day-of-month month day-of-week");
            }
            for (int i = 0; i < 5; i++) {
                fields[i] = new BitSet();
                for (String item : parts[i].split(",", -1)) {
                    String[] rangeAndStep = item.split("/", -1);
                    String[] bounds = rangeAndStep[0].split("-", -1);
                    boolean all = rangeAndStep[0].equals("*");
                    int low = all ? RANGES[i][0] : Integer.parseInt(bounds[0]);
                    int high = all || (bounds.length == 1 && rangeAndStep.length == 2) ? RANGES[i][1] : Integer.parseInt(bounds[bounds.length - 1]);
                    int step = rangeAndStep.length == 2 ? Integer.parseInt(rangeAndStep[1]) : 1;
                    if (rangeAndStep.length > 2 || bounds.length > 2 || low < RANGES[i][0] || high > RANGES[i][1] || low > high || step < 1) {
                        throw new IllegalArgumentException("Schedule [" + pattern + "]: invalid field [" + parts[i] + "]");
                    }
                    for (int value = low; value <= high; value += step) {
                        fields[i].set(value);
                    }
                }
            }
            if (fields[4].get(7)) {
                fields[4].set(0);
            }
            anyDayOfMonth = parts[2].equals("*");
            anyDayOfWeek = parts[4].equals("*");
        }

        boolean matches(Calendar time) {
            boolean dayOfMonth = fields[2].get(time.get(Calendar.DAY_OF_MONTH));
            boolean dayOfWeek = fields[4].get(time.get(Calendar.DAY_OF_WEEK) - 1);
            // as in cron: when both day fields are restricted, either one may match
            return fields[0].get(time.get(Calendar.MINUTE)) && fields[1].get(time.get(Calendar.HOUR_OF_DAY)) && fields[3].get(time.get(Calendar.MONTH) + 1)
                    && ((anyDayOfMonth || anyDayOfWeek) ? dayOfMonth && dayOfWeek : dayOfMonth || dayOfWeek);
        }
    }
}
