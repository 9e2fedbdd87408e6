/*
 * Describes one named resource collection: its slash-prefixed name, the object types it accepts,
 * named event handlers, five permission group lists, an optional script and a relational flag.
 * Both static getOrCreate methods first look the name up in the AppConfig singleton and return any
 * collection already registered. For a missing name, the public two-argument form rejects reserved
 * names and supplies a default STAR type list. The package-level form then applies the LEARNED
 * gate, validates the name in the private constructor, registers the result and, for non-DEFINED
 * types, saves a generated definition command. Most other members are plain accessors; toMap
 * builds the output view and allowObjectType answers whether an object type may be stored.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*--------------------------------------------------------------------------------*/
public class ResourceCollection extends AbstractMetadata {

  /*--------------------------------------------------------------------------------*/
  public ResourceCollection() { }

  /*--------------------------------------------------------------------------------*/
  private ResourceCollection(MetadataType inMetadataType, String inCollectionName,
                             List<ObjectType> objectTypes) {
    super(inMetadataType);
    // The name is checked before any field is set, so a rejected name throws
    // IllegalArgumentException and no instance reaches registration. The name must start with '/',
    // its second character must be a letter, and the rest after the slash must pass
    // isValidMetadataID. For example, "/Orders" passes the first two checks, "/" fails the length
    // check and "/9x" fails the letter check.
    if (inCollectionName.charAt(0) != '/') {
      throw new IllegalArgumentException("ResourceCollection names must start with '/'");
    } else if (inCollectionName.length() < 2 || !Character.isLetter(inCollectionName.charAt(1))) {
      throw new IllegalArgumentException("ResourceCollection names must start with a letter");
    } else if (!AbstractMetadata.isValidMetadataID(inCollectionName.substring(1))) {
      throw new IllegalArgumentException("COLLECTION names may only contain A-Z a-z 0-9 or _  ... value supplied was [" ///$NON-NLS-1$
          + inCollectionName+"]");
    }
    collectionName = inCollectionName;
    // The object type list is stored by reference.
    this.objectTypes = objectTypes;
  }

  /*--------------------------------------------------------------------------------*/
  public static ResourceCollection getResourceCollection(String inCollectionName) {
    // Looks up the exact name, including its leading slash; callers treat null as not registered.
    return AppConfig.getInstance().collectionAt(inCollectionName);
  }

  /*--------------------------------------------------------------------------------*/
  static ResourceCollection getOrCreateResourceCollection(MetadataType inMetadataType,
                                                          String inCollectionName, List<ObjectType> objectTypes)
      throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {
    ResourceCollection retVal;
    // An existing collection is returned as is, and the metadata type and object types passed in
    // are ignored.
    retVal = getResourceCollection(inCollectionName);
    if (retVal != null) {
      return retVal;
    }
    if (AppConfig.getInstance().collectionAt(inCollectionName) != null) {
      throw (new FFHttpExceptionBadRequest("A collection with name " + inCollectionName + " already exists")); ///$NON-NLS-1$ ///$NON-NLS-2$
    }
    // A LEARNED request for a missing collection is refused unless AppConfig allows new
    // collections; DEFINED and other types skip this gate.
    if (inMetadataType == MetadataType.LEARNED &&
        !AppConfig.getInstance().isAllowNewCollections()) {
      throw (new FFHttpExceptionBadRequest("Collection " + inCollectionName //$NON-NLS-1$
          + " does not exist and AllowNewCollections is false for this application")); //$NON-NLS-1$
    }
    // Construction validates the name, so an invalid name throws before anything is registered or
    // saved.
    retVal = new ResourceCollection(inMetadataType, inCollectionName, objectTypes);
    // Registration happens before saveFFDL, so the collection is already in AppConfig when the
    // definition is written.
    AppConfig.getInstance().addCollectionResource(retVal);

    // DEFINED collections are not written back; any other type saves a generated collection
    // command with a description such as "New collection /orders (LEARNED)".
    if (inMetadataType != MetadataType.DEFINED) {
      AppConfig.getInstance().saveFFDL("New collection " + inCollectionName + " ("+inMetadataType+")",  //$NON-NLS-1$ //$NON-NLS-2$
          AppConfig.generateCollectionCommand(true, retVal));
    }

    return retVal;
  }

  /*--------------------------------------------------------------------------------*/
  public static ResourceCollection getOrCreateResourceCollection(MetadataType inMetadataType,
                                                                 String inCollectionName)
      throws FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, ServiceException {
    // An existing collection is returned even if its name is reserved, so the reserved check only
    // guards creation.
    if (getResourceCollection(inCollectionName) != null) {
      return getResourceCollection(inCollectionName);
    } else if (AppConfig.isReservedCollectionName(inCollectionName)) {
      throw (new FFHttpExceptionBadRequest("Collection name [" + //$NON-NLS-1$
          inCollectionName + "] is reserved for system use")); //$NON-NLS-1$
    } else {
      // A new collection gets a single STAR object type, which allowObjectType treats as accepting
      // every object type.
      List<ObjectType> objectTypes = new ArrayList<ObjectType>();
      objectTypes.add(ObjectType.STAR());
      return getOrCreateResourceCollection(inMetadataType, inCollectionName, objectTypes);
    }
  }

  /**
   * The full name, including the leading slash.
   */
  private String collectionName;
  private List<ObjectType> objectTypes = new ArrayList<ObjectType>();
  /**
   * Keyed by handler name, in insertion order; see addEventHandler for how replacements are
   * ordered.
   */
  private LinkedHashMap<String, AppEventHandler> eventHandlers = new LinkedHashMap<String, AppEventHandler>();
  /**
   * The five group lists start null and are set by reference through their setters or
   * setPermissions; toMap and equals pass nulls through as they are.
   */
  private List<String> readGroups;
  private List<String> writeGroups;
  private List<String> alwaysReadGroups;
  private List<String> alwaysWriteGroups;
  private List<String> createGroups;
  /**
   * A non-null script makes isVirtual return true.
   */
  private Script script = null;
  /**
   * Not part of equals, hashCode, toString or toMap.
   */
  private boolean relational = false;

  /*--------------------------------------------------------------------------------*/
  public boolean isRelational () {
    return relational;
  }

  /*--------------------------------------------------------------------------------*/
  public void setRelational (boolean relational) {
    this.relational = relational;
  }

  /*--------------------------------------------------------------------------------*/
  public List<String> getCreateGroups () {
    return createGroups;
  }

  /*--------------------------------------------------------------------------------*/
  public void setCreateGroups (List<String> createGroups) {
    this.createGroups = createGroups;
  }

  public List<String> getAlwaysReadGroups () {
    return alwaysReadGroups;
  }
  public void setAlwaysReadGroups (List<String> alwaysReadGroups) {
    this.alwaysReadGroups = alwaysReadGroups;
  }
  public List<String> getAlwaysWriteGroups () {
    return alwaysWriteGroups;
  }
  public void setAlwaysWriteGroups (List<String> alwaysWriteGroups) {
    this.alwaysWriteGroups = alwaysWriteGroups;
  }

  /*--------------------------------------------------------------------------------*/
  public List<String> getReadGroups () {
    return readGroups;
  }

  /*--------------------------------------------------------------------------------*/
  public void setReadGroups (List<String> readGroups) {
    this.readGroups = readGroups;
  }

  /*--------------------------------------------------------------------------------*/
  public List<String> getWriteGroups () {
    return writeGroups;
  }

  /*--------------------------------------------------------------------------------*/
  public void setWriteGroups (List<String> writeGroups) {
    this.writeGroups = writeGroups;
  }

  /*--------------------------------------------------------------------------------*/
  public String getCollectionName() {
    return collectionName;
  }

  /*--------------------------------------------------------------------------------*/
  public String getCollectionNameWithoutLeadingSlash() {
    // Drops the first character, which the constructor requires to be '/': "/orders" gives
    // "orders".
    return collectionName==null ? null : collectionName.substring(1);
  }

  /*--------------------------------------------------------------------------------*/
  public void setCollectionName(String collectionName) {
    // Unlike the constructor, this setter does no validation of the name.
    this.collectionName = collectionName;
  }

  /*--------------------------------------------------------------------------------*/
  public void setEventHandlers(LinkedHashMap<String, AppEventHandler> eventHandlers) {
    this.eventHandlers = eventHandlers;
  }

  /*--------------------------------------------------------------------------------*/
  public LinkedHashMap<String, AppEventHandler> getEventHandlers() {
    return eventHandlers;
  }

  /*--------------------------------------------------------------------------------*/
  public synchronized List<ObjectType> getObjectTypes() {
    // Returns the stored list itself, so a caller that changes it changes what allowObjectType
    // checks.
    return objectTypes;
  }

  /*--------------------------------------------------------------------------------*/
  public void setObjectTypes(List<ObjectType> objectTypes) {
    this.objectTypes = objectTypes;
  }

  /*--------------------------------------------------------------------------------*/
  public Script getScript() {
    return script;
  }

  /*--------------------------------------------------------------------------------*/
  public void setScript(Script script) {
    this.script = script;
  }

  /*--------------------------------------------------------------------------------*/
  public boolean isVirtual() { // a virtual collection has a script attached
    return script != null;
  }

  /*--------------------------------------------------------------------------------*/
  public void addEventHandler(AppEventHandler newHandler) {
    // drop an existing event handler with the same name
    for (AppEventHandler cur : eventHandlers.values()) {
      // The old handler is removed before put so that the replacement moves to the end of the
      // LinkedHashMap order instead of keeping the old slot. The loop breaks right after removing
      // because iterating the values view further after a removal would throw
      // ConcurrentModificationException.
      if (newHandler.getName().equals(cur.getName())) {
        eventHandlers.remove(cur.getName());
        break;
      }
    }
    eventHandlers.put(newHandler.getName(), newHandler);
  }

  /*--------------------------------------------------------------------------------*/
  @Override
  public String toString() {
    return "ResourceCollection{" + //$NON-NLS-1$
        "collectionName='" + collectionName + '\'' + //$NON-NLS-1$
        ", objectTypes=" + objectTypes + //$NON-NLS-1$
        ", eventHandlers=" + eventHandlers + //$NON-NLS-1$
        ", readGroups=" + readGroups + //$NON-NLS-1$
        ", writeGroups=" + writeGroups + //$NON-NLS-1$
        ", alwaysReadGroups=" + alwaysReadGroups + //$NON-NLS-1$
        ", alwaysWriteGroups=" + alwaysWriteGroups + //$NON-NLS-1$
        ", createGroups=" + createGroups + //$NON-NLS-1$
        ", script=" + script + //$NON-NLS-1$
        '}'; //$NON-NLS-1$
  }

  /*--------------------------------------------------------------------------------*/
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Compares the superclass state, then every field except relational, so collections that
    // differ only in that flag are equal. A nullable field counts as equal when both sides are
    // null.
    if (!super.equals(o)) return false;

    ResourceCollection that = (ResourceCollection) o;

    if (alwaysReadGroups != null ? !alwaysReadGroups.equals(that.alwaysReadGroups) : that.alwaysReadGroups != null)
      return false;
    if (alwaysWriteGroups != null ? !alwaysWriteGroups.equals(that.alwaysWriteGroups) : that.alwaysWriteGroups != null)
      return false;
    if (collectionName != null ? !collectionName.equals(that.collectionName) : that.collectionName != null)
      return false;
    if (createGroups != null ? !createGroups.equals(that.createGroups) : that.createGroups != null) return false;
    if (eventHandlers != null ? !eventHandlers.equals(that.eventHandlers) : that.eventHandlers != null) return false;
    if (objectTypes != null ? !objectTypes.equals(that.objectTypes) : that.objectTypes != null) return false;
    if (readGroups != null ? !readGroups.equals(that.readGroups) : that.readGroups != null) return false;
    if (script != null ? !script.equals(that.script) : that.script != null) return false;
    if (writeGroups != null ? !writeGroups.equals(that.writeGroups) : that.writeGroups != null) return false;

    return true;
  }

  /*--------------------------------------------------------------------------------*/
  @Override
  public int hashCode() {
    // Mixes the same fields equals compares, each null contributing 0, so equal collections hash
    // alike.
    int result = super.hashCode();
    result = 31 * result + (collectionName != null ? collectionName.hashCode() : 0);
    result = 31 * result + (objectTypes != null ? objectTypes.hashCode() : 0);
    result = 31 * result + (eventHandlers != null ? eventHandlers.hashCode() : 0);
    result = 31 * result + (readGroups != null ? readGroups.hashCode() : 0);
    result = 31 * result + (writeGroups != null ? writeGroups.hashCode() : 0);
    result = 31 * result + (alwaysReadGroups != null ? alwaysReadGroups.hashCode() : 0);
    result = 31 * result + (alwaysWriteGroups != null ? alwaysWriteGroups.hashCode() : 0);
    result = 31 * result + (createGroups != null ? createGroups.hashCode() : 0);
    result = 31 * result + (script != null ? script.hashCode() : 0);
    return result;
  }

  /*--------------------------------------------------------------------------------*/
  public Map toMap() {
    // Builds an ordered map for output: object types become their names and eventHandlers is the
    // map's values view. Script and relational are left out.
    Map retVal = new LinkedHashMap();
    retVal.put("collectionName", collectionName); //$NON-NLS-1$
    retVal.put("metadataType", getMetadataType().name()); //$NON-NLS-1$
    retVal.put("objectTypeNames", getObjectTypeNames()); //$NON-NLS-1$
    retVal.put("eventHandlers", eventHandlers.values()); //$NON-NLS-1$
    retVal.put("readGroups",readGroups); //$NON-NLS-1$
    retVal.put("writeGroups",writeGroups); //$NON-NLS-1$
    retVal.put("alwaysReadGroups",alwaysReadGroups); //$NON-NLS-1$
    retVal.put("alwaysWriteGroups",alwaysWriteGroups); //$NON-NLS-1$
    retVal.put("createGroups",createGroups); //$NON-NLS-1$
    return retVal;
  }

  /*--------------------------------------------------------------------------------*/
  private List<String> getObjectTypeNames() {
    List<String> objTypeNames = new ArrayList<String>();
    // Goes through the synchronized getter; an empty type list gives an empty name list.
    for (ObjectType objectType : getObjectTypes()) {
      objTypeNames.add(objectType.getObjectTypeName());
    }
    return objTypeNames;
  }

  /*--------------------------------------------------------------------------------*/
  public void setPermissions(ArrayList<String> inReadGroups, ArrayList<String> inWriteGroups,
                             ArrayList<String> inAlwaysReadGroups, ArrayList<String> inAlwaysWriteGroups,
                             ArrayList<String> inCreateGroups) {
    // All five lists are replaced together, nulls included, and stored by reference.
    this.readGroups = inReadGroups;
    this.writeGroups = inWriteGroups;
    this.alwaysReadGroups = inAlwaysReadGroups;
    this.alwaysWriteGroups = inAlwaysWriteGroups;
    this.createGroups = inCreateGroups;
  }

  /*--------------------------------------------------------------------------------*/
  public boolean allowObjectType(ObjectType objectType) throws FFHttpExceptionBadRequest,
      FFHttpExceptionInternalServerError {
    // Returns true as soon as an allowed type is STAR or has the argument's name. So [STAR]
    // accepts any type, while [Orders, Items] accepts only those two names; an empty list allows
    // nothing.
    for (ObjectType checkType : objectTypes) {
      if (checkType.getObjectTypeName().equals(ObjectType.STAR().getObjectTypeName())
          || checkType.getObjectTypeName().equals(objectType.getObjectTypeName())) {
        return true;
      }
    }
    return false;
  }
}
/*--------------------------------------------------------------------------------*/
