/*
 * Holds one named job: a cron pattern, the script to run and a flag that lets every instance run
 * it without the mutex. schedule wraps the task in SchedulableImpl, hands it to an IBatchService
 * with the cron pattern and stores the returned id, which deschedule later passes back and clears.
 * On each firing, SchedulableImpl sets logging thread-locals and, unless allInstances is set,
 * takes a database mutex named after the task. It then runs the script as a Java hook inside a
 * data-service interaction or as JavaScript, and logs any failure instead of throwing it.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.core.common.interfaces.DatabaseMutex;
import com.zenlafen.core.common.interfaces.IBatchService;
import com.zenlafen.core.common.interfaces.ISchedulable;
import com.zenlafen.core.common.util.UUIDUtil;
import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.security.AppManagerUsersAndGroups;
import com.zenlafen.noserver.serverside.FFSSApiImpl;
import com.zenlafen.noserver.service.MainAppDataService;

/*--------------------------------------------------------------------------------*/
public class ScheduledTask {

  /**
   * Used as the source name in every log call here.
   */
  public final static String CLASS_NAME = ScheduledTask.class.getName();

  private String taskName;
  private String cronPattern;
  private Script script;
  private String scheduledId = null; // this is how it gets descheduled
  /**
   * When false, each run must first obtain the database mutex, and a run that fails to get it does
   * nothing.
   */
  private boolean allInstances = false;
  /**
   * Built lazily by getMutexName, then cached.
   */
  private String mutexName;

  /*--------------------------------------------------------------------------------*/
  public ScheduledTask() {}

  /*--------------------------------------------------------------------------------*/
  public ScheduledTask(String inTaskName, String inCronPattern, Script inScript,
                       boolean inAllInstances) {
    this.taskName = inTaskName;
    this.cronPattern = inCronPattern;
    this.script = inScript;
    this.allInstances = inAllInstances;
  }

  /*--------------------------------------------------------------------------------*/
  public ScheduledTask(String inTaskName, String inCronPattern, Script inScript) {
    // Defaults allInstances to false, so runs are guarded by the mutex.
    this(inTaskName, inCronPattern, inScript, false);
  }

  /*--------------------------------------------------------------------------------*/
  public String getTaskName() {
    return taskName;
  }

  /*--------------------------------------------------------------------------------*/
  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  /*--------------------------------------------------------------------------------*/
  public synchronized String getMutexName() {
    // The name is fixed at first use: task "nightly" gives "ScheduledTask_nightly", and a later
    // setTaskName does not change it. The method is synchronized so that concurrent first calls
    // build one value.
    if (mutexName==null) {
      mutexName = "ScheduledTask_" + getTaskName(); //$NON-NLS-1$
    }
    return mutexName;
  }

  /*--------------------------------------------------------------------------------*/
  public String getCronPattern() {
    return cronPattern;
  }

  /*--------------------------------------------------------------------------------*/
  public void setCronPattern(String cronPattern) {
    this.cronPattern = cronPattern;
  }

  /*--------------------------------------------------------------------------------*/
  public Script getScript() {
    return script;
  }

  /*--------------------------------------------------------------------------------*/
  public void setScript(Script script) {
    this.script = script;
  }

  /*--------------------------------------------------------------------------------*/
  public boolean isAllInstances() {
    return allInstances;
  }

  /*--------------------------------------------------------------------------------*/
  public void setAllInstances(boolean allInstances) {
    this.allInstances = allInstances;
  }

  /*--------------------------------------------------------------------------------*/
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ScheduledTask that = (ScheduledTask) o;

    // scheduledId and mutexName are ignored, so a task compares equal whether or not it is
    // currently scheduled.
    if (allInstances != that.allInstances) return false;
    if (cronPattern != null ? !cronPattern.equals(that.cronPattern) : that.cronPattern != null)
      return false;
    if (script != null ? !script.equals(that.script) : that.script != null) return false;
    if (taskName != null ? !taskName.equals(that.taskName) : that.taskName != null) return false;

    return true;
  }

  /*--------------------------------------------------------------------------------*/
  @Override
  public int hashCode() {
    int result = taskName != null ? taskName.hashCode() : 0;
    result = 31 * result + (cronPattern != null ? cronPattern.hashCode() : 0);
    result = 31 * result + (script != null ? script.hashCode() : 0);
    result = 31 * result + (allInstances ? 1 : 0);
    return result;
  }

  /*--------------------------------------------------------------------------------*/
  @Override
  public String toString() {
    return "ScheduledTask{" +
        "taskName='" + taskName + '\'' +
        ", cronPattern='" + cronPattern + '\'' +
        ", script=" + script +
        ", scheduledId='" + scheduledId + '\'' +
        '}';
  }

  /*--------------------------------------------------------------------------------*/
  public String getScheduledId() {
    return scheduledId;
  }

  /*--------------------------------------------------------------------------------*/
  public void setScheduledId(String inScheduledID) {
    // Copies the id; a null argument throws NullPointerException, so deschedule clears the field
    // by assigning null directly.
    this.scheduledId = new String(inScheduledID);
  }

  /*--------------------------------------------------------------------------------*/
  static public class SchedulableImpl implements ISchedulable {

    private ScheduledTask thisTask;

    public SchedulableImpl(ScheduledTask task) {
      this.thisTask = task;
    }

    @Override
    public void run() {
      try {
        // set up threadlocals for logging from these threads
        NoServerLoggerWrapper.setThreadLocals(UUIDUtil.getURLSafeBase64UUID(),
          thisTask.getMutexName(), AppManagerUsersAndGroups.getSystemUser(), null);

        NoServerLoggerWrapper.info(CLASS_NAME, "Task " + thisTask.getTaskName() + " starting"); //$NON-NLS-1$ //$NON-NLS-2$
        // Skipped when allInstances is true; otherwise a false result from createMutex ends this
        // run after one log line.
        if (!thisTask.allInstances) {
          if (!DatabaseMutex.createMutex(AppLoader.getDatabase(), thisTask.getMutexName(), 55L)) {
            NoServerLoggerWrapper.forceInfo(CLASS_NAME,
                "Task " + thisTask.getTaskName() + " failed to get mutex - not executing"); //$NON-NLS-1$ //$NON-NLS-2$
            return;
          }
        }

        NoServerLoggerWrapper.info(CLASS_NAME, "Task " + thisTask.getTaskName() + " got mutex - executing"); //$NON-NLS-1$ //$NON-NLS-2$

        // Switches on the two ScriptType values.
        switch (thisTask.getScript().getScriptType()) {
          case java:
            // The hook runs between beginInteraction and endInteraction, and the finally block
            // ends the interaction even if the hook throws.
            MainAppDataService.getInstance().beginInteraction();
            try {
              FFSSApiImpl.getHookFor(thisTask).execute(new FFSSApiImpl());
            } finally {
              MainAppDataService.getInstance().endInteraction();
            }
            break;
          case javascript:
            // The task name is passed along with the script text.
            JSUtils.executeJS(thisTask.getTaskName(), thisTask.getScript().getScriptText());
            break;
        }

        NoServerLoggerWrapper.info(CLASS_NAME, "Task " + thisTask.getTaskName() + " completed"); //$NON-NLS-1$ //$NON-NLS-2$
      } catch(Throwable t) {
        // Every Throwable, Errors included, is logged with its toString and swallowed, so a
        // failing run does not propagate to the batch service.
        NoServerLoggerWrapper.error(CLASS_NAME, "Task " + thisTask.getTaskName() + " failed with exception: " + t.toString()); //$NON-NLS-1$ //$NON-NLS-2$
      } finally {
        // Clears the thread-locals on every exit path, including the early return after a missed
        // mutex.
        NoServerLoggerWrapper.clearThreadLocals();
      }
    }

    @Override
    public String getScheduledId() {
      // Reads through to the task, so it returns whatever id schedule last stored.
      return thisTask.getScheduledId();
    }

    public String toString() {
      return "ISchedulable:{" + thisTask.toString() + "}";
    }
  }

  /*--------------------------------------------------------------------------------*/
  public void schedule(IBatchService batchService) throws FFHttpExceptionBadRequest {
    ISchedulable schedulable = new SchedulableImpl(this);
    try {
      NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Scheduling " + toString()); //$NON-NLS-1$

      // The id is stored only when batchService.schedule returns normally; on failure the previous
      // value stays.
      setScheduledId(batchService.schedule(getCronPattern(), AppLoader.getApplication(), schedulable));

    } catch (Throwable t) {
      // Any failure is logged with its stack trace, then rethrown as FFHttpExceptionBadRequest
      // carrying the task's toString and the original message.
      NoServerLoggerWrapper.logStackTrace(t);
      throw new FFHttpExceptionBadRequest("Failed to schedule " + toString() + " : " + t.getMessage());
    }
  }

  /*--------------------------------------------------------------------------------*/
  public void deschedule(IBatchService batchService) {
    NoServerLoggerWrapper.forceInfo(CLASS_NAME, "De-scheduling " + toString()); //$NON-NLS-1$
    // Passes the stored id, which is null if schedule never succeeded.
    batchService.deschedule(getScheduledId());
    scheduledId = null; // do this so we don't accidentally deschedule it again
  }
}
/*--------------------------------------------------------------------------------*/
