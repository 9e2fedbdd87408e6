/*
 * Parses CREATE OBJECTTYPE into a type name, an optional version and an ordered set of member
 * definitions, then merges them into the application's object type in updateAppConfig. Member
 * definitions come from the raw command text between the first '(' and the first ')'. They are
 * split on commas, and each is read as a name, an optional ENCRYPTED, a type with an optional []
 * suffix, and an optional qualifier. A type name that is not a built-in member type is treated as
 * another object type. Such a contained object type must not itself have REFERENCE, GRABBAG or
 * BYTEARRAY members.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;

import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

class CreateObjectTypeCommand extends AppConfigCommand {
    private String typeName;
    private boolean privateModifier;
    /**
     * -1 means no VERSION clause was given; updateAppConfig then leaves the type's version
     * unchanged.
     */
    private int version = -1;
    /**
     * LinkedHashMap keeps members in command order; a repeated field name keeps its first position
     * but takes the later definition.
     */
    private LinkedHashMap<String, MemberMetaData> fields = new LinkedHashMap<String, MemberMetaData>();

    public CreateObjectTypeCommand(StringTokenizer tokenizer, String commandString, boolean privateModifier) throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {
        typeName = tokenizer.nextToken();
        this.privateModifier = privateModifier;
        // This condition consumes the token after the type name whether or not it is VERSION.
        // Member definitions are taken from the raw command string below, not from the tokenizer,
        // so that consumed token is not needed again.
        if (tokenizer.hasMoreTokens() && tokenizer.nextToken().equalsIgnoreCase("VERSION")) {
            try {
                version = Integer.parseInt(expect(tokenizer, "CREATE OBJECTTYPE: VERSION must be followed by a number"));
            } catch (NumberFormatException e) {
                throw new FFHttpExceptionBadRequest("CREATE OBJECTTYPE: VERSION must be followed by a number");
            }
        }
        // Members are parsed only if a token is still left after the optional VERSION clause, so
        // CREATE OBJECTTYPE Person VERSION 2 defines no members.
        if (tokenizer.hasMoreTokens()) {
            if (!commandString.contains("(") || !commandString.contains(")")) {
                throw new FFHttpExceptionBadRequest("Syntax error : member definitions must be enclosed in parentheses. In command: " + commandString);
            }
            // Example: (name STRING, tags STRING[], owner REFERENCE /users) yields three
            // definitions. split drops trailing empty strings, so a trailing comma is tolerated,
            // but an empty entry in the middle, or () alone, fails the check below.
            String allFieldDefsString = commandString.substring(commandString.indexOf('(') + 1, commandString.indexOf(')'));
            String allFieldDefs[] = allFieldDefsString.split(Pattern.quote(","));
            for (String fieldDefString : allFieldDefs) {
                StringTokenizer fieldDefTokenizer = new StringTokenizer(fieldDefString, " \t");
                if (!fieldDefTokenizer.hasMoreTokens()) {
                    throw new FFHttpExceptionBadRequest("Syntax error in member definition: " + fieldDefString + " : " + CREATE_OBJECTTYPE_SYNTAX);
                }
                String fieldName = fieldDefTokenizer.nextToken().trim();
                if (!fieldDefTokenizer.hasMoreTokens()) {
                    throw new FFHttpExceptionBadRequest("Syntax error in member definition: " + fieldDefString + " : " + CREATE_OBJECTTYPE_SYNTAX);
                }
                String modifierOrType = fieldDefTokenizer.nextToken().trim();
                boolean encrypted = false;
                String fieldTypeString;
                // ENCRYPTED is an optional modifier between name and type; when it is present, the
                // type is the next token.
                if (modifierOrType.equalsIgnoreCase("ENCRYPTED")) {
                    encrypted = true;
                    if (!fieldDefTokenizer.hasMoreTokens()) {
                        throw new FFHttpExceptionBadRequest("Syntax error in member definition: " + fieldDefString + " : " + CREATE_OBJECTTYPE_SYNTAX);
                    }
                    fieldTypeString = fieldDefTokenizer.nextToken().trim();
                } else {
                    fieldTypeString = modifierOrType;
                }
                String qualifier = null;
                // At most one qualifier is read; any further tokens in the same definition are
                // ignored.
                if (fieldDefTokenizer.hasMoreTokens()) {
                    qualifier = fieldDefTokenizer.nextToken().trim();
                }
                boolean fieldIsArray = false;
                // A [] suffix marks an array and is stripped, e.g. STRING[] becomes STRING with
                // fieldIsArray true.
                if (fieldTypeString.endsWith("[]")) {
                    fieldIsArray = true;
                    fieldTypeString = fieldTypeString.substring(0, fieldTypeString.length() - 2);
                }
                // The comparison is case-sensitive and runs before the built-in type lookup, so a
                // type named like a built-in still refers to itself here.
                if (typeName.equals(fieldTypeString)) {
                    // self-referential:
                    fields.put(fieldName, new MemberMetaData(AbstractMetadata.MetadataType.DEFINED, fieldName, encrypted, MemberMetaData.MemberType.OBJECT, fieldIsArray, typeName, null, null));
                } else {
                    MemberMetaData.MemberType memberType = null;
                    boolean clob = false;
                    // CLOB is stored as a STRING member, with the clob flag set on the resulting
                    // metadata.
                    if (fieldTypeString.toUpperCase().equals("CLOB")) {
                        fieldTypeString = "STRING";
                        clob = true;
                    }
                    try {
                        // Any failure leaves memberType null, which sends the type name to the
                        // object type branch below.
                        memberType = MemberMetaData.MemberType.valueOf(fieldTypeString.toUpperCase());
                    } catch (Throwable e) {}
                    if (memberType != null) {
                        switch (memberType) {
                        // For BYTEARRAY the qualifier goes into the last constructor argument, and
                        // for REFERENCE and GRABBAG into the one before it. Every other built-in
                        // type rejects a qualifier.
                        case BYTEARRAY:
                            fields.put(fieldName, new MemberMetaData(AbstractMetadata.MetadataType.DEFINED, fieldName, encrypted, memberType, fieldIsArray, null, null, qualifier));
                            break;
                        case REFERENCE:
                        case GRABBAG:
                            fields.put(fieldName, new MemberMetaData(AbstractMetadata.MetadataType.DEFINED, fieldName, encrypted, memberType, fieldIsArray, null, qualifier, null));
                            break;
                        default:
                            if (qualifier != null) {
                                throw new FFHttpExceptionBadRequest("Unexpected field type qualifier " + qualifier + " for object type " + typeName);
                            }
                            MemberMetaData memberMetaData = new MemberMetaData(AbstractMetadata.MetadataType.DEFINED, fieldName, encrypted, memberType, fieldIsArray, null, null, null);
                            memberMetaData.setClob(clob);
                            fields.put(fieldName, memberMetaData);
                        }
                    } else if (memberType == null) {
                        // presume an object type, which we assume has already been defined
                        ObjectType objType = AppConfig.getInstance().objectTypeAt(fieldTypeString);
                        // A missing object type is created as FORCED instead of failing, so a
                        // member may name a type that is defined later.
                        if (objType == null) {
                            NoServerLoggerWrapper.error("CreateObjectTypeCommand", "Could not find object type " + fieldTypeString + " but creating anyway, in order not to fail entirely");
                            objType = ObjectType.getOrCreateObjectType(AbstractMetadata.MetadataType.FORCED, fieldTypeString);
                        }
                        // The stored name comes from the resolved object type, not from the raw
                        // token.
                        fields.put(fieldName, new MemberMetaData(AbstractMetadata.MetadataType.DEFINED, fieldName, encrypted, MemberMetaData.MemberType.OBJECT, fieldIsArray, objType.getObjectTypeName(), null, null));
                    }
                }
            }
        }
    }

    @Override
    public String updateAppConfig(AppConfig appConfig) throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        // An existing type is updated in place, and fields not mentioned in this command are kept.
        ObjectType ot = appConfig.objectTypeAt(typeName);
        if (ot == null) {
            ot = ObjectType.getOrCreateObjectType(AbstractMetadata.MetadataType.DEFINED, typeName);
        }
        if (version != -1) {
            ot.setVersion(version);
        }
        // Always set, so re-running the command without the private modifier makes the type
        // non-private again.
        ot.setPrivate(privateModifier);

        for (MemberMetaData newField : fields.values()) {
            MemberMetaData existingField = ot.getFields().get(newField.getFieldName());
            if (existingField != null) {
                // Only a structural difference flags a version change; a redefinition that is not
                // structurally different replaces the field without logging.
                if (existingField.isStructurallyDifferentFrom(newField)) {
                    NoServerLoggerWrapper.forceInfo("CreateObjectTypeCommand", "ObjectType " + ot.getObjectTypeName() + " Member " + newField.getFieldName() + " type has changed from " + existingField.toDisplayableName() + " to " + newField.toDisplayableName());
                    ot.flagThatVersionHasChanged();
                }
            }
            ot.getFields().put(newField.getFieldName(), newField);
        }
        // The check covers every field of the type, including fields kept from earlier
        // definitions. It only applies to contained types that already exist in the application
        // config.
        for (MemberMetaData field : ot.getFields().values()) {
            if (field.getObjectTypeName() == null) {
                // uses vanilla datatype
            } else {
                // contains another object type
                ObjectType contained = appConfig.objectTypeAt(field.getObjectTypeName());
                if (contained == null) {
                    // does not yet exist - that's OK
                } else {
                    // we don't allow nesting of any "non-vanilla" datatypes, i.e. REFERENCE, BYTEARRAY or
                    // GRABBAG types:
                    if (contained.hasNonVanillaMember()) {
                        throw new FFHttpExceptionBadRequest("ObjectType with REFERENCE, GRABBAG or BYTEARRAY members cannot be contained within another ObjectType");
                    }
                }
            }
        }

        return "Created OBJECTTYPE " + ot;
    }
}
