// Stand-in for the maker's framework utilities.
package com.zoho.framework.utils.crypto;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/**
 * AES-256 in GCM mode; the key is the SHA-256 digest of the secret, the output is Base64 of the
 * random IV followed by the cipher text.
 */
public class EnDecryptAES256Impl implements EnDecrypt {

    private static final int IV_LENGTH = 12;

    private static javax.crypto.spec.SecretKeySpec keyOf(String secret) throws Exception {
        byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(secret.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return new javax.crypto.spec.SecretKeySpec(digest, "AES");
    }

    @Override
    public String encrypt(String plainText, String key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new java.security.SecureRandom().nextBytes(iv);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keyOf(key), new javax.crypto.spec.GCMParameterSpec(128, iv));
        byte[] enc = cipher.doFinal(plainText.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return Base64.getEncoder().encodeToString(out);
    }

    @Override
    public String decrypt(String cipherText, String key) throws Exception {
        byte[] in = Base64.getDecoder().decode(cipherText);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyOf(key), new javax.crypto.spec.GCMParameterSpec(128, in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), java.nio.charset.StandardCharsets.UTF_8);
    }
}
