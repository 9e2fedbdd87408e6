/*
 * Serves create, read, update and delete requests for data collections, choosing the work by HTTP
 * method. privateExecute first applies the access rules (anonymous and inactive-user rules for
 * GET; login, a user record and an active account for every other method), then hands off to
 * doGet, doPost, doPut or doDelete. Each handler parses the request URI with RequestUriParser and
 * wraps MainAppDataService in validating, eventing and secure layers. It then does the work and
 * writes the response code, headers and an ActionResult map into the shared action context. GET
 * handles paging, sorting, field selection, reference and grab bag depth, ETag 304 replies, BLOB
 * bodies and live queries; POST and PUT also keep grab bag membership paired with reciprocal
 * BackReferences entries.
 */
package com.zenlafen.noserver.actions;

import com.zenlafen.core.common.interfaces.IActionContext;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.service.ActionResult;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.UUIDUtil;
import com.zenlafen.core.nio.protocol.http.HttpResponseHeader;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionConflict;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionMethodNotHandled;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotImplemented;
import com.zenlafen.noserver.exceptions.FFHttpExceptionUnauthorized;
import com.zenlafen.noserver.exceptions.FFHttpExceptionUnsupportedMediaType;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AbstractMetadata;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.metadata.MemberMetaData;
import com.zenlafen.noserver.metadata.ObjectType;
import com.zenlafen.noserver.metadata.ResourceCollection;
import com.zenlafen.noserver.models.FFACL;
import com.zenlafen.noserver.models.FFBlob;
import com.zenlafen.noserver.models.FFGrabBagItem;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.service.AppDataService;
import com.zenlafen.noserver.service.EventingAppDataService;
import com.zenlafen.noserver.service.LiveQueryManager;
import com.zenlafen.noserver.service.MainAppDataService;
import com.zenlafen.noserver.service.SecureAppDataService;
import com.zenlafen.noserver.service.ValidatingAppDataService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Has no instance fields of its own; all per-request state is read from and written to
 * getContext() or kept in locals, and every request enters through privateExecute.
 */
public class Crud extends AbstractAction.DoesNotRequireHttps {

    /**
     * Used as the category argument of every NoServerLoggerWrapper call in this class.
     */
    private static final String CLASS_NAME = Crud.class.getName();


    /**
     * Query-string keys read from getContext().getRequestParameters(). The sort value goes to
     * SortParam.split, and fields limits the members returned. Count and start page the result and
     * must be supplied together (see CountParams).
     */
    public static final String PARAM_SORT = "sort";
    public static final String PARAM_FIELDS = "fields";
    public static final String PARAM_COUNT = "count";
    public static final String PARAM_START = "start";
    /**
     * Number of levels of references and of grab bag items that AppDataService.getReferences
     * follows on a GET; each defaults to 0 when the parameter is absent.
     */
    public static final String PARAM_DEPTH_REF = "depthRef";
    public static final String PARAM_DEPTH_GB = "depthGb";

    /**
     * Access checks come before any data access. GET has its own rules and the URI pattern filter,
     * while every other method needs an authenticated, active user. Method names are compared
     * without regard to case, so "get" and "GET" take the same path.
     */
    @Override
    protected void privateExecute(Map httpReq)
            throws FFHttpExceptionNotFound, FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, FFHttpExceptionBadRequest,
            ServiceException, FFHttpExceptionUnauthorized, FFHttpExceptionMethodNotHandled, FFHttpExceptionConflict, FFHttpExceptionUnsupportedMediaType,
            FFHttpExceptionNotImplemented, FFHttpExceptionJavascriptError, NoSuchAlgorithmException, UnsupportedEncodingException {

        // Written before dispatch as the defaults; handlers add their own code or headers
        // afterwards, such as 201 for a POST, 304 for a matching ETag, or a BLOB's Content-Type.
        getContext().addResponseCode(HTTP_CODE_200);
        getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);

        if (getContext().getMethod().equalsIgnoreCase("GET")) {
            // An anonymous GET is refused unless AllowAnonymousGets is on; a logged-in but
            // inactive user is refused unless AllowInactiveGets is on. Both give 403.
            if (!isLoggedIn() && !AppConfig.getInstance().isAllowAnonymousGets()) {
                throw new FFHttpExceptionForbidden("Anonymous GETs are not permitted");
            } else if (isLoggedIn() && !getLoggedInUser().isActive() && !AppConfig.getInstance().isAllowInactiveGets()) {
                throw new FFHttpExceptionForbidden("GETs are not permitted by inactive users");
            }
            // The URI filter runs only after the user checks pass, so it never runs for a request
            // already refused above.
            checkAgainstAllowedAndDisallowedPatterns();

            doGet();
        } else if (!isLoggedIn()) {
            throw new FFHttpExceptionUnauthorized("Permission denied - user is not authenticated");
        } else if (getLoggedInUser() == null) {
            throw new FFHttpExceptionInternalServerError("Logged in but can't find user details");
        } else if (!getLoggedInUser().isActive()) {
            throw new FFHttpExceptionForbidden("User account is not active - cannot modify data");
        } else if (getContext().getMethod().equalsIgnoreCase("POST")) {
            doPost(httpReq);
        } else if (getContext().getMethod().equalsIgnoreCase("PUT")) {
            doPut(httpReq);
        } else if (getContext().getMethod().equalsIgnoreCase("DELETE")) {
            doDelete();
        } else {
            throw new FFHttpExceptionMethodNotHandled("HTTP method " + getContext().getMethod() + " not handled");
        }
    }

    /**
     * Applies the allow list first and then the deny list to the raw request URI. An empty allow
     * list lets every URI through the first stage. A URI that matches both lists is still refused,
     * because the deny list is checked afterwards. Only deny-list refusals are logged.
     */
    private void checkAgainstAllowedAndDisallowedPatterns() throws FFHttpExceptionForbidden {
        Collection<Pattern> allowedGetPatterns = AppConfig.getInstance().getAllowedGetPatterns();
        if (allowedGetPatterns.size() > 0) {
            // if patterns are specified, we allow only those patterns
            boolean matchedAllows = false;

            for (Pattern pattern : allowedGetPatterns) {
                // matches() needs the whole URI to match the pattern. For example, the pattern
                // "/resources/public/.*" accepts "/resources/public/a" but not
                // "/x/resources/public/a", and the bare pattern "public" accepts neither.
                if (pattern.matcher(getContext().getRequestUri()).matches()) {
                    matchedAllows = true;
                    break;
                }
            }

            if (!matchedAllows) {
                throw new FFHttpExceptionForbidden("GETs are not permitted to this URI");
            }
        }
        Collection<Pattern> disallowedGetPatterns = AppConfig.getInstance().getDisallowedGetPatterns();
        if (disallowedGetPatterns.size() > 0) {
            for (Pattern pattern : disallowedGetPatterns) {
                if (pattern.matcher(getContext().getRequestUri()).matches()) {
                    NoServerLoggerWrapper.warn(CLASS_NAME, "Disallowed access to " + getContext().getRequestUri() + " because matches pattern " + pattern);
                    throw new FFHttpExceptionForbidden("GETs are not permitted to this URI");
                }
            }
        }
    }

    /**
     * Paging window for a list GET: start is the offset of the first item, count is how many items
     * to return.
     */
    public static class CountParams {
        public int start;
        public int count;

        public CountParams(int start, int count) {
            this.start = start;
            this.count = count;
        }

        /**
         * Returns null when neither parameter is present, which means no paging. Supplying only
         * one of them, a non-integer, count below 1 or start below 0 gives 400. For example,
         * start=20&count=10 gives start 20, count 10; start=5 alone, count=0 or count=abc are each
         * rejected.
         */
        public static CountParams fromRequestParameters(Map requestParameters) throws FFHttpExceptionBadRequest {
            String startParamStr = (String) requestParameters.get(PARAM_START);
            String countParamStr = (String) requestParameters.get(PARAM_COUNT);
            // This test is true when exactly one of the two is present. After it, both are null
            // (no paging) or both are set.
            if ((countParamStr != null && startParamStr == null) || (countParamStr == null && startParamStr != null)) {
                throw new FFHttpExceptionBadRequest("if you supply the '" + PARAM_COUNT + "' parameter, you must also supply the '" + PARAM_START + "' parameter, and vice versa");
            } else if (countParamStr == null) {
                return null;
            }

            try {
                // Values outside the int range also throw NumberFormatException and so become 400
                // as well.
                int countParam = Integer.parseInt(countParamStr);
                int startParam = Integer.parseInt(startParamStr);
                if (countParam < 1 || startParam < 0) {
                    throw new FFHttpExceptionBadRequest("'count' must be >= 1 ; start must be >= 0");
                }

                return new CountParams(startParam, countParam);
            } catch (NumberFormatException e) {
                throw new FFHttpExceptionBadRequest("'count' and 'start' parameters must be valid integers");
            }
        }

        @Override
        public String toString() {
            return "CountParams{" +
                    "start=" + start +
                    ", count=" + count +
                    '}';
        }
    }

    /**
     * Each RewriteGetRequests entry is a regex and a replacement separated by whitespace; entries
     * that do not split into exactly two tokens are skipped. The regex is anchored to the start of
     * the URI, and the {LoggedInUserGuid} placeholder is then filled in. The first entry that
     * changes the URI wins and the rest are not tried. For example, with entry "/me/
     * /users/{LoggedInUserGuid}/" and guid abc, "/me/profile" becomes "/users/abc/profile".
     */
    public static String rewriteUri(String uri, String loggedInUserGuid) {
        if (uri == null) {
            throw new IllegalArgumentException("uri may not be null!");
        }
        List<String> rewriteList = AppConfig.getInstance().getAppConfigParamMultiVal("RewriteGetRequests");
        for (String rewriteItem : rewriteList) {
            String[] rewriteSplit = rewriteItem.split("\\s+");
            if (rewriteSplit.length != 2) {
                continue;
            }
            String find = rewriteSplit[0];
            // Prefixing ^ makes every rule match only at the beginning of the URI, so "/me/" does
            // not rewrite "/x/me/".
            if (!find.startsWith("^")) {
                find = "^" + find;
            }
            String replaceWith = rewriteSplit[1];
            // replaceFirst treats replaceWith as a regex replacement, so $1-style group references
            // work; the placeholder substitution runs on the whole result after that.
            String rewritten = uri.replaceFirst(find, replaceWith).replace("{LoggedInUserGuid}", loggedInUserGuid);
            if (!uri.equals(rewritten)) {
                NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Used " + find + " and rewrote URI " + uri + " to " + rewritten);
                return rewritten;
            }
        }
        return uri;
    }


    /**
     * All request parameters are parsed before any data access, so a malformed value fails with
     * 400 first. The order after that is: collection check, the cheap BLOB 304 shortcut, the fetch
     * using the rewritten URI, then the BLOB or list response. A list response goes through
     * private filtering, the optional live query, references, ETag and field selection.
     */
    private void doGet() throws FFHttpExceptionNotFound, FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, ServiceException, NoSuchAlgorithmException, UnsupportedEncodingException, FFHttpExceptionJavascriptError {
        CountParams countParams = CountParams.fromRequestParameters(getContext().getRequestParameters());
        int depthRef = getDepthRef();
        int depthGb = getDepthGb();
        List<SortParam> sortParams = getSortParams(getContext());

        // Reads go through the validating and eventing layers before the secure layer filters
        // against the logged-in user. doPost and doPut instead place the eventing layer innermost,
        // below the secure one.
        AppDataService secureAds = new ValidatingAppDataService(new EventingAppDataService(
                new SecureAppDataService(
                        MainAppDataService.getInstance(),
                        getLoggedInUser()
                ),
                getLoggedInUser(),
                true
        ));

        RequestUriParser rup = RequestUriParser.getCrudParser(getContext().getRequestUri());
        ResourceCollection collection = rup.getDataResource();
        // An unknown collection and a private one both give the same 404, so private collections
        // cannot be told apart from missing ones.
        if (collection == null || collection.isPrivate()) {
            throw new FFHttpExceptionNotFound("No resources found at " + getContext().getRequestUri());
        }

        // Runs before the fetch so that a matching If-None-Match on a BLOB sub-resource can be
        // answered without loading the BLOB. It advances rup past one fragment, and rup is not
        // read again here.
        if (specificRequestAndServed304(depthRef, depthGb, secureAds, rup)) {
            return;
        }

        // Only the fetch uses the rewritten URI. The collection check, the 304 shortcut, the live
        // query and the response messages all use the original request URI.
        String rewrittenUri = rewriteUri(getContext().getRequestUri(), getLoggedInUserGuid());
        AppDataService.BlobOrList getAllResult = secureAds.getAllFromRequestUri(rewrittenUri, sortParams, countParams);
        if (getAllResult.getType() == AppDataService.BlobOrListType.Blob) {
            doGetReturnBlob(getAllResult);
            return;
        }
        List<FFModel> retrieved = getAllResult.getList();
        // Drops any retrieved object whose own collection is private, even when the requested
        // collection is not private.
        retrieved = filterObjectsFromPrivateCollections(retrieved);

        String liveQueryTopic = null;
        String lq = (String) getContext().getRequestParameters().get("lq");
        // With lq=1, a live query is registered for the fragment after the collection (a query or
        // a guid). A fresh parser is used because rup may already have been advanced. Any failure
        // is only logged, and the GET still succeeds with a null topic. With no such fragment,
        // nothing is registered.
        if ("1".equalsIgnoreCase(lq)) {
            RequestUriParser lqRup = RequestUriParser.getCrudParser(getContext().getRequestUri());
            String queryOrGuidFrag = null;
            if (lqRup.hasMoreFrags()) {
                queryOrGuidFrag = lqRup.getNextFragment();
                try {
                    LiveQueryManager.LiveQuery liveQuery = LiveQueryManager.getInstance().addLiveQuery(getLoggedInUserGuid(), lqRup.getDataResource(), queryOrGuidFrag);
                    liveQueryTopic = liveQuery.liveQueryTopic;
                } catch (Throwable t) {
                    t.printStackTrace();
                    NoServerLoggerWrapper.forceWarn(CLASS_NAME, "Failed to construct LiveQuery : " + t.getMessage());
                }
            }
        }

        // An empty result returns at once, with no ETag header and no reference lookup, but still
        // carries the live query topic.
        if (retrieved.size() == 0) {
            getContext().addResponseObject(new ActionResult(new ArrayList(), "Retrieved 0 resources from " + getContext().getRequestUri(), liveQueryTopic).toMap());
            return;
        }

        // Filled by getReferences as it walks grab bags; the same map is then used for the ETag
        // and sent in the response.
        Map<String, Map<String, LinkedHashSet<String>>> grabBagItems = new HashMap<String, Map<String, LinkedHashSet<String>>>();
        List<FFModel> references = AppDataService.getReferences(secureAds, retrieved, grabBagItems, depthRef, depthGb);
        // An empty reference list becomes null, so the ETag and toListOfMaps receive null rather
        // than an empty list.
        if (references != null && references.size() == 0) references = null;

        // The tag is computed from the retrieved objects, the references, the grab bag items and
        // the user. The ETag header is added even on a 304. If-None-Match is compared as one exact
        // string, and a match gets a 304 with a null body.
        if (AppConfig.getInstance().isETaggingEnabled()) {
            String eTag = FFModel.getETag(retrieved, references, grabBagItems, getLoggedInUser());
            getContext().addResponseHeader(new HttpResponseHeader("ETag", eTag));
            String ifNoneMatch = getContext().getRequestHeader("If-None-Match");
            if (eTag.equals(ifNoneMatch)) {
                if (NoServerLoggerWrapper.isInfo())
                    NoServerLoggerWrapper.info(CLASS_NAME, "Got matching If-None-Match header for " + getContext().getRequestUri() + " : Returning a 304");
                getContext().addResponseCode(HTTP_CODE_304);
                getContext().addResponseObject(null);
                return;
            }
        }

        // Absent fields gives null. Otherwise the value is split on commas, each name is trimmed
        // and blank names are dropped. For example, "name, age,," gives {name, age}. "fields="
        // gives an empty set, not null.
        Set<String> requiredFields = null;
        final String requiredFieldsParam = (String) getContext().getRequestParameters().get(PARAM_FIELDS);
        if (requiredFieldsParam != null) {
            String[] requiredFieldsArray = requiredFieldsParam.split(",");
            requiredFields = new HashSet<String>();
            for (String field : requiredFieldsArray) {
                if (!"".equals(field.trim())) {
                    requiredFields.add(field.trim());
                }
            }
        }

        // The same requiredFields set is applied to both the primary objects and their references.
        getContext().addResponseObject(new ActionResult(FFModel.toListOfMaps(retrieved, getLoggedInUser(), true, requiredFields),
                FFModel.toListOfMaps(references, getLoggedInUser(), true, requiredFields), grabBagItems, "Retrieved " + retrieved.size() + " resources from " + getContext().getRequestUri(), liveQueryTopic).toMap());
    }

    /**
     * Keeps the input order; it builds a new list and leaves the input list unchanged.
     */
    private List<FFModel> filterObjectsFromPrivateCollections(List<FFModel> inList)
            throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {
        List<FFModel> outList = new ArrayList<FFModel>();
        for (FFModel obj : inList) {
            if (!obj.getResourceCollection().isPrivate()) {
                outList.add(obj);
            }
        }
        return outList;
    }

    /**
     * Returns the sort parameters of the request, or null if no sort parameter was supplied.
     */
    public static List<SortParam> getSortParams(IActionContext context)
            throws FFHttpExceptionBadRequest {
        List<SortParam> sortParams = null;

        // The presence of the key alone is enough to call SortParam.split, even with an empty
        // value; only an absent key gives null.
        if (context.getRequestParameters().containsKey(PARAM_SORT)) {
            String sortParam = (String) context.getRequestParameters().get(PARAM_SORT);
            sortParams = SortParam.split(sortParam);
        }

        return sortParams;
    }

    /**
     * Absent gives 0. A value that does not parse gives 400, and negative numbers are accepted as
     * given. For example, depthGb=2 gives 2 and depthGb=x gives 400.
     */
    private int getDepthGb() throws FFHttpExceptionBadRequest {
        int depthGb = 0;

        String depthGbStr = (String) getContext().getRequestParameters().get(PARAM_DEPTH_GB);
        if (depthGbStr != null) {
            try {
                depthGb = Integer.parseInt(depthGbStr);
            } catch (Throwable t) {
                throw new FFHttpExceptionBadRequest("Invalid value " + depthGbStr + " for parameter " + PARAM_DEPTH_GB);
            }
        }

        return depthGb;
    }

    /**
     * Same rules as getDepthGb, applied to depthRef.
     */
    private int getDepthRef() throws FFHttpExceptionBadRequest {
        int depthRef = 0;

        String depthRefStr = (String) getContext().getRequestParameters().get(PARAM_DEPTH_REF);
        if (depthRefStr != null) {
            try {
                depthRef = Integer.parseInt(depthRefStr);
            } catch (Throwable t) {
                throw new FFHttpExceptionBadRequest("Invalid value " + depthRefStr + " for parameter " + PARAM_DEPTH_REF);
            }
        }

        return depthRef;
    }

    /**
     * By the time this runs the BLOB has already been fetched, so a 304 here saves only the
     * transfer, unlike specificRequestAndServed304. Otherwise the whole body is read into memory
     * and sent with its length and MIME type.
     */
    private void doGetReturnBlob(AppDataService.BlobOrList getAllResult) throws FFHttpExceptionInternalServerError {
        FFBlob blob = getAllResult.getBlob();
        if (AppConfig.getInstance().isETaggingEnabled()) {
            String eTag = blob.getETag(getLoggedInUser());
            NoServerLoggerWrapper.trace(CLASS_NAME, "Adding BLOB response ETag header [" + eTag + "]");
            getContext().addResponseHeader(new HttpResponseHeader("ETag", eTag));
            String ifNoneMatch = getContext().getRequestHeader("If-None-Match");
            if (eTag.equals(ifNoneMatch)) {
                if (NoServerLoggerWrapper.isInfo())
                    NoServerLoggerWrapper.info(CLASS_NAME, "Got matching BLOB request If-None-Match header! Returning a 304 but DID fetch the BLOB");
                getContext().addResponseCode(HTTP_CODE_304);
                getContext().addResponseObject(null);
                return;
            }
        }

        try {
            // IStreamWithLength.streamToBytes reads the entire BLOB into a byte array, which
            // becomes the response object in place of a JSON map; an IOException becomes a 500.
            getContext().addResponseObject(IStreamWithLength.streamToBytes(blob.getStreamWithLength()));
        } catch (IOException e) {
            throw new FFHttpExceptionInternalServerError("Failed to get BLOB bytes from stream", e);
        }
        getContext().addResponseHeader(new HttpResponseHeader("Content-Length", Long.toString(blob.getStreamWithLength().getLength())));

        String mimeType = blob.getMimeType();
        // A BLOB stored without a MIME type is sent as generic binary. This Content-Type header is
        // added after the JSON one set in privateExecute.
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        getContext().addResponseHeader(new HttpResponseHeader("Content-Type", mimeType));
    }

    /**
     * Applies only when ETagging is on and the URI names a sub-resource of one object. It loads
     * the object (404 if missing) and looks for a BLOB reference named by the next fragment. If
     * that reference's ETag equals If-None-Match, it writes a 304 and returns true. Any other case
     * returns false and leaves the full GET to proceed.
     */
    private boolean specificRequestAndServed304(int depthRef, int depthGb, AppDataService secureAds, RequestUriParser rup)
            throws FFHttpExceptionNotFound, FFHttpExceptionInternalServerError, ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionJavascriptError {
        if (!AppConfig.getInstance().isETaggingEnabled() || !rup.isSpecificSubResourceRequest()) {
            return false;
        }

        // Parses the request URI again to get the owning object's ffUrl, separately from rup.
        String ffUrl = RequestUriParser.parseCollectionAndGuid(getContext().getRequestUri()).getFfUrl();

        FFModel instance = secureAds.getInstanceFromFFUrl(ffUrl);
        // A missing object gives 404 here, before the general fetch is attempted.
        if (instance == null)
            throw new FFHttpExceptionNotFound(ffUrl + " not found");

        ArrayList<FFModel.FFModelRef> refs = instance.getRefs();
        final String subResourceName = rup.getNextFragment();
        for (FFModel.FFModelRef ref : refs) {
            if (subResourceName.equals(ref.getRefName()) && ref.getRefType() == FFModel.FFModelRefType.FFB) {
                // Built only from the reference's name, MIME type and URL, without reading the
                // BLOB's content.
                FFBlob unloadedBlob = new FFBlob(ref.getRefName(), ref.getRefMimeType(), ref.getRefUrl());
                String eTag = unloadedBlob.getETag(getLoggedInUser());
                String ifNoneMatch = getContext().getRequestHeader("If-None-Match");
                if (eTag.equals(ifNoneMatch)) {
                    if (NoServerLoggerWrapper.isInfo())
                        NoServerLoggerWrapper.info(CLASS_NAME, "Got matching BLOB request If-None-Match header! Returning a 304 without fetching the BLOB");
                    NoServerLoggerWrapper.trace(CLASS_NAME, "Adding BLOB response ETag header [" + eTag + "]");
                    // The ETag header is added only when answering 304. When no match is found,
                    // doGetReturnBlob adds the header later.
                    getContext().addResponseHeader(new HttpResponseHeader("ETag", eTag));
                    getContext().addResponseCode(HTTP_CODE_304);
                    getContext().addResponseObject(null);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The body is required. An upload (a non-null getUri(), which doPut passes to createBlob) is
     * refused because BLOBs are only accepted by PUT. A missing collection is created as LEARNED
     * only if AllowNewCollections is on. With further URI fragments the request is a grab bag add
     * or remove; otherwise a new object is created and 201 is returned with a Location header.
     */
    private void doPost(Map httpReq)
            throws FFHttpExceptionNotFound, FFHttpExceptionInternalServerError, ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, FFHttpExceptionConflict, FFHttpExceptionMethodNotHandled, FFHttpExceptionJavascriptError {
        if (httpReq == null)
            throw new FFHttpExceptionBadRequest("POST requests must have content");

        // BLOBs can only be PUT

        if (getContext().getUri() != null)
            throw new FFHttpExceptionMethodNotHandled("BLOB fields can only be PUT, not POSTed");

        RequestUriParser rup = RequestUriParser.getCrudParser(getContext().getRequestUri());

        ResourceCollection resourceCollection = rup.getDataResource();
        // A private collection gives 404, the same as GET, so a POST cannot reveal that it exists.
        if (resourceCollection != null && resourceCollection.isPrivate()) {
            throw new FFHttpExceptionNotFound("No collection at " + rup.getCurrentFragmentPath());
        }
        if (resourceCollection == null) {
            // create the collection only if new collections are allowed
            if (!AppConfig.getInstance().isAllowNewCollections())
                throw new FFHttpExceptionForbidden("Dynamic creation of new collections is not currently enabled in this application");
            // The new collection is named after the URI path parsed so far and registered as
            // LEARNED metadata.
            resourceCollection = ResourceCollection.getOrCreateResourceCollection(AbstractMetadata.MetadataType.LEARNED, rup.getCurrentFragmentPath());
        }

        // For writes the eventing layer sits innermost, under the secure and validating layers.
        ValidatingAppDataService validatingSecureAppDataService = new ValidatingAppDataService(new SecureAppDataService(
                new EventingAppDataService(
                        MainAppDataService.getInstance(),
                        getLoggedInUser(),
                        true
                ),
                getLoggedInUser()
        ));

        if (rup.hasMoreFrags()) {
            grabBagHandle(httpReq, rup, resourceCollection, validatingSecureAppDataService);
        } else {

            String clazz = (String) httpReq.get("clazz");
            // Missing or blank clazz gives 400; an unknown clazz creates a new LEARNED ObjectType.
            if (FFModel.nullOrBlank(clazz)) {
                throw new FFHttpExceptionBadRequest("A value for the 'clazz' field MUST be supplied");
            }
            ObjectType ot = ObjectType.getOrCreateObjectType(AbstractMetadata.MetadataType.LEARNED, clazz);
            FFModel objToStore = new FFModel(resourceCollection, ot, getLoggedInUserGuid());
            objToStore.updateFromHttpRequestMap(httpReq, true);
            // If the body did not give the object a guid, a URL-safe base64 UUID is generated and
            // the object is flagged as having a generated guid.
            if (FFModel.nullOrBlank(objToStore.getGuid())) {
                objToStore.setGuid(UUIDUtil.getURLSafeBase64UUID());
                objToStore.setGeneratedGuid(true);
            }

            objToStore.setCreatedBy(getLoggedInUserGuid());
            objToStore.setResourceLocation(resourceCollection.getCollectionName());

            Object suppliedGuidObj = httpReq.get("guid");
            String suppliedGuid = suppliedGuidObj == null ? null : suppliedGuidObj.toString();
            // A guid of null, empty, or the string "null" in any case counts as not supplied and
            // keeps the generated one. For example, {"guid":"NULL"} gets a generated guid. A
            // supplied guid that already exists in the collection gives 409. A guid that setGuid
            // rejects gives 400.
            if (httpReq.containsKey("guid") && suppliedGuid != null && suppliedGuid.length() > 0 && !suppliedGuid.equalsIgnoreCase("null")) {
                if (validatingSecureAppDataService.getInstance(resourceCollection.getCollectionName(), suppliedGuid) != null) {
                    throw new FFHttpExceptionConflict("POST to " + resourceCollection.getCollectionName() + " failed: guid " + suppliedGuid + " already exists");
                }
                try {
                    objToStore.setGuid(suppliedGuid);
                    objToStore.setGeneratedGuid(false);
                } catch (IllegalArgumentException e) {
                    throw new FFHttpExceptionBadRequest(e.getMessage());
                }
            }

            // Grab bag names are checked before createInstance, so a reserved or disallowed name
            // stops the POST before the object is stored. New grab bag members added during this
            // check are saved to FFDL even if the create later fails.
            validateGrabBagNamesFromHttpRequest(objToStore, httpReq);

            objToStore = validatingSecureAppDataService.createInstance(objToStore);
            // Runs after createInstance because the stored object is needed for linking; deleteOld
            // is false because a new object has no existing items.
            manageGrabBagItemsFromHttpRequest(objToStore, false, httpReq);

            getContext().addResponseCode(HTTP_CODE_201);
            // Location is the application address followed by the object's URL.
            getContext().addResponseHeader(new HttpResponseHeader("Location", AppLoader.getHttpAppAddress() + objToStore.getUrl()));
            Map objMap = objToStore.getMapForClientResponse(getLoggedInUser());
            // Set to true for the creating user without a permission lookup.
            objMap.put("ffUserCanEdit", true);
            getContext().addResponseObject(new ActionResult(objMap, "Created new resource " + objToStore.getUrl()).toMap());

        }
    }

    /**
     * Has three modes, chosen in this order: a BLOB upload when getUri() is non-null, an ACL
     * replacement when the next fragment is ffACL, or a full object update. The target object must
     * already exist (404 otherwise). getObjToUpdateOrDelete has already moved rup past the guid
     * fragment.
     */
    private void doPut(Map httpBodyData)
            throws FFHttpExceptionNotFound, FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, FFHttpExceptionBadRequest, FFHttpExceptionConflict, ServiceException, FFHttpExceptionJavascriptError {
        RequestUriParser rup = RequestUriParser.getCrudParser(getContext().getRequestUri());

        FFModel oldObj = getObjToUpdateOrDelete(rup);
        if (oldObj == null) {
            // if there's no old object, fail the PUT
            String msg = "Not found: " + getContext().getRequestUri();
            NoServerLoggerWrapper.warn(CLASS_NAME, msg);
            throw new FFHttpExceptionNotFound(msg);
        }

        AppDataService ds = new ValidatingAppDataService(
                new SecureAppDataService(
                        new EventingAppDataService(
                                MainAppDataService.getInstance(),
                                getLoggedInUser(),
                                true
                        ),
                        getLoggedInUser()
                )
        );

        if (getContext().getUri() != null) {
            String blobFieldName = rup.getNextFragment();

            // Reserved names in FFModel.GENERIC_KEYS can never hold a BLOB.
            if (FFModel.GENERIC_KEYS.contains(blobFieldName)) {
                throw new FFHttpExceptionBadRequest("Trying to PUT a BLOB to member " + blobFieldName + " which is a reserved member name");
            }

            ObjectType objectType = oldObj.getObjectType();
            // An unknown member is added to the type as a LEARNED BYTEARRAY member with the
            // request's Content-Type and saved to FFDL, but only when AllowNewMembers is on;
            // otherwise the request gives 400.
            if (!objectType.getFields().containsKey(blobFieldName)) {
                if (!AppConfig.getInstance().isAllowNewMembers()) {
                    String msg = "PUT to " + getContext().getRequestUri() + " failed : Cannot add blob [" + blobFieldName + "] - AllowNewMembers is false";
                    NoServerLoggerWrapper.warn(CLASS_NAME, msg);
                    throw new FFHttpExceptionBadRequest(msg);
                }
                objectType.getFields().put(blobFieldName,
                        new MemberMetaData(
                                AbstractMetadata.MetadataType.LEARNED,
                                blobFieldName,
                                false,
                                MemberMetaData.MemberType.BYTEARRAY,
                                false, null, null,
                                getContext().getRequestHeader("Content-Type")
                        )
                );
                AppConfig.getInstance().saveFFDL("New BLOB member " + blobFieldName + " added to OBJECTTYPE " + objectType.getObjectTypeName(), AppConfig.generateObjectTypeCommand(true, true, objectType));
            }

            MemberMetaData blobMemberDef = objectType.getFields().get(blobFieldName);
            // An existing member can take a BLOB only if it is defined as BYTEARRAY; for example,
            // a STRING member gives 400.
            if (blobMemberDef.getMemberType() != MemberMetaData.MemberType.BYTEARRAY) {
                throw new FFHttpExceptionBadRequest("Trying to PUT a BLOB to member " + blobFieldName + " of objecttype " + objectType.getObjectTypeName() + " but that member is defined as " + blobMemberDef.getMemberType());
            }

            FFModel newObj = FFModel.cloneFromMap(oldObj.getMap());

            // The new BLOB is written before the old one is removed, so a failed upload leaves the
            // existing BLOB in place.
            String blobGuid = ds.createBlob(newObj, getContext().getUri());
            String existingBlobGuid = oldObj.getBlobGuid(blobFieldName);
            if (existingBlobGuid != null) {
                ds.deleteBlob(oldObj, existingBlobGuid); // delete the old blob from the DB to avoid orphaned blobs
            }
            // The old reference is removed before the new one is added, so the object ends up with
            // a single reference under this member name.
            newObj.deleteObjectReference(blobFieldName);
            newObj.addObjectReference(new FFBlob(blobFieldName, getContext().getRequestHeader("Content-Type"), blobGuid));

            newObj = ds.updateInstance(newObj, oldObj);

            getContext().addResponseObject(new ActionResult(newObj.getMapForClientResponse(getLoggedInUser()), "Updated BLOB sub-resource " + blobFieldName + " under " + newObj.getUrl()).toMap());
        } else if (rup.hasMoreFrags()) {
            final String nextFrag = rup.getNextFragment();

            // A non-empty body is parsed into an FFACL and validated before updateACL is called.
            // An empty or missing body passes null to updateACL. The response echoes the body. Any
            // sub-resource other than ffACL gives 400.
            if (nextFrag.equals("ffACL")) {
                if (httpBodyData != null && !httpBodyData.isEmpty()) {
                    FFACL acl = new FFACL(httpBodyData);
                    acl.validate();
                    ds.updateACL(oldObj, acl);
                } else {
                    ds.updateACL(oldObj, null);
                }
                getContext().addResponseObject(new ActionResult(httpBodyData, "Updated ACL for " + oldObj.getUrl()).toMap());
            } else {
                String msg = "Cannot PUT to " + getContext().getRequestUri();
                NoServerLoggerWrapper.warn(CLASS_NAME, msg);
                throw new FFHttpExceptionBadRequest(msg);
            }
        } else {
            // The new object is built from a copy of the old map, so changes to newObj do not
            // touch oldObj, which is passed to updateInstance to compare against.
            FFModel newObj = FFModel.cloneFromMap(new HashMap(oldObj.getMap()));

            if (httpBodyData == null)
                throw new FFHttpExceptionBadRequest("PUT requests must have content");
            String clazz = (String) httpBodyData.get("clazz");
            if (FFModel.nullOrBlank(clazz)) {
                throw new FFHttpExceptionBadRequest("A value for the 'clazz' field MUST be supplied");
            }
            ObjectType.getOrCreateObjectType(AbstractMetadata.MetadataType.LEARNED, clazz);
            // The false here, against true in doPost, selects update behaviour rather than create
            // behaviour in updateFromHttpRequestMap.
            newObj.updateFromHttpRequestMap(httpBodyData, false);
            newObj.setUpdatedBy(getLoggedInUserGuid());
            // PUTs must never change or delete the ACL ...
            newObj.setACL(oldObj.getACL());

            validateGrabBagNamesFromHttpRequest(newObj, httpBodyData);

            // The object is updated before the grab bags, which are then synced with deleteOld
            // true, so items left out of the request are removed.
            newObj = ds.updateInstance(newObj, oldObj);
            manageGrabBagItemsFromHttpRequest(newObj, true, httpBodyData);

            Map objMap = newObj.getMapForClientResponse(getLoggedInUser());
            objMap.put("ffUserCanEdit", true);
            getContext().addResponseObject(new ActionResult(objMap, "Updated resource at " + oldObj.getUrl()).toMap());
        }

    }

    /**
     * ffGbItems maps each grab bag name to a list of item URLs. When it is present, every name is
     * checked, and new grab bags may be added to the type. When it is absent, nothing happens.
     */
    private void validateGrabBagNamesFromHttpRequest(FFModel objToUpdate, Map httpReq) throws FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, ServiceException {
        if (!httpReq.containsKey("ffGbItems")) {
            return; // not updating Grab Bags
        }

        Map<String, List<String>> gbItems = (Map<String, List<String>>) httpReq.get("ffGbItems");
        for (String gbName : gbItems.keySet()) {
            validateGrabBagName(objToUpdate, gbName);
        }
    }

    /**
     * Brings each named grab bag in line with the URL list in the request. With deleteOld true,
     * existing items not in the list are unlinked in both directions, and items still present are
     * dropped from the list so they are not re-added. The remaining URLs are then linked. For
     * example, existing [A,B] with request [B,C] removes A, keeps B and adds C. The request's
     * lists are changed in place.
     */
    private void manageGrabBagItemsFromHttpRequest(FFModel obj, boolean deleteOld, Map httpReq) throws FFHttpExceptionBadRequest,
            FFHttpExceptionInternalServerError, ServiceException, FFHttpExceptionForbidden, FFHttpExceptionJavascriptError, FFHttpExceptionNotFound {
        if (!httpReq.containsKey("ffGbItems")) {
            return; // not updating Grab Bags
        }

        MainAppDataService mads = MainAppDataService.getInstance();
        // Link writes go through validation and eventing without the secure layer. New item URLs
        // are resolved through sads, so only objects the user can see are linked; URLs that cannot
        // be resolved are skipped silently.
        ValidatingAppDataService vads = new ValidatingAppDataService(new EventingAppDataService(mads, getLoggedInUser(), false));
        AppDataService sads = new SecureAppDataService(mads, getLoggedInUser());

        Map<String, List<String>> gbItems = (Map<String, List<String>>) httpReq.get("ffGbItems");
        for (String gbName : gbItems.keySet()) {
            List<String> latestItemUrls = gbItems.get(gbName);

            if (deleteOld) {
                // remove old items no longer present
                List<FFGrabBagItem> existingItems = mads.grabBagGetAll(obj, gbName, null);
                for (FFGrabBagItem existingItem : existingItems) {
                    // Existing URLs are put in prefixed form before being compared; the URLs in
                    // the request are compared exactly as sent.
                    String existingItemUrl = AppDataService.ensurePrefixedResourcesUri(existingItem.getFfUrl());
                    if (!latestItemUrls.contains(existingItemUrl)) {
                        FFModel existingItemObj = mads.getInstanceFromFFUrl(existingItemUrl);
                        if (existingItemObj != null) {
                            vads.grabBagRemove(obj, gbName, existingItemObj, null);
                            // Removes the reverse link so the item's BackReferences no longer
                            // lists this object.
                            vads.grabBagRemove(existingItemObj, "BackReferences", obj, gbName); // Reciprocity
                        }
                    } else {
                        latestItemUrls.remove(existingItemUrl);
                    }
                }
            }

            // add any new grab bag items
            for (String newItemUrl : latestItemUrls) {
                FFModel newItemObj = sads.getInstanceFromFFUrl(newItemUrl);
                if (newItemObj != null) {
                    vads.grabBagAdd(obj, gbName, newItemObj, null);
                    vads.grabBagAdd(newItemObj, "BackReferences", obj, gbName);
                }
            }
        }
    }

    /**
     * Handles deletion of a specific object, a BLOB member of one object, or everything matched by
     * a single query; any other URI shape gives 400.
     */
    private void doDelete()
            throws FFHttpExceptionNotFound, FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, FFHttpExceptionBadRequest, FFHttpExceptionConflict, ServiceException, FFHttpExceptionJavascriptError, FFHttpExceptionUnauthorized {
        RequestUriParser rup = RequestUriParser.getCrudParser(getContext().getRequestUri());
        if (rup.isSpecificSubResourceRequest() || rup.isSpecificObjectRequest()) {
            deleteSpecificObjectOrSubResource(rup);
        } else if (rup.isSingleQuery()) {
            deleteByQuery(rup);
        } else {
            throw new FFHttpExceptionBadRequest("Can only delete specific objects, BLOB members of specific objects, or by single query");
        }
    }

    /**
     * Allowed only when AllowDeleteByQuery is on or the user's guid is "system". Every matched
     * object is checked for write permission before any is deleted. One refusal means nothing is
     * deleted and the request gives 403. The query uses the original URI with no sort or paging.
     */
    private void deleteByQuery(RequestUriParser rup)
            throws FFHttpExceptionForbidden, ServiceException, FFHttpExceptionUnauthorized, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, FFHttpExceptionJavascriptError {
        if (!isLoggedIn())
            throw new FFHttpExceptionForbidden("You may not DELETE objects if not logged in");

        if (!AppConfig.getInstance().isAllowDeleteByQuery() && !getLoggedInUser().getGuid().equals("system"))
            throw new FFHttpExceptionForbidden("You do not have permission to delete by query");

        AppDataService ds = new ValidatingAppDataService(
                new SecureAppDataService(
                        new EventingAppDataService(
                                MainAppDataService.getInstance(),
                                getLoggedInUser(),
                                false
                        ),
                        getLoggedInUser()
                )
        );
        AppDataService.BlobOrList queryResults = ds.getAllFromRequestUri(getContext().getRequestUri());
        // A query that resolves to a BLOB is rejected, since only objects can be deleted this way.
        if (queryResults.getType() != AppDataService.BlobOrListType.List)
            throw new FFHttpExceptionBadRequest("Query returned un-deletable objects");

        List<FFModel> list = queryResults.getList();
        // are we allowed to delete all the objects found?
        for (FFModel objToDelete : list) {
            if (!SecureAppDataService.userCanWriteObj(getLoggedInUser(), objToDelete)) {
                throw new FFHttpExceptionForbidden("You do not have permission to delete some or all of these objects. No objects have been deleted this time");
            }
        }

        // Deletion starts only after the permission loop has passed every object.
        for (FFModel objToDelete : list) {
            ds.deleteInstance(objToDelete);
        }

        getContext().addResponseObject(new ActionResult(null, "DELETE " + getContext().getRequestUri() + " OK - deleted " + list.size() + " objects").toMap());
    }

    /**
     * Loads the target (404 if missing). With a further fragment, that member must be a BYTEARRAY
     * field of the type and hold a BLOB reference. The reference is removed and the object is
     * saved first; only then is the BLOB deleted. A failure to delete the BLOB is logged and
     * ignored. With no further fragment, the whole object is deleted.
     */
    private void deleteSpecificObjectOrSubResource(RequestUriParser rup)
            throws FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, ServiceException, FFHttpExceptionJavascriptError {
        FFModel objPreDelete = getObjToUpdateOrDelete(rup);
        if (objPreDelete == null) {
            throw new FFHttpExceptionNotFound("doDelete could not find object to delete");
        }

        AppDataService ds = new ValidatingAppDataService(
                new SecureAppDataService(
                        new EventingAppDataService(
                                MainAppDataService.getInstance(),
                                getLoggedInUser(),
                                false
                        ),
                        getLoggedInUser()
                )
        );
        if (rup.hasMoreFrags()) {
            final String memberName = rup.getNextFragment();
            ObjectType objectType = objPreDelete.getObjectType();
            if (objectType == null) {
                throw new FFHttpExceptionInternalServerError("Could not locate ObjectType for object [" + objPreDelete.getUrl() + "] with clazz [" + objPreDelete.getClazz() + "]");
            }
            MemberMetaData memberMetaData = objectType.getFields().get(memberName);
            // An unknown member gives 404; a member of another type, such as GRABBAG, gives 400.
            if (memberMetaData == null) {
                throw new FFHttpExceptionNotFound("Unknown member " + memberName + " in object " + objPreDelete.getUrl());
            }
            if (memberMetaData.getMemberType() != MemberMetaData.MemberType.BYTEARRAY) {
                throw new FFHttpExceptionBadRequest("Can only delete BYTEARRAY sub-resources; " + memberName + " is a " + memberMetaData.getMemberType());
            }

            for (FFModel.FFModelRef ref : objPreDelete.getRefs()) {
                if (memberName.equals(ref.getRefName())) {
                    if (ref.getRefType() != FFModel.FFModelRefType.FFB) {
                        throw new FFHttpExceptionInternalServerError("Object " + objPreDelete.getUrl() + " " + memberName + " reference should be BLOB but is OBJECT");
                    }
                    // Works on a copy of the object's map, with the ACL copied over from the
                    // original, and passes the original to updateInstance to compare against.
                    FFModel updatedObj = FFModel.cloneFromMap(new HashMap(objPreDelete.getMap()));
                    updatedObj.setACL(objPreDelete.getACL());
                    updatedObj.deleteObjectReference(memberName);
                    ds.updateInstance(updatedObj, objPreDelete);
                    try {
                        ds.deleteBlob(updatedObj, ref.getRefUrl());
                    } catch (Throwable t) {
                        NoServerLoggerWrapper.logStackTrace(t);
                        NoServerLoggerWrapper.error(CLASS_NAME, "Failed to delete blob from repo, ignoring as have removed its reference - error was " + t.getMessage());
                    }
                    getContext().addResponseObject(new ActionResult(null, "DELETE " + getContext().getRequestUri() + " OK").toMap());
                    return;
                }
            }
            // The member is defined, but this object holds no BLOB under it.
            throw new FFHttpExceptionNotFound("No blob found for " + memberName + " in object " + objPreDelete.getUrl());
        } else {
            ds.deleteInstance(objPreDelete);
            getContext().addResponseObject(new ActionResult(null, "DELETE " + getContext().getRequestUri() + " OK").toMap());
        }
    }

    /**
     * Handles a POST to collection/guid/bagName whose body is ffUrl plus AddOrRemove. "ADD" in any
     * case adds the item; any other non-blank value removes it. For example, "add" adds and
     * "delete" removes. A body with more than two keys, or without ffUrl, gives "one item at a
     * time".
     */
    private void grabBagHandle(Map httpReq, RequestUriParser rup, ResourceCollection resourceCollection, ValidatingAppDataService validatingSecureAppDataService)
            throws FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, ServiceException, FFHttpExceptionForbidden, FFHttpExceptionNotFound, FFHttpExceptionJavascriptError {
        // {ffUrl} alone passes this test and then fails the AddOrRemove check; {ffUrl,
        // AddOrRemove, x} fails here.
        if (httpReq.size() <= 2 && httpReq.containsKey("ffUrl")) {
            if (!httpReq.containsKey("AddOrRemove")) {
                String msg = "Grab bag requests must include key AddOrRemove";
                NoServerLoggerWrapper.warn(CLASS_NAME, msg);
                throw new FFHttpExceptionBadRequest(msg);
            }
            String addOrRemove = (String) httpReq.get("AddOrRemove");
            if (FFModel.nullOrBlank(addOrRemove)) {
                String msg = "Grab bag requests must include key AddOrRemove";
                NoServerLoggerWrapper.warn(CLASS_NAME, msg);
                throw new FFHttpExceptionBadRequest(msg);
            }
            String itemUrl = (String) httpReq.get("ffUrl");
            if (FFModel.nullOrBlank(itemUrl)) {
                String msg = "Cannot add NULL items to a object's grab bag";
                NoServerLoggerWrapper.warn(CLASS_NAME, msg);
                throw new FFHttpExceptionBadRequest(msg);
            }

            // normalise the item url to the prefixed resources form
            itemUrl = AppDataService.ensurePrefixedResourcesUri(itemUrl);

            boolean add = "ADD".equalsIgnoreCase(addOrRemove);

            String guid = rup.getNextFragment();
            // A missing target object gives 400 rather than 404, and so does a URI with no grab
            // bag name after the guid.
            FFModel objToUpdate = validatingSecureAppDataService.getInstance(resourceCollection.getCollectionName(), guid);
            if (objToUpdate == null) {
                String msg = "Cannot POST to " + getContext().getRequestUri();
                NoServerLoggerWrapper.warn(CLASS_NAME, msg);
                throw new FFHttpExceptionBadRequest(msg);
            }
            if (!rup.hasMoreFrags()) {
                String msg = "Cannot POST to " + getContext().getRequestUri();
                NoServerLoggerWrapper.warn(CLASS_NAME, msg);
                throw new FFHttpExceptionBadRequest(msg);
            }
            final String grabBagName = rup.getNextFragment();
            validateGrabBagName(objToUpdate, grabBagName);

            FFModel referredObj = validatingSecureAppDataService.getInstanceFromFFUrl(itemUrl);
            if (referredObj == null)
                throw new FFHttpExceptionNotFound("Trying to add " + itemUrl + " to grab bag " + grabBagName + " of object " + objToUpdate.getUrl() + " - but cannot find object " + itemUrl);

            MainAppDataService mainAppDataService = MainAppDataService.getInstance();
            if (add) {
                // Membership is checked on the main service, so a duplicate add is logged and
                // skipped instead of being stored twice.
                if (mainAppDataService.grabBagContains(objToUpdate, grabBagName, referredObj, null)) {
                    NoServerLoggerWrapper.forceInfo(CLASS_NAME, "Not adding " + itemUrl + " to grab bag " + grabBagName + " of object " + objToUpdate.getUrl() + " - grab bag already contains this item");
                } else {
                    validatingSecureAppDataService.grabBagAdd(objToUpdate, grabBagName, referredObj, null);
                    // The reverse BackReferences entry is written directly on the main service,
                    // bypassing validation and security. The bag name is passed as the last
                    // argument.
                    mainAppDataService.grabBagAdd(referredObj, "BackReferences", objToUpdate, grabBagName); // Reciprocity
                }
            } else {
                // A remove does not check membership first and always runs in both directions.
                validatingSecureAppDataService.grabBagRemove(objToUpdate, grabBagName, referredObj, null);
                mainAppDataService.grabBagRemove(referredObj, "BackReferences", objToUpdate, grabBagName); // Reciprocity
            }
            getContext().addResponseCode(HTTP_CODE_200);
            String msg;
            if (add)
                msg = "Added " + itemUrl + " to grab bag [" + grabBagName + "] at " + objToUpdate.getUrl();
            else
                msg = "Removed " + itemUrl + " from grab bag [" + grabBagName + "] at " + objToUpdate.getUrl();
            if (NoServerLoggerWrapper.isTrace())
                NoServerLoggerWrapper.trace(CLASS_NAME, msg);
            getContext().addResponseObject(new ActionResult(null, msg).toMap());
        } else {
            String msg = "Must add to grab bags one item at a time";
            NoServerLoggerWrapper.warn(CLASS_NAME, msg);
            throw new FFHttpExceptionBadRequest(msg);
        }
    }

    /**
     * Names starting with BackReferences or ReferencedBy are reserved for the server, so
     * "BackReferencesX" is refused as well. A grab bag the type does not have yet is added as a
     * LEARNED GRABBAG member and saved to FFDL, but only when AllowNewMembers is on; otherwise the
     * request gives 400.
     */
    private void validateGrabBagName(FFModel objToUpdate, String grabBagName) throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {
        // do not allow updates to system grab bags!
        if (grabBagName.startsWith("BackReferences") || grabBagName.startsWith("ReferencedBy")) {
            throw new FFHttpExceptionBadRequest("Grab bag " + grabBagName + " is managed by the server and may not be updated directly");
        }

        ObjectType objectType = objToUpdate.getObjectType();
        if (!objectType.hasGrabBagNamed(grabBagName)) {
            if (!AppConfig.getInstance().isAllowNewMembers()) {
                String msg = "POST to " + getContext().getRequestUri() + " failed : Cannot create new grab bag - AllowNewMembers is false";
                NoServerLoggerWrapper.warn(CLASS_NAME, msg);
                throw new FFHttpExceptionBadRequest(msg);
            }

            objectType.getFields().put(grabBagName,
                    new MemberMetaData(AbstractMetadata.MetadataType.LEARNED, grabBagName, false, MemberMetaData.MemberType.GRABBAG,
                            false, null, null, null));
            AppConfig.getInstance().saveFFDL("New GRABBAG " + grabBagName + " added to OBJECTTYPE " + objectType.getObjectTypeName(), AppConfig.generateObjectTypeCommand(true, true, objectType));
        }

    }

    /**
     * Looks up the object through the secure layer only, with no validation or eventing. A private
     * or unknown collection gives 404. The next fragment is used as the guid and the parser moves
     * past it, so callers read the member name next. The result may be null, which callers turn
     * into 404.
     */
    private FFModel getObjToUpdateOrDelete(RequestUriParser rup)
            throws FFHttpExceptionInternalServerError, FFHttpExceptionNotFound, FFHttpExceptionBadRequest, FFHttpExceptionForbidden, ServiceException, FFHttpExceptionJavascriptError {
        AppDataService ds = new SecureAppDataService(
                MainAppDataService.getInstance(),
                getLoggedInUser()
        );
        ResourceCollection collection = rup.getDataResource();
        if (collection == null || collection.isPrivate()) {
            throw new FFHttpExceptionNotFound("No resources found at " + getContext().getRequestUri());
        }

        return ds.getInstance(rup.getDataResource().getCollectionName(), rup.getNextFragment());

    }
}
