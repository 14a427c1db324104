// Stand-in for the maker's file-encryption library: streams are encrypted with AES under a key derived from a setting, the key name and the file's id.
package com.zoho.ear.fileencryptagent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileEncryptAgent
{
	/** The setting (system property) that holds the installation's secret for file keys. */
	public static final String SECRET_PROPERTY = "ear.file.secret";

	private static final FileEncryptAgent INSTANCE = new FileEncryptAgent();
	private final SecureRandom random = new SecureRandom();

	public static FileEncryptAgent getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Wraps out so that what is written to it is stored AES/CTR-encrypted under the key of fileId
	 * and keyName; a random IV is written first. The flag is accepted as the callers pass it.
	 */
	public OutputStream getEncryptOutputStream(String fileId, OutputStream out, boolean flag, String keyName) throws Exception
	{
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		out.write(iv);
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, keyFor(fileId, keyName), new IvParameterSpec(iv));
		return new CipherOutputStream(out, cipher);
	}

	public OutputStream getEncryptOutputStream(Long fileId, OutputStream out, boolean flag, String keyName) throws Exception
	{
		return getEncryptOutputStream(String.valueOf(fileId), out, flag, keyName);
	}

	/** Reverses getEncryptOutputStream: reads the IV from in, then decrypts the rest with the same key. */
	public InputStream getDecryptInputStream(String fileId, InputStream in, boolean flag, String keyName) throws Exception
	{
		byte[] iv = in.readNBytes(16);
		if (iv.length != 16)
		{
			throw new IOException("The encrypted stream of " + fileId + " is too short");
		}
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, keyFor(fileId, keyName), new IvParameterSpec(iv));
		return new CipherInputStream(in, cipher);
	}

	public InputStream getDecryptInputStream(Long fileId, InputStream in, boolean flag, String keyName) throws Exception
	{
		return getDecryptInputStream(String.valueOf(fileId), in, flag, keyName);
	}

	private static SecretKeySpec keyFor(String fileId, String keyName) throws Exception
	{
		String secret = System.getProperty(SECRET_PROPERTY, "");
		byte[] key = MessageDigest.getInstance("SHA-256").digest((secret + "/" + keyName + "/" + fileId).getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(key, 0, 16, "AES");
	}
}
