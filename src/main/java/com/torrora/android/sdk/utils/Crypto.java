/*
 * Hashes a string with SHA-256 over its UTF-8 bytes and returns the 32-byte digest as 64 lowercase
 * hex characters.
 */
package com.torrora.android.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 密码在发往服务器前的编码：SHA-256 摘要的十六进制形式
 */
public class Crypto {

    public static String encrypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // "%02x" keeps the leading zero, so byte 0x05 becomes "05" rather than "5", and a
                // negative byte such as -1 prints as "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // A null text also ends here, as an IllegalStateException wrapping the
            // NullPointerException, so callers never handle a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
