// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

import java.io.IOException;
import java.io.InputStream;

/**
 * A blob stream together with its length in bytes.
 */
public class IStreamWithLength {

    private final long length;
    private final InputStream stream;

    public IStreamWithLength(long length, InputStream stream) {
        this.length = length;
        this.stream = stream;
    }

    public long getLength() {
        return length;
    }

    public InputStream getStream() {
        return stream;
    }

    /** Reads the whole stream and closes it. */
    public static byte[] streamToBytes(IStreamWithLength streamWithLength) throws IOException {
        try (InputStream is = streamWithLength.getStream()) {
            return is.readAllBytes();
        }
    }
}
