/*
 * Parses one PERMIT command from a token stream, then on updateAppConfig writes the resulting
 * group lists onto a collection's permissions. The constructor reads an optional create section,
 * an optional read section and an optional write section, in that order, and then the collection
 * name after 'on'. Each section ends at the next section keyword or at 'on'. addToGroupList
 * syntax-checks every group token before it is stored, and running out of tokens anywhere becomes
 * a bad-request error. The collection is resolved and checked in the constructor, so
 * updateAppConfig relies on a successfully built instance.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.service.SecureAppDataService;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

class PermissionCommand extends AppConfigCommand
{
    /**
     * The parser matches these keywords case-insensitively, and they also label the sections in
     * error and summary text.
     */
    public static final String CREATE_GROUPS = "create";
    public static final String READ_GROUPS = "read";
    public static final String WRITE_GROUPS = "write";

    private ResourceCollection resourceCollection;
    /**
     * The always lists hold only tokens that directly followed the keyword 'always'; every list
     * keeps duplicates as given.
     */
    private ArrayList<String> _readGroups = new ArrayList<String>();
    private ArrayList<String> _writeGroups = new ArrayList<String>();
    private ArrayList<String> _alwaysReadGroups = new ArrayList<String>();
    private ArrayList<String> _alwaysWriteGroups = new ArrayList<String>();
    private ArrayList<String> _createGroups = new ArrayList<String>();

    private void addToGroupList(String whichGroupList, ArrayList<String> groups, String token) throws FFHttpExceptionBadRequest
    {
        // Create groups must start with 'system.'; a create token that passes goes on to the same
        // checks as read and write tokens.
        if (whichGroupList.equalsIgnoreCase(CREATE_GROUPS) && !token.startsWith("system."))
        {
            throw new FFHttpExceptionBadRequest("PERMIT command: Invalid default group spec " + token + " for " + whichGroupList + " groups : must begin with 'system.'");
        }
        else
        {
            // These three literals are compared case-sensitively, unlike the section keywords, so
            // 'Public' fails unless it contains a dot.
            if (!token.equals("public") && !token.equals("loggedin") && !token.equals("none")
            && !token.contains("."))
            {
                throw new FFHttpExceptionBadRequest("PERMIT command: Invalid default group spec " + token + " for " + whichGroupList + " groups : must be either 'public', 'loggedin', 'none', or begin with 'creator.', 'system.', or 'object.'");
            }
            if (token.contains("."))
            {
                // make sure a valid qualifier is included (this is just a syntax check)
                String defaultedGroupTypeString = token.substring(0, token.indexOf('.'));
                try
                {
                    SecureAppDataService.DefaultedGroupType.valueOf(defaultedGroupTypeString.toUpperCase());
                }
                catch (Throwable t)
                {
                    throw new FFHttpExceptionBadRequest("PERMIT command: " + whichGroupList + " groups: Invalid defaulted group type [" + defaultedGroupTypeString + "] - must be one of 'creator', 'system' or 'object'");
                }
            }
        }
        // Reached only when every check passed.
        groups.add(token);
    }

    public PermissionCommand(StringTokenizer st) throws FFHttpExceptionBadRequest, ServiceException
    {
        try
        {
            // A command needs at least one section keyword first, so 'on c' is rejected here.
            String currentToken = st.nextToken();
            if (!currentToken.equalsIgnoreCase(CREATE_GROUPS) && !currentToken.equalsIgnoreCase(READ_GROUPS) && !currentToken.equalsIgnoreCase(WRITE_GROUPS))
            {
                throw new FFHttpExceptionBadRequest("PERMIT command syntax error - must supply " + CREATE_GROUPS + ":, " + READ_GROUPS + ":" + " or " + WRITE_GROUPS + ":");
            }
            // if create groups are supplied, they must be first
            if (currentToken.equalsIgnoreCase(CREATE_GROUPS))
            {
                // Each section reads the token after its keyword, so an empty section such as
                // 'create read ...' leaves its list empty.
                currentToken = st.nextToken();
                while (!currentToken.equalsIgnoreCase(READ_GROUPS) && !currentToken.equalsIgnoreCase(WRITE_GROUPS) && !currentToken.equalsIgnoreCase("on"))
                {
                    // they are in the create group list
                    addToGroupList(CREATE_GROUPS, _createGroups, currentToken);
                    currentToken = st.nextToken();
                }
            }
            // Entered when the first token was 'read' or when the create loop stopped on 'read'.
            // If that loop stopped on 'on', both remaining section checks fail and parsing goes
            // straight to the collection name.
            if (currentToken.equalsIgnoreCase(READ_GROUPS))
            {
                currentToken = st.nextToken();
                while (!currentToken.equalsIgnoreCase(WRITE_GROUPS) && !currentToken.equalsIgnoreCase("on"))
                {
                    // 'always' applies only to the single token after it; e.g. 'read always
                    // object.x public on c' puts object.x in the always list and public in the
                    // plain list.
                    if (currentToken.equalsIgnoreCase("always"))
                    {
                        // move to next token to get the always list
                        currentToken = st.nextToken();
                        addToGroupList(READ_GROUPS, _alwaysReadGroups, currentToken);
                    }
                    else
                    {
                        // they are in the read group list
                        addToGroupList(READ_GROUPS, _readGroups, currentToken);
                    }
                    // move to next token
                    currentToken = st.nextToken();
                }
            }
            if (currentToken.equalsIgnoreCase(WRITE_GROUPS))
            {
                currentToken = st.nextToken();
                // Only 'on' ends the write section; a later 'create' or 'read' keyword is passed
                // to addToGroupList as a group and rejected there for lacking a dot.
                while (!currentToken.equalsIgnoreCase("on"))
                {
                    if (currentToken.equalsIgnoreCase("always"))
                    {
                        // move to next token to get the always list
                        currentToken = st.nextToken();
                        addToGroupList(WRITE_GROUPS, _alwaysWriteGroups, currentToken);
                    }
                    else
                    {
                        // they are in the write group list
                        addToGroupList(WRITE_GROUPS, _writeGroups, currentToken);
                    }
                    // move to next token
                    currentToken = st.nextToken();
                }
            }
            // The token after 'on' names the collection; no tokens after it are read.
            String collectionName = st.nextToken();
            // A missing collection or a virtual one is rejected, so updateAppConfig can use
            // resourceCollection without a null check.
            resourceCollection = ResourceCollection.getResourceCollection(collectionName);
            if (resourceCollection == null)
            {
                throw new FFHttpExceptionBadRequest("PERMIT command: No collection at " + collectionName);
            }
            else if (resourceCollection.isVirtual())
            {
                throw new FFHttpExceptionBadRequest("PERMIT command: Declarative access control not supported for VIRTUAL_COLLECTION" + collectionName);
            }
        }
        catch (NoSuchElementException e)
        {
            // Covers every nextToken call above, e.g. a command that ends right after 'always' or
            // has nothing after 'on'.
            throw new FFHttpExceptionBadRequest("PERMIT command syntax error - unexpected end of command");
        }
    }

    @Override
    public String updateAppConfig(AppConfig appConfig) throws ServiceException
    {
        // Looks up the collection in appConfig by the name resolved in the constructor. The lists
        // go in the order read, write, always read, always write, create.
        appConfig.collectionAt(resourceCollection.getCollectionName()).setPermissions(_readGroups, _writeGroups, _alwaysReadGroups, _alwaysWriteGroups, _createGroups);
        // Returns a one-line summary of all five lists for the caller to report.
        return "Set permissions for " + resourceCollection.getCollectionName() + ": " + READ_GROUPS + ":" + _readGroups.toString() + " " + WRITE_GROUPS + ":" + _writeGroups.toString() + ": always read:" + _alwaysReadGroups.toString() + " always write:" + _alwaysWriteGroups.toString() + ": " + CREATE_GROUPS + ":" + _createGroups.toString();
    }
}
