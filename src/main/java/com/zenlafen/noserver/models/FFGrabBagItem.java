/*
 * Describes one entry of a grab bag: the parent object that owns the bag, the bag's name, the
 * referenced object's collection and url, and an optional field name. The constructor parses all
 * of these from a resource key. addedAt is never parsed and is set only through its setter.
 */
package com.zenlafen.noserver.models;

public class FFGrabBagItem {

    public static final String KEY_ADDED_AT = "addedAt";

    private String parentUrl;
    private String parentGrabBagName;
    private String ffUrl;

    private String collectionName;
    private String fieldName;
    private Long addedAt;


    /*
        Once "/ff/resources" is taken out, the key is read as
        /<parentCollection>/<parentGuid>/<grabBagName>/<collection>/<guid>[/<fieldName>]
     */
    public FFGrabBagItem(String key) {
        // Every "/ff/resources" in the key is removed, then the first character is dropped on the
        // assumption that it is a slash. Example: "/ff/resources/Post/p1/likes/FFUser/u9/name"
        // yields Post, p1, likes, FFUser, u9, name, giving parentUrl "/Post/p1", bag "likes",
        // collection "/FFUser", ffUrl "/FFUser/u9" and fieldName "name". A key with fewer than
        // five portions fails with ArrayIndexOutOfBoundsException.
        String[] portions = key.replace("/ff/resources","").substring(1).split("/");
        this.parentUrl = "/" + portions[0] + "/" + portions[1];
        this.parentGrabBagName = portions[2];
        this.collectionName = "/"+portions[3];
        this.ffUrl = this.collectionName + "/" + portions[4];
        // Only the sixth portion is used and any later ones are ignored. Without a sixth portion,
        // fieldName stays null.
        if(portions.length>5)
            this.fieldName = portions[5];
    }

    // Getters and setters

    public String getParentUrl() {
        return parentUrl;
    }

    public void setParentUrl(String parentUrl) {
        this.parentUrl = parentUrl;
    }

    public String getParentGrabBagName() {
        return parentGrabBagName;
    }

    public void setParentGrabBagName(String parentGrabBagName) {
        this.parentGrabBagName = parentGrabBagName;
    }

    public String getFfUrl() {
        return ffUrl;
    }

    public void setFfUrl(String ffUrl) {
        this.ffUrl = ffUrl;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public Long getAddedAt() {
        return addedAt;
    }

    public void setAddedAt(Long addedAt) {
        this.addedAt = addedAt;
    }

    @Override
    public String toString() {
        return "FFGrabBagItem{" +
                "parentUrl='" + parentUrl + '\'' +
                ", parentGrabBagName='" + parentGrabBagName + '\'' +
                ", ffUrl='" + ffUrl + '\'' +
                ", collectionName='" + collectionName + '\'' +
                ", fieldName='" + fieldName + '\'' +
                ", addedAt=" + addedAt +
                '}';
    }
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FFGrabBagItem that = (FFGrabBagItem) o;

        if (addedAt != null ? !addedAt.equals(that.addedAt) : that.addedAt != null) return false;
        // These four fields are compared without null checks, so they rely on the constructor
        // having set them. fieldName and addedAt may be null.
        if (!collectionName.equals(that.collectionName)) return false;
        if (!ffUrl.equals(that.ffUrl)) return false;
        if (fieldName != null ? !fieldName.equals(that.fieldName) : that.fieldName != null) return false;
        if (!parentGrabBagName.equals(that.parentGrabBagName)) return false;
        if (!parentUrl.equals(that.parentUrl)) return false;

        return true;
    }

    public int hashCode() {
        int result = parentUrl.hashCode();
        result = 31 * result + parentGrabBagName.hashCode();
        result = 31 * result + ffUrl.hashCode();
        result = 31 * result + collectionName.hashCode();
        result = 31 * result + (fieldName != null ? fieldName.hashCode() : 0);
        result = 31 * result + (addedAt != null ? addedAt.hashCode() : 0);
        return result;
    }
}
