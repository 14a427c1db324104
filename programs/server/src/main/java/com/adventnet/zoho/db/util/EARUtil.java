package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of stored secrets (tokens, passwords, paths) with AES-GCM. The key is the setting
 * zdb.ear.key (Base64 of 16 or 32 bytes); a key shared with another service is the setting
 * zdb.ear.common.key.SERVICE. The text is Base64 of the 12-byte IV followed by the cipher text.
 */
public class EARUtil {
    public static final String REFRESH_TOKEN = "REFRESH_TOKEN";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The same text always gives the same result: stored keys and values are looked up by it. */
    public static String encrypt(Object value) throws com.zoho.ear.common.util.EARException {
        return encrypt(value == null ? null : value.toString(), true);
    }

    /** With sameForSameText set, a text always gives the same result, so that stored values can be matched. */
    public static String encrypt(String value, boolean sameForSameText) throws com.zoho.ear.common.util.EARException {
        if (value == null) {
            return null;
        }
        return encrypt(key("zdb.ear.key"), value, sameForSameText, false); // No I18N
    }

    public static String decrypt(Object value) throws com.zoho.ear.common.util.EARException {
        if (value == null || "".equals(value)) {
            return (String) value;
        }
        return decrypt(key("zdb.ear.key"), value.toString(), false); // No I18N
    }

    /**
     * Encrypts the value with the key shared with the service, for a value that the other service
     * reads (keyName names the use, for the log). urlSafe gives text fit for a URL.
     */
    public static String encryptWithCommonKeyForCrossService(String keyName, String service, String value, boolean sameForSameText, boolean urlSafe) {
        return encrypt(key("zdb.ear.common.key." + service), value, sameForSameText, urlSafe); // No I18N
    }

    /** Reads a value that encryptWithCommonKeyForCrossService sealed with the key shared with the service. */
    public static String decryptWithCommonKeyForCrossService(String keyName, String service, String value, boolean urlSafe) {
        return decrypt(key("zdb.ear.common.key." + service), value, urlSafe); // No I18N
    }

    private static byte[] key(String setting) {
        String key = ZDBGlobalSettings.get(setting);
        if (key == null || key.trim().length() == 0) {
            throw new IllegalStateException("The setting " + setting + " (the encryption key) is not set"); // No I18N
        }
        return Base64.getDecoder().decode(key.trim());
    }

    private static String encrypt(byte[] key, String value, boolean sameForSameText, boolean urlSafe) {
        try {
            byte[] iv = new byte[12];
            if (sameForSameText) {
                Mac mac = Mac.getInstance("HmacSHA256"); // No I18N
                mac.init(new SecretKeySpec(key, "HmacSHA256")); // No I18N
                System.arraycopy(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)), 0, iv, 0, iv.length);
            } else {
                RANDOM.nextBytes(iv);
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); // No I18N
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv)); // No I18N
            byte[] enc = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array();
            return (urlSafe ? Base64.getUrlEncoder().withoutPadding() : Base64.getEncoder()).encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e); // No I18N
        }
    }

    private static String decrypt(byte[] key, String value, boolean urlSafe) {
        try {
            byte[] in = (urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(value);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); // No I18N
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOf(in, 12))); // No I18N
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Decryption failed", e); // No I18N
        }
    }
}
