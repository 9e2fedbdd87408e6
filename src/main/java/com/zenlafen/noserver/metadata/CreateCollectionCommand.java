/*
 * Parses the rest of a CREATE COLLECTION command into a URL, the object types the collection may
 * hold and its private and relational flags, checking relational constraints while parsing.
 * updateAppConfig then removes any collection at that URL from the config, obtains a DEFINED
 * collection for it with those types and applies the flags.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

class CreateCollectionCommand extends AppConfigCommand {

    private String baseUrl;
    private boolean privateModifier;
    private boolean relationalModifier = false;
    /**
     * Filled by the constructor with either the listed types in order or a single STAR entry when
     * no OBJECTTYPE clause is given.
     */
    private List<ObjectType> objectTypes = new ArrayList<ObjectType>();

    public CreateCollectionCommand(StringTokenizer st, boolean privateModifier, boolean relationalModifier)
                    throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {
        // The first remaining token is the URL; it must be '/' followed by at least one character,
        // so "/" alone or "orders" are rejected.
        baseUrl = st.nextToken();
        this.privateModifier = privateModifier;
        this.relationalModifier = relationalModifier;
        if (!baseUrl.startsWith("/") || baseUrl.length() < 2) {
            throw new FFHttpExceptionBadRequest("CREATE COLLECTION: collection name should start with a '/' and have at least one further character");
        }
        if (st.hasMoreTokens()) {
            String tempToken = st.nextToken();
            if (!tempToken.equalsIgnoreCase("OBJECTTYPE")) {
                throw new FFHttpExceptionBadRequest("CREATE COLLECTION: expected OBJECTTYPE, found " + tempToken);
            }
            if (!st.hasMoreTokens()) {
                throw new FFHttpExceptionBadRequest("CREATE COLLECTION: missing object type");
            }
            // Every remaining token is taken as a type name, split on commas or spaces, so
            // "OBJECTTYPE Order, Invoice" yields two types; each must already exist.
            while (st.hasMoreTokens()) {
                String typeName = st.nextToken();
                ObjectType ot = ObjectType.getObjectType(typeName);
                if (ot == null) {
                    throw new FFHttpExceptionBadRequest("CREATE COLLECTION: Undefined OBJECTTYPE " + typeName);
                }
                objectTypes.add(ot);
            }
        } else {
            objectTypes.add(ObjectType.STAR());
        }
        // Now check that, if it's a relational collection, all the objecttypes are specific and references and grabbags are well-constrained
        if (this.relationalModifier) {
            // A relational collection needs exactly one concrete type, compared by identity with
            // the instance ObjectType.STAR() returns.
            if (objectTypes.size() != 1 || objectTypes.get(0) == ObjectType.STAR()) {
                throw new FFHttpExceptionBadRequest("CREATE RELATIONAL COLLECTION: Must have a specific OBJECTTYPE");
            }
            LinkedHashMap<String,MemberMetaData> fields = objectTypes.get(0).getFields();
            for (String fieldName : fields.keySet()) {
                MemberMetaData field = fields.get(fieldName);
                // Member types not listed below, such as STRING or NUMERIC, pass without checks.
                switch(field.getMemberType()) {
                    case REFERENCE : {
                        if (field.getCollectionName() == null) {
                            throw new FFHttpExceptionBadRequest("Reference " + fieldName + " in relational collection " + baseUrl + " must be to a specific other collection");
                        }
                    }
                    break;
                    case GRABBAG : {
                        // These two grab bag names, matched ignoring case, are exempt from the
                        // target-collection requirement.
                        if (fieldName.equalsIgnoreCase("BackReferences")) break;
                        if (fieldName.equalsIgnoreCase("ReferencedBy")) break;
                        if (field.getCollectionName() == null) {
                            throw new FFHttpExceptionBadRequest("GrabBag " + fieldName + " in relational collection " + baseUrl + " must be to a specific other collection");
                        }
                    }
                    break;
                    // These member kinds are refused outright in a relational collection.
                    case OBJECT :
                    case UNVALIDATED :
                    case BYTEARRAY :
                    case MAP :
                    case GEOLOCATION :
                        throw new FFHttpExceptionBadRequest("Relation collection " + baseUrl + " may not contain ObjectTypes with " + field.getMemberType() + " members");
                }
            }
        }
    }

    @Override
    public String updateAppConfig(AppConfig appConfig) throws ServiceException, FFHttpExceptionBadRequest, FFHttpExceptionInternalServerError {
        // Removing the resource first means the lookup-or-create runs after any previous entry at
        // baseUrl is gone from appConfig; the flags from this command are then set on the result.
        appConfig.removeCollectionResource(baseUrl);
        ResourceCollection rc = ResourceCollection.getOrCreateResourceCollection(AbstractMetadata.MetadataType.DEFINED, baseUrl, objectTypes);
        rc.setPrivate(privateModifier);
        rc.setRelational(relationalModifier);
        return "Created COLLECTION " + rc;
    }

}
