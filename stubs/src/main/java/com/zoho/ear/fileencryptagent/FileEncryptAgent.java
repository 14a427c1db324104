// Stand-in for the maker's file-encryption library: streams are encrypted with AES under a key derived from a setting, the key name and the file's id, keeping their length (as the callers check).
package com.zoho.ear.fileencryptagent;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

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

	public static FileEncryptAgent getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Wraps out so that what is written to it is stored AES/CTR-encrypted under the key of fileId
	 * and keyName, byte for byte. The flag is accepted as the callers pass it.
	 */
	public OutputStream getEncryptOutputStream(String fileId, OutputStream out, boolean flag, String keyName) throws Exception
	{
		return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, fileId, keyName));
	}

	public OutputStream getEncryptOutputStream(Long fileId, OutputStream out, boolean flag, String keyName) throws Exception
	{
		return getEncryptOutputStream(String.valueOf(fileId), out, flag, keyName);
	}

	/** Reverses getEncryptOutputStream with the same key. */
	public InputStream getDecryptInputStream(String fileId, InputStream in, boolean flag, String keyName) throws Exception
	{
		return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, fileId, keyName));
	}

	public InputStream getDecryptInputStream(Long fileId, InputStream in, boolean flag, String keyName) throws Exception
	{
		return getDecryptInputStream(String.valueOf(fileId), in, flag, keyName);
	}

	/** AES/CTR under the first half of the digest of the setting, the key name and the file's id; its second half is the counter's start. */
	private static Cipher cipher(int mode, String fileId, String keyName) throws Exception
	{
		String secret = System.getProperty(SECRET_PROPERTY, "");
		byte[] key = MessageDigest.getInstance("SHA-256").digest((secret + "/" + keyName + "/" + fileId).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(key, 16, 16));
		return cipher;
	}
}
