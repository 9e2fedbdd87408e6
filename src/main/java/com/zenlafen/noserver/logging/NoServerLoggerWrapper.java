/*
 * Sends application log lines, filtered by level, to a remote logging service and to a pluggable
 * logger or standard output, and reads stored lines back. Per-thread context (request URI, user,
 * request ID and level) lives in static maps keyed by thread id; setThreadLocals fills them and
 * clearThreadLocals removes them. The log methods use that context to prefix logger lines and to
 * build the stored payload. Each level method first tests the thread's level, then writes through
 * logToDatabase when database logging is on, and stops there when onlyDatabase is set. getLog
 * turns a filter string into a time-sorted, size-capped query and re-sorts the fetched lines in
 * memory.
 */
package com.zenlafen.noserver.logging;

import com.zenlafen.core.common.interfaces.IActionContext;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.ILogger;
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.interfaces.IRemoteLoggingService;
import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.actions.Crud;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.ffql.QueryException;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.metadata.MemberMetaData;
import com.zenlafen.noserver.models.FFUser;
import com.zenlafen.noserver.service.AppDataService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state is static, so one set of settings and thread maps is shared by every caller in the
 * JVM.
 */
public class NoServerLoggerWrapper
{
    /**
     * When true, getLog's final in-memory sort puts the newest lines first. When false, the
     * default, it puts the oldest first, even though the query itself asks for newest first.
     */
    public static boolean           isReverseSorting            = false;
    
    /**
     * Builds one text line from a stored log payload in the order _id | ll | cn | dt | ru | un |
     * rq | lm. The last four come through addReqIdAndReqUriAndUserName, whose argument order maps
     * rq to the request ID slot and ru to the URI slot.
     */
    public static String formatToString(Map payload)
    {
        String logDateTimeAsString;
        Object logDateTime = payload.get("dt");
        // createLogPayload stores dt as epoch milliseconds, and this branch turns it into ISO 8601
        // text; any other value is taken to be text already.
        if (logDateTime instanceof Number) {
            logDateTimeAsString = MemberMetaData.getISO8601StringFromDate(new Date((Long)logDateTime));
        } else {
            logDateTimeAsString = (String)logDateTime;
        }

        return payload.get("_id") + " | " + payload.get("ll") + " | " + payload.get("cn") + " | "
                + logDateTimeAsString + " | " + addReqIdAndReqUriAndUserName((String)payload.get("lm"), (String)payload.get("rq"), (String)payload.get("ru"), (String)payload.get("un"));
    }
    
    //
    // The trace, info, warn, and error methods in this class each cause two operations to occur,
    // provided the log level is set to the level or more significant:
    //
    // 1. The log line is sent to the remote logging service, if logging to the database is enabled.
    // 2. The log line is sent to the configured logger (or standard output if none is set),
    //    unless only database logging is requested.
    //
    // In addition, the getLog method allows log lines to be retrieved from the remote logging service
    //
    
    //
    // Note that the log level is also stored per thread
    //
    
    public enum LogLevel
    {
        /**
         * Declaration order matters because the isX checks compare ordinals: TRACE (0) is the most
         * verbose level and ERROR (3) the least.
         */
        TRACE, INFO, WARN, ERROR
    };

    /**
     * While null, the level methods print to standard output instead.
     */
    private static ILogger           c_logger           = null;
    /**
     * Level used by any thread that has no level of its own in m_logLevelMap.
     */
    private static LogLevel          c_logLevel         = LogLevel.TRACE;
    
    /**
     * Each map is keyed by Thread id and holds one value per thread. Entries stay until
     * clearThreadLocals runs on that same thread, so a thread that runs again without clearing
     * keeps the earlier request's values.
     */
    private static final Map<Long, String>          m_requestUriMap   = Collections.synchronizedMap(new HashMap<Long, String>());
    private static final Map<Long, FFUser>          m_userMap         = Collections.synchronizedMap(new HashMap<Long, FFUser>());
    private static final Map<Long, String>          m_reqIDMap        = Collections.synchronizedMap(new HashMap<Long, String>());
    private static final Map<Long, LogLevel>        m_logLevelMap     = Collections.synchronizedMap(new HashMap<Long, LogLevel>());
    
    public static synchronized String getRequestUriForThread()
    {
        final String requestUri = m_requestUriMap.get(Thread.currentThread().getId());
        // Returns the text "null" rather than null, so callers such as logToDatabase can call
        // startsWith on it without a check.
        return requestUri == null ? "null" : requestUri;
    }

    public static synchronized FFUser getLoggedInUserForThread()
    {
        return m_userMap.get(Thread.currentThread().getId()); // can be null
    }

    public static synchronized String getUniqueRequestIDForThread()
    {
        // May be null, which appears as "null" once concatenated into a log line.
        return m_reqIDMap.get(Thread.currentThread().getId());
    }

    public static synchronized LogLevel getLogLevelForThread()
    {
        LogLevel logLevel = m_logLevelMap.get(Thread.currentThread().getId());
        if (logLevel == null) {
            return c_logLevel; 
        }
        return logLevel;
    }

    public static synchronized void setLogLevelForThread(LogLevel logLevel)
    {
        // A null level is resolved to the global default at this moment, so a later setLogLevel
        // call does not change this thread's level.
        m_logLevelMap.put(Thread.currentThread().getId(), logLevel == null ? c_logLevel : logLevel);
    }

    /**
     * Must run on the thread that will log for the request, since every value is keyed by the
     * calling thread's id. Pair it with clearThreadLocals on the same thread.
     */
    public static synchronized void setThreadLocals(String uniqueRequestID, String requestUri, FFUser user, LogLevel logLevel)
    {
        m_requestUriMap.put(Thread.currentThread().getId(), requestUri);
        m_userMap.put(Thread.currentThread().getId(), user);
        m_reqIDMap.put(Thread.currentThread().getId(), uniqueRequestID);
        m_logLevelMap.put(Thread.currentThread().getId(), logLevel == null ? c_logLevel : logLevel);
    }

    public static synchronized void clearThreadLocals()
    {
        m_requestUriMap.remove(Thread.currentThread().getId());
        m_userMap.remove(Thread.currentThread().getId());
        m_reqIDMap.remove(Thread.currentThread().getId());
        m_logLevelMap.remove(Thread.currentThread().getId());
    }
    
    
    public static boolean isTrace() {
        // Example: with the thread at WARN (ordinal 2), isTrace and isInfo are false, while isWarn
        // and isError are true.
        return getLogLevelForThread().ordinal() <= LogLevel.TRACE.ordinal();
    }
    public static boolean isInfo() {
        return getLogLevelForThread().ordinal() <= LogLevel.INFO.ordinal();
    }
    public static boolean isWarn() {
        return getLogLevelForThread().ordinal() <= LogLevel.WARN.ordinal();
    }
    public static boolean isError() {
        return getLogLevelForThread().ordinal() <= LogLevel.ERROR.ordinal();
    }
    
    
    /**
     * Reports the calling thread's level, while setLogLevel changes only the global default, so
     * the two can differ for a thread with its own level.
     */
    public static LogLevel getLogLevel()
    {
        return getLogLevelForThread();
    }
    
    public static void setLogLevel(LogLevel logLevel)
    {
        c_logLevel = logLevel;
    }
    
    
    public static void setLogger(ILogger logger)
    {
        c_logger = logger;
    }
    
    public static ILogger getLogger()
    {
        return c_logger;
    }
    
    /**
     * When true, lines are written only through logToDatabase, never to the logger or standard
     * output; with database logging also off, they go nowhere.
     */
    private static boolean onlyDatabase = false;

    public static void setOnlyDatabase(boolean b)
    {
        onlyDatabase = b;
    }

    public static void trace(String className, String message)
    {
        if (!isTrace()) {
            return;
        }
        
        // logToDatabase repeats this check, but checking here also skips building a payload that
        // would be discarded.
        if (AppConfig.getInstance().isLoggingToDatabase()) {
            logToDatabase(createLogPayload(LogLevel.TRACE, className, message));
        }

        if (onlyDatabase) {
            return;
        }

        // Only the logger gets the URI, user and request ID prefix; the standard output fallback
        // prints the class name and message alone.
        if (c_logger != null) {
            c_logger.trace(className, addReqIdAndReqUriAndUserName(message, getUniqueRequestIDForThread(), getRequestUriForThread(), getLoggedInUserNameForThread()));
        } else {
            System.out.println(className + ": " + message);
        }
    }

    public static void info(String className, String message)
    {
        if (!isInfo()) {
            return;
        }
        
        forceInfo(className, message);
    }
    /**
     * Skips the level check, so the line is written at INFO even when the thread's level is WARN
     * or ERROR.
     */
    public static void forceInfo(String className, String message)
    {
        if (AppConfig.getInstance().isLoggingToDatabase()) {
            logToDatabase(createLogPayload(LogLevel.INFO, className, message));
        }

        if (onlyDatabase) {
            return;
        }

        if (c_logger != null) {
            c_logger.info(className, addReqIdAndReqUriAndUserName(message, getUniqueRequestIDForThread(), getRequestUriForThread(), getLoggedInUserNameForThread()));
        } else {
            System.out.println(className + ": " + message);
        }
    }

    public static void warn(String className, String message)
    {
        if (!isWarn()) {
            return;
        }
        
        forceWarn(className, message);
    }
    /**
     * Skips the level check, so the line is written at WARN even when the thread's level is ERROR.
     */
    public static void forceWarn(String className, String message)
    {
        if (AppConfig.getInstance().isLoggingToDatabase()) {
            logToDatabase(createLogPayload(LogLevel.WARN, className, message));
        }

        if (onlyDatabase) {
            return;
        }

        if (c_logger != null) {
            c_logger.warn(className, addReqIdAndReqUriAndUserName(message, getUniqueRequestIDForThread(), getRequestUriForThread(), getLoggedInUserNameForThread()));
        } else {
            System.out.println(className + ": " + message);
        }
    }

    public static void error(String className, String message)
    {
        if (!isError()) {
            return;
        }
        
        if (AppConfig.getInstance().isLoggingToDatabase()) {
            logToDatabase(createLogPayload(LogLevel.ERROR, className, message));
        }

        if (onlyDatabase) {
            return;
        }

        if (c_logger != null) {
            c_logger.error(className, addReqIdAndReqUriAndUserName(message, getUniqueRequestIDForThread(), getRequestUriForThread(), getLoggedInUserNameForThread()));
        } else {
            System.out.println(className + ": " + message);
        }
    }

    /**
     * Output order is URI, user name, request ID, message; null arguments appear as the text
     * "null".
     */
    private static String addReqIdAndReqUriAndUserName(String message, String uniqueRequestID, String requestUri, String userName)
    {
        return requestUri + " | " + userName + " | " + uniqueRequestID + " | " + message;
    }
    
    /**
     * Goes through error, which passes its level check at every LogLevel because ERROR has the
     * highest ordinal.
     */
    public static void logStackTrace(final Throwable t)
    {
        StringWriter stringWriter = new StringWriter();
        t.printStackTrace(new PrintWriter(stringWriter));
        error("STACK_TRACE", stringWriter.toString());
    }

    private static void logToDatabase(final HashMap payload)
    {
        if (!AppConfig.getInstance().isLoggingToDatabase()) {
            return;
        }
        if (getRequestUriForThread().startsWith("/ff/AppLog")) {
            // Avoid logging requests for the log table itself
            return;
        }
        
        IRemoteLoggingService remoteLoggingService = AppLoader.getRemoteLoggingService();
        if (remoteLoggingService == null) {
            return;
        }

        // A failure is reported straight to the logger or standard output rather than through
        // error. Going through error would call logToDatabase again and could fail the same way
        // over and over.
        try {
            remoteLoggingService.log(payload);
        } catch (final Throwable t) {
            if (c_logger != null) {
                c_logger.error(NoServerLoggerWrapper.class.getName(), "Failed to write log message to database: " + t.toString());
            } else {
                System.out.println(NoServerLoggerWrapper.class.getName() + ": Failed to write log message to database: " + t.toString());
            }
        }
    }

    /**
     * getLog's result: truncated is set when the cursor still held entries after the size limit
     * was reached.
     */
    public static class LogLinesAndTruncationFlag
    {
        public List<Map> logLines;
        public boolean   truncated;
    }
    
    public static LogLinesAndTruncationFlag getLog(String queryString) throws ServiceException, FFHttpExceptionBadRequest, QueryException
    {
        return getLog(queryString, null);
    }    

    /**
     * Throws FFHttpExceptionBadRequest when the filter can't be turned into a query or the
     * requested count exceeds the app's maximum. Returns an empty, untruncated result when no
     * remote logging service is loaded.
     */
    public static LogLinesAndTruncationFlag getLog(String queryString, IActionContext context) throws ServiceException, FFHttpExceptionBadRequest, QueryException
    {
        LogLinesAndTruncationFlag getLogReturnValue = new LogLinesAndTruncationFlag();
        List<Map> logLines = new ArrayList<Map>();
        getLogReturnValue.logLines = logLines;

        IRemoteLoggingService remoteLoggingService = AppLoader.getRemoteLoggingService();
        if (remoteLoggingService == null) {
            return getLogReturnValue;
        }

        IQuery query;
        // The literal "last" reads only the newest line, and its result is never marked truncated.
        if ("last".equals(queryString)) {
            query = AppDataService.toIQuery(
                        AppDataService.getTree("(ll ne '')")    // anything with a non-empty log level
                    );
            if (query == null)
                throw new FFHttpExceptionBadRequest("Could not construct valid query from " + queryString);
            ArrayList<IQuery.SortParam> sortParams = new ArrayList<IQuery.SortParam>();
            sortParams.add(new IQuery.SortParam("dt", false));  // descending
            query.setSortParams(sortParams);
            query.setFrom(0);
            query.setSize(1);   // just want the last line
        } else {
            query = AppDataService.toIQuery(
                        AppDataService.getTree(queryString));
            if (query == null)
                throw new FFHttpExceptionBadRequest("Could not construct valid query from " + queryString);
            ArrayList<IQuery.SortParam> sortParams = new ArrayList<IQuery.SortParam>();
            sortParams.add(new IQuery.SortParam("dt", false));  // DEscending
            query.setSortParams(sortParams);
            int appMaxResultsCount = AppConfig.getInstance().getMaxResultsCount();
            Crud.CountParams countParams = null;
            if (context != null) {
                // Paging values come from the request parameters only when a context is given; the
                // one-argument getLog always asks for the newest MaxResultsCount lines.
                countParams = Crud.CountParams.fromRequestParameters(context.getRequestParameters());
            }
            if (countParams != null) {
                // User has requested a subset, so make sure it doesn't exceed MaxResultsCount
                if (countParams.count > appMaxResultsCount) {
                    throw new FFHttpExceptionBadRequest("Too many log lines requested - max is "+appMaxResultsCount);
                }
                query.setFrom(countParams.start);   // let the query service worry about negative values
                query.setSize(countParams.count);
            } else {
                // get the maxReturnCount most recent log lines (ordered by descending order above)
                query.setFrom(0);
                query.setSize(appMaxResultsCount);
            }
        }
        IKeyValueCursor cursor = remoteLoggingService.getLog(query, AppLoader.getDomainName(), AppLoader.getAppName());

        int numLogLines = 0;
        // Reads at most query.getSize() entries even if the service yields more. Each value map
        // gets its entry key under _id, which formatToString prints first.
        while (cursor.hasNext() && numLogLines < query.getSize()) {
            final KeyValueObject next = cursor.next();
            final Map map = (Map)next.getValue();
            logLines.add(map);
            map.put("_id", next.getKey());
            numLogLines++;
        }
        // An entry still waiting here means more lines matched than were read.
        if (cursor.hasNext()) {
            cursor.close();         // just in case
            if (!"last".equals(queryString)) {
                getLogReturnValue.truncated = true;
            }
        }

        // The query orders newest first so that the size limit keeps the most recent lines; this
        // sort then reorders them. Example: fetched dt values 300, 200, 100 become 100, 200, 300,
        // or stay 300, 200, 100 when isReverseSorting is true.
        Collections.sort(logLines, new Comparator<Map>() {
            public int compare(Map o1, Map o2)
            {
                int retVal = 0;
                long dt1 = 0, dt2 = 0;
                // A dt that doesn't parse as a number is treated as 0, so such lines sort as the
                // oldest.
                try { dt1 = Long.parseLong(o1.get("dt").toString());                } catch (NumberFormatException e) {}
                try { dt2 = Long.parseLong(o2.get("dt").toString());                } catch (NumberFormatException e) {}
                if (dt1 < dt2) {
                    retVal = -1;
                } else if (dt1 > dt2) {
                    retVal = 1;
                }
                if (isReverseSorting) {
                    retVal *= -1;
                }
                return retVal;
            }
        });

        return getLogReturnValue;
    }

    /**
     * rq holds the request ID, ru the request URI, dt epoch milliseconds and ll the level name.
     * formatToString and getLog read these same keys.
     */
    private static HashMap<String, Object> createLogPayload(LogLevel logLevel, String className, String message)
    {
        HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("dom", AppLoader.getDomainName());
        payload.put("app", AppLoader.getAppName());
        payload.put("rq", getUniqueRequestIDForThread());
        payload.put("dt", Long.valueOf(System.currentTimeMillis()));
        payload.put("ll", logLevel.name());
        payload.put("cn", className);
        payload.put("lm", message);

        String userName = getLoggedInUserNameForThread();
        payload.put("un", userName);
        payload.put("ru", getRequestUriForThread());

        return payload;
    }

    private static String getLoggedInUserNameForThread()
    {
        FFUser user = getLoggedInUserForThread();
        // Puts "NoUser" in the payload and prefix when the thread has no user set.
        return user == null ? "NoUser" : user.getUserName();
    }
}
