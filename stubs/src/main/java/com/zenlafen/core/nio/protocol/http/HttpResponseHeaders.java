// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.nio.protocol.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The response headers of a request, filled by the host. Adding a header replaces the headers of the same name
 * (names are case-insensitive), except Set-Cookie, which accumulates. Default headers are the ones the host adds
 * itself.
 */
public class HttpResponseHeaders {

    private static class Entry {
        final HttpResponseHeader header;
        final boolean isDefault;

        Entry(HttpResponseHeader header, boolean isDefault) {
            this.header = header;
            this.isDefault = isDefault;
        }
    }

    private final List<Entry> entries = new ArrayList<Entry>();

    public synchronized void addHeader(HttpResponseHeader header) {
        add(header, false);
    }

    public synchronized void addDefaultHeader(HttpResponseHeader header) {
        add(header, true);
    }

    private void add(HttpResponseHeader header, boolean isDefault) {
        if (!"Set-Cookie".equalsIgnoreCase(header.getName())) {
            removeHeaders(header.getName());
        }
        entries.add(new Entry(header, isDefault));
    }

    /** Removes every header with this name. */
    public synchronized void removeHeaders(String name) {
        for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
            if (it.next().header.getName().equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }

    /** All headers, in the order they were added. */
    public synchronized List<HttpResponseHeader> getHeaders() {
        List<HttpResponseHeader> headers = new ArrayList<HttpResponseHeader>();
        for (Entry entry : entries) {
            headers.add(entry.header);
        }
        return headers;
    }

    /** The value of the first header with this name, or null. */
    public synchronized String getHeader(String name) {
        for (Entry entry : entries) {
            if (entry.header.getName().equalsIgnoreCase(name)) {
                return entry.header.getValue();
            }
        }
        return null;
    }

    /** The headers other than the host's defaults, for logging. */
    public synchronized String listNonDefaultResponseHeaders() {
        List<HttpResponseHeader> headers = new ArrayList<HttpResponseHeader>();
        for (Entry entry : entries) {
            if (!entry.isDefault) {
                headers.add(entry.header);
            }
        }
        return headers.toString();
    }
}
