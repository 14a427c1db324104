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

    public static String encrypt(String plainText) {
        return run(() -> enDecrypt.encrypt(plainText, secret()));
    }

    /** The cryptTag names the scheme version; only the default scheme is known here. */
    public static String encrypt(String plainText, int cryptTag) {
        return encrypt(plainText);
    }

    public static String encrypt(String key, String plainText) {
        return run(() -> enDecrypt.encrypt(plainText, key));
    }

    public static String decrypt(String cipherText) {
        return run(() -> enDecrypt.decrypt(cipherText, secret()));
    }

    public static String decrypt(String key, String cipherText) {
        return run(() -> enDecrypt.decrypt(cipherText, key));
    }

    private interface Crypt {
        String apply() throws Exception;
    }

    /** A failure of the cipher (a wrong key, text that was not encrypted) is thrown unchecked. */
    private static String run(Crypt crypt) {
        try {
            return crypt.apply();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to encrypt or decrypt", e);
        }
    }
}
