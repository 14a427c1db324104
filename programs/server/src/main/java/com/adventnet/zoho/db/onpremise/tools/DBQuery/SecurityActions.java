/*
 * Command-line tool whose first argument picks one admin-account action, run as SQL against the
 * zreportsdb database. The actions are: unlock the admin account, reset its password, or clear the
 * IP-restriction tables. main first resolves the organisation admin's email from server
 * configuration, then dispatches on the action. Any exception from the lookup or an update is
 * logged rather than thrown.
 */
package com.adventnet.zoho.db.onpremise.tools.DBQuery;

import com.adventnet.zoho.db.onpremise.server.util.InstallTxt;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityActions {
    public static final Logger LOGGER = Logger.getLogger(SecurityActions.class.getName());
    private static final String UNLOCK_ADMIN_USER = "UNLOCK_ADMIN_USER";
    private static final String RESET_ADMIN_PASSWORD = "RESET_ADMIN_PASSWORD";
    private static final String REMOVE_IP_RESTRICTION = "REMOVE_IP_RESTRICTION";

    public static void main(String[] args) {
        if (args.length < 1) {
            LOGGER.log(Level.SEVERE,"No action provided. Please provide an action as an argument.");
            return;
        }
        // Upper-casing makes the argument case-insensitive, so "unlock_admin_user" works too; an
        // action matching none of the three constants does nothing and logs nothing.
        String action = args[0].toUpperCase();
        try {
            // The email is looked up before the action is checked, so configuration loads even for
            // an unknown action, and a lookup failure aborts every action.
            String adminUserEmail = getAdminUserEmail();

            if (UNLOCK_ADMIN_USER.equals(action)) {
                unlockAdminUserAccount(adminUserEmail);
            } else if (RESET_ADMIN_PASSWORD.equals(action)) {
                resetAdminPassword(adminUserEmail);
            } else if (REMOVE_IP_RESTRICTION.equals(action)) {
                removeIPRestrictionForAdmin(adminUserEmail);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Failed to perform the action due to the exception {0}",e.getMessage());
        }
    }

    private static void unlockAdminUserAccount(String adminUserEmail) throws Exception {
        // Sets locked_until to -1 on each extended-info row whose user has this email; a null
        // email concatenates as the text null inside the quotes.
        String query = "UPDATE iamuserextendedinfo set locked_until = -1 where user_auto_id in(select user_auto_id from iamuseremail where email_id in('" + escapeSql(adminUserEmail) + "'));";
        PostGresDB.getInstance().executeUpdate(query, "zreportsdb");
        LOGGER.log(Level.INFO,"::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n ::::::::::::Admin Account Unlocked Successfully! :::::::::::::::\n::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");
    }

    private static void resetAdminPassword(String adminUserEmail) throws Exception {
        // Overwrites the stored password with the hash string in the query and sets
        // is_one_time_password to 'true' for users with that email.
        String query = "update iamuserpassword set password='$2a$04$ASXStL0hMuUrxpHtr0moFuQoknlVZU4b4Wi5vOWwtWN9/zxBJbbo6',is_one_time_password='true' where user_auto_id in(select user_auto_id from iamuseremail where email_id in('" + escapeSql(adminUserEmail) + "'));";
        PostGresDB.getInstance().executeUpdate(query, "zreportsdb");
        LOGGER.log(Level.INFO,"::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n ::::::::::::Admin password reset successfully! :::::::::::::::\n::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");
    }

    private static void removeIPRestrictionForAdmin(String adminUserEmail) throws Exception {
        // Neither delete has a WHERE clause, so each clears every row of its table; the second
        // delete runs only if the first did not throw.
        String query1 = "DELETE FROM iamaccountauthdomainip";
        String query2 = "DELETE FROM iamaccountipaddress";
        PostGresDB.getInstance().executeUpdate(query1, "zreportsdb");
        PostGresDB.getInstance().executeUpdate(query2, "zreportsdb");
        LOGGER.log(Level.INFO,"::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n ::::::::::::IP Restriction Removed successfully! :::::::::::::::\n::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private static String getAdminUserEmail() throws Exception {

        try {
            // The JVM property server.home is copied into AppResources and mirrored as server.dir
            // before the properties path is built from it; initProps runs before the email is
            // read.
            AppResources.setProperty("server.dir", System.getProperty("server.home"));
            AppResources.setProperty("server.home", AppResources.getProperty("server.dir"));
            AppResources.load(null,AppResources.getProperty("server.home") + File.separator + "conf" + File.separator + "app.properties");
            InstallTxt.initProps();
            return InstallTxt.getOrgAdminEmailId();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error retrieving admin user email: {0}", e.getMessage());
            // Rethrown after logging, so main logs the failure a second time and performs no
            // action.
            throw e;
        }
    }
}
