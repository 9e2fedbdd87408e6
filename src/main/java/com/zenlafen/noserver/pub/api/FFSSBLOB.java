/*
 * Describes stored binary data by its MIME type, byte stream and length.
 */
package com.zenlafen.noserver.pub.api;

import java.io.InputStream;

public interface FFSSBLOB {
	String getMimeType();
	InputStream getInputStream();
	long getLength();
}
