/*
 * Static helpers that produce random hex tags and MD5 or SHA-1 hex digests, and convert between
 * bytes and lowercase hex text. The random and hashing methods all finish in bytes2HexString,
 * which writes two characters per byte, high nibble first.
 */
package com.syromex.bigdl.core.utils.security;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class CipherUtils {
    @NonNull
    public static String generateUniqueTag() {
        // 20 random bytes become a 40-character hex string.
        return CipherUtils.generateRandomBitsAsHex(20);
    }

    @NonNull
    public static String generateRandomBitsAsHex(int bytesLength) {
        SecureRandom random = new SecureRandom();
        byte bits[] = new byte[bytesLength];
        random.nextBytes(bits);
        return CipherUtils.bytes2HexString(bits);
    }

    public static String hashMD5(@NonNull String string) {
        // String.getBytes uses the platform default charset, so the digest of non-ASCII text
        // depends on that charset.
        return CipherUtils.hashMD5(string.getBytes());
    }

    public static String hashMD5(@NonNull byte[] bits) {
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bits);
            digest = CipherUtils.bytes2HexString(md.digest());
        } catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
        return digest;
    }

    public static String hashSHA1(@NonNull String string) {
        return CipherUtils.hashSHA1(string.getBytes());
    }

    public static String hashSHA1(@NonNull byte[] bits) {
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(bits);
            digest = CipherUtils.bytes2HexString(md.digest());
        } catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
        return digest;
    }

    @NonNull
    public static byte[] hexString2Bytes(@NonNull String hexString) {
        // Reads characters in pairs, and a trailing odd character is ignored. Example: "0aFF"
        // gives {0x0a, -1}, since valueOf("FF", 16) is 255 and byteValue wraps it to -1. Either
        // case is accepted, and a non-hex pair throws NumberFormatException.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    private static final String HEX = "0123456789abcdef";

    @NonNull
    public static String bytes2HexString(@Nullable byte[] buf) {
        // A null array gives an empty string, never null.
        if (buf == null) return "";
        int n = buf.length;
        StringBuilder result = new StringBuilder(2 * n);
        for (int i = 0; i < n; i++) {
            // The mask strips sign extension: byte -1 shifted right by 4 is still -1, and masking
            // gives 15, so the output is "ff".
            result.append(HEX.charAt((buf[i] >> 4) & 0x0f)).append(HEX.charAt(buf[i] & 0x0f));
        }
        return result.toString();
    }

    @NonNull
    public static String string2HexString(@NonNull String string) { return bytes2HexString(string.getBytes());
    }
}
