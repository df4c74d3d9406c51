package com.elvovia.ad.internal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a URL or id into a file-name-safe key: the hex SHA-1 digest of its UTF-8 bytes.
 */
public class KeyEncoder {
    /**
     * The same input always gives the same 40-character lowercase key. A null key throws
     * NullPointerException.
     */
    public static String encode(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so each of the 20 digest bytes gives two hex digits;
                // byte -1 prints as "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Callers get a null key here instead of an exception.
            return null;
        }
    }
}
