package com.market.market11.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashes of signing certificates, as the server expects them.
 */
public class Md5Util {

    /**
     * The MD5 hash of the input as URL-safe Base64 without padding, or null when MD5 is not
     * available.
     */
    public static String secureHash(byte[] input) {
        byte[] digest = secureHashBytes(input);
        // Sixteen digest bytes encode to 22 characters once the two padding characters are
        // dropped; NO_WRAP keeps the result free of line breaks.
        return digest == null ? null
                : Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * The raw 16-byte MD5 hash of the input, or null when MD5 is not available.
     */
    public static byte[] secureHashBytes(byte[] input) {
        try {
            return MessageDigest.getInstance("MD5").digest(input);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
