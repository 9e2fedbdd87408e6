// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.nio.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MimeTypes {

    private static final String OCTET_STREAM = "application/octet-stream";

    private static final Map<String, String> BY_EXTENSION = new HashMap<String, String>();

    static {
        BY_EXTENSION.put("json", "application/json");
        BY_EXTENSION.put("txt", "text/plain");
        BY_EXTENSION.put("ffop", "application/ffop");
    }

    /** The content type for a file extension (no charset parameter); application/octet-stream if unknown. */
    public static String getContentType(String extension) {
        String contentType = extension == null ? null : BY_EXTENSION.get(extension.toLowerCase(Locale.ROOT));
        return contentType == null ? OCTET_STREAM : contentType;
    }

    /**
     * Whether a request body of this content type is binary (stored as a blob): image/*, audio/*, video/*,
     * application/octet-stream, application/pdf and archives. False for null, JSON, form data, text/* and ffop.
     */
    public static boolean isBlobMimeType(String contentType) {
        if (contentType == null) {
            return false;
        }
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        return type.startsWith("image/")
            || type.startsWith("audio/")
            || type.startsWith("video/")
            || type.equals(OCTET_STREAM)
            || type.equals("application/pdf")
            || type.equals("application/zip")
            || type.equals("application/gzip")
            || type.equals("application/x-gzip");
    }
}
