/*
 * Resolves REST-style resource URIs into model objects, a BLOB or a list, and turns parsed query
 * trees into database queries, leaving storage to the abstract CRUD, BLOB, grab-bag and query
 * methods that subclasses implement. A request goes from getAllFromRequestUri either to a virtual
 * collection or to getFromDatabase. getFromDatabase runs the first fragment as a query or guid
 * lookup, then passes the remaining fragments to traverseAndFilter, which alternates relation
 * traversals with filter queries. getTree parses query text into an ANTLR tree, and toIQuery with
 * toIPredicate turns as much of that tree as it can into database predicates, returning null for
 * parts the application must evaluate. The static getReferences family expands a set of objects
 * breadth-first along references and grab bags, and the key helpers build the strings used for ACL
 * and grab-bag entries.
 */
package com.zenlafen.noserver.service;

import com.zenlafen.core.common.interfaces.IPredicate;
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.interfaces.IQueryType;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.actions.Crud;
import com.zenlafen.noserver.actions.RequestUriParser;
import com.zenlafen.noserver.actions.SortParam;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.ffql.ExpressionEvaluator;
import com.zenlafen.noserver.ffql.FFRQLLexer;
import com.zenlafen.noserver.ffql.FFRQLParser;
import com.zenlafen.noserver.ffql.QueryException;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.metadata.MemberMetaData;
import com.zenlafen.noserver.metadata.ObjectType;
import com.zenlafen.noserver.metadata.ResourceCollection;
import com.zenlafen.noserver.models.FFACL;
import com.zenlafen.noserver.models.FFBlob;
import com.zenlafen.noserver.models.FFGrabBagItem;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.pub.api.FFSSException;

import java.io.StringReader;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.Tree;

/**
 * Subclasses supply the storage operations; the final and static methods here are the shared
 * request, traversal and query plumbing built on them.
 */
public abstract class AppDataService {

    /**
     * Source name passed to the logger calls in this class.
     */
    private static final String CLASS_NAME = AppDataService.class.getName();
    /**
     * Collects one breadth-first level: the objects reached through FFO-type references of the
     * given objects, keyed by URL. A reference is skipped when its target collection is private,
     * or when its URL is already in this level's result or in alreadyRetrieved. A Forbidden error
     * while loading it drops just that reference, and a null referred object adds nothing. Other
     * exceptions propagate and abort the whole expansion.
     */
    private static Map<String, FFModel> getReferences(AppDataService ads, Map<String, FFModel> objs,
                                                      Map<String, FFModel> alreadyRetrieved) throws
            FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest,
            FFHttpExceptionForbidden, FFHttpExceptionNotFound,
            ServiceException, FFHttpExceptionJavascriptError {
        Map<String, FFModel> retVal = new HashMap<String, FFModel>();
        for (FFModel obj : objs.values()) {
            for (FFModel.FFModelRef ref : obj.getRefs()) {
                if (ref.getRefType() == FFModel.FFModelRefType.FFO) {
                    // rc is null when the URL names no known collection; that case counts as not
                    // private, so the reference is still followed.
                    ResourceCollection rc = RequestUriParser.getCrudParser(ref.getRefUrl()).getDataResource();
                    boolean isPrivate = rc != null && rc.isPrivate();
                    if (isPrivate || retVal.containsKey(ref.getRefUrl()) || alreadyRetrieved.containsKey(ref.getRefUrl())) {
                        continue;
                    }
                    try {
                        FFModel referredObj = obj.getReferredObject(ref.getRefName(), ads);
                        if (referredObj != null) {
                            retVal.put(referredObj.getUrl(), referredObj);
                        }
                    } catch (FFHttpExceptionForbidden ffhef) {
                        // we do nothing, assuming that the 'ref' must simply be invisible
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Expands base breadth-first for up to max(depthRef, depthGb) levels. Level i follows
     * references only while i < depthRef and grab bags only while i < depthGb, and each level
     * starts from the objects newly found in the previous one. For example, depthRef 2 with
     * depthGb 1 follows references and grab bags from base, then only references from what that
     * found. Base objects are not returned, each found object is returned once, and grabBagItems
     * is filled as a side output mapping owner URL to grab-bag name to item URLs.
     */
    public static List<FFModel> getReferences(AppDataService ads, List<FFModel> base,
                                              Map<String, Map<String, LinkedHashSet<String>>> grabBagItems,
                                              int depthRef,
                                              int depthGb) throws
            FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest,
            FFHttpExceptionForbidden, FFHttpExceptionNotFound,
            ServiceException, FFHttpExceptionJavascriptError {
        List<FFModel> retVal = new ArrayList<FFModel>();
        // Duplicate URLs in base collapse to a single entry here, the last one seen.
        Map<String, FFModel> rootMap = new HashMap<String, FFModel>(); // hash the base collection for perf
        for (FFModel model : base) {
            rootMap.put(model.getUrl(), model);
        }
        Map<String, FFModel> alreadyRetrieved = new HashMap<String, FFModel>();
        // Seeding with base keeps the walk from returning base objects and from looping back
        // through reference cycles.
        alreadyRetrieved.putAll(rootMap);
        Map<String, FFModel> currentBase = rootMap;
        // With both depths zero or negative the loop does not run and an empty list is returned.
        for (int i = 0; i < depthRef || i < depthGb; i++) {
            Map<String, FFModel> nextBase = new HashMap<String, FFModel>();
            if (i < depthRef) {
                Map<String, FFModel> followRefs = getReferences(ads, currentBase, alreadyRetrieved);
                for (FFModel followRef : followRefs.values()) {
                    alreadyRetrieved.put(followRef.getUrl(), followRef);
                    // Each item is inserted at index 0, so later levels end up ahead of earlier
                    // ones, and the order within a level follows HashMap iteration.
                    retVal.add(0, followRef); // add to the front
                }
                // Only objects new at this level seed the next one, so an object already visited
                // is not expanded twice.
                nextBase.putAll(followRefs);
            }
            if (i < depthGb) {
                Map<String, FFModel> followGrabBags = getGrabBags(ads, currentBase, grabBagItems, alreadyRetrieved);
                alreadyRetrieved.putAll(followGrabBags);
                for (FFModel followGrabBag : followGrabBags.values()) {
                    alreadyRetrieved.put(followGrabBag.getUrl(), followGrabBag);
                    retVal.add(0, followGrabBag); // add to the front
                }
                nextBase.putAll(followGrabBags);
            }
            currentBase = nextBase;
        }
        return retVal;
    }

    /**
     * Gathers one level of objects held in the grab bags and aliases of each given object,
     * skipping objects whose collection is private. Grab-bag fields whose names start with
     * BackReferences or ReferencedBy are not followed, so only forward grab bags are walked, and
     * every alias name is followed as well. Results accumulate in retVal through getGrabBag, which
     * also records item URLs into grabBagItems.
     */
    private static Map<String, FFModel> getGrabBags(AppDataService ads, Map<String, FFModel> objs,
                                                    Map<String, Map<String, LinkedHashSet<String>>> grabBagItems,
                                                    Map<String, FFModel> alreadyRetrieved)
            throws FFHttpExceptionBadRequest,
                   FFHttpExceptionInternalServerError, FFHttpExceptionForbidden,
                   FFHttpExceptionNotFound, ServiceException,
                   FFHttpExceptionJavascriptError {
        Map<String, FFModel> retVal = new HashMap<String, FFModel>();
        for (FFModel obj : objs.values()) {
            if (obj.getResourceCollection().isPrivate()) { continue; }
            LinkedHashMap<String, MemberMetaData> members = obj.getObjectType().getFields();
            for (MemberMetaData memberMetaData : members.values()) {
                if (memberMetaData.getMemberType() == MemberMetaData.MemberType.GRABBAG) {
                    if (memberMetaData.getFieldName().startsWith("BackReferences")) {
                        continue;
                    }
                    if (memberMetaData.getFieldName().startsWith("ReferencedBy")) {
                        continue;
                    }
                    getGrabBag(ads, grabBagItems, alreadyRetrieved, retVal, obj, memberMetaData.getFieldName());
                }
            }
            LinkedHashMap<String, String> aliases = obj.getObjectType().getAliases();
            for (String aliasName : aliases.keySet()) {
                getGrabBag(ads, grabBagItems, alreadyRetrieved, retVal, obj, aliasName);
            }
        }
        return retVal;
    }

    /**
     * Lists every item of one grab bag or alias of obj with no filter query. It records each
     * non-private item's prefixed URL under grabBagItems[obj URL][gbName], and loads into retVal
     * any item not already in retVal or alreadyRetrieved. The nested maps are created on the first
     * item, so an empty grab bag leaves no entry. A Forbidden error while listing skips the whole
     * grab bag, and one while loading an item skips only that item; the item's URL stays recorded
     * even then.
     */
    private static void getGrabBag(AppDataService ads,
                                   Map<String, Map<String, LinkedHashSet<String>>> grabBagItems,
                                   Map<String, FFModel> alreadyRetrieved,
                                   Map<String, FFModel> retVal, FFModel obj,
                                   String gbName) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest,
                                                         FFHttpExceptionNotFound, ServiceException,
                                                         FFHttpExceptionJavascriptError {
        try {
            List<FFGrabBagItem> ffGrabBagItems = ads.grabBagGetAll(obj, gbName, null);
            for (FFGrabBagItem ffGrabBagItem : ffGrabBagItems) {
                // The lookup runs for every item, but each of the two nested maps is created only
                // once per owner and grab-bag name.
                Map<String, LinkedHashSet<String>> objGrabBagMap = grabBagItems.get(obj.getUrl());
                if (objGrabBagMap == null) {
                    objGrabBagMap = new HashMap<String, LinkedHashSet<String>>();
                    grabBagItems.put(obj.getUrl(), objGrabBagMap);
                }
                LinkedHashSet<String> objGrabBagUrls = objGrabBagMap.get(gbName);
                if (objGrabBagUrls == null) {
                    objGrabBagUrls = new LinkedHashSet<String>();
                    objGrabBagMap.put(gbName, objGrabBagUrls);
                }
                String ffGrabBagItemFfUrl = ffGrabBagItem.getFfUrl();
                // Grab-bag item URLs are unprefixed, hence the unprefixed parser here and the
                // "/ff/resources" prefix added when recording and checking them.
                ResourceCollection rc = RequestUriParser.getUnPrefixedUriParser(ffGrabBagItemFfUrl).getDataResource();
                boolean isPrivate = rc != null && rc.isPrivate();
                if (isPrivate) { continue; }
                // Recording comes before the duplicate check, so an item already fetched elsewhere
                // is still listed under this owner; two owners sharing one item both list it.
                objGrabBagUrls.add("/ff/resources" + ffGrabBagItemFfUrl);
                if (retVal.containsKey("/ff/resources" + ffGrabBagItemFfUrl) ||
                    alreadyRetrieved.containsKey("/ff/resources" + ffGrabBagItemFfUrl)) {
                    continue;
                }
                try {
                    FFModel referredObj = ads.getInstanceFromFFUrl(ffGrabBagItemFfUrl);
                    if (referredObj != null) {
                        retVal.put(referredObj.getUrl(), referredObj);
                    }
                } catch (FFHttpExceptionForbidden ffhef) {
                    // we do nothing, assuming that the 'ref' must simply be invisible
                }
            }
        } catch (FFHttpExceptionForbidden ffhef) {
            // we do nothing, assuming that the resourceCollection must simply be invisible
        }
    }

    /**
     * Loads one object by collection name and guid; callers in this class treat a null return as
     * not found.
     */
    public abstract FFModel getInstance(String resourceLocation, String guid) throws FFHttpExceptionForbidden,
                                                                                     FFHttpExceptionInternalServerError,
            FFHttpExceptionBadRequest, ServiceException,
            FFHttpExceptionNotFound, FFHttpExceptionJavascriptError;

    public abstract Set<String> getAllGuids(String resourceLocation) throws FFHttpExceptionInternalServerError,
            FFHttpExceptionBadRequest, ServiceException;

    public abstract Set<String> getGuids(String resourceLocation, int count) throws FFHttpExceptionInternalServerError,
            FFHttpExceptionBadRequest, ServiceException;

    public abstract FFModel createInstance(FFModel obj) throws FFHttpExceptionForbidden, FFHttpExceptionBadRequest,
            FFHttpExceptionInternalServerError, ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError;

    public abstract FFModel updateInstance(FFModel obj, FFModel newObj) throws FFHttpExceptionForbidden,
                                                                               FFHttpExceptionBadRequest,
                                                                               FFHttpExceptionInternalServerError,
            ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError;

    public abstract void updateACL(FFModel obj, FFACL acl) throws FFHttpExceptionForbidden, FFHttpExceptionBadRequest,
            FFHttpExceptionInternalServerError, ServiceException, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError;

    public abstract boolean deleteInstance(FFModel obj) throws FFHttpExceptionForbidden,
                                                               FFHttpExceptionInternalServerError,
                                                               FFHttpExceptionBadRequest, FFHttpExceptionNotFound,
            ServiceException, FFHttpExceptionJavascriptError;

    public abstract boolean existsBlob(FFModel obj, String blobName) throws FFHttpExceptionInternalServerError,
            FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException,
            FFHttpExceptionForbidden, FFHttpExceptionJavascriptError;

    public abstract IStreamWithLength getBlob(FFModel obj, String blobName) throws FFHttpExceptionForbidden,
                                                                                   FFHttpExceptionInternalServerError,
            FFHttpExceptionNotFound, FFHttpExceptionBadRequest,
            ServiceException, FFHttpExceptionJavascriptError;

    public abstract String createBlob(FFModel obj, URI blobUri) throws FFHttpExceptionForbidden,
                                                                       FFHttpExceptionInternalServerError,
            FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException,
            FFHttpExceptionJavascriptError;

    public abstract void deleteBlob(FFModel obj, String blobName) throws FFHttpExceptionForbidden,
                                                                         FFHttpExceptionInternalServerError,
            FFHttpExceptionNotFound, FFHttpExceptionBadRequest, ServiceException,
            FFHttpExceptionJavascriptError;

    public abstract boolean grabBagContains(FFModel obj, String grabBagName, FFModel itemObj, String backRefName) throws
                                                                                                                  FFHttpExceptionInternalServerError,
            FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound,
            ServiceException, FFHttpExceptionJavascriptError;

    public abstract void grabBagAdd(FFModel obj, String grabBagName, FFModel itemObj, String backRefName) throws
                                                                                                             FFHttpExceptionInternalServerError,
            FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound,
            ServiceException, FFHttpExceptionJavascriptError;

    /**
     * backRefName names the reference on the other side. traverseAndFilter passes null when
     * removing an item from its owner's grab bag, and the relation name when removing the owner
     * from the item's BackReferences.
     */
    public abstract void grabBagRemove(FFModel obj, String grabBagName, FFModel itemObj, String backRefName) throws
                                                                                                                FFHttpExceptionInternalServerError,
            FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound,
            ServiceException, FFHttpExceptionJavascriptError;

    /**
     * Lists the items of a named grab bag or alias. query is filter text taken from a traversal
     * fragment, or null for all items, which is what getGrabBag passes.
     */
    public abstract List<FFGrabBagItem> grabBagGetAll(FFModel obj, String grabBagName, String query) throws
                                                                                                         FFHttpExceptionInternalServerError,
            FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionNotFound,
            ServiceException, FFHttpExceptionJavascriptError;

    /**
     * In-memory overload: filters the given objects, keyed by URL, with a parsed query tree.
     * traverseAndFilter uses it for the filter fragment after each traversal.
     */
    public abstract Collection<FFModel> runQuery(Tree queryTree, Map<String, FFModel> objectsMap) throws
                                                                                                         FFHttpExceptionInternalServerError,
            FFHttpExceptionNotFound, FFHttpExceptionBadRequest,
            ServiceException, FFHttpExceptionForbidden,
            FFHttpExceptionJavascriptError;

    /**
     * Cursor overload: runs a parsed query against a whole collection in the given sort order.
     * getFromDatabase iterates the cursor it returns and closes it.
     */
    public abstract IFFModelKeyValueCursor runQuery(List<SortParam> sortParams, ResourceCollection collection,
                                                    Tree tree) throws ServiceException, FFHttpExceptionBadRequest,
            FFHttpExceptionInternalServerError, FFHttpExceptionNotFound,
                                                                      FFHttpExceptionForbidden,
            FFHttpExceptionJavascriptError;

    /**
     * Tags which of the two payloads a BlobOrList carries.
     */
    public enum BlobOrListType {Blob, List}

    /**
     * Holds either a single BLOB or a list of models as the result of resolving a URI. Each
     * constructor sets only its own payload, so the getter for the other one returns null; callers
     * check getType() before reading.
     */
    public static final class BlobOrList {

        private BlobOrListType type;
        private FFBlob blob;
        private List<FFModel> list;

        public BlobOrList(FFBlob blob) {
            this.type = BlobOrListType.Blob;
            this.blob = blob;
        }

        public BlobOrList(List<FFModel> list) {
            this.type = BlobOrListType.List;
            this.list = list;
        }

        public BlobOrListType getType() {
            return type;
        }

        public FFBlob getBlob() {
            return blob;
        }

        public List<FFModel> getList() {
            return list;
        }
    }

    /**
     * Resolves a URI with no sorting and no paging.
     */
    public final BlobOrList getAllFromRequestUri(String uri) throws FFHttpExceptionNotFound,
            FFHttpExceptionInternalServerError, ServiceException,
            FFHttpExceptionBadRequest, FFHttpExceptionForbidden,
            FFHttpExceptionJavascriptError {
        return getAllFromRequestUri(uri, null, null);
    }

    /**
     * A query may take the place of @guid in the GET request URL. This routine
     * constructs and returns an iterator (cursor) for the complete set of
     * results of that query.
     *
     * @param query       the query
     * @param sortParams  the sort order
     * @param countParams the paging parameters
     * @return a cursor over the query results
     */
    public abstract IFFModelKeyValueCursor getCursorForQuery(String query, List<SortParam> sortParams,
                                                             Crud.CountParams countParams) throws
            FFHttpExceptionBadRequest, ServiceException,
            FFHttpExceptionInternalServerError, QueryException,
            FFHttpExceptionForbidden, FFHttpExceptionJavascriptError,
            FFHttpExceptionNotFound;

    /**
     * True when the whole request URI matches any configured bypass pattern. Matcher.matches needs
     * a full match, so a pattern that fits only a substring does not count. With no patterns
     * configured the result is false.
     */
    public static boolean shouldBypassCache(String requestUri) {
        Collection<Pattern> bypassPatterns = AppConfig.getInstance().getBypassCachePatterns();
        if (bypassPatterns.size() > 0) {
            for (Pattern bypassPattern : bypassPatterns) {
                if (bypassPattern.matcher(requestUri).matches()) { return true; }
            }
        }
        return false;
    }

    /**
     * Resolves a request URI to its objects or a BLOB, sorting and paging when those parameters
     * are given. Virtual collections are built in memory and then sorted and trimmed here; all
     * others go through getFromDatabase. The per-thread cache bypass flag is set only for matching
     * URIs, but the finally block resets it on every exit, exceptions included, so a flag set here
     * does not outlive this call.
     */
    public final BlobOrList getAllFromRequestUri(String uri, List<SortParam> sortParams, Crud.CountParams allParams)
            throws FFHttpExceptionNotFound,
                   FFHttpExceptionInternalServerError, ServiceException,
                   FFHttpExceptionBadRequest, FFHttpExceptionForbidden,
                   FFHttpExceptionJavascriptError {
        try {
            // The flag is set before the collection lookup, so everything done in this call runs
            // with it.
            if (shouldBypassCache(uri)) { AppConfig.setBypassCacheForCurrentThread(true); }
            // An unknown collection gives a not-found error before anything is read.
            ResourceCollection collection = RequestUriParser.getCrudParser(uri).getDataResource();
            if (collection == null) {
                throw new FFHttpExceptionNotFound("No resources found at " + uri);
            }
            BlobOrList retVal;
            if (collection.isVirtual()) {
                List<FFModel> retrieved = VirtualCollection.retrieve(collection, uri);
                // An empty result is an error only for a specific-object URI; an empty collection
                // listing just returns an empty list.
                if (retrieved.size() == 0 && RequestUriParser.isSpecificObjectRequest(uri)) {
                    throw new FFHttpExceptionNotFound("Could not find specific object " + uri + " in virtual collection");
                }
                // Sorting comes before paging, so the page is cut from the sorted order.
                if (sortParams != null) { MainAppDataService.sort(uri, retrieved, sortParams); }
                if (allParams != null) {
                    MainAppDataService.limitResultSet(retrieved, allParams.start, allParams.count);
                }
                retVal = new BlobOrList(retrieved);
            } else {
                retVal = getFromDatabase(sortParams, allParams, uri, collection);
            }
            return retVal;
        } finally {
            AppConfig.setBypassCacheForCurrentThread(false);
        }
    }

    /**
     * Runs the first fragment after the collection, either a query in parentheses or a guid, to
     * get root objects. Each root then goes through traverseAndFilter with the remaining
     * fragments, and the leaves are merged in first-seen order without duplicate URLs. If a
     * traversal reaches a BLOB, that BLOB is returned at once. Otherwise results are capped by the
     * configured maximum, sorted in the caller's order and cut to the requested page.
     */
    private BlobOrList getFromDatabase(List<SortParam> sortParams,
                                       final Crud.CountParams allParams,
                                       String uri,
                                       ResourceCollection collection)
            throws FFHttpExceptionInternalServerError,
                   FFHttpExceptionBadRequest, ServiceException,
                   FFHttpExceptionForbidden, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        RequestUriParser rup = RequestUriParser.getCrudParser(uri);
        // With no fragment after the collection, this query matches every object whose guid is not
        // empty, that is, the whole collection.
        String queryOrGuidFrag = "(guid ne '')";
        if (rup.hasMoreFrags()) { queryOrGuidFrag = rup.getNextFragment(); }
        // Oldest-first by creation time is used when a simple query comes with no order, and
        // always for the roots of a traversal.
        List<SortParam> defaultSortParams = SortParam.split("createdAt asc");

        // A request is a simple query if nothing follows the query or guid fragment
        // e.g. /ff/resources/people   is simple
        // e.g. /ff/resources/people/(...)   is simple
        // whereas
        // /ff/resources/people/(...)/facts is NOT simple
        boolean isSimpleQuery = !rup.hasMoreFrags();
        IFFModelKeyValueCursor cursor;
        // A fragment starting with a parenthesis, raw or URL-encoded, is a query; anything else is
        // taken as a guid.
        if (queryOrGuidFrag.startsWith("(") || queryOrGuidFrag.startsWith("%28")) { // e.g. /ff/resources/people/(...)/facts etc
            if (!rup.hasMoreFrags()) { // e.g. /ff/resources/people/(...)
                // An empty sort list is treated the same as null.
                if (sortParams == null || sortParams.size() == 0) {
                    sortParams = defaultSortParams;
                }
                cursor = runQuery(sortParams, collection, getTree(queryOrGuidFrag));
            } else { // e.g. /ff/resources/people/(...)/facts
                // For traversals the caller's order is not applied to the roots; it is applied to
                // the final leaves after the loop.
                cursor = runQuery(defaultSortParams, collection, getTree(queryOrGuidFrag));
            }
        } else { // simple GUID => create a pseudo cursor that gives the matching object
            FFModel obj = getInstance(collection.getCollectionName(), queryOrGuidFrag);
            if (obj == null) {
                throw new FFHttpExceptionNotFound("No resource found at " + collection.getCollectionName()+ "/" + queryOrGuidFrag);
            }
            List<FFModel> singleObjList = new ArrayList<FFModel>();
            singleObjList.add(obj);
            // Wrapping the single object in a cursor lets the guid case share the traversal loop
            // below with the query case.
            cursor = new MainAppDataService.CollectionKeyValueCursor(singleObjList);
        }
        List<String> frags = new ArrayList<String>();
        // Drains the parser after the query or guid fragment, so frags holds only traversal and
        // filter parts; for /ff/resources/people/(...)/friends/(age gt 3) it is [friends, (age gt
        // 3)].
        while (rup.hasMoreFrags()) { frags.add(rup.getNextFragment()); }
        List<FFModel> resultSet = new ArrayList<FFModel>();
        // The maximum is read from the configuration once per request and applies to the
        // deduplicated result count.
        int maxResultsCount = AppConfig.getInstance().getMaxResultsCount();
        HashSet<String> allResultsSoFar = new HashSet<>();
        try {
            while (cursor.hasNext()) {
                //noinspection ConstantConditions
                FFModel rootObj = cursor.next().getValue();
                // Each root is traversed separately; two roots reaching the same leaf contribute
                // it only once, through allResultsSoFar.
                BlobOrList blobOrList = traverseAndFilter(frags, rootObj);
                if (blobOrList.getType() == BlobOrListType.Blob) {
                    // Returning here still closes the cursor through the finally block.
                    return blobOrList;
                }
                List<FFModel> leafObjects = blobOrList.getList();
                for (FFModel leafObject : leafObjects) {
                    if (!allResultsSoFar.contains(leafObject.getUrl())) {
                        allResultsSoFar.add(leafObject.getUrl());
                        resultSet.add(leafObject); // dedupes as we go....
                    }
                }
                // simple queries fail when more than start + maxResultsCount items are collected, and stop early once
                // the requested page is filled
                if (isSimpleQuery) {
                    if (allParams != null) {
                        // Worked numbers: with start 10, count 5 and a maximum of 100, this check
                        // fails only above 110 results, and the break below stops collecting once
                        // more than 15 exist, both checked after each root.
                        if (resultSet.size() > allParams.start + maxResultsCount) {
                            throw new FFHttpExceptionBadRequest("Too many results for simple query (current max: " + maxResultsCount + ")");
                        }
                        if (resultSet.size() > allParams.start + allParams.count) {
                            break;
                        }
                    }
                    // Without paging, a simple query may gather at most maxResultsCount results;
                    // one more fails the request.
                    if (allParams == null && resultSet.size() > maxResultsCount) {
                        throw new FFHttpExceptionBadRequest("Too many results for simple query (current max: " + maxResultsCount + ")");
                    }
                } else {
                    // Complex requests do not stop early; the cap applies to the whole
                    // deduplicated leaf set, whatever paging was asked for.
                    if (resultSet.size() > maxResultsCount) {
                        throw new FFHttpExceptionBadRequest("Too many results for complex query (current max: " + maxResultsCount + ")");
                    }
                }
            }
        } finally {
            // Runs on normal completion, on a BLOB return and on any exception, so the cursor is
            // closed in each case.
            cursor.close();
        }
        // Sorting runs on whatever was collected, which for a paged simple query is at most start
        // + count + 1 items, since each root adds at most one object there.
        if (sortParams != null) { MainAppDataService.sort(uri, resultSet, sortParams); }
        if (allParams != null) {
            // Paging is applied last, to the sorted and deduplicated list.
            MainAppDataService.limitResultSet(resultSet, allParams.start, allParams.count);
        }

        return new BlobOrList(resultSet); // no BLOB was reached along the way
    }

    /**
     * Walks from one root object through the fragments, which alternate between a traversal and an
     * optional filter query. Fragments at even positions name relations to follow, and the
     * fragment after each one is run as a query over the objects just reached. For example,
     * [friends, (age gt 3), createdBy] goes from the root to its friends, keeps those matching the
     * query, then moves to their creators. A BLOB relation ends the walk at once with that BLOB;
     * otherwise the list left after the last fragment is returned.
     */
    private BlobOrList traverseAndFilter(List<String> queryFrags,
                                         FFModel rootObj) throws
            FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError,
            ServiceException, FFHttpExceptionForbidden,
            FFHttpExceptionJavascriptError, FFHttpExceptionNotFound {
        List<FFModel> resultSet = new ArrayList<FFModel>();
        resultSet.add(rootObj);
        // No fragments means the root itself is the whole result.
        if (queryFrags.size() == 0) { return new BlobOrList(resultSet); }
        for (int i = 0; i < queryFrags.size(); i++) {
            // Keyed by URL in insertion order, so each object reached appears once, in the order
            // it was first reached.
            Map<String, FFModel> newResultSet = new LinkedHashMap<String, FFModel>();
            for (FFModel obj : resultSet) {
                // A fragment may list several relations joined by " or ", each with its own query,
                // for example friends(age gt 3) or self; their results are unioned into
                // newResultSet.
                Map<String, String> relNamesPlusQueries = extractRelNamesAndQueriesFromUriFragment(queryFrags.get(i));
                for (String relName : relNamesPlusQueries.keySet()) {
                    String relQuery = relNamesPlusQueries.get(relName);
                    if (relName.equalsIgnoreCase("OR")) { continue; } // already handled in extract function above
                    if (NoServerLoggerWrapper.isTrace()) {
                        NoServerLoggerWrapper.trace(CLASS_NAME, "Processing traversal " + relName + " with query " + relQuery);
                    }
                    if (relName.equalsIgnoreCase("self")) { // 'self' keeps the object itself
                        // self adds the current object alongside whatever the other relations
                        // reach, so self or friends returns the object and its friends.
                        newResultSet.put(obj.getUrl(), obj);
                        continue; // go to the next traversal
                    }
                    // Every relation other than self is followed from each object of the current
                    // result set; the URL-keyed map keeps the repeats this produces from adding
                    // duplicates.
                    for (FFModel ffo : resultSet) {
                        // Only the part of relName before the first '.' is checked against
                        // grab-bag names, so tags.x matches a grab bag called tags, while alias
                        // matching uses the whole name. The full name, dots included, is what
                        // grabBagGetAll receives.
                        ObjectType objectType = ffo.getObjectType();
                        // relName may name a grab bag (optionally followed by '.' and more), an alias, a reference,
                        // a BLOB, or createdBy / updatedBy
                        if (objectType.hasGrabBagNamed(relName.split(Pattern.quote("."))[0]) ||
                                objectType.hasAliasFor(relName)) {
                            if (NoServerLoggerWrapper.isTrace()) {
                                NoServerLoggerWrapper.trace(CLASS_NAME, "Adding grab bag items for " + relName + " of " + ffo.getUrl() + " to result");
                            }
                            // relQuery, the text after the relation name, is passed on so the grab
                            // bag can filter its own items; it is null when the name had no
                            // parentheses.
                            for (FFGrabBagItem grabBagItem : grabBagGetAll(ffo, relName, relQuery)) {
                                if (NoServerLoggerWrapper.isTrace()) {
                                    NoServerLoggerWrapper.trace(CLASS_NAME, "Retrieving sub-resources " + relName + " for " + ffo.getUrl() + " - Found grab bag item " + grabBagItem);
                                }
                                String grabBagItemUrl = grabBagItem.getFfUrl();
                                if (NoServerLoggerWrapper.isTrace()) {
                                    NoServerLoggerWrapper.trace(CLASS_NAME, "Adding collection item " + grabBagItemUrl + " to result");
                                }
                                try {
                                    FFModel instanceFromFFUrl = getInstanceFromFFUrl(grabBagItemUrl);
                                    if (instanceFromFFUrl == null) {
                                        // the item could not be found, so remove it and its back reference
                                        // from the grab bag
                                        FFModel pseudoItem = null;
                                        String json = null;
                                        try {
                                            // The item URL may lack the prefix, and
                                            // parseCollectionAndGuid is given the prefixed form.
                                            if (!grabBagItemUrl.startsWith("/ff/resources")) {
                                                grabBagItemUrl = "/ff/resources" + grabBagItemUrl;
                                            }
                                            RequestUriParser.Parsed parsed = RequestUriParser.parseCollectionAndGuid(grabBagItemUrl);
                                            // The pseudo item carries only guid and collection,
                                            // enough for deriveFfUrl to give it a URL for the two
                                            // removals: the item from this grab bag, and this
                                            // owner from the item's BackReferences under the
                                            // relation name.
                                            json = "{guid:\"" + parsed.getGuid() + "\"," + FFModel.KEY_RESOURCE_LOCATION +
                                                    ":\"" + parsed.getCollectionName() + "\"}";
                                            pseudoItem = FFModel.fromJSON(json);
                                            pseudoItem.deriveFfUrl();
                                            MainAppDataService.getInstance().grabBagRemove(ffo, relName, pseudoItem, null);
                                            MainAppDataService.getInstance().grabBagRemove(pseudoItem, "BackReferences",
                                                                                           ffo, relName);
                                        } catch (Throwable t) {
                                            // Cleanup is best effort: any failure, Errors
                                            // included, is only logged, and the traversal goes on
                                            // without the item.
                                            NoServerLoggerWrapper.warn(CLASS_NAME, "Failed to clean up grab bag for nonexistent item " +
                                                    grabBagItemUrl + " : " + t.toString());
                                        }
                                        continue; // to the next grab bag item
                                    }
                                    if (!newResultSet.containsKey(instanceFromFFUrl.getUrl())) {
                                        newResultSet.put(instanceFromFFUrl.getUrl(), instanceFromFFUrl);
                                    }
                                } catch (FFHttpExceptionForbidden ffhef) {
                                    // we do nothing, and pretend this grab bag item is not there
                                    if (NoServerLoggerWrapper.isTrace()) {
                                        NoServerLoggerWrapper.trace(CLASS_NAME,
                                                grabBagItemUrl + " was forbidden to us while traversing from " +
                                                        ffo.getUrl() + " to grabbag " + relName +
                                                        " - but that's OK");
                                    }
                                }
                            }
                        } else if (objectType.hasReferenceNamed(relName)) {
                            try {
                                // getReferredObject resolves ffo's named reference through this
                                // service; a null result adds nothing.
                                FFModel referredObject = ffo.getReferredObject(relName, this);
                                if (referredObject != null && !newResultSet.containsKey(referredObject.getUrl())) {
                                    newResultSet.put(referredObject.getUrl(), referredObject);
                                }
                            } catch (FFHttpExceptionForbidden ffhef) {
                                // we do nothing
                                if (NoServerLoggerWrapper.isTrace()) {
                                    NoServerLoggerWrapper.trace(CLASS_NAME,
                                            relName + " was forbidden to us while traversing from " +
                                                    ffo.getUrl() + " to reference " + relName + " - but that's OK");
                                }
                            }
                        } else if (objectType.hasBlobNamed(relName)) {
                            try {
                                // we can only pass through a blob if we have only one in the resultSet
                                if (resultSet.size() != 1) {
                                    // A BLOB can be reached only when exactly one object is
                                    // current, such as a guid root or a query with a single match;
                                    // with several, the request fails as bad.
                                    throw new FFHttpExceptionBadRequest("May only retrieve BLOBs one at a time");
                                }
                                // A Forbidden error on reading the BLOB is swallowed below, and
                                // the walk then goes on as though this relation reached nothing.
                                FFBlob blob = ffo.getReferredBlob(relName, this);
                                if (blob == null) {
                                    throw new FFHttpExceptionNotFound("No BLOB found at " + ffo.getUrl() + "/" + relName);
                                }
                                return new BlobOrList(blob); // short circuit now
                            } catch (FFHttpExceptionForbidden ffhef) {
                                // we do nothing
                                if (NoServerLoggerWrapper.isTrace()) {
                                    NoServerLoggerWrapper.trace(CLASS_NAME,
                                            relName + " was forbidden to us while traversing from " +
                                                    ffo.getUrl() + " to reference " + relName + " - but that's OK");
                                }
                            }

                        } else if (relName.equals("createdBy")) {
                            // createdBy and updatedBy are resolved as users in the FFUser
                            // collection by the stored id; these names match only in exact case,
                            // unlike self.
                            String ffUrl = "/FFUser/" + ffo.getCreatedBy();
                            try {
                                FFModel user = getInstanceFromFFUrl(ffUrl);
                                if (user != null && !newResultSet.containsKey(user.getUrl())) {
                                    newResultSet.put(user.getUrl(), user);
                                }
                            } catch (FFHttpExceptionForbidden ffhef) {
                                // we do nothing
                                if (NoServerLoggerWrapper.isTrace()) {
                                    NoServerLoggerWrapper.trace(CLASS_NAME,
                                            ffUrl + " was forbidden to us while traversing from " +
                                                    ffo.getUrl() + " to " + relName + " - but that's OK");
                                }
                            }
                        } else if (relName.equals("updatedBy")) {
                            String ffUrl = "/FFUser/" + ffo.getUpdatedBy();
                            try {
                                FFModel user = getInstanceFromFFUrl(ffUrl);
                                if (user != null && !newResultSet.containsKey(user.getUrl())) {
                                    newResultSet.put(user.getUrl(), user);
                                }
                            } catch (FFHttpExceptionForbidden ffhef) {
                                // we do nothing
                                if (NoServerLoggerWrapper.isTrace()) {
                                    NoServerLoggerWrapper.trace(CLASS_NAME,
                                            ffUrl + " was forbidden to us while traversing from " +
                                                    ffo.getUrl() + " to " + relName + " - but that's OK");
                                }
                            }
                        }
                    }
                }
            }
            // The objects reached by this traversal become the current set, in first-reached
            // order.
            resultSet = new ArrayList<FFModel>(newResultSet.values());
            // the fragment after a traversal is a query filtering the traversal's results
            i++;
            if (i < queryFrags.size()) { // i.e. there's another query to run after the traversal we've just processed
                String queryFrag = queryFrags.get(i);
                if (queryFrag.trim().length() == 0) { continue; } // an empty query filters nothing
                // runQuery receives the objects keyed by URL and returns those that match; the
                // list order then follows the returned collection, not the traversal order.
                Map<String, FFModel> objectsMap = new HashMap<String, FFModel>();
                for (FFModel tempObj : resultSet) { objectsMap.put(tempObj.getUrl(), tempObj); }
                resultSet = new ArrayList<FFModel>(runQuery(getTree(queryFrag), objectsMap));
            }
        }
        // The list may be empty when a traversal or filter reaches nothing.
        return new BlobOrList(resultSet);
    }

    /**
     * Splits a traversal fragment into relation names and their optional queries, keyed by name in
     * order of appearance. The fragment is URL-decoded, then split on " or " in any case, but only
     * at parenthesis depth zero, so an or inside a query stays with it. Each part is then cut at
     * its first '(' into name and query. For example, friends(a eq 1 or b eq 2) OR self gives
     * {friends: "(a eq 1 or b eq 2)", self: null}. A repeated name keeps only its last query.
     */
    public static Map<String, String> extractRelNamesAndQueriesFromUriFragment(String queryFrag) {
        String decodedFrag = URLDecoder.decode(queryFrag.replace("+", "%2B")); // each + stays a plus, as in getTree
        List<String> relNamesPlusQueriesSplit = new ArrayList<String>(); // splits on " or " outside the queries, each part is <name><queryText>
        int depth = 0, partStart = 0;
        for (int i = 0; i < decodedFrag.length(); i++) {
            // With unbalanced parentheses the depth stays non-zero after the imbalance, and later
            // separators are not split.
            depth += (decodedFrag.charAt(i) == '(') ? 1 : (decodedFrag.charAt(i) == ')') ? -1 : 0;
            if (depth == 0 && decodedFrag.regionMatches(true, i, " or ", 0, 4)) {
                relNamesPlusQueriesSplit.add(decodedFrag.substring(partStart, i));
                // Skips the four characters of the separator, so the next part starts right after
                // it.
                partStart = i + 4;
            }
        }
        // The last part, or the whole fragment when no separator was found, is always added, so
        // the list is never empty.
        relNamesPlusQueriesSplit.add(decodedFrag.substring(partStart));
        Map<String, String> relNamesPlusQueries = new LinkedHashMap<String, String>();
        for (String relNamePlusQuery : relNamesPlusQueriesSplit) {
            String relName = relNamePlusQuery;
            String relQuery = null;
            int leftParenthesisIndex = relNamePlusQuery.indexOf('(');
            if (leftParenthesisIndex != -1) { // a query follows the relationship ref or grab-bag name
                relName = relNamePlusQuery.substring(0, leftParenthesisIndex);
                relQuery = relNamePlusQuery.substring(leftParenthesisIndex);
            }
            relNamesPlusQueries.put(relName, relQuery);
        }
        return relNamesPlusQueries;
    }

    /**
     * Parses query text from a URI fragment into an ANTLR tree whose root comes from the
     * orCondition rule. Empty parentheses, raw or encoded, become the match-all query (guid ne
     * ''). Any failure in lexing or parsing, Errors included, is rethrown as a bad request that
     * carries the decoded query text.
     */
    public static Tree getTree(String requestUriFragment) throws FFHttpExceptionBadRequest {
        if (requestUriFragment.equals("()") || requestUriFragment.equals("%28%29")) {
            requestUriFragment = "(guid ne '')";
        }
        // + would be decoded as a blank; each + is replaced by %2B so that it is read literally as a plus,
        // e.g. in dates. Blanks can be written as pure blanks, or %20 if need be

        requestUriFragment = requestUriFragment.replace("+", "%2B");
        String queryOrGuidFrag = URLDecoder.decode(requestUriFragment);
        try {
            CommonTokenStream tokenStream = new CommonTokenStream(new FFRQLLexer(new ANTLRReaderStream(new StringReader(queryOrGuidFrag))));
            FFRQLParser antlrParser = new FFRQLParser(tokenStream);
            Tree tree = (Tree) antlrParser.orCondition().getTree();
            // Logs the tree one node per line, only when trace logging is on.
            printTree(tree, 0, false);
            return tree;
        } catch (Throwable t) {
            throw new FFHttpExceptionBadRequest("Query [" + queryOrGuidFrag + "] failed: " + t.toString(), t);
        }
    }

    /**
     * Returns the evaluator for the node's text only if the node has at most maxNumberChildren
     * children and the evaluator's runtime class is exactly aClass, with subclasses not counting.
     * Otherwise it returns null, letting the callers try the next allowed form.
     */
    private static ExpressionEvaluator getValidEvaluator(Tree expr,
                                                         int maxNumberChildren,
                                                         Class<?> aClass) {
        if (expr.getChildCount() > maxNumberChildren) { return null; }
        ExpressionEvaluator evaluator = ExpressionEvaluator.getEvaluatorForExpression(expr.getText());
        if (evaluator.getClass() == aClass) { return evaluator; }
        return null;
    }

    /**
     * NOTE: will return null if this piece of the Query cannot be resolved to a database predicate
     * and must then be deferred to the application layer.
     *
     * @return an IPredicate object or null
     */
    public static IPredicate toIPredicate(IQueryType type,
                                          Tree lhs,
                                          Tree rhs1,
                                          Tree rhs2) throws QueryException {
        // These three are required for every type; rhs2 is checked per type below.
        if (type == null || lhs == null || rhs1 == null) {
            throw new IllegalArgumentException("type, lhs and rhs1 may not be null");
        }
        switch (type) {
            case and:
            case or:
            case not:
                // Logical operators are combined by toIQuery; passing one here is an argument
                // error.
                throw new IllegalArgumentException("toIPredicate: type may not be " + type);

            case eq:
            case ne:
            case lt:
            case lte:
            case gt:
            case gte:
            case contains:
            case contains_any:
            case contains_all:
            case starts_with:
            {
                if (rhs2 != null) { throw new IllegalArgumentException("toIPredicate: rhs2 must be null for type " + type); }
                ExpressionEvaluator lhsEvaluator = getValidEvaluator(lhs, 0, ExpressionEvaluator.IVAR.class); // lhs must be a single expression string
                // Failing a plain field, the left side may be a DISTANCE node with up to two
                // children, read below as field name and geo location.
                if (lhsEvaluator == null) { lhsEvaluator = getValidEvaluator(lhs, 2, ExpressionEvaluator.DISTANCE.class); }
                // Any other left side, such as a computed expression, cannot be handed to the
                // database, so null defers this clause to the application.
                if (lhsEvaluator == null) { return null; }

                // The right side must be a constant form: a literal, a DATE_ADD with up to three
                // children, or a DATE_ROUND with up to two.
                ExpressionEvaluator rhs1Evaluator = getValidEvaluator(rhs1, 0, ExpressionEvaluator.LITERAL.class);
                if (rhs1Evaluator == null) { rhs1Evaluator = getValidEvaluator(rhs1, 3, ExpressionEvaluator.DATE_ADD.class); }
                if (rhs1Evaluator == null) { rhs1Evaluator = getValidEvaluator(rhs1, 2, ExpressionEvaluator.DATE_ROUND.class); }
                if (rhs1Evaluator == null) { return null; }
                if (lhsEvaluator instanceof ExpressionEvaluator.DISTANCE) {
                    // For distance, the predicate takes the field from the first child, the origin
                    // from the second, and the right side as a literal parsed from its text rather
                    // than evaluated.
                    return new IPredicate(type, lhs.getChild(0).getText(),
                                          ExpressionEvaluator.DISTANCE.getGeoLocationFromTree(lhs.getChild(1)),
                                          ExpressionEvaluator.getLiteral(rhs1.getText()),
                                          null);
                }
                // The right side is evaluated with null contexts, so the database receives the
                // computed value, such as a date from DATE_ADD, instead of the expression.
                return new IPredicate(type, lhs.getText(), rhs1Evaluator.evaluate(null, null, rhs1), null);
            }
            // Applies the same rules as above to both bounds; a bound that is not a constant form
            // defers the whole clause.
            case between: {
                if (rhs2 == null) { throw new IllegalArgumentException("toIPredicate: rhs2 may not be null for type " + type); }
                ExpressionEvaluator lhsEvaluator = getValidEvaluator(lhs, 0, ExpressionEvaluator.IVAR.class); // lhs must be a single expression string
                if (lhsEvaluator == null) { lhsEvaluator = getValidEvaluator(lhs, 2, ExpressionEvaluator.DISTANCE.class); }
                if (lhsEvaluator == null) { return null; }
                ExpressionEvaluator rhs1Evaluator = getValidEvaluator(rhs1, 0, ExpressionEvaluator.LITERAL.class);
                if (rhs1Evaluator == null) { rhs1Evaluator = getValidEvaluator(rhs1, 3, ExpressionEvaluator.DATE_ADD.class); }
                if (rhs1Evaluator == null) { rhs1Evaluator = getValidEvaluator(rhs1, 2, ExpressionEvaluator.DATE_ROUND.class); }
                if (rhs1Evaluator == null) { return null; }
                ExpressionEvaluator rhs2Evaluator = getValidEvaluator(rhs2, 0, ExpressionEvaluator.LITERAL.class);
                if (rhs2Evaluator == null) { rhs2Evaluator = getValidEvaluator(rhs2, 3, ExpressionEvaluator.DATE_ADD.class); }
                if (rhs2Evaluator == null) { rhs2Evaluator = getValidEvaluator(rhs2, 2, ExpressionEvaluator.DATE_ROUND.class); }
                if (rhs2Evaluator == null) { return null; }
                if (lhsEvaluator instanceof ExpressionEvaluator.DISTANCE) {
                    return new IPredicate(type, lhs.getChild(0).getText(),
                                          ExpressionEvaluator.DISTANCE.getGeoLocationFromTree(lhs.getChild(1)),
                                          ExpressionEvaluator.getLiteral(rhs1.getText()),
                                          ExpressionEvaluator.getLiteral(rhs2.getText()));
                }
                return new IPredicate(type, lhs.getText(), rhs1Evaluator.evaluate(null, null, rhs1),
                                      rhs2Evaluator.evaluate(null, null, rhs2));
            }
            case matches:
                // matches always goes to the application, and a warning is logged whatever the log
                // level.
                NoServerLoggerWrapper.forceWarn(CLASS_NAME, "found 'matches' operator - not passing to database query, will iterate in app");
                return null;
            default:
                throw new IllegalArgumentException("Un-handled type " + type);
        }
    }

    /**
     * Converts a Tree into an IQuery.
     *
     * @param tree an AST
     * @return the IQuery, or null if no part of the tree can be passed to the database
     */
    public static IQuery toIQuery(Tree tree) throws QueryException {
        // A null tree yields null, the same result as a clause that cannot be passed down.
        if (tree == null) { return null; }
        String nodeType = tree.getText();
        // The node text must equal an IQueryType constant name; valueOf throws
        // IllegalArgumentException for anything else.
        IQueryType queryType = IQueryType.valueOf(nodeType);
        switch (queryType) {
            case and:
            case or: {
                if (tree.getChildCount() != 2) { throw new IllegalArgumentException("Query type " + queryType + " must have exactly two children"); }
                // Since this method returns null if a clause cannot be resolved before passing to the database,
                // a null clause is dropped and the other clause is returned on its own (for "and" only: dropping a
                // clause of an "or", or anything under a "not", would narrow the result, so those are left to the app).
                IQuery subQuery1 = toIQuery(tree.getChild(0));
                IQuery subQuery2 = toIQuery(tree.getChild(1));
                if (subQuery1 == null || subQuery2 == null) {
                    // For example, and(eq age 3, matches name 'x') pushes down only eq age 3,
                    // whereas the same pair under or gives null.
                    if (queryType == IQueryType.or || (subQuery1 == null && subQuery2 == null)) { return null; }
                    if (subQuery1 != null) { return subQuery1; }
                    if (subQuery2 != null) { return subQuery2; }
                    throw new IllegalStateException("Bad query. Bad, bad query.");
                }
                List<IQuery> subQueries = new ArrayList<IQuery>();
                subQueries.add(subQuery1);
                subQueries.add(subQuery2);
                return new IQuery(queryType, subQueries);
            }
            case not: {
                if (tree.getChildCount() != 1) { throw new IllegalArgumentException("Query type " + queryType + " must have exactly one child"); }
                IQuery subQuery1 = toIQuery(tree.getChild(0));
                // The child must both convert and lose no clause on the way. not(and(eq a 1,
                // matches b 'x')) converts its child to just eq a 1, so the whole not stays in the
                // application.
                if (subQuery1 == null || !isWhollyPushedDown(tree.getChild(0))) { return null; }
                List<IQuery> subQueries = new ArrayList<IQuery>();
                subQueries.add(subQuery1);
                return new IQuery(queryType, subQueries);
            }
            case eq:
            case ne:
            case lt:
            case lte:
            case gt:
            case gte:
            case contains:
            case contains_any:
            case contains_all:
            case starts_with:
            case matches:
                if (tree.getChildCount() != 2) { throw new IllegalArgumentException("Query type " + queryType + " must have exactly two children"); }
                // Comparison nodes have the field and one operand as children; matches also
                // arrives here and becomes null through toIPredicate.
                return constructIPredicateThenIQuery(tree, queryType);
            case between:
                // between has the field and both bounds as its three children.
                if (tree.getChildCount() != 3) { throw new IllegalArgumentException("Query type " + queryType + " must have exactly three children"); }
                return constructIPredicateThenIQuery(tree, queryType);
            default:
                throw new IllegalArgumentException("AppDataService.toIQuery : Un-handled queryType " + queryType);
        }
    }

    // true if no clause of the tree is dropped by toIQuery, so that its negation may be passed to the database too
    private static boolean isWhollyPushedDown(Tree tree) throws QueryException {
        // Leaves are checked by converting them; and, or and not nodes are true only when every
        // child is, so nested logical nodes are checked at every level.
        if (!tree.getText().matches("and|or|not")) { return toIQuery(tree) != null; }
        for (int i = 0; i < tree.getChildCount(); i++) {
            if (!isWhollyPushedDown(tree.getChild(i))) { return false; }
        }
        return true;
    }

    /**
     * Passes the third child only for three-child nodes such as between, and wraps a non-null
     * predicate as a leaf IQuery.
     */
    private static IQuery constructIPredicateThenIQuery(Tree tree,
                                                        IQueryType queryType) throws QueryException {
        IPredicate predicate = toIPredicate(queryType, tree.getChild(0), tree.getChild(1),
                                            (tree.getChildCount() == 3 ? tree.getChild(2) : null));
        if (predicate == null) { return null; }
        return new IQuery(predicate);
    }


    /**
     * Logs the tree starting at indentation depth 1, and only when trace logging is enabled.
     */
    public void verifyTree(Tree tree) {
        printTree(tree, 1, false);
    }

    /**
     * Example: eq with children age and 3 gives "eq   age   3" without newlines, and "\neq\n
     * age\n   3\n" with them.
     */
    public static String treeToString(Tree t, boolean appendNewLines) {
        StringBuilder sb = new StringBuilder();
        if (appendNewLines) { sb.append('\n'); }
        treeToString(t, sb, 0, appendNewLines);
        return sb.toString();
    }

    /**
     * Appends nodes in pre-order, each parent before its children, with three spaces per depth
     * level before the text; a null node adds nothing.
     */
    private static void treeToString(Tree t,
                                     StringBuilder sb,
                                     int depth,
                                     boolean appendNewLines) {
        if (t == null) { return; }
        for (int i = 0; i < depth; i++) {
            sb.append("   ");
        }
        sb.append(t.getText());
        if (appendNewLines) { sb.append('\n'); }
        for (int i = 0; i < t.getChildCount(); i++) {
            treeToString(t.getChild(i), sb, depth + 1, appendNewLines);
        }
    }

    /**
     * With debug set, each node is logged at info level whatever the configuration. Otherwise
     * nodes are logged at trace level, and nothing is built when trace is off. Each node gets one
     * log line, indented three spaces per level.
     */
    public static void printTree(Tree t,
                                 int depth,
                                 boolean debug) {
        if (t == null) return;
        if (!debug && !NoServerLoggerWrapper.isTrace()) { return; }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            sb.append("   ");
        }
        sb.append(t.getText());
        if (debug) {
            NoServerLoggerWrapper.forceInfo(CLASS_NAME, sb.toString());
        } else {
            NoServerLoggerWrapper.trace(CLASS_NAME, sb.toString());
        }
        for (int i = 0; i < t.getChildCount(); i++) {
            printTree(t.getChild(i), depth + 1, debug);
        }
    }

    // may either be prefixed with ff/resources or not, just add ff/resources 'if needed'
    public static String ensurePrefixedResourcesUri(String uri) {
        // Examples: people/abc becomes /ff/resources/people/abc, and /ff/resources/people/abc is
        // returned unchanged; the slash is added first so the prefix check sees it.
        if (!uri.startsWith("/")) { uri = "/" + uri; }
        if (!uri.startsWith("/ff/resources")) {
            uri = "/ff/resources" + uri;
        }
        return uri;
    }

    /**
     * Returns a FFModel object given its ffUrl, including the base collection. The url may or may not be
     * prefixed with "/ff/resources".
     *
     * @param ffUrl the ffUrl of the object
     * @return a model object or null
     * @throws FFHttpExceptionNotFound if no collection is found for the url
     * @throws FFSSException           if a ServiceException occurs
     */
    public final FFModel getInstanceFromFFUrl(String ffUrl) throws FFHttpExceptionNotFound,
                                                                   FFHttpExceptionInternalServerError,
                                                                   FFHttpExceptionBadRequest, FFHttpExceptionForbidden,
                                                                   FFHttpExceptionJavascriptError {
        try {
            // A null URL yields null rather than an error.
            if (ffUrl == null) { return null; }
            if (NoServerLoggerWrapper.isTrace()) {
                NoServerLoggerWrapper.trace(CLASS_NAME, "getInstanceFromUrl(" + ffUrl + ")");
            }
            if (!ffUrl.startsWith("/")) { ffUrl = "/" + ffUrl; }
            // Every occurrence of /ff/resources is removed, not only a leading one, so the
            // unprefixed parser receives a form like /people/abc.
            if (ffUrl.contains("/ff/resources")) { ffUrl = ffUrl.replace("/ff/resources", ""); }
            RequestUriParser rup = RequestUriParser.getUnPrefixedUriParser(ffUrl);
            ResourceCollection dr = rup.getDataResource();
            if (dr == null) {
                throw new FFHttpExceptionNotFound("No collection found for url " + ffUrl);
            }
            String resourceLocation = dr.getCollectionName();
            // The fragment after the collection is taken as the guid.
            String guid = rup.getNextFragment();
            if (NoServerLoggerWrapper.isTrace()) {
                NoServerLoggerWrapper.trace(CLASS_NAME, "getInstanceFromUrl(" + ffUrl + ") - found resourceLocation " + resourceLocation + " guid " + guid);
            }
            return getInstance(resourceLocation, guid);
        } catch (ServiceException e) {
            // FFSSException is not in the throws clause, so it leaves this method unchecked, with
            // the ServiceException as its cause.
            throw new FFSSException(e.getMessage(), e);
        }
    }

    /**
     * Collection name and guid joined by a slash, as in people/abc; unlike the grab-bag keys, no
     * leading slash is added.
     */
    public final String getACLKey(FFModel obj) {
        return obj.getResourceLocation() + "/" + obj.getGuid();
    }

    /**
     * Takes the last two path segments as collection and guid, so prefixed and unprefixed URLs
     * give the same key: /ff/resources/people/abc and /people/abc both give /people/abc/friends
     * for friends. A URL with fewer than two segments fails inside the try and is rethrown as
     * IllegalArgumentException after its stack trace is logged.
     */
    private String getGrabBagKey(String ffUrl, String gbName) {
        String guid = null;
        String resourceLocation = null;
        String[] split = null;
        try {
            split = ffUrl.split("/");
            guid = split[split.length - 1];
            resourceLocation = split[split.length - 2];
        } catch (Throwable t) {
            NoServerLoggerWrapper.logStackTrace(t);
            throw new IllegalArgumentException("Exception while parsing " + ffUrl + " : split into " + split);
        }
        return getGrabBagKey(resourceLocation, guid, gbName);
    }

    private String getGrabBagKey(String resourceLocation,
                                 String guid,
                                 String gbName) {
        // Ensures exactly one leading slash whether or not the collection name has one, giving
        // /collection/guid/gbName.
        if (resourceLocation.startsWith("/")) { return resourceLocation + "/" + guid + "/" + gbName; }
        return "/" + resourceLocation + "/" + guid + "/" + gbName;
    }

    /**
     * Key for a model's grab bag, built from its stored collection name and guid.
     */
    public final String getGrabBagKey(FFModel obj, String gbName) {
        return getGrabBagKey(obj.getResourceLocation(), obj.getGuid(), gbName);
    }

    /**
     * The owner's grab-bag key is followed directly by the item's URL and then by /refName when
     * the ref has a name, so the same item under two reference names gets two keys.
     */
    public final String getGrabBagItemKey(FFModel.FFModelRef ref, String gbName, FFModel model) {
        String first = getGrabBagKey(ref.getRefUrl(), gbName);
        return first + model.getUrl() + (ref.getRefName() == null ? "" : "/" + ref.getRefName());
    }

    /**
     * Same layout for a model owner: grab-bag key, then the item URL, then /refName when refName
     * is not null.
     */
    public final String getGrabBagItemKey(FFModel obj, String gbName, FFModel itemObj, String refName) {
        String first = getGrabBagKey(obj, gbName);
        return first + itemObj.getUrl() + (refName == null ? "" : "/" + refName);
    }
}
