/*
 * Parses a text configuration command into a concrete command object and defines the step that
 * applies it. parseCommand splits the string on spaces, tabs, parentheses, colons and commas and
 * reads the leading keyword (CREATE, DROP, PERMIT or SCHEDULE). For CREATE it also checks modifier
 * combinations, then hands the partly consumed tokenizer to the matching subclass constructor,
 * which reads the rest. Callers then invoke updateAppConfig on the returned object to change an
 * AppConfig and get back a message. Syntax problems surface as FFHttpExceptionBadRequest, mostly
 * from the constructors or from the two expect helpers.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;

import java.util.StringTokenizer;

public abstract class AppConfigCommand {

    /**
     * Used as the logger source name when the RELATIONAL modifier is dropped.
     */
    private static final String CLASS_NAME = AppConfigCommand.class.getName();

    public static final String CREATE_COLLECTION_SYNTAX = "CREATE [PRIVATE] [RELATIONAL] COLLECTION </collection name> [OBJECTTYPE < * | objecttype name> [, <objecttype name ...]";
    public static final String CREATE_VIRTUAL_COLLECTION_SYNTAX = "CREATE [PRIVATE] VIRTUAL_COLLECTION </collection name> AS <script type>:<script text>";
    public static final String DROP_COLLECTION_SYNTAX = "DROP COLLECTION [COMPLETELY] </collection name>";
    public static final String DROP_OBJECTTYPE_SYNTAX = "DROP OBJECTTYPE <object type name>";
    public static final String DROP_SCHEDULE_SYNTAX = "DROP SCHEDULE <task name>";
    public static final String CREATE_OBJECTTYPE_SYNTAX = "CREATE [PRIVATE] OBJECTTYPE <objecttype name> [<member name> [ENCRYPTED] <STRING | NUMERIC | DATE | BOOLEAN | BYTEARRAY [<mime type>]| GEOLOCATION | MAP | REFERENCE [</collection name>] | GRABBAG [</collection name>] | UNVALIDATED | <objecttype> | <any member type>[]> [, ...]]";
    public static final String CREATE_HANDLER_SYNTAX = "CREATE HANDLER <handler name> <PRE | POST | ASYNC> ON </collection name> <Create|Update|Delete|GrabBag_Add|GrabBag_Remove|Retrieve> AS <script type>:<script text>";
    public static final String CREATE_LOGIN_HANDLER_SYNTAX = "CREATE <LOGIN|LOGOUT> HANDLER <handler name> AS <script type>:<script text>";
    public static final String CREATE_INTERCEPTOR_SYNTAX = "CREATE <INTERCEPTOR_PRE | INTERCEPTOR_POST> HANDLER <handler name> AS <script type>:<script text>";
    public static final String CREATE_EXTENSION_SYNTAX = "CREATE EXTENSION </extension name> [UNSECURED] AS <script type>:<script text>";
    public static final String PERMIT_SYNTAX = "PERMIT read:<comma-separated list of groups> write:<comma-separated list of groups> ON </collection name>";
    public static final String ALIAS_SYNTAX = "CREATE ALIAS ON OBJECTTYPE <objecttype name> GRABBAG <grab bag name> AS <alias>";
    public static final String SCHEDULE_SYNTAX = "SCHEDULE [ALL_INSTANCES|SINGLE_INSTANCE] <task name> <minutes hours days_of_month months days_of_week> AS <script type>:<script text>";

    /**
     * Builds the help text from the syntax constants, one tab-indented line each; the line order
     * is fixed here and does not follow the order in which the parser tests keywords.
     */
    public static String usageString() {
        return
            "Commands must be one of\n" +
            "\t" + CREATE_OBJECTTYPE_SYNTAX + "\n" +
            "\t" + ALIAS_SYNTAX + "\n" +
            "\t" + CREATE_COLLECTION_SYNTAX + "\n" +
            "\t" + CREATE_VIRTUAL_COLLECTION_SYNTAX + "\n" +
            "\t" + DROP_COLLECTION_SYNTAX + "\n" +
            "\t" + DROP_OBJECTTYPE_SYNTAX + "\n" +
            "\t" + DROP_SCHEDULE_SYNTAX + "\n" +
            "\t" + PERMIT_SYNTAX + "\n" +
            "\t" + CREATE_HANDLER_SYNTAX + "\n" +
            "\t" + CREATE_LOGIN_HANDLER_SYNTAX + "\n" +
            "\t" + CREATE_INTERCEPTOR_SYNTAX + "\n" +
            "\t" + CREATE_EXTENSION_SYNTAX + "\n" +
            "\t" + SCHEDULE_SYNTAX + "\n";
    }

    /**
     * Names are matched case-insensitively against CREATE tokens; any token equal to one of these
     * names is taken as a modifier rather than as a command type.
     */
    public enum CreateModifier {
        PRIVATE, RELATIONAL, LOGIN, LOGOUT, INTERCEPT_PRE, INTERCEPT_POST
    }

    /**
     * Private to the parser; only parseCommand maps a token to one of these to pick the subclass.
     */
    private enum CreateCommandType {
        OBJECTTYPE, COLLECTION, HANDLER, EXTENSION, ALIAS, VIRTUAL_COLLECTION
    }

    public static AppConfigCommand parseCommand(String commandString)
                                    throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError, FFHttpExceptionJavascriptError, FFHttpExceptionForbidden {
        AppConfigCommand command = null;
        // Because ':' and ',' are delimiters, "<type>:<text>" script text and comma lists arrive
        // as separate tokens; subclasses that need the raw script text re-read it from
        // commandString.
        StringTokenizer st = new StringTokenizer(commandString, " \t():,");
        // Counting tokens up front guarantees that the keyword and the token after DROP exist, so
        // the bare nextToken calls below cannot run out.
        if (st.countTokens() < 3) { // 3 would be the minimal command "DROP COLLECTION /blah"
            throw new FFHttpExceptionBadRequest("Syntax error");
        }
        String commandType = st.nextToken();
        if (commandType.equalsIgnoreCase("CREATE")) {
            boolean privateModifier = false;
            boolean relationalModifier = false;
            boolean loginHandlerModifier = false;
            boolean logoutHandlerModifier = false;
            boolean interceptPreHandlerModifier = false;
            boolean interceptPostHandlerModifier = false;
            CreateModifier  modifier = null;
            CreateCommandType  createCommandType = null;
            // This loop makes the CREATE commands able to be specified with the modifiers in any order, and also repeated modifiers!
            while (true) {
                String tempToken = expect(st, "Syntax error");
                try {
                    // Any failure of the lookup, including an unknown name, just means the token
                    // is not a modifier.
                    modifier = CreateModifier.valueOf(tempToken.toUpperCase());
                } catch (Throwable t) { modifier = null; }
                if (modifier != null) {
                    switch (modifier) {
                        case PRIVATE :
                            privateModifier = true;
                            break;
                        case RELATIONAL :
                            // When relational support is off, the modifier is logged and dropped,
                            // so the command continues as a non-relational one instead of failing.
                            if (AppLoader.isRelationalEnabled()) {
                                relationalModifier = true;
                            } else NoServerLoggerWrapper.error(CLASS_NAME, "Your application is not enabled for relational collections - please contact support");
                            break;
                        case LOGIN :
                            loginHandlerModifier = true;
                            break;
                        case LOGOUT :
                            logoutHandlerModifier = true;
                            break;
                        case INTERCEPT_PRE :
                            interceptPreHandlerModifier = true;
                            break;
                        case INTERCEPT_POST :
                            interceptPostHandlerModifier = true;
                            break;
                        default :
                            throw new FFHttpExceptionBadRequest("Unhandled modifier " + modifier);
                    }
                    continue;       // Go load another token
                }
                // OK, it wasn't a modifier, so now see what command type we have
                try {
                    // Upper-casing lets "collection" or "Collection" match the constant; an
                    // unknown word becomes a bad request naming that word.
                    createCommandType = CreateCommandType.valueOf(tempToken.toUpperCase());
                } catch (IllegalArgumentException e) {
                    throw new FFHttpExceptionBadRequest("Unknown command CREATE " + tempToken);
                }
                switch(createCommandType) {
                    case OBJECTTYPE:
                        // Each branch rejects the modifiers its type does not accept; flags not
                        // tested in a branch, such as INTERCEPT_PRE on OBJECTTYPE, are accepted
                        // and have no effect there.
                        if (loginHandlerModifier) throw new FFHttpExceptionBadRequest("LOGIN modifier not allowed here");
                        else if (logoutHandlerModifier) throw new FFHttpExceptionBadRequest("LOGOUT modifier not allowed here");
                        else if (relationalModifier) throw new FFHttpExceptionBadRequest("RELATIONAL modifier not allowed here");
                        else return new CreateObjectTypeCommand(st,commandString, privateModifier);
                    case COLLECTION :
                        if (loginHandlerModifier) throw new FFHttpExceptionBadRequest("LOGIN modifier not allowed here");
                        else if (logoutHandlerModifier) throw new FFHttpExceptionBadRequest("LOGOUT modifier not allowed here");
                        else return new CreateCollectionCommand(st, privateModifier, relationalModifier);
                    case VIRTUAL_COLLECTION:
                        if (loginHandlerModifier) throw new FFHttpExceptionBadRequest("LOGIN modifier not allowed here");
                        else if (logoutHandlerModifier) throw new FFHttpExceptionBadRequest("LOGOUT modifier not allowed here");
                        else if (relationalModifier) throw new FFHttpExceptionBadRequest("RELATIONAL modifier not allowed here");
                        else return new CreateVirtualCollectionCommand(st,privateModifier,commandString);
                    case HANDLER:
                        // The handler kind is chosen by the first flag set, in the order LOGIN,
                        // LOGOUT, INTERCEPT_PRE, INTERCEPT_POST, each bound to its handler list
                        // from the AppConfig singleton. Only LOGIN together with LOGOUT is
                        // refused, so LOGIN plus INTERCEPT_PRE yields a LOGIN handler. With no
                        // flag set, a per-collection handler is created.
                        if (relationalModifier) throw new FFHttpExceptionBadRequest("RELATIONAL modifier not allowed here");
                        else if (privateModifier) throw new FFHttpExceptionBadRequest("PRIVATE modifier not allowed here");
                        else if (loginHandlerModifier && logoutHandlerModifier) throw new FFHttpExceptionBadRequest("Handler must either be LOGIN or LOGOUT");
                        else if (loginHandlerModifier) return new CreateLogxxOrInterceptHandlerCommand(st,commandString, "LOGIN", AppConfig.getInstance().getLoginHandlers());
                        else if (logoutHandlerModifier) return new CreateLogxxOrInterceptHandlerCommand(st,commandString, "LOGOUT", AppConfig.getInstance().getLogoutHandlers());
                        else if (interceptPreHandlerModifier) return new CreateLogxxOrInterceptHandlerCommand(st,commandString, "INTERCEPT_PRE", AppConfig.getInstance().getPreIntercepts());
                        else if (interceptPostHandlerModifier) return new CreateLogxxOrInterceptHandlerCommand(st,commandString, "INTERCEPT_POST", AppConfig.getInstance().getPostIntercepts());
                        else return new CreateHandlerCommand(st,commandString);
                    case EXTENSION:
                        if (loginHandlerModifier) throw new FFHttpExceptionBadRequest("LOGIN modifier not allowed here");
                        else if (logoutHandlerModifier) throw new FFHttpExceptionBadRequest("LOGOUT modifier not allowed here");
                        else if (relationalModifier) throw new FFHttpExceptionBadRequest("RELATIONAL modifier not allowed here");
                        else if (privateModifier) throw new FFHttpExceptionBadRequest("PRIVATE modifier not allowed here");
                        else return new CreateExtensionCommand(st,commandString);
                    case ALIAS:
                        if (loginHandlerModifier) throw new FFHttpExceptionBadRequest("LOGIN modifier not allowed here");
                        else if (logoutHandlerModifier) throw new FFHttpExceptionBadRequest("LOGOUT modifier not allowed here");
                        else if (relationalModifier) throw new FFHttpExceptionBadRequest("RELATIONAL modifier not allowed here");
                        else if (privateModifier) throw new FFHttpExceptionBadRequest("PRIVATE modifier not allowed here");
                        else return new CreateAliasCommand(st);
                    default :
                        throw new FFHttpExceptionBadRequest("Unknown command CREATE " + createCommandType);
                }
            }
        }
        if (commandType.equalsIgnoreCase("DROP")) {
            // The up-front count check ensures this token exists.
            commandType = st.nextToken();
            if (commandType.equalsIgnoreCase("COLLECTION")) {
                command = new DropCollectionCommand(st);
            } else if (commandType.equalsIgnoreCase("OBJECTTYPE")) {
                command = new DropObjectTypeCommand(st);
            } else if (commandType.equalsIgnoreCase("SCHEDULE")) {
                command = new DropScheduleCommand(st);
            } else {
                throw new FFHttpExceptionBadRequest("Invalid DROP command type " + commandType);
            }
            return command;
        }
        if (commandType.equalsIgnoreCase("PERMIT")) {
            // PERMIT and SCHEDULE take the tokenizer positioned just after their keyword; SCHEDULE
            // also gets the raw string for its script text.
            return new PermissionCommand(st);
        }
        if (commandType.equalsIgnoreCase("SCHEDULE")) {
            return new CreateScheduleCommand(st,commandString);
        }
        // Keyword comparison is case-insensitive throughout, so "drop collection /x" is accepted.
        throw new FFHttpExceptionBadRequest("Unknown command " + commandType);
    }

    /**
     * Applies the parsed command to the given configuration and returns a human-readable result
     * message.
     */
    public abstract String updateAppConfig(AppConfig appConfig)
                    throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError;

    /**
     * Consumes one token and requires it to equal expected, ignoring case; the message reads, for
     * example, "CREATE ALIAS: Missing 'ON'" whether the token was absent or different.
     */
    public static void expect(StringTokenizer st, String expected, String exceptionMsgPrefix) throws FFHttpExceptionBadRequest {
        if (!st.hasMoreTokens() || !st.nextToken().equalsIgnoreCase(expected)) {
            throw new FFHttpExceptionBadRequest(exceptionMsgPrefix + ": Missing '" + expected + "'");
        }
    }

    /**
     * Returns the next token whatever its value, throwing with exceptionMsg as given when none is
     * left.
     */
    public static String expect(StringTokenizer st, String exceptionMsg) throws FFHttpExceptionBadRequest {
        if (!st.hasMoreTokens()) {
            throw new FFHttpExceptionBadRequest(exceptionMsg);
        }
        return st.nextToken();
    }
}
