// Stand-in for the maker's identity store: passwords set through it are kept in memory, as salted SHA-256 hashes.
package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The users' passwords. */
public class CSPersistenceAPIImpl
{
	private static final Map<Long, String[]> PASSWORDS = new ConcurrentHashMap<>();
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Sets the user's password without asking for the old one. */
	public static void resetPassword(Long zuid, String newPassword)
	{
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		String saltText = Base64.getEncoder().encodeToString(salt);
		PASSWORDS.put(zuid, new String[] { saltText, hash(saltText, newPassword) });
	}

	/**
	 * Sets the user's password when the old one is right; a user who has no password set here
	 * yet has the old one given. With forceChange the user is not asked to change it again.
	 */
	public static void changePassword(User user, String oldPassword, String newPassword, boolean forceChange)
	{
		if (PASSWORDS.containsKey(user.getZUID()) && !isPassword(user.getZUID(), oldPassword))
		{
			throw new IAMException("The old password is wrong");
		}
		resetPassword(user.getZUID(), newPassword);
	}

	static boolean isPassword(Long zuid, String password)
	{
		String[] stored = PASSWORDS.get(zuid);
		return stored != null && password != null && MessageDigest.isEqual(stored[1].getBytes(StandardCharsets.UTF_8), hash(stored[0], password).getBytes(StandardCharsets.UTF_8));
	}

	private static String hash(String salt, String password)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
