/*
 * Static helpers for lower-case hex encoding and decoding of bytes, PBKDF2 password hashing and
 * SHA-256 digests of strings. hash builds on toHexString, so its result is always 64 lower-case
 * hex characters.
 */
package com.zenlafen.noserver.security;

import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hex conversion and hashing helpers for the security code.
 */
public class Utils {

    /**
     * The 160-bit key length matches the HMAC-SHA1 output size, so hashPassword returns 20 bytes.
     */
    private static final int PASSWORD_HASH_ITERATIONS = 10000;
    private static final int PASSWORD_HASH_BITS = 160;

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String toHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask after the shift drops the sign-extension bits of negative bytes: byte 0xA7
            // (-89) >> 4 gives -6, and & 0x0f gives 10, so 'a' is written, followed by '7'.
            chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    public static byte[] fromHexString(String hex) {
        // Expects an even length, since an odd trailing character is ignored. A non-hex pair makes
        // parseInt throw NumberFormatException, and a pair such as 'ff' (255) wraps to -1 in the
        // byte cast.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    // Salted password hash: PBKDF2 with HMAC-SHA1
    public static byte[] hashPassword(String password, byte[] salt) throws FFHttpExceptionInternalServerError {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PASSWORD_HASH_ITERATIONS, PASSWORD_HASH_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new FFHttpExceptionInternalServerError("Could not hash password: " + e.getMessage(), e);
        }
    }

    // SHA-256 digest of the UTF-8 bytes, as lower-case hex
    public static String hash(String s) {
        try {
            return toHexString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
