package com.adventnet.zoho.db.onpremise.tools.DBQuery;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.zoho.db.service.ServerTestSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;

public class PGPasswordUtilTest {

    @Test
    public void theSuperUserPasswordIsReadFromTheCredentialsAudit() throws Exception {
        ServerTestSupport.startDatabaseLayer();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            conn.createStatement().executeUpdate("DELETE FROM DBCredentialsAudit WHERE USERNAME IN ('postgres', 'other')");
            PreparedStatement insert = conn.prepareStatement("INSERT INTO DBCredentialsAudit (USERNAME, PASSWORD) VALUES (?, ?)");
            insert.setString(1, "other");
            insert.setString(2, "not-this-one");
            insert.executeUpdate();
            insert.setString(1, "postgres");
            insert.setString(2, "pg-secret");
            insert.executeUpdate();
        }
        PGPasswordUtil util = new PGPasswordUtil();
        assertEquals("postgres", util.getSuperUserName());
        assertEquals("pg-secret", util.getSuperUserPassword());
    }
}
