/*
 * Parses DROP SCHEDULE with a task name and removes that task from both the scheduler and the
 * application config's task map.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;

import java.util.StringTokenizer;

class DropScheduleCommand extends AppConfigCommand {
    private String taskName;

    public DropScheduleCommand(StringTokenizer st) throws FFHttpExceptionBadRequest, FFHttpExceptionJavascriptError {
        taskName = expect(st, "DROP SCHEDULE command - missing <task name>");
    }

    @Override
    public String updateAppConfig(AppConfig appConfig) throws ServiceException, FFHttpExceptionBadRequest {
        ScheduledTask task = appConfig.getScheduledTasks().get(taskName);
        // An unknown name is reported in the returned text, not raised as an error.
        if (task == null) {
            return "Cannot DROP SCHEDULE " + taskName + " - no scheduled task with this name is currently defined";
        }
        // The task is de-scheduled while it is still in the map, and only then removed from it.
        appConfig.deScheduleTask(taskName);
        appConfig.getScheduledTasks().remove(taskName);

        return "Removed and de-scheduled scheduled task " + taskName;
    }
}
