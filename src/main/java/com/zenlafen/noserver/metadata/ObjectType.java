/*
 * Holds the schema for one object type: an ordered map of member definitions plus aliases, kept in
 * the shared AppConfig registry. Static lookups find a type by class name or create and register
 * it, and each creation that is not DEFINED is saved as an FFDL command. Instances check incoming
 * FFModel data against the members, coerce values in place toward their declared types, and learn
 * unknown members by duck typing sample values, saving FFDL again whenever members are added. The
 * version counter is raised lazily: callers flag a change, and the next getSolidifiedVersion call
 * applies it once.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.core.common.model.FFGeoLocation;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.actions.RequestUriParser;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.ffql.QueryException;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.MemberMetaData.MemberType;
import com.zenlafen.noserver.models.FFModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * getFields and getAliases return the live maps rather than copies, so changes made through them
 * alter this type directly. Mutation through addMandatoryFields, clearFields and the version
 * methods is synchronized on the instance.
 */
@SuppressWarnings({"unchecked","PMD.AvoidPrintStackTrace"})
public class ObjectType extends AbstractMetadata {

    // Public no-argument constructor that skips the name check and the mandatory-member setup done
    // by the private constructor, so the instance starts with an empty fields map, empty aliases
    // and version 1.
    public ObjectType() { }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    private static final String CLASS_NAME = ObjectType.class.getName();

    // Exact-name lookup in the AppConfig singleton that returns null when no type is registered
    // under that name. It does not normalize slashes or a leading dot.
    public static ObjectType getObjectType(String objectTypeName) {
        return AppConfig.getInstance().objectTypeAt(objectTypeName);
    }

    // A null clazz is rejected as a bad request.
    public static ObjectType getOrCreateObjectType(MetadataType metadataType, String clazz)
            throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {
        if (clazz == null) {
            throw new FFHttpExceptionBadRequest("Trying to find an ObjectType from null clazz");
        }
        // The raw name is tried first. Only on a miss does createObjectType normalize it, so
        // "/com/x/Foo" misses here and is then looked up and, if needed, created as "com.x.Foo".
        ObjectType objectType = getObjectType(clazz);
        if (objectType == null) {
            objectType = createObjectType(metadataType, clazz);
        }
        return objectType;
    }

    private static ObjectType createObjectType(MetadataType metadataType, String clazz)
            throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {
        // Converts a path-style name to dotted form and then drops a single leading dot. For
        // example, "/a/b" becomes ".a.b" and then "a.b".
        String objectTypeName = clazz.replace('/','.');
        if (objectTypeName.startsWith(".")) {
            objectTypeName = objectTypeName.substring(1);
        }
        // Second lookup under the normalized name, because the caller only tried the raw one.
        ObjectType objectType = getObjectType(objectTypeName);
        if (objectType == null) {
            if (AppConfig.getInstance().objectTypeAt(objectTypeName) != null) {
                throw new FFHttpExceptionBadRequest("An ObjectType with name " + objectTypeName + " already exists");
            }
            // LEARNED types, which are inferred from incoming data, are created only when the
            // application allows new object types. Other metadata types are not gated by this
            // setting.
            if (metadataType == MetadataType.LEARNED && !AppConfig.getInstance().isAllowNewObjectTypes()) {
                throw new FFHttpExceptionBadRequest("ObjectType " + objectTypeName + " does not exist and AllowNewObjectTypes is false for this application");
            }
            NoServerLoggerWrapper.trace(CLASS_NAME, "*** createObjectType(" + clazz + ") will create ObjectType with name [" + objectTypeName + "]");
            // The constructor throws IllegalArgumentException for an invalid name before
            // addObjectType runs, so a rejected name is never registered.
            objectType = new ObjectType(metadataType, objectTypeName);
            // The type is registered before the FFDL save, so lookups already see it. Types whose
            // metadata type is DEFINED are registered without writing an FFDL command.
            AppConfig.getInstance().addObjectType(objectType);
            if (metadataType != MetadataType.DEFINED) {
                AppConfig.getInstance().saveFFDL("New OBJECTTYPE " + objectTypeName + " (" + metadataType + ")", AppConfig.generateObjectTypeCommand(true, true, objectType));
            }
        }
        return objectType;
    }

    private ObjectType(MetadataType metadataType, String objectTypeName) {
        super(metadataType);
        this.objectTypeName = objectTypeName;
        // The name "*" is exempt from isValidMetadataID; it is the name STAR looks up in the
        // registry.
        if (!objectTypeName.equals("*") && !isValidMetadataID(objectTypeName)) {
            throw new IllegalArgumentException("OBJECTTYPE names may only contain A-Z a-z 0-9 or _  ... value supplied was [" + objectTypeName + "]");
        }
        // Every type built through this constructor starts with the two GRABBAG members
        // BackReferences and ReferencedBy.
        addMandatoryFields();
    }

    // Each mandatory GRABBAG is added only when its key is missing, so an existing definition
    // under that name is kept and repeat calls change nothing.
    private synchronized void addMandatoryFields() {
        if (!fields.containsKey("BackReferences")) {
            fields.put("BackReferences",new MemberMetaData(MetadataType.DEFINED,"BackReferences",false,MemberType.GRABBAG,false,null,null,null));
        }
        if (!fields.containsKey("ReferencedBy")) {
            fields.put("ReferencedBy",new MemberMetaData(MetadataType.DEFINED,"ReferencedBy",false,MemberType.GRABBAG,false,null,null,null));
        }
    }

    // Package-private reset that wipes every member and then restores the two mandatory GRABBAGs,
    // so a cleared type still has them.
    synchronized void clearFields() {
        fields.clear();
        addMandatoryFields();
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    private String objectTypeName;
    // Name under which the type was created. Setting it does not rerun the constructor's name
    // validation.
    public String getObjectTypeName() { return objectTypeName; }
    public void setObjectTypeName(String objectTypeName) { this.objectTypeName = objectTypeName; }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    private int version = 1;
    // Pending-change flag read and cleared by getSolidifiedVersion. setVersion overwrites the
    // number without touching this flag.
    private boolean versionHasChanged = false;
    public void setVersion(int version) { this.version = version; }
    // Applies a pending change exactly once: if the flag is set, the version is incremented and
    // the flag cleared. Several flags between two reads raise the version by only one. For
    // example, starting at 1, two flags followed by a read give 2, and the next read still gives
    // 2.
    public synchronized int getSolidifiedVersion() {
        if (versionHasChanged) {
            version++;
            versionHasChanged = false;
        }
        return version;
    }
    public synchronized void flagThatVersionHasChanged() { this.versionHasChanged = true; }
    // Reports a pending change without applying it, unlike getSolidifiedVersion.
    public synchronized boolean versionHasChanged() { return this.versionHasChanged; }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    // NB this MUST be a LinkedHashMap otherwise ObjectTypes get sorted alphabetically when Jackson serializes & deserializes them!
    private LinkedHashMap<String, MemberMetaData> fields = new LinkedHashMap<String, MemberMetaData>();
    // Keys are member names, and insertion order is the order in which members were added or
    // learned.
    public LinkedHashMap<String, MemberMetaData> getFields() {
        return fields;
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    // NB this MUST be a LinkedHashMap otherwise ObjectTypes get sorted alphabetically when Jackson serializes & deserializes them!
    private LinkedHashMap<String, String> aliases = new LinkedHashMap<String, String>();

    public LinkedHashMap<String, String> getAliases() {
        return aliases;
    }

    // Replaces the map reference wholesale. hasAliasFor and unAlias dereference it, so they expect
    // a non-null map.
    public void setAliases(LinkedHashMap<String, String> aliases) {
        this.aliases = aliases;
    }

    public boolean hasAliasFor(String aliasName) {
        return aliases.containsKey(aliasName);
    }

    // Returns null both for an unknown alias and for an alias mapped to null; hasAliasFor tells
    // the two apart.
    public String unAlias(String aliasName) {
        return aliases.get(aliasName);
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    public boolean hasGrabBagNamed(String grabBagName) {
        // Linear scan for an exact key match. The matching member decides the result through its
        // GRABBAG test, and an absent name gives false.
        for (String fieldName : fields.keySet()) {
            if (fieldName.equals(grabBagName)) {
                return fields.get(fieldName).getMemberType().equals(MemberType.GRABBAG);
            }
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    public boolean hasReferenceNamed(String refName) {
        // An unknown name gives false instead of throwing.
        MemberMetaData memberMetaData = fields.get(refName);
        if (memberMetaData == null) {
            return false;
        }
        return memberMetaData.getMemberType() == MemberType.REFERENCE;
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    public boolean hasBlobNamed(String refName) {
        // BYTEARRAY members are the ones FFB refs must target in validate. An unknown name gives
        // false.
        MemberMetaData memberMetaData = fields.get(refName);
        if (memberMetaData == null) {
            return false;
        }
        return memberMetaData.getMemberType() == MemberType.BYTEARRAY;
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    public void validateItemCollectionNameForGrabBagName(String collectionName, String grabBagName)
            throws FFHttpExceptionBadRequest {
        // Throws when the member is missing or is not a GRABBAG. A GRABBAG with no collection name
        // accepts any collection; otherwise the names compare case-insensitively, so "Users"
        // passes for a member limited to "users".
        MemberMetaData member = getFields().get(grabBagName);
        if (member == null) {
            throw new FFHttpExceptionBadRequest("Cannot validate item's collection against grab bag called " + grabBagName + " on objecttype " + getObjectTypeName() + " - member with this grab bag name not found");
        }
        if (member.getMemberType() != MemberType.GRABBAG) {
            throw new FFHttpExceptionBadRequest("Cannot validate item's collection against grab bag called " + grabBagName + " on objecttype " + getObjectTypeName() + " - member with this name is not defined as a GRABBAG but as a " + member.getMemberType());
        }
        if (member.getCollectionName() == null) {
            return; // no validation needed!
        }
        if (!member.getCollectionName().equalsIgnoreCase(collectionName)) {
            throw new FFHttpExceptionBadRequest("Item in grab bag " + member.getFieldName() + " should be a REFERENCE to " + member.getCollectionName() + " but has been supplied as a REFERENCE to " + collectionName);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    public String validateIndividualField(MemberMetaData fmd, Object val) {
        // Checks one value against one member's declared type and returns an error message, or
        // null when the value passes. validate calls it for scalar fields and for each non-null
        // element of array fields. Member types without a case here, such as UNVALIDATED, always
        // pass.
        String fieldName = fmd.getFieldName();
        MemberType memberType = fmd.getMemberType();
        switch (memberType) {
            // REFERENCE, GRABBAG and BYTEARRAY members are carried as refs, never as plain values,
            // so any plain value for them is an error.
            case REFERENCE:
                return "Member " + fieldName + " is defined as REFERENCE but has been supplied with a value [" + val + "]";
            case GRABBAG:
                return "Member " + fieldName + " is defined as GRABBAG but has been supplied with a value [" + val + "]";
            case BYTEARRAY:
                return "Member " + fieldName + " is defined as BYTEARRAY (blob) but has been supplied with a value [" + val + "]";
            case STRING:
                // Any scalar passes as a STRING; only Map and List values fail.
                if (val instanceof Map || val instanceof List) {
                    return "Member " + fieldName + " value [" + val.toString() + "] should be a STRING, but isn't";
                }
                break;
            case NUMERIC:
                if (val instanceof Map || val instanceof List || MemberMetaData.toNumber(val.toString()) == null) {
                    return "Member " + fieldName + " value [" + val.toString() + "] should be NUMERIC, but isn't";
                }
                break;
            case DATE:
                // A DATE must pass the same toNumber test as NUMERIC, so its string form has to
                // parse as a number at this point.
                if (val instanceof Map || val instanceof List || MemberMetaData.toNumber(val.toString()) == null) {
                    return "Member " + fieldName + " value [" + val.toString() + "] should be a DATE, but isn't";
                }
                break;
            case BOOLEAN:
                if (val instanceof Map || val instanceof List || MemberMetaData.toBoolean(val.toString()) == null) {
                    return "Member " + fieldName + " value [" + val.toString() + "] should be a BOOLEAN, but isn't";
                }
                break;
            case GEOLOCATION:
                // A GEOLOCATION must be a Map that the FFGeoLocation constructor accepts. The
                // constructor's IllegalArgumentException message is folded into the returned text.
                if (!(val instanceof Map)) {
                    return "Member " + fieldName + " value [" + val.toString() + "] should be a GEOLOCATION, but isn't";
                }
                try {
                    new FFGeoLocation((Map) val);
                } catch (IllegalArgumentException iae) {
                    return "Caught exception " + iae.getMessage() + " while creating GEOLOCATION from member " + fieldName + " value [" + val.toString() + "]";
                }
                break;
            case MAP:
                if (!(val instanceof Map)) {
                    return "Member " + fieldName + " value [" + val.toString() + "] should be a MAP, but isn't";
                }
                break;
            case OBJECT:
                if (!(val instanceof Map)) {
                    return "Member " + fieldName + " value [" + val.toString() + "] should be an OBJECT (of OBJECTTYPE " + fmd.getObjectTypeName() + "), but isn't";
                }
                // An embedded OBJECT must carry a clazz entry exactly equal to the member's
                // declared object type name, and a missing clazz fails.
                String clazz = (String) ((Map) val).get("clazz");
                if (clazz == null || !clazz.equals(fmd.getObjectTypeName())) {
                    return "Member " + fieldName + " value [" + val.toString() + "] should be an OBJECT (of OBJECTTYPE " + fmd.getObjectTypeName() + "), but has clazz of [" + clazz + "]";
                }
                break;
        }
        return null;
    }

    // Returns the first error found, or null; it never collects several errors. Refs are checked
    // first and plain values second, and a null model passes.
    public String validate(FFModel model)
            throws FFHttpExceptionBadRequest { // returns an error message if validation failed, otherwise null
        if (model == null) {
            return null;
        }
        
        // validate the refs
        ArrayList<FFModel.FFModelRef> refs = model.getRefs();
        // Each ref name must be a defined member. FFO refs need a REFERENCE member, and FFB refs
        // need a BYTEARRAY member.
        for (FFModel.FFModelRef ref : refs) {
            MemberMetaData member = getFields().get(ref.getRefName());
            if (member == null) {
                return "Member with name " + ref.getRefName() + " is not defined in OBJECTTYPE " + getObjectTypeName();
            }
            switch (ref.getRefType()) {
                case FFO:
                    if (member.getMemberType() != MemberType.REFERENCE) {
                        return "Member " + member.getFieldName() + " is defined as a " + member.getMemberType() + " but has been supplied as a REFERENCE";
                    }
                    if (member.getCollectionName() != null) {
                        // Only the collection part of the parsed ref URL is compared with the
                        // member's collection, case-insensitively; the guid is not checked.
                        RequestUriParser.Parsed parsedRefUrl = RequestUriParser.parseCollectionAndGuid(ref.getRefUrl());
                        if (!parsedRefUrl.getCollectionName().equalsIgnoreCase(member.getCollectionName())) {
                            return "Member " + member.getFieldName() + " may only be a REFERENCE to " + member.getCollectionName() + " but has been supplied as a REFERENCE to " + ref.getRefUrl();
                        }
                    }
                    break;
                case FFB:
                    if (member.getMemberType() != MemberType.BYTEARRAY) {
                        return "Member " + member.getFieldName() + " is defined as a " + member.getMemberType() + " but has been supplied as a BYTEARRAY";
                    }
                    break;
            }
        }

        // now validate the members
        @SuppressWarnings("unchecked")
        Map<String, MemberMetaData> members = new HashMap<String, MemberMetaData>(getFields());
        for (MemberMetaData fmd : members.values()) {
            String fieldName = fmd.getFieldName();
            MemberType memberType = fmd.getMemberType();
            // Uses containsKey rather than a null check, so a key present with a null value still
            // fails for REFERENCE, GRABBAG and BYTEARRAY. Other types skip null values. Model keys
            // with no member definition are not examined in this loop.
            if (model.getMap().containsKey(fieldName)) {
                Object val = model.getIvar(fieldName);
                switch (memberType) {
                    case REFERENCE:
                        return "Member " + fieldName + " is defined as REFERENCE but has been supplied with a value [" + val + "]";
                    case GRABBAG:
                        return "Member " + fieldName + " is defined as GRABBAG but has been supplied with a value [" + val + "]";
                    case BYTEARRAY:
                        return "Member " + fieldName + " is defined as BYTEARRAY (blob) but has been supplied with a value [" + val + "]";
                    default:
                        if (val != null) {
                            // Array members must hold a List. Each non-null element goes through
                            // validateIndividualField, and the first failure returns a generic
                            // array message instead of that element's own message.
                            if (fmd.isArray()) {
                                switch (memberType) {
                                    case REFERENCE:
                                    case GRABBAG:
                                    case BYTEARRAY:
                                        return "Member " + fieldName + " is defined as a " + memberType.name() + " AND as an array? Should be impossible.";
                                    case UNVALIDATED:
                                    case STRING:
                                    case NUMERIC:
                                    case DATE:
                                    case BOOLEAN:
                                    case GEOLOCATION:
                                    case MAP:
                                    case OBJECT:
                                        if (!(val instanceof List)) {
                                            return "Member " + fieldName + " is defined as a " + memberType.name() + " array but has been supplied with a value [" + val + "] of type [" + val.getClass().getName() + "]";
                                        } else {
                                            List list = (List) val;
                                            for (Object listItem : list) {
                                                String message = listItem == null ? null : validateIndividualField(fmd, listItem);
                                                if (message != null) {
                                                    return "Member " + fieldName + " is defined as a " + memberType.name() + " array but array contains an invalid value [" + listItem + "]";
                                                }
                                            }
                                        }
                                }
                            } else {
                                // Scalar members return the per-type message directly.
                                String message = validateIndividualField(fmd, val);
                                if (message != null) {
                                    return message;
                                }
                            }

                        }
                }
            }
        }
        return null; // that means validation succeeded
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    public void fixNaNs(FFModel obj) {
        // Replaces every NUMERIC value whose string form is "NaN" with the integer 0 and logs a
        // warning for each replacement. This covers Double or Float NaN and the literal string. A
        // List value's string form starts with a bracket, so array elements are not reached.
        for (MemberMetaData fmd : getFields().values()) {
            MemberType memberType = fmd.getMemberType();
            if (memberType != MemberType.NUMERIC) {
                continue;
            }
            String fieldName = fmd.getFieldName();
            Object val = obj.getIvar(fieldName);
            if (val != null) {
                // val might be Integer, Double
                if ("NaN".equals(val.toString())) {
                    NoServerLoggerWrapper.forceWarn(CLASS_NAME, "Updating value in object " + obj.getUrl() + " for field " + fieldName + " from NaN to 0");
                    obj.setIvar(fieldName, 0);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("unchecked")
    public static void coerceDates(Map map) throws FFHttpExceptionBadRequest {
        // Static and map-based so it can recurse into embedded objects. The type comes from the
        // map's own clazz, and maps with no clazz or an unregistered type are left untouched. DATE
        // values are rewritten in place as epoch milliseconds, and Numbers are kept as they are.
        String clazz = (String) map.get("clazz");
        ObjectType ot = clazz == null ? null:getObjectType(clazz);
        if (ot == null) {
            return;
        }
        for (MemberMetaData fmd : ot.getFields().values()) {
            MemberType memberType = fmd.getMemberType();
            // OBJECT members recurse into the nested map, or into each Map element of a list. Each
            // nested map is typed by its own clazz, not by the member's declared type.
            if (memberType == MemberType.OBJECT) {
                Object val = map.get(fmd.getFieldName());
                if (val instanceof List) {
                    List list = (List) val;
                    for (Object listItem : list) {
                        if (listItem instanceof Map) {
                            coerceDates((Map) listItem);
                        }
                    }
                } else if (val instanceof Map) {
                    coerceDates((Map) val);
                }
            } else if (memberType == MemberType.DATE) {
                String fieldName = fmd.getFieldName();
                Object val = map.get(fieldName);
                if (val != null) {
                    if (val instanceof List) {
                        List list = (List) val;
                        // The list is rebuilt element by element and put back. Null elements stay
                        // null, and elements whose ISO 8601 parse throws QueryException are kept
                        // unchanged.
                        List<Object> longList = new ArrayList<Object>(list.size());
                        for (Object o : list) {
                            longList.add(getTimestampFromObject(o));
                        }
                        map.put(fieldName, longList);
                    } else if (val instanceof Number) {
                        // do nothing
                    } else {
                        map.put(fieldName, getTimestampFromObject(val));
                    }
                }
            }
        }
    }

    // Rewrites NUMERIC values in place on the model: Numbers stay, Booleans become 1 or 0, Strings
    // are parsed, and lists are rebuilt element by element. A bad string throws
    // FFHttpExceptionBadRequest, which ends the loop with earlier fields already changed.
    public void coerceNumerics(FFModel obj) throws FFHttpExceptionBadRequest {
        for (MemberMetaData fmd : getFields().values()) {
            MemberType memberType = fmd.getMemberType();
            if (memberType != MemberType.NUMERIC) {
                continue;
            }
            String fieldName = fmd.getFieldName();
            Object val = obj.getIvar(fieldName);
            if (val != null) {
                if (val instanceof List) {
                    List list = (List) val;
                    List<Object> numberList = new ArrayList<Object>(list.size());
                    for (Object o : list) {
                        numberList.add(getNumberFromObject(o));
                    }
                    // The rebuilt list replaces the original value on the model; the old list
                    // object itself is not modified.
                    obj.setIvar(fieldName, numberList);
                } else if (val instanceof Number) {
                    // do nothing
                } else {
                    obj.setIvar(fieldName, getNumberFromObject(val));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void coerceStrings(FFModel obj) throws FFHttpExceptionBadRequest {
        // Replaces any non-String value of a STRING member with its toString form, so 42 becomes
        // "42". List elements are converted one by one, and nulls are kept.
        for (MemberMetaData fmd : getFields().values()) {
            MemberType memberType = fmd.getMemberType();
            if (memberType != MemberType.STRING) {
                continue;
            }
            String fieldName = fmd.getFieldName();
            Object val = obj.getIvar(fieldName);
            if (val != null) {
                if (val instanceof List) {
                    List list = (List) val;
                    List<Object> stringList = new ArrayList<Object>(list.size());
                    for (Object o : list) {
                        stringList.add(o == null ? null:o.toString());
                    }
                    obj.setIvar(fieldName, stringList);
                } else if (val instanceof String) {
                    // do nothing
                } else {
                    obj.setIvar(fieldName, val.toString());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Object getNumberFromObject(Object o) throws FFHttpExceptionBadRequest {
        if (o == null) {
            return null;
        }
        if (o instanceof Number) {
            return o;
        }
        if (o instanceof Boolean) {
            Boolean b = (Boolean) o;
            return b ? 1:0;
        }
        if (o instanceof String) {
            if (AppConfig.getInstance().isUseStrictValidation()) {
                throw new FFHttpExceptionBadRequest("Cannot parse NUMERIC value from [" + o + "] (" + o.getClass().getSimpleName() + ")");
            }
            Number num = MemberMetaData.parseNumber(o.toString());
            if (num == null) {
                throw new FFHttpExceptionBadRequest("Cannot parse NUMERIC value from [" + o + "] (" + o.getClass().getSimpleName() + ")");
            }
            return num;
        }
        return o; // can leave the object as arbitrary pub-sub data
    }

    @SuppressWarnings("unchecked")
    private static Object getTimestampFromObject(Object o) throws FFHttpExceptionBadRequest {
        if (o == null) {
            return null;
        }
        if (o instanceof Date) {
            return ((Date) o).getTime();
        }
        if (o instanceof Number) {
            return o;
        }
        try {
            return MemberMetaData.getDateFromISO8601String(o.toString()).getTime();
        } catch (QueryException e) {
            return o; // can leave the object as arbitrary pub-sub data
        }

    }

    @SuppressWarnings("unchecked")
    public void coerceBooleans(FFModel obj) throws FFHttpExceptionBadRequest {
        for (MemberMetaData fmd : getFields().values()) {
            MemberType memberType = fmd.getMemberType();
            if (memberType != MemberType.BOOLEAN) {
                continue;
            }
            String fieldName = fmd.getFieldName();
            Object val = obj.getIvar(fieldName);
            if (val != null) {
                if (val instanceof List) {
                    List list = (List) val;
                    List<Boolean> boolList = new ArrayList<Boolean>(list.size());
                    for (Object o : list) {
                        Boolean bool;
                        if (o == null || o instanceof Boolean) {
                            bool = (Boolean) o;
                        } else {
                            bool = MemberMetaData.toBoolean(o.toString());
                            if (bool == null) {
                                throw new FFHttpExceptionBadRequest("Cannot parse BOOLEAN value from [" + val.toString() + "] (" + val.getClass().getSimpleName() + ")");
                            }
                        }
                        boolList.add(bool);
                    }
                    obj.setIvar(fieldName, boolList);
                } else if (val instanceof Boolean) {
                    // do nothing
                } else {
                    Boolean coercedVal = MemberMetaData.toBoolean(val.toString());
                    if (coercedVal == null) {
                        throw new FFHttpExceptionBadRequest("Cannot parse BOOLEAN value from [" + val.toString() + "] (" + val.getClass().getSimpleName() + ")");
                    }
                    obj.setIvar(fieldName, coercedVal);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("unchecked")
    public void newMembersAddedBy(Map map, List<String> retVal) {
        // Appends to retVal each map key that is neither a reserved generic key nor a defined
        // member. Unlike updateMembersFrom, nothing is learned or saved here.
        Iterator<String> ivarNames = map.keySet().iterator();
        while (ivarNames.hasNext()) { // collect any fields we don't yet know about
            String key = ivarNames.next();
            if (FFModel.GENERIC_KEYS.contains(key)) { // reserved keys (like ffUrl/createdAt)
                continue;
            }
            if (!fields.containsKey(key)) {
                retVal.add(key);
            }
        }
    }

    // Read-only preview of the names updateMembersFrom(FFModel) would treat as new: unknown ref
    // names first, then unknown plain keys. A null model yields an empty list.
    public List<String> newMembersAddedBy(FFModel model) {
        List<String> retVal = new ArrayList<String>();
        if (model != null) {
            ArrayList<FFModel.FFModelRef> refs = model.getRefs();
            for (FFModel.FFModelRef ref : refs) {
                String refName = ref.getRefName();
                if (!fields.containsKey(refName)) {
                    retVal.add(refName);
                }
            }
            newMembersAddedBy(model.getMap(), retVal);
        }
        return retVal;
    }

    @SuppressWarnings("unchecked")
    public boolean updateMembersFrom(Map map)
            throws FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, ServiceException { // returns boolean - true if i made any changes, false otherwise
        // Learns each unknown, non-reserved key by duck typing its value, and returns true if any
        // key was unknown. A null value yields no definition, so that key stays unknown but still
        // counts as a change and is named in the FFDL message.
        List<String> fieldNames = new ArrayList<String>();
        boolean changed = false;
        Iterator<String> ivarNames = map.keySet().iterator();
        while (ivarNames.hasNext()) { // learn any fields we don't yet know about
            String key = ivarNames.next();
            if (FFModel.GENERIC_KEYS.contains(key)) { // reserved keys (like ffUrl/createdAt)
                continue;
            }
            if (!fields.containsKey(key)) {
                fieldNames.add(key);
                changed = true;
                Object obj = map.get(key);
                MemberMetaData memberMetaData;
                if (obj instanceof List) {
                    List list = (List) obj;
                    // A list is typed from its first element and marked as an array. An empty list
                    // becomes an UNVALIDATED array, and a list whose first element is null gets no
                    // definition.
                    if (list.size() > 0) {
                        memberMetaData = getDuckTypedMemberMetaData(key, list.get(0));
                    } else {
                        memberMetaData = new MemberMetaData(MetadataType.LEARNED,key,false,MemberType.UNVALIDATED,false,null,null,null);
                    }
                    if (memberMetaData != null) {
                        memberMetaData.setArray(true);
                    }
                } else {
                    memberMetaData = getDuckTypedMemberMetaData(key, obj);
                }
                if (memberMetaData != null) {
                    fields.put(key, memberMetaData);
                }
            }
        }

        // One FFDL save per call, covering every member learned in it.
        if (changed) {
            AppConfig.getInstance().saveFFDL("OBJECTTYPE " + getObjectTypeName() + " - new members added: " + fieldNames,AppConfig.generateObjectTypeCommand(true, true, this));
        }
        return changed;
    }

    // Refs are learned first, FFO as REFERENCE and FFB as BYTEARRAY, and saved if any were new.
    // The plain map is then learned through the Map overload, which saves separately, so one model
    // can trigger two FFDL saves. A null model returns false.
    public boolean updateMembersFrom(FFModel model)
            throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest, ServiceException { // returns boolean - true if i made any changes, false otherwise
        boolean changed = false;
        // refs - first
        List<String> fieldNames = new ArrayList<String>();
        if (model != null) {
            ArrayList<FFModel.FFModelRef> refs = model.getRefs();
            for (FFModel.FFModelRef ref : refs) {
                String refName = ref.getRefName();
                if (!fields.containsKey(refName)) {
                    changed = true;
                    switch (ref.getRefType()) {
                        case FFO:
                            MemberMetaData member = new MemberMetaData(MetadataType.LEARNED,refName,false,MemberType.REFERENCE,false,null,null,null);
                            fields.put(refName, member);
                            fieldNames.add(refName);
                            break;
                        case FFB:
                            fields.put(refName, new MemberMetaData(MetadataType.LEARNED,refName,false,MemberType.BYTEARRAY,false,null,null,null));
                            fieldNames.add(refName);
                            break;
                    }
                }
            }
            // if refs were added, persist the object type metadata before learning the map members
            if (changed) {
                AppConfig.getInstance().saveFFDL("OBJECTTYPE " + getObjectTypeName() + " - new members added: " + fieldNames,AppConfig.generateObjectTypeCommand(true, true, this));
            }
            if (updateMembersFrom(model.getMap())) {
                changed = true;
            }
        }
        return changed;
    }

    // Infers a member type from a sample value, in this order. Null gives no definition. ISO 8601
    // strings are DATE and other strings STRING. Nested lists are UNVALIDATED, and maps are
    // OBJECT, GEOLOCATION or MAP. Date is DATE and Boolean is BOOLEAN. A value whose string form
    // toNumber accepts is DATE when isProbablyDate says so, otherwise NUMERIC. Anything left is
    // STRING.
    @SuppressWarnings("unchecked")
    private MemberMetaData getDuckTypedMemberMetaData(String key, Object obj)
            throws FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError, ServiceException {
        if (obj == null) {
            return null;
        }
        if (obj instanceof String) {
            if (MemberMetaData.isISO8601String(obj.toString())) {
                return new MemberMetaData(MetadataType.LEARNED,key,false,MemberType.DATE,false,null,null,null);
            }
            return new MemberMetaData(MetadataType.LEARNED,key,false,MemberType.STRING,false,null,null,null);
        }
        if (obj instanceof List) { // nested lists aren't validated
            return new MemberMetaData(MetadataType.LEARNED,key,false,MemberType.UNVALIDATED,false,null,null,null);
        }
        if (obj instanceof Map) {
            // Must do OBJECT or GEOLOCATION check FIRST
            Map map = (Map) obj;
            // A map whose clazz is anything other than "FFGeoLocation" is an embedded object. Its
            // type is found or created as LEARNED, which throws when new types are not allowed.
            // Its members are learned recursively before the OBJECT member records that clazz.
            String clazz = (String) map.get("clazz");
            if (clazz != null && !"FFGeoLocation".equals(clazz)) {
                ObjectType ot = getOrCreateObjectType(MetadataType.LEARNED,clazz);
                ot.updateMembersFrom(map);
                return new MemberMetaData(MetadataType.LEARNED,key,false,MemberType.OBJECT,false,clazz,null,null);
            } else {
                // A map with no clazz, or with clazz "FFGeoLocation", is tried as a geolocation.
                // If FFGeoLocation rejects it with IllegalArgumentException, the member becomes a
                // plain MAP.
                try { // Yuck, but we need to totally validate and then totally try to create
                    new FFGeoLocation(map);
                    return new MemberMetaData(MetadataType.LEARNED,key,false,MemberType.GEOLOCATION,false,null,null,null);
                } catch (IllegalArgumentException iae) {
                    return new MemberMetaData(MetadataType.LEARNED,key,false,MemberType.MAP,false,null,null,null);
                }
            }
        }
        if (obj instanceof Date) {
            return new MemberMetaData(MetadataType.LEARNED,key,false,MemberType.DATE,false,null,null,null);
        }
        if (obj instanceof Boolean) {
            return new MemberMetaData(MetadataType.LEARNED,key,false,MemberType.BOOLEAN,false,null,null,null);
        }
        Number num;
        // Numbers reach this point too and are tested through their string form, so a numeric
        // sample can be learned as DATE whenever isProbablyDate accepts it.
        if ((num = MemberMetaData.toNumber(obj.toString())) != null) {
            if (MemberMetaData.isProbablyDate(num)) {
                return new MemberMetaData(MetadataType.LEARNED,key,false,MemberType.DATE,false,null,null,null);
            }
            return new MemberMetaData(MetadataType.LEARNED,key,false,MemberType.NUMERIC,false,null,null,null);
        }
        // fall-through - if all else fails, let's just store it as a STRING
        return new MemberMetaData(MetadataType.LEARNED,key,false,MemberType.STRING,false,null,null,null);
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean equals(Object o) {
        // Equality covers the superclass state, the name, the fields and the aliases. The version
        // and the pending-change flag are ignored. The map comparisons do not depend on insertion
        // order.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ObjectType that = (ObjectType) o;

        if (aliases != null ? !aliases.equals(that.aliases) : that.aliases != null) return false;
        if (fields != null ? !fields.equals(that.fields) : that.fields != null) return false;
        if (objectTypeName != null ? !objectTypeName.equals(that.objectTypeName) : that.objectTypeName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals on top of the superclass hash, keeping the two
        // consistent.
        int result = super.hashCode();
        result = 31 * result + (objectTypeName != null ? objectTypeName.hashCode() : 0);
        result = 31 * result + (fields != null ? fields.hashCode() : 0);
        result = 31 * result + (aliases != null ? aliases.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ObjectType{" +
                "objectTypeName='" + objectTypeName + '\'' +
                ", metadataType=" + getMetadataType().name() +
                ", fields=" + fields +
                ", aliases=" + aliases +
                '}';
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////
    public Map toMap() {
        // Builds an ordered view holding the name, the metadata type name, the fields map's values
        // collection (a live view of the map) and the aliases map itself.
        Map retVal = new LinkedHashMap();
        retVal.put("objectTypeName",objectTypeName);
        retVal.put("metadataType",getMetadataType().name());
        retVal.put("fields",fields.values());
        retVal.put("aliases",aliases);
        return retVal;
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    public static ObjectType STAR()
            throws FFHttpExceptionInternalServerError {
        // The "*" type comes only from the registry and is never created on demand. A missing
        // entry is logged and raised as an internal server error.
        ObjectType star = AppConfig.getInstance().objectTypeAt("*");
        if (star == null) {
            NoServerLoggerWrapper.error(CLASS_NAME, "The '*' (STAR) ObjectType doesn't exist!!!");
            throw new FFHttpExceptionInternalServerError("Can't find the '*' ObjectType!!!");
        }
        return star;
    }

    // True as soon as any member, the mandatory ones included, reports isEncrypted.
    public boolean hasEncryptedMembers() {
        for (MemberMetaData memberMetaData : fields.values()) {
            if (memberMetaData.isEncrypted()) {
                return true;
            }
        }
        return false;
    }

    // True when any member other than BackReferences and ReferencedBy (matched case-insensitively)
    // is a REFERENCE, GRABBAG or BYTEARRAY. Every other member type, listed or not, reaches
    // continue.
    public boolean hasNonVanillaMember() {
        for (MemberMetaData field : fields.values()) {
            if ("BackReferences".equalsIgnoreCase(field.getFieldName()) || "ReferencedBy".equalsIgnoreCase(field.getFieldName())) {
                // do nothing
            } else {
                switch (field.getMemberType()) {
                    case REFERENCE:
                    case GRABBAG:
                    case BYTEARRAY:
                        return true;
                    case BOOLEAN: continue;
                    case NUMERIC: continue;
                    case MAP: continue;
                    case STRING: continue;
                    case DATE: continue;
                    case OBJECT: continue;
                    case UNVALIDATED: continue;
                    case GEOLOCATION: continue;
                    default: continue;
                }
            }
        }
        return false;
    }

}
