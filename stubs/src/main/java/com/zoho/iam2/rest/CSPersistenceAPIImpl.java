// Stand-in for the maker's identity store: passwords set through it are kept as salted SHA-256 hashes ("salt:hash", both in base64) in the sign-in table IAMUserPassword where the database has it (IAMTables), else in memory; a bcrypt value there (as the recovery tool writes) is checked as bcrypt.
package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMTables;
import com.adventnet.iam.User;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The users' passwords. */
public class CSPersistenceAPIImpl
{
	private static final Map<Long, String> PASSWORDS = new ConcurrentHashMap<>();
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Sets the user's password without asking for the old one. */
	public static void resetPassword(Long zuid, String newPassword)
	{
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		String saltText = Base64.getEncoder().encodeToString(salt);
		String stored = saltText + ":" + hash(saltText, newPassword);
		if (!IAMTables.update(new Object[] { "INSERT INTO IAMUserPassword (USER_AUTO_ID, PASSWORD, IS_ONE_TIME_PASSWORD) VALUES (?, ?, false)"
				+ " ON CONFLICT (USER_AUTO_ID) DO UPDATE SET PASSWORD = EXCLUDED.PASSWORD, IS_ONE_TIME_PASSWORD = false", zuid, stored }))
		{
			PASSWORDS.put(zuid, stored);
		}
	}

	/** The user's stored password: its row of IAMUserPassword, else the one kept in memory; null for none. */
	private static String stored(Long zuid)
	{
		List<Object[]> rows = IAMTables.query("SELECT PASSWORD FROM IAMUserPassword WHERE USER_AUTO_ID = ?", zuid);
		return rows == null ? PASSWORDS.get(zuid) : rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	/**
	 * Sets the user's password when the old one is right; a user who has no password set here
	 * yet has the old one given. With forceChange the user is not asked to change it again.
	 */
	public static void changePassword(User user, String oldPassword, String newPassword, boolean forceChange)
	{
		if (stored(user.getZUID()) != null && !isPassword(user.getZUID(), oldPassword))
		{
			throw new IAMException("The old password is wrong");
		}
		resetPassword(user.getZUID(), newPassword);
	}

	/** Whether the password is the user's: a stored value of this form, or a bcrypt one (as the recovery tool writes). */
	static boolean isPassword(Long zuid, String password)
	{
		String stored = stored(zuid);
		if (stored != null && stored.startsWith("$2") && password != null)
		{
			return org.bouncycastle.crypto.generators.OpenBSDBCrypt.checkPassword(stored, password.toCharArray());
		}
		String[] parts = stored == null ? new String[0] : stored.split(":");
		return parts.length == 2 && password != null && MessageDigest.isEqual(parts[1].getBytes(StandardCharsets.UTF_8), hash(parts[0], password).getBytes(StandardCharsets.UTF_8));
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
