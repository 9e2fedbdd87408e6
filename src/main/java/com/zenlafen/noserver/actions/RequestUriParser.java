/*
 * Breaks a request URI into path fragments and, for /ff/resources URIs, classifies it as a
 * single-object request, a sub-resource request or a single query. Prefixed parsers check and
 * remove a prefix, then split on slashes outside quoted query text. The unprefixed parser only
 * drops leading slashes and splits. Callers walk the fragments from index 0 with
 * getCurrentFragmentPath and getNextFragment; fragment 0 is also the name looked up as a
 * collection or extension in AppConfig.
 */
package com.zenlafen.noserver.actions;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.metadata.ExtensionResource;
import com.zenlafen.noserver.metadata.MemberMetaData;
import com.zenlafen.noserver.metadata.ResourceCollection;
import com.zenlafen.noserver.models.FFModel;

import java.util.ArrayList;
import java.util.List;

public class RequestUriParser {

    public static final String CLASS_NAME = RequestUriParser.class.getName();

    private final String requestUri;
    private String pathPrefix;
    private String[] frags;
    /**
     * Index of the current fragment. It starts at fragment 0, the collection or extension name.
     */
    private int fragIx = 0;

    private boolean specificObjectRequest = false;
    private boolean specificSubResourceRequest = false;
    private boolean singleQuery = false;
    private ResourceCollection collection = null;


    public static RequestUriParser getCrudParser(String requestUri) throws FFHttpExceptionBadRequest
    {
        return new RequestUriParser(requestUri, "/ff/resources");
    }

    public static RequestUriParser getExtParser(String requestUri) throws FFHttpExceptionBadRequest {
        return new RequestUriParser(requestUri, "/ff/ext");
    }

    public static RequestUriParser getUnPrefixedUriParser(String requestUri) {

        return new RequestUriParser(requestUri);
    }

    /**
     * This is stricter than the constructor's flag: exactly two fragments, a valid metadata id
     * first and a valid guid second. A URI outside /ff/resources throws instead of returning
     * false.
     */
    public static boolean isSpecificObjectRequest(String requestUri) throws FFHttpExceptionBadRequest {

        RequestUriParser rup = getCrudParser(requestUri);
        return rup.frags.length == 2 && MemberMetaData.isValidMetadataID(rup.frags[0]) && FFModel.isValidGuid(rup.frags[1]);
    }


    /**
     * Leading slashes are stripped, so "//a/b/" gives ["a","b"]. Plain String.split is used, so
     * quotes are not honoured and trailing empty fragments are dropped.
     */
    protected RequestUriParser(String requestUri) {

         // strip leading slash(es)
        while (requestUri.startsWith("/")) {
            requestUri = requestUri.substring(1);
        }

        this.requestUri = requestUri;
        this.pathPrefix = "";
        this.frags = requestUri.split("/");
    }


    protected RequestUriParser(String requestUri, String pathPrefix) throws FFHttpExceptionBadRequest {
        this.requestUri = requestUri;
        this.pathPrefix = pathPrefix;

        if (NoServerLoggerWrapper.isTrace()) NoServerLoggerWrapper.trace(CLASS_NAME,"Constructing Parser for " + requestUri);

        // The prefix must be followed by a slash, so "/ff/resources" alone and "/ff/resourcesX"
        // are both refused.
        if (!requestUri.startsWith(pathPrefix + "/")) {
            throw new FFHttpExceptionBadRequest("Invalid Fat Fractal request URI " + requestUri);
        }

        String uriPart = requestUri.substring((pathPrefix + "/").length());

        frags = splitBySlashExceptWithinQuotes(uriPart);

        // Examples: "Users/abc" is a specific object, "Users/(name eq 'x')" or "Users/%28..." is a
        // single query, and "Users/abc/friends" is a sub-resource. One fragment, or four or more,
        // sets no flag.
        if (pathPrefix.equals("/ff/resources")) {
            if (frags.length == 2) {
                if (frags[1].contains("(") || frags[1].startsWith("%28")) {
                    singleQuery = true;
                } else {
                    specificObjectRequest = true;
                }
            }

            if (frags.length == 3) {
                if (!frags[1].contains("(") && !frags[1].startsWith("%28")) {
                    specificSubResourceRequest = true;
                }
            }

            // A second fragment without parentheses is treated as a guid. For example, "Users/name
            // eq 'x'" fails here with the note about ().
            if ((specificObjectRequest || specificSubResourceRequest) && !FFModel.isValidGuid(frags[1])) {
                throw new FFHttpExceptionBadRequest("Invalid guid in request URI " + this.requestUri + " - NOTE: query fragments must be contained within ()");
            }
        }
    }

    /**
     * Splits on '/' only outside quotes. "Users/(name eq 'a/b')" becomes ["Users", "(name eq
     * 'a/b')"], where plain split would give three pieces.
     */
    private String[] splitBySlashExceptWithinQuotes(String toSplit) {

        List<String> split = new ArrayList<String>();
        boolean inQuotes = false;
        String s = "";

        char cMinusOne = ' ';
        char cMinusTwo = ' ';

        // Quoted strings in queries (' or encoded %27) may contain slashes,
        // so only split on slashes outside quotes
        for (char c : toSplit.toCharArray()) {
            if (c == '/' && !inQuotes) {
                split.add(s);
                s = "";
            } else {
                // A single quote toggles at once. For the encoded form, the toggle fires on the 7
                // of %27, after "%2" is already in the fragment. Quote characters are kept in the
                // fragment.
                if (c == '\'' || (cMinusTwo == '%' && cMinusOne == '2' && c == '7')) {
                    inQuotes = !inQuotes;
                }
                s = s + c;
            }
            cMinusTwo = cMinusOne;
            cMinusOne = c;
        }

        // The last piece is always added, so a trailing slash yields a final empty fragment and an
        // empty input yields one empty fragment.
        split.add(s);
        return split.toArray(new String[split.size()]);
    }

    public boolean isSpecificObjectRequest() { return specificObjectRequest; }

    public boolean isSpecificSubResourceRequest() { return specificSubResourceRequest; }

    public boolean isSingleQuery() { return singleQuery; }

    /**
     * True when a fragment exists after fragIx; getNextFragment advances first and then returns
     * that fragment.
     */
    public boolean hasMoreFrags() { return fragIx + 1 < frags.length; }

    public String getNextFragment() throws FFHttpExceptionBadRequest {
        if (!hasMoreFrags()) {
            throw new FFHttpExceptionBadRequest("Expected URI to have another path fragment");
        }
        return frags[++fragIx];
    }

    /**
     * The leading slash gives the form used by the AppConfig lookups and by Parsed, e.g. "/Users".
     */
    public String getCurrentFragmentPath() {
        return "/" + frags[fragIx];
        }

    public ExtensionResource getExtensionResource() throws FFHttpExceptionInternalServerError, ServiceException {
        return AppConfig.getInstance().extensionAt("/"+frags[0]);
    }

    public ResourceCollection getDataResource() throws FFHttpExceptionInternalServerError, ServiceException {
        return AppConfig.getInstance().collectionAt("/"+frags[0]);
    }

    public String getRequestUri() {
        return requestUri;
    }

    public String getPathPrefix() {
        return pathPrefix;
    }

    /**
     * For "/ff/resources/Users/abc" this gives collection "/Users" and guid "abc". With only one
     * fragment, getNextFragment throws a bad request.
     */
    public static Parsed parseCollectionAndGuid(String ffUrl) throws FFHttpExceptionBadRequest {

        RequestUriParser rup = RequestUriParser.getCrudParser(ffUrl);
        String collectionName = rup.getCurrentFragmentPath();
        String guid = rup.getNextFragment();

        return new Parsed(collectionName, guid);
    }

    /**
     * pathPrefix + "/" is used as a regular expression and must cut the URI into exactly two
     * pieces. With "/ff/ext", "/ff/ext/foo" gives ["", "foo"] and returns "foo". A URI without the
     * prefix stays in one piece and throws IllegalArgumentException.
     */
    public static String stripPrefix(String requestUri, String pathPrefix) {

        String[] uriParts = requestUri.split(pathPrefix + "/");

        if (uriParts.length != 2) {
            throw new IllegalArgumentException("Invalid Fat Fractal request URI " + requestUri);
        }
        return uriParts[1];
    }

    public static class Parsed {
        private String collectionName;
        private String guid;

        public Parsed(String collectionName, String guid) {
            this.collectionName = collectionName;
            this.guid = guid;
        }

        public String getCollectionName() {
            return collectionName;
        }

        public String getGuid() {
            return guid;
        }

        @Override
        public java.lang.String toString() {
            return "Parsed{" +
                    "collectionName='" + collectionName + '\'' +
                    ", guid='" + guid + '\'' +
                    '}';
        }

        /**
         * collectionName already starts with a slash, so "/Users" and "abc" rebuild
         * "/ff/resources/Users/abc".
         */
        public String getFfUrl() {
            return "/ff/resources" + collectionName + "/" + guid;
        }
    }

}
