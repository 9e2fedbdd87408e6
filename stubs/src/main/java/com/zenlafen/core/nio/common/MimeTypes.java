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
        BY_EXTENSION.put("html", "text/html");
        BY_EXTENSION.put("htm", "text/html");
        BY_EXTENSION.put("css", "text/css");
        BY_EXTENSION.put("csv", "text/csv");
        BY_EXTENSION.put("js", "application/javascript");
        BY_EXTENSION.put("xml", "application/xml");
        BY_EXTENSION.put("pdf", "application/pdf");
        BY_EXTENSION.put("zip", "application/zip");
        BY_EXTENSION.put("gz", "application/gzip");
        BY_EXTENSION.put("bin", OCTET_STREAM);
        BY_EXTENSION.put("png", "image/png");
        BY_EXTENSION.put("jpg", "image/jpeg");
        BY_EXTENSION.put("jpeg", "image/jpeg");
        BY_EXTENSION.put("gif", "image/gif");
        BY_EXTENSION.put("svg", "image/svg+xml");
        BY_EXTENSION.put("ico", "image/x-icon");
        BY_EXTENSION.put("mp3", "audio/mpeg");
        BY_EXTENSION.put("wav", "audio/wav");
        BY_EXTENSION.put("mp4", "video/mp4");
        BY_EXTENSION.put("mov", "video/quicktime");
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
