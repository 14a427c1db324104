package com.adventnet.zoho.db.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of stored passwords and tokens: with the server's key (see EARUtil), or with a secret
 * shared with another service (AES-GCM with the SHA-256 of the secret as key).
 */
public class CryptoUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String decrypt(String value) throws com.zoho.ear.common.util.EARException {
        return EARUtil.decrypt(value);
    }

    public static String encrypt(String value) throws com.zoho.ear.common.util.EARException {
        return EARUtil.encrypt(value);
    }

    public static String encrypt(String secret, String value) throws Exception {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); // No I18N
        cipher.init(Cipher.ENCRYPT_MODE, key(secret), new GCMParameterSpec(128, iv));
        byte[] enc = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array());
    }

    public static String decrypt(String secret, String value) throws Exception {
        byte[] in = Base64.getUrlDecoder().decode(value);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); // No I18N
        cipher.init(Cipher.DECRYPT_MODE, key(secret), new GCMParameterSpec(128, Arrays.copyOf(in, 12)));
        return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String secret) throws Exception {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES"); // No I18N
    }
}
