/*
 * Provides the shared base for metadata objects: a type tag that defaults to LEARNED and a private
 * flag, both mutable and both used by equals and hashCode, plus static checks that names contain
 * only allowed characters.
 */
package com.zenlafen.noserver.metadata;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractMetadata {
    public static enum MetadataType {
        DEFINED, LEARNED, FORCED
    }

    public static final Pattern VALID_METADATA_ID = Pattern.compile("[-A-Za-z0-9_@]+");
    /**
     * Rejects null or empty input, then a leading digit or '-', then requires the whole string to
     * match the pattern; for example "_user@x" passes while "9lives", "-a" and "a.b" fail.
     */
    public static boolean isValidMetadataID(String metadataId) {
        if (metadataId == null || metadataId.length() == 0) {
            return false;   // Trivial Case
        }

        char ch0 = metadataId.charAt(0);
        if (Character.isDigit(ch0) || (ch0 == '-')) {
            // First character cannot be a digit or a '-'
            return false;
        }
        Matcher m = VALID_METADATA_ID.matcher(metadataId);
        return m.matches();
    }

    public static final Pattern VALID_QUALIFIED_MEMBER_NAME = Pattern.compile("[-A-Za-z0-9_@\\.]+");
    /**
     * Same checks as isValidMetadataID, but the pattern also admits '.', so "address.city" passes;
     * a leading '.' is not rejected by the first-character test.
     */
    public static boolean isValidQualifiedMemberName(String metadataId) {
        if (metadataId == null || metadataId.length() == 0) {
            return false;   // Trivial Case
        }

        char ch0 = metadataId.charAt(0);
        if (Character.isDigit(ch0) || (ch0 == '-')) {
            // First character cannot be a digit or a '-'
            return false;
        }
        Matcher m = VALID_QUALIFIED_MEMBER_NAME.matcher(metadataId);
        return m.matches();
    }

    /**
     * Kept by the no-argument constructor; the other constructor and the setter overwrite it, and
     * neither rejects null.
     */
    private MetadataType metadataType = MetadataType.LEARNED;    // Default
    protected boolean isPrivate = false;

    protected AbstractMetadata() {}

    public AbstractMetadata(MetadataType metadataType) {
        this.metadataType = metadataType;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public MetadataType getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(MetadataType metadataType) {
        this.metadataType = metadataType;
    }

    @Override
    public String toString() {
        return "AbstractMetadata{" +
                "metadataType=" + metadataType +
                ", isPrivate=" + isPrivate +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing runtime classes means instances of two different subclasses are never equal,
        // even with the same type and flag.
        if (o == null || getClass() != o.getClass()) return false;

        AbstractMetadata that = (AbstractMetadata) o;

        if (isPrivate != that.isPrivate) return false;
        if (metadataType != that.metadataType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal objects get equal hashes; a
        // null type contributes 0.
        int result = metadataType != null ? metadataType.hashCode() : 0;
        result = 31 * result + (isPrivate ? 1 : 0);
        return result;
    }
}
