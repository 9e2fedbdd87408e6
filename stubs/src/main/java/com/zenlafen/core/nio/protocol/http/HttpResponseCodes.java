// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.nio.protocol.http;

import java.util.HashMap;
import java.util.Map;

public class HttpResponseCodes {

    private static final HttpResponseCode[] CODES = new HttpResponseCode[600];

    static {
        Map<Integer, String> reasons = new HashMap<Integer, String>();
        reasons.put(100, "Continue");
        reasons.put(101, "Switching Protocols");
        reasons.put(200, "OK");
        reasons.put(201, "Created");
        reasons.put(202, "Accepted");
        reasons.put(203, "Non-Authoritative Information");
        reasons.put(204, "No Content");
        reasons.put(205, "Reset Content");
        reasons.put(206, "Partial Content");
        reasons.put(300, "Multiple Choices");
        reasons.put(301, "Moved Permanently");
        reasons.put(302, "Found");
        reasons.put(303, "See Other");
        reasons.put(304, "Not Modified");
        reasons.put(307, "Temporary Redirect");
        reasons.put(308, "Permanent Redirect");
        reasons.put(400, "Bad Request");
        reasons.put(401, "Unauthorized");
        reasons.put(402, "Payment Required");
        reasons.put(403, "Forbidden");
        reasons.put(404, "Not Found");
        reasons.put(405, "Method Not Allowed");
        reasons.put(406, "Not Acceptable");
        reasons.put(408, "Request Timeout");
        reasons.put(409, "Conflict");
        reasons.put(410, "Gone");
        reasons.put(411, "Length Required");
        reasons.put(412, "Precondition Failed");
        reasons.put(413, "Payload Too Large");
        reasons.put(414, "URI Too Long");
        reasons.put(415, "Unsupported Media Type");
        reasons.put(416, "Range Not Satisfiable");
        reasons.put(417, "Expectation Failed");
        reasons.put(422, "Unprocessable Entity");
        reasons.put(429, "Too Many Requests");
        reasons.put(500, "Internal Server Error");
        reasons.put(501, "Not Implemented");
        reasons.put(502, "Bad Gateway");
        reasons.put(503, "Service Unavailable");
        reasons.put(504, "Gateway Timeout");
        reasons.put(505, "HTTP Version Not Supported");
        String[] classReasons = { null, "Informational", "Success", "Redirection", "Client Error", "Server Error" };
        for (int code = 100; code < 600; code++) {
            String reason = reasons.get(code);
            CODES[code] = new HttpResponseCode(code, reason != null ? reason : classReasons[code / 100]);
        }
    }

    /**
     * The canonical instance for a code from "100" to "599" ("404.0" is accepted too), or null for anything else.
     */
    public static HttpResponseCode getHttpResponseCode(String code) {
        if (code == null) {
            return null;
        }
        double number;
        try {
            number = Double.parseDouble(code.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (number != Math.rint(number) || number < 100 || number >= 600) {
            return null;
        }
        return CODES[(int) number];
    }
}
