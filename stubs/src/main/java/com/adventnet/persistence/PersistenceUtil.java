// Stand-in for the maker's persistence library: hands out the Persistence over the project's database, and keeps the database params file and its passwords.
package com.adventnet.persistence;

import com.zoho.framework.utils.crypto.CryptoUtil;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class PersistenceUtil {
    /** Turns the passwords of the database params file from their stored (encrypted) form and back. */
    public interface DBPasswordProvider {
        String getPassword(String storedPassword) throws Exception;

        String getEncryptedPassword(String password) throws Exception;
    }

    private static final DBPasswordProvider PASSWORDS = new DBPasswordProvider() {
        public String getPassword(String storedPassword) throws Exception {
            return CryptoUtil.decrypt(storedPassword);
        }

        public String getEncryptedPassword(String password) throws Exception {
            return CryptoUtil.encrypt(password);
        }
    };

    public static Persistence getPersistence() {
        return JdbcPersistence.INSTANCE;
    }

    /** The password provider (one for every database type). */
    public static DBPasswordProvider getDBPasswordProvider(String dbType) {
        return PASSWORDS;
    }

    public static DBPasswordProvider getDBPasswordProvider() {
        return PASSWORDS;
    }

    /** 16 random letters and digits. */
    public static String generateRandomPassword() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** Sets key=value in the database params file (in place of the key's line, else at the end). */
    public static void addKeyInDBConf(String key, String value) throws IOException {
        List<String> lines = withoutKey(key);
        lines.add(key + "=" + value);
        Files.write(Path.of(PersistenceInitializer.getDBParamsFilePath()), lines, StandardCharsets.UTF_8);
    }

    public static void removeKeyInDBConf(String key) throws IOException {
        Files.write(Path.of(PersistenceInitializer.getDBParamsFilePath()), withoutKey(key), StandardCharsets.UTF_8);
    }

    private static List<String> withoutKey(String key) throws IOException {
        Path file = Path.of(PersistenceInitializer.getDBParamsFilePath());
        List<String> lines = new ArrayList<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String k = line.split("[=:]", 2)[0].trim();
                if (!k.equals(key)) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }
}
