package com.zenlafen.noserver.security;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AbstractMetadata;
import com.zenlafen.noserver.metadata.MemberMetaData;
import com.zenlafen.noserver.metadata.ObjectType;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.models.FFUser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

/**
 * Encryption at rest of the ENCRYPTED (STRING) members of an object, with the application's master pass phrase.
 * A stored value is the Base64 text of the JNCryptor (AES256) ciphertext of the UTF-8 value.
 */
public class Encrypter {

    private static final String CLASS_NAME = Encrypter.class.getName();

    // What a client that may not see an encrypted member gets in its place
    private static final String OBSCURED_VALUE = "********";

    private static char[] masterPassPhrase = null;

    public static void setMasterPassPhrase(String passPhrase) {
        if (passPhrase == null || passPhrase.length() == 0) {
            masterPassPhrase = null;
            NoServerLoggerWrapper.info(CLASS_NAME, "No master pass phrase is configured: objects with ENCRYPTED members cannot be stored");
        } else {
            masterPassPhrase = passPhrase.toCharArray();
        }
    }

    // In place, just before the object is written
    public static void encrypt(FFModel obj) throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {
        ObjectType objectType = obj.getObjectType();
        if (!objectType.hasEncryptedMembers()) {
            return;
        }
        for (MemberMetaData member : objectType.getFields().values()) {
            if (member.isEncrypted()) {
                Object value = obj.getIvar(member.getFieldName());
                if (value instanceof String) {
                    if (masterPassPhrase == null) {
                        throw new FFHttpExceptionInternalServerError("Cannot store ENCRYPTED member " + member.getFieldName() + " of " + objectType.getObjectTypeName() + ": no master pass phrase is configured");
                    }
                    try {
                        byte[] cipherBytes = new AES256JNCryptor().encryptData(((String) value).getBytes(StandardCharsets.UTF_8), masterPassPhrase);
                        obj.setIvar(member.getFieldName(), Base64.getEncoder().encodeToString(cipherBytes));
                    } catch (CryptorException e) {
                        throw new FFHttpExceptionInternalServerError("Could not encrypt member " + member.getFieldName() + ": " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    // In place, after a write or a read; a value that is not ciphertext (e.g. stored before the member was ENCRYPTED) is left as it is
    public static void decrypt(FFModel obj) throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {
        ObjectType objectType = obj.getObjectType();
        if (!objectType.hasEncryptedMembers() || masterPassPhrase == null) {
            return;
        }
        for (MemberMetaData member : objectType.getFields().values()) {
            if (member.isEncrypted()) {
                Object value = obj.getIvar(member.getFieldName());
                if (value instanceof String) {
                    try {
                        byte[] plainBytes = new AES256JNCryptor().decryptData(Base64.getDecoder().decode((String) value), masterPassPhrase);
                        obj.setIvar(member.getFieldName(), new String(plainBytes, StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        if (NoServerLoggerWrapper.isTrace()) {
                            NoServerLoggerWrapper.trace(CLASS_NAME, "Member " + member.getFieldName() + " of " + obj.getUrl() + " is not encrypted - left as it is");
                        }
                    }
                }
            }
        }
    }

    // Only the system user and the object's creator see the values of its encrypted members in a response
    public static void obscureEncryptedMembers(Map clonedMap, FFUser user) throws FFHttpExceptionBadRequest, ServiceException, FFHttpExceptionInternalServerError {
        Object clazz = clonedMap.get(FFModel.KEY_CLAZZ);
        if (clazz == null) {
            return;
        }
        ObjectType objectType = ObjectType.getOrCreateObjectType(AbstractMetadata.MetadataType.FORCED, clazz.toString());
        if (!objectType.hasEncryptedMembers()) {
            return;
        }
        if (user != null && (AppManagerUsersAndGroups.USER_SYSTEM_USER_GUID.equals(user.getGuid()) || user.getGuid().equals(clonedMap.get(FFModel.KEY_CREATED_BY)))) {
            return;
        }
        for (MemberMetaData member : objectType.getFields().values()) {
            if (member.isEncrypted() && clonedMap.get(member.getFieldName()) != null) {
                clonedMap.put(member.getFieldName(), OBSCURED_VALUE);
            }
        }
    }
}
