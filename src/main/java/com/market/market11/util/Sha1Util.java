package com.market.market11.util;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility methods for verification and secure one-way hashing
 *
 */
public class Sha1Util {

    /**
     * Read file contents and calculate a SHA1 hash, verifying the file size.
     */
    public static boolean verify(InputStream input, String hash, long size) throws IOException {
        DigestResult dr = digest(input);
        // Both the hash and the exact byte count must match; the Base64 form must use the same
        // URL-safe, unpadded flags as digest.
        return hash.equals(dr.sha1HashBase64) && dr.byteCount == size;
    }

    /**
     * Converts the input string with a one-way SHA-1 hash.
     *
     * @param input The {@link String} to be SHA-1 hashed.
     * @return The Base64 {@link String} representing the input's secure hash.
     */
    public static String secureHash(String input) {
        // Uses the platform default charset, so the same text can hash differently under other
        // defaults.
        return secureHash(input.getBytes());
    }

    /**
     * Converts the input byte array with a one-way SHA-1 hash.
     *
     * @param input The byte array to be SHA-1 hashed.
     * @return The Base64 {@link String} representing the input's secure hash.
     */
    public static String secureHash(byte[] input) {
        MessageDigest crypt = null;
        try {
            crypt = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Callers get null, not an exception, when SHA-1 is not available.
            return null;
        }
        // NoSuchAlgorithmException is trapped by the exception, so function returns null.
        crypt.update(input);
        byte [] shaOutput = crypt.digest();
        // The result is URL-safe Base64 without padding or line breaks: 20 digest bytes give 27
        // characters.
        return Base64.encodeToString(shaOutput, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static class DigestResult {
        public final long byteCount;
        public final String sha1HashBase64;

        private DigestResult(String sha1HashBase64, long byteCount) {
            this.byteCount = byteCount;
            this.sha1HashBase64 = sha1HashBase64;
        }
    }

    private static DigestResult digest(InputStream contentStream) throws IOException {
        long byteCount = 0;
        MessageDigest crypt = null;
        try {
            crypt = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        // NoSuchAlgorithmException is trapped by the exception, so function returns null.

        byte [] buffer = new byte[1024];
        int len = 0;
        // Reads until end of stream (-1); a zero-length read is skipped and the loop continues.
        while ((len = contentStream.read(buffer)) >= 0) {
            if (len != 0) {
                if (len == buffer.length) {
                    crypt.update(buffer);
                } else {
                    // A short read is copied into an array of exactly len bytes so only the bytes
                    // read are hashed.
                    byte [] tmpArray = new byte[len];
                    System.arraycopy(buffer, 0, tmpArray, 0, len);
                    crypt.update(tmpArray);
                }
                byteCount += len;
            }
        }
        // The stream is closed here on success, but not if read throws.
        contentStream.close();

        byte [] shaOutput = crypt.digest();

        return new DigestResult(Base64.encodeToString(shaOutput,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), byteCount);
    }

}
