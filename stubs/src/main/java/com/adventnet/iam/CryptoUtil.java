// Stand-in for the sign-in service's encryption helper: AES-GCM under a key made (SHA-256) from the secret the caller passes (the project reads it from its settings); the text is Base64 (URL-safe) of the IV and the cipher text.
package com.adventnet.iam;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final int IV_LENGTH = 12;

  public static String encrypt(String secret, String plainText) throws GeneralSecurityException {
    byte[] iv = new byte[IV_LENGTH];
    RANDOM.nextBytes(iv);
    Cipher cipher = cipher(Cipher.ENCRYPT_MODE, secret, iv);
    byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
    byte[] out = new byte[IV_LENGTH + encrypted.length];
    System.arraycopy(iv, 0, out, 0, IV_LENGTH);
    System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
  }

  public static String decrypt(String secret, String encryptedText) throws GeneralSecurityException {
    byte[] in = Base64.getUrlDecoder().decode(encryptedText);
    byte[] iv = java.util.Arrays.copyOf(in, IV_LENGTH);
    Cipher cipher = cipher(Cipher.DECRYPT_MODE, secret, iv);
    return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
  }

  private static Cipher cipher(int mode, String secret, byte[] iv) throws GeneralSecurityException {
    if (secret == null || secret.isEmpty()) {
      throw new GeneralSecurityException("No secret is set for the encryption");
    }
    byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    return cipher;
  }
}
