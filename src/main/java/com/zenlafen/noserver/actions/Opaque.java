/*
 * Unwraps an encrypted POST and passes the request it contains to the action chosen by its URI
 * prefix. The decrypted body holds a JSON description of the real request, followed by that
 * request's content. The POST is checked for method, Content-Type and the FF-OP-1 length, then
 * decrypted with the configured OpaqueSecret password and split at that length. When duplicate
 * blocking is on, the JSON's timestamp, user guid and nonce are checked against a static per-user
 * nonce history shared by every instance. The real method, URI, headers, parameters and body are
 * set on a wrapper that the inner action runs against. If the JSON asks for it, a response
 * encryptor using the same secret is then installed on the outer context.
 */
package com.zenlafen.noserver.actions;

import com.zenlafen.core.common.interfaces.IAction;
import com.zenlafen.core.common.interfaces.IActionResponseEncryptor;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.serializer.json.JSONDeserializer;
import com.zenlafen.core.common.service.ActionResult;
import com.zenlafen.core.nio.common.MimeTypes;
import com.zenlafen.core.nio.protocol.http.HttpResponseCode;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;
import com.zenlafen.core.nio.protocol.http.HttpResponseHeader;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class Opaque extends IAction implements Literals {

    private static final String CLASS_NAME = Opaque.class.getName();

    /**
     * Codes used by error400 and error500 for rejected input and for decryption or unexpected
     * failures.
     */
    public static final HttpResponseCode HTTP_CODE_400 = HttpResponseCodes.getHttpResponseCode("400");
    public static final HttpResponseCode HTTP_CODE_500 = HttpResponseCodes.getHttpResponseCode("500");


    /**
     * Content-Type added by the response encryptor, carrying the value MimeTypes maps from "ffop".
     */
    public static final HttpResponseHeader HEADER_CONTENT_TYPE_FFOP = new HttpResponseHeader("Content-Type", MimeTypes.getContentType("ffop"));



    /**
     * Nonce history keyed by the rug user guid. Each set keeps insertion order, so the first
     * element is always the oldest nonce and is the one evicted.
     */
    private static final Map<String,Set<String>> dupDetectMap = Collections.synchronizedMap(new HashMap<String,Set<String>>());



    /**
     * Splits a raw query on '&' into URL-decoded name/value pairs. Pieces without '=' are dropped,
     * only the first '=' separates name from value, and a repeated name keeps its last value. For
     * "a=1&b=x%3Dy&c" the map is {a=1, b=x=y}; a null query gives an empty map.
     */
    private Map<String,String> parseQueryString(String queryString) {
        Map<String,String> map = new HashMap<String,String>();
        if (queryString != null) {
            String[] parts = queryString.split("\\&");
            if (parts != null && parts.length > 0) {
                for (String part : parts) {
                    if (part.indexOf("=") != -1) {
                        String[] nameValue = part.split("\\=", 2);
                        map.put(URLDecoder.decode(nameValue[0]), nameValue.length == 1 ? "" : URLDecoder.decode(nameValue[1]));
                    }
                }
            }
        }
        return map;
    }

    @Override
    public void execute() {
        try {
            // request must be POST
            if (!"POST".equals(getContext().getMethod())) {
                error400("ffop: Invalid HTTP method " + getContext().getMethod());
                return;
            }
            // content-type must be application/ffop
            if (!"application/ffop".equals(getContext().getRequestHeader("Content-Type"))) {
                error400("ffop: Invalid content type " +getContext().getRequestHeader("Content-Type"));
                return;
            }

            // check the FF-OP-1 header is there
            String ffOpHeader1 = getContext().getRequestHeader("FF-OP-1");
            if (ffOpHeader1 == null) {
                error400("ffop: Missing header FF-OP-1");
                return;
            }

            // in the FF-OP-1 header will be the length of the 'http stuff' (the real method, uri, content-type and request headers)
            // at the front of the decrypted data, so first 'get me that many bytes off the front'
            int httpStuffLength = Integer.parseInt(ffOpHeader1);
            // A non-numeric FF-OP-1 value makes parseInt throw, which the outer catch turns into a
            // 500. A number out of range is rejected only after decryption.
            NoServerLoggerWrapper.trace(CLASS_NAME, "FF-OP-1 : " + httpStuffLength);

            // after the 'http stuff' will be the content bytes, whatever content type those are.

            byte[] cipherBytes = getContext().getBytes();
            if (cipherBytes == null || cipherBytes.length == 0) {
                error400("ffop: no data received");
                return;
            }

            byte[] plainBytes = new byte[0];
            JNCryptor cryptor = new AES256JNCryptor();

            // need to decrypt!
            try
            {
               // Any CryptorException, such as one caused by a wrong password or damaged data, is
               // answered with a 500 rather than a 400.
               plainBytes = cryptor.decryptData(cipherBytes,AppConfig.getInstance().getAppConfigParamSingleVal("OpaqueSecret").toCharArray());
            }
            catch (CryptorException e)
            {
                NoServerLoggerWrapper.logStackTrace(e);
                String errorMessage = "ffop: decryption error: " + e.getMessage();
                NoServerLoggerWrapper.error(CLASS_NAME, errorMessage);
                error500(errorMessage);
                return;
            }

            // The length can only be checked here, because the plaintext size is known only after
            // decryption. With 120 plaintext bytes and FF-OP-1 of 80, bytes 0 to 79 are the JSON
            // and bytes 80 to 119 the content. A value of 120 leaves no content, and 121 is
            // rejected.
            if (httpStuffLength < 0 || httpStuffLength > plainBytes.length) {
                error400("ffop: Invalid header FF-OP-1 " + httpStuffLength);
                return;
            }

            // want the first HttpStuffLength of decrypted data
            byte[] httpStuffBytes = Arrays.copyOfRange(plainBytes, 0, httpStuffLength);
            // that is a json map including the real httpMethod, URL and contentType
            @SuppressWarnings("unchecked")
            Map <String, Object> httpStuff = (Map<String, Object>) new JSONDeserializer().deserialize(new String(httpStuffBytes));
            NoServerLoggerWrapper.trace(CLASS_NAME, httpStuff.toString());

            // The JSON is read for httpMethod, URL, ContentType, opr, rts, rug, rn and
            // RequestHeaders.
            String realHttpMethod = (String)httpStuff.get("httpMethod");
            // A malformed URL value throws MalformedURLException, which the outer catch reports as
            // a 500.
            URL realRequestURL = new URL((String)httpStuff.get("URL"));

            String realContentType = (String)httpStuff.get("ContentType");
            // Only the presence of opr matters; its value is never read.
            boolean encryptResponse = httpStuff.get("opr") != null;

            // A request passes only if it is recent, names a user and a nonce, and that nonce is
            // not already in the user's history.
            if (AppConfig.getInstance().isBlockDuplicateRequests()) {

                Long requestTimestamp = (Long)httpStuff.get("rts");
                if (requestTimestamp == null) {
                    error400("No timestamp");
                    return;
                }
                // With a 60-second window and the clock at 1,000,000 ms, the cutoff is 940,000:
                // rts 939,999 is refused and 940,000 passes. Timestamps later than now are not
                // refused by this test.
                if (requestTimestamp < (System.currentTimeMillis() - (AppConfig.getInstance().getDupReqWindowSeconds() * 1000))) {
                    error400("Not current");
                    return;
                }

                String userGuid = (String) httpStuff.get("rug");
                if (userGuid == null) {
                    error400("No user");
                    return;
                }

                String nonce = (String) httpStuff.get("rn");
                if (nonce == null) {
                    error400("No nonce");
                    return;
                }

                Set<String> nonceList;
                // Holding the map lock makes the get-then-put atomic. Without it, two first
                // requests from one user could each create a set, and one set would replace the
                // other.
                synchronized (dupDetectMap) {
                    nonceList = dupDetectMap.get(userGuid);
                    if (nonceList == null) {
                        nonceList = Collections.synchronizedSet(new LinkedHashSet<String>());
                        dupDetectMap.put(userGuid, nonceList);
                    }
                }

                // add on the synchronized set is atomic, so of two concurrent requests with the
                // same nonce only one gets true; the other is answered as a duplicate.
                if (!nonceList.add(nonce)) {
                    error400("Duplicate request");
                    return;
                }

                // Iterating a synchronized set requires holding its lock. At most one nonce is
                // evicted per request, the oldest: with a limit of 3 and nonces a, b, c already
                // stored, adding d gives size 4 and removes a.
                synchronized (nonceList) {
                    if (nonceList.size() > AppConfig.getInstance().getDupReqWindowRequests()) {
                        nonceList.remove(nonceList.iterator().next());
                    }
                }
            }

            // now set the decrypted content-type, uri, headers & contentbytes
            EditableActionContextWrapper delegatingContext = new EditableActionContextWrapper(getContext());

            // Changes go to a wrapper around getContext(). The inner action runs against the
            // wrapper, while the response encryptor is installed on getContext() itself.
            NoServerLoggerWrapper.trace(CLASS_NAME, "Setting httpMethod to " + realHttpMethod);
            delegatingContext.setMethod(realHttpMethod);

            NoServerLoggerWrapper.trace(CLASS_NAME, "Setting content type to " + realContentType);
            // This is set before the decrypted RequestHeaders are copied, so a Content-Type entry
            // in those headers replaces it on the wrapper. The blob test below still uses
            // realContentType.
            delegatingContext.setRequestHeader("Content-Type", realContentType);
            // need to strip the first path segment off the front of the uri
            String realRequestUri = realRequestURL.getPath().substring(realRequestURL.getPath().substring(1).indexOf('/')+1);
            // The URI drops its first path segment by cutting at the second slash. For
            // "/app/ff/resources/Users", substring(1).indexOf('/') is 3, so cutting at 4 leaves
            // "/ff/resources/Users". A path with no second slash, such as "/app", is kept whole
            // because indexOf returns -1.
            NoServerLoggerWrapper.trace(CLASS_NAME, "Setting request uri to " + realRequestUri);
            delegatingContext.setRequestUri(realRequestUri);
            // Parameters come only from the decrypted URL's query string.
            Map<String,String> realRequestParameters = parseQueryString(realRequestURL.getQuery());
            NoServerLoggerWrapper.trace(CLASS_NAME, "Setting request parameters to " + realRequestParameters);
            delegatingContext.setRequestParameters(realRequestParameters);


            Map<String, String> realRequestHeaders = (Map<String, String>) httpStuff.get("RequestHeaders");
            if (realRequestHeaders != null) {
                NoServerLoggerWrapper.trace(CLASS_NAME, "Setting request headers to " + realRequestHeaders);
                for (Map.Entry<String, String> requestHeader : realRequestHeaders.entrySet()) {
                    delegatingContext.setRequestHeader(requestHeader.getKey(), requestHeader.getValue());
                }
            }

            // Everything after the header length is the real body. An empty remainder is passed on
            // as null rather than as a zero-length array.
            byte[] contentBytes = Arrays.copyOfRange(plainBytes, httpStuffLength, plainBytes.length);
            if (contentBytes.length > 0) {
                NoServerLoggerWrapper.trace(CLASS_NAME, "Setting content bytes to byte[" + contentBytes.length + "]");
            }
            else {
                contentBytes = null;
                NoServerLoggerWrapper.trace(CLASS_NAME, "Setting content bytes to null");
            }
            delegatingContext.setBytes(contentBytes);

            // For blob content types the body is also written to a new file. It is named by a
            // random UUID and placed in a store folder under the directory given by the
            // com.zenlafen.system.deploy.directory system property. The wrapper's URI then points
            // at that file, and the stream is closed even if the write fails.
            if (MimeTypes.isBlobMimeType(realContentType)) {
                File blobFile = new File (System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "store" + File.separator + UUID.randomUUID().toString());
                FileOutputStream os = new FileOutputStream(blobFile);
                try {
                    os.write(contentBytes);
                    os.flush();
                } finally {
                    os.close();
                }
                delegatingContext.setURI(blobFile.toURI());
            }


            // execute the "real" action
            IAction actualAction;

            // Routing uses plain prefix tests in this order on the stripped URI, so
            // "/ff/registerX" also goes to Register. A path matching none of the prefixes goes to
            // CatchAll.
            String reqUri = delegatingContext.getRequestUri();
            if (reqUri.startsWith("/ff/register")) {
                actualAction = new Register();
            }
            else if (reqUri.startsWith("/ff/login")) {
                actualAction = new Login();
            }
            else if (reqUri.startsWith("/ff/logout")) {
                actualAction = new Logout();
            }
            else if (reqUri.startsWith("/ff/auth")) {
                actualAction = new Auth();
            }
            else if (reqUri.startsWith("/ff/metadata")) {
                actualAction = new MetaData();
            }
            else if (reqUri.startsWith("/ff/resources")) {
                actualAction = new Crud();
            }
            else if (reqUri.startsWith("/ff/ext")) {
                actualAction = new Extension();
            }
            else {
                actualAction = new CatchAll();
            }


            // The inner action sees the decrypted method, URI, headers, parameters and body
            // through the wrapper.
            actualAction.setContext(delegatingContext);
            actualAction.execute();

            // The encryptor is installed only after the inner action has returned normally; an
            // exception from that action skips this block. It adds the ffop Content-Type and
            // encrypts the bytes it is given with the same OpaqueSecret.
            if (encryptResponse) {

                getContext().setResponseEncryptor(new IActionResponseEncryptor() {
                    @Override
                    public byte[] encryptResponse(byte[] clearBytes) throws Exception {
                        JNCryptor cryptor = new AES256JNCryptor();
                        try
                        {
                            NoServerLoggerWrapper.trace(CLASS_NAME, "Encrypting action response");
                            getContext().addResponseHeader(HEADER_CONTENT_TYPE_FFOP);
                            return cryptor.encryptData(clearBytes,AppConfig.getInstance().getAppConfigParamSingleVal("OpaqueSecret").toCharArray());
                        }
                        catch (CryptorException e)
                        {
                            NoServerLoggerWrapper.logStackTrace(e);
                            String errorMessage = "ffop: encryption error: " + e.getMessage();
                            NoServerLoggerWrapper.error(CLASS_NAME, errorMessage);
                            // The failure is rethrown as a plain Exception to whoever called
                            // encryptResponse; error500 is not used on this path.
                            throw new Exception(errorMessage);
                        }
                    }
                });

            }

        } catch (Exception e) {
            // This catches everything not handled above, including exceptions thrown by the inner
            // action, and reports it as a 500 carrying the exception message.
            NoServerLoggerWrapper.logStackTrace(e);
            String errorMessage = "ffop: unexpected error: " + e.getMessage();
            NoServerLoggerWrapper.error(CLASS_NAME, errorMessage);
            error500(errorMessage);
        }

    }

    protected void error400(String errorMessage) {
        error("400: " + errorMessage, HTTP_CODE_400);
    }

    protected void error500(String errorMessage) {
        error("500: " + errorMessage, HTTP_CODE_500);
    }

    /**
     * Logs the message, then adds the code, an ActionResult with null data and the message, and a
     * JSON Content-Type. error400 and error500 differ only in the "400: " or "500: " prefix they
     * add.
     */
    protected void error(String errorMessage, HttpResponseCode code) {

        NoServerLoggerWrapper.error(CLASS_NAME, errorMessage);
        getContext().addResponseCode(code);
        getContext().addResponseObject(new ActionResult(null, errorMessage));
        getContext().addResponseHeader(new HttpResponseHeader("Content-Type", MimeTypes.getContentType("json")));
    }

}
