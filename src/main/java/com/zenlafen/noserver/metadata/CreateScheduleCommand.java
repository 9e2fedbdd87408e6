/*
 * Parses a SCHEDULE command into a task name, a five-field cron pattern and a script, then
 * registers and schedules the task. The cron pattern is checked by the batch service during
 * parsing, so only patterns that passed validation reach updateAppConfig.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;

import java.util.StringTokenizer;

class CreateScheduleCommand extends AppConfigCommand {
    private String taskName;
    private String cronPattern;
    private Script script;
    private boolean allInstances = false;

    public CreateScheduleCommand(StringTokenizer st, String commandString) throws FFHttpExceptionBadRequest, FFHttpExceptionJavascriptError {
        taskName = expect(st, "SCHEDULE command - missing <task name>");
        // ALL_INSTANCES is an optional prefix matched case-sensitively. When it is present, the
        // real task name is the following token and allInstances is passed on to the
        // ScheduledTask.
        if (taskName.equals("ALL_INSTANCES")) {
            allInstances = true;
            taskName = expect(st, "SCHEDULE command - missing <task name>");
        }
        // five whitespace-separated cron fields
        StringBuilder cronPatternBuilder = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            cronPatternBuilder.append(expect(st, "SCHEDULE command - invalid cron pattern")).append(' ');
        }
        cronPattern = cronPatternBuilder.toString().trim();

        try {
            AppLoader.getBatchService().validateSchedule(cronPattern);
        } catch (Throwable t) {
            throw new FFHttpExceptionBadRequest("SCHEDULE command: Invalid cron pattern " + cronPattern + " : " + t.getMessage());
        }

        expect(st, "AS", "SCHEDULE command - invalid syntax - expected 'AS'");
        String scriptTypeString = expect(st, "SCHEDULE command - missing script type");
        ScriptType scriptType = null;
        try {
            scriptType = ScriptType.valueOf(scriptTypeString.toLowerCase());
        } catch (Throwable t) {
            throw new FFHttpExceptionBadRequest("SCHEDULE command: Invalid script type " + scriptTypeString);
        }

        if (!st.hasMoreTokens()) {
            throw new FFHttpExceptionBadRequest("SCHEDULE command incomplete - missing script code");
        }
        String scriptString = commandString.substring(commandString.indexOf(":") + 1);
        script = new Script(scriptType, scriptString);
    }

    @Override
    public String updateAppConfig(AppConfig appConfig) throws ServiceException, FFHttpExceptionBadRequest {
        // Task names are unique across all scheduled tasks; an existing task has to be dropped
        // with DROP SCHEDULE before its name is reused.
        if (appConfig.getScheduledTasks().containsKey(taskName)) {
            throw new FFHttpExceptionBadRequest("Scheduled Task names must be unique - task with name " + taskName + " has already been defined");
        }
        // The task is put into the map before reScheduleTask is called, and that call is given
        // only the task's name.
        appConfig.getScheduledTasks().put(taskName, new ScheduledTask(taskName, cronPattern, script, allInstances));

        appConfig.reScheduleTask(taskName);
        return "Added new scheduled task  [" + taskName + "] [" + cronPattern + "] " + script;
    }
}
