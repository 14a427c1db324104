// Stand-in for the maker's key-management library (not served by any registry): AES under a key derived from the key names.
package com.zoho.ear.encryptagent;

import com.zoho.ear.common.util.EARException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptAgent
{
	private static final EncryptAgent INSTANCE = new EncryptAgent();
	private final SecureRandom random = new SecureRandom();

	public static EncryptAgent getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Encrypts plainText with AES-GCM under a key derived from keyName and service, and returns the
	 * IV and cipher text as URL-safe Base64, so the result can be put into a URL as it is. The last
	 * argument is accepted as the callers pass it; this stand-in has no use for it.
	 */
	public String encryptWithCommonKey(String keyName, String service, String plainText, boolean unused) throws EARException
	{
		try
		{
			byte[] key = MessageDigest.getInstance("SHA-256").digest((keyName + "/" + service).getBytes(StandardCharsets.UTF_8));
			byte[] iv = new byte[12];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
			byte[] enc = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(enc, 0, out, iv.length, enc.length);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
		}
		catch (Exception e)
		{
			throw new EARException("Encryption failed", e);
		}
	}

	/**
	 * Encrypts plainText with AES-GCM under a key derived from keyName alone, as URL-safe Base64 of
	 * the IV and cipher text. The auth token and the flag are accepted as the callers pass them.
	 */
	public String encrypt(String keyName, String plainText, String authToken, boolean flag) throws EARException
	{
		try
		{
			byte[] iv = new byte[12];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keyFor(keyName), new GCMParameterSpec(128, iv));
			byte[] enc = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(enc, 0, out, iv.length, enc.length);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
		}
		catch (Exception e)
		{
			throw new EARException("Encryption failed", e);
		}
	}

	/** Reverses encrypt with the same key name. */
	public String decrypt(String keyName, String cipherText, String authToken, boolean flag) throws EARException
	{
		try
		{
			byte[] in = Base64.getUrlDecoder().decode(cipherText);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, keyFor(keyName), new GCMParameterSpec(128, in, 0, 12));
			return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			throw new EARException("Decryption failed", e);
		}
	}

	private static SecretKeySpec keyFor(String keyName) throws Exception
	{
		byte[] key = MessageDigest.getInstance("SHA-256").digest(keyName.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(key, 0, 16, "AES");
	}
}
