/*
 * Describes a stored blob by its name, MIME type and guid, plus an optional stream that carries
 * the content and its length. There are no setters, so the values stay as built. Two blobs are
 * equal only when all four parts match, and the stream is compared by its own equals. getETag
 * turns the requesting user and the blob into a quoted tag string.
 */
package com.zenlafen.noserver.models;

import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;

/**
 * Models the internals of the serverless Blob object
 */
public class FFBlob {

    private static final String CLASS_NAME = FFBlob.class.getName();


    private String referredName;
    private String mimeType;
    private String guid;
    private IStreamWithLength streamWithLength;


    public FFBlob(String referredName, String mimeType, String guid, IStreamWithLength streamWithLength) {
        // The log reports a length of 0 when there is no stream, while toString prints "null" in
        // that case.
        if (NoServerLoggerWrapper.isInfo())
            NoServerLoggerWrapper.info(CLASS_NAME, "FFBlob constructed with name:" + referredName + " mimeType:" + mimeType + " guid:" + guid + " stream length "+(streamWithLength==null? 0 : streamWithLength.getLength()));
        this.referredName = referredName;
        this.mimeType = mimeType;
        this.guid = guid;
        this.streamWithLength = streamWithLength;
    }

    public FFBlob(String referredName, String mimeType, String guid) {
        // Leaves the stream null, so getStreamWithLength returns null and the constructor logs a
        // length of 0.
        this(referredName,mimeType,guid,null);
    }

    public String getReferredName() {
        return referredName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getGuid() {
        return guid;
    }

    public IStreamWithLength getStreamWithLength() {
        return streamWithLength;
    }

    @Override
    public String toString() {
        return "FFBlob{" +
                "referredName='" + referredName + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", guid='" + guid + '\'' +
                ", stream length=" + (streamWithLength==null? "null":streamWithLength.getLength()) +
                '}';
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FFBlob ffBlob = (FFBlob) o;

        if (guid != null ? !guid.equals(ffBlob.guid) : ffBlob.guid != null) return false;
        if (mimeType != null ? !mimeType.equals(ffBlob.mimeType) : ffBlob.mimeType != null) return false;
        if (referredName != null ? !referredName.equals(ffBlob.referredName) : ffBlob.referredName != null)
            return false;
        if (streamWithLength != null ? !streamWithLength.equals(ffBlob.streamWithLength) : ffBlob.streamWithLength != null)
            return false;

        return true;
    }

    public int hashCode() {
        int result = referredName != null ? referredName.hashCode() : 0;
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (guid != null ? guid.hashCode() : 0);
        result = 31 * result + (streamWithLength != null ? streamWithLength.hashCode() : 0);
        return result;
    }

    /**
     * Create a synthetic E-Tag for an FFBlob, built from the requesting user's guid, the blob's guid
     * and a fixed count of 1, all wrapped in double quotes.
     *
     * @param user user making the request
     * @return the quoted E-Tag
     */
    public String getETag(FFUser user) {
        // Example: user guid "u1" and blob guid "b7" give u1_b7_1 inside double quotes. The user
        // must not be null. Because the count is fixed at 1, the tag stays the same for the same
        // user and blob.
        return "\"" + user.getGuid() + "_" + this.getGuid() + "_" + 1 + "\"";
    }

}
