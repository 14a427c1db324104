// Stand-in for the maker's persistence library: grants and revokes hosts' access in the database server's pg_hba.conf (the file the server names), and reloads its configuration.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.api.RelationalAPI;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class PostgresConfUtil {
    private PostgresConfUtil() {
    }

    /** The way passwords are checked for new entries: the server's password_encryption (scram-sha-256 or md5). */
    public static String getDefaultAuthMode() throws IOException {
        return query("SHOW password_encryption");
    }

    /** Adds the entry "type database user address authMode" unless it is there; reload applies it at once. */
    public static void grantAccessForHost(String address, String database, String user, String authMode, String type, boolean reload) throws IOException {
        Path hba = Paths.get(query("SHOW hba_file"));
        List<String> lines = Files.readAllLines(hba, StandardCharsets.UTF_8);
        for (String line : lines) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 4 && f[0].equals(type) && f[1].equals(database) && f[2].equals(user) && f[3].equals(address)) {
                return;
            }
        }
        lines.add(type + "\t" + database + "\t" + user + "\t" + address + "\t" + authMode);
        Files.write(hba, lines, StandardCharsets.UTF_8);
        if (reload) {
            query("SELECT pg_reload_conf()::text");
        }
    }

    /** Removes the host entries of the address (with or without /32) for the database; reload applies it at once. */
    public static void revokeAccessForHost(String address, String database, boolean reload) throws IOException {
        Path hba = Paths.get(query("SHOW hba_file"));
        String bare = address.endsWith("/32") ? address.substring(0, address.length() - 3) : address;
        List<String> kept = new ArrayList<>();
        for (String line : Files.readAllLines(hba, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            boolean match = f.length >= 4 && f[0].startsWith("host") && f[1].equals(database) && (f[3].equals(bare) || f[3].equals(bare + "/32"));
            if (!match) {
                kept.add(line);
            }
        }
        Files.write(hba, kept, StandardCharsets.UTF_8);
        if (reload) {
            query("SELECT pg_reload_conf()::text");
        }
    }

    private static String query(String sql) throws IOException {
        try (Connection con = RelationalAPI.getInstance().getDataSource().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        } catch (SQLException e) {
            throw new IOException("Could not ask the database server (" + sql + "): " + e.getMessage(), e);
        }
    }
}
