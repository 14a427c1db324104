// Stand-in for the maker's framework utilities.
package com.zoho.framework.utils.crypto;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/**
 * Encrypts settings such as passwords with the installation secret, read from the system property
 * "crypto.secret" (or the environment variable CRYPTO_SECRET).
 */
public final class CryptoUtil {

    private static volatile EnDecrypt enDecrypt = new EnDecryptAES256Impl();

    private CryptoUtil() {
    }

    public static void setEnDecryptInstance(EnDecrypt instance) {
        enDecrypt = instance;
    }

    private static String secret() {
        String s = System.getProperty("crypto.secret", System.getenv("CRYPTO_SECRET"));
        if (s == null || s.isEmpty()) {
            throw new IllegalStateException("No installation secret: set crypto.secret");
        }
        return s;
    }

    public static String encrypt(String plainText) throws Exception {
        return enDecrypt.encrypt(plainText, secret());
    }

    /** The cryptTag names the scheme version; only the default scheme is known here. */
    public static String encrypt(String plainText, int cryptTag) throws Exception {
        return encrypt(plainText);
    }

    public static String encrypt(String key, String plainText) throws Exception {
        return enDecrypt.encrypt(plainText, key);
    }

    public static String decrypt(String cipherText) throws Exception {
        return enDecrypt.decrypt(cipherText, secret());
    }

    public static String decrypt(String key, String cipherText) throws Exception {
        return enDecrypt.decrypt(cipherText, key);
    }
}
