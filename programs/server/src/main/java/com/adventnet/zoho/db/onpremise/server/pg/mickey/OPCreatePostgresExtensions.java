/*
 * Wraps the inherited Postgres extension setup so that one specific failure is tolerated.
 * initialize stores the extension.schema property before delegating, and
 * checkAndCreatePostgresExtensions reads it later. A failure is logged and swallowed only when
 * three things hold: the nested error says CREATE SCHEMA cannot run in a read-only transaction,
 * database HA is enabled, and that schema is configured. Any other failure propagates.
 */
package com.adventnet.zoho.db.onpremise.server.pg.mickey;

import com.zoho.mickey.ha.HAHelper;
import com.zoho.onprem.fw.controller.mickeytools.postgres.PCPostgresDBAdapter;

import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPCreatePostgresExtensions extends PCPostgresDBAdapter
{

    private static final Logger LOGGER = Logger.getLogger(OPCreatePostgresExtensions.class.getName());
    private String extensionSchema;

    @Override
    public void initialize(Properties props)
    {
        // Null when the property is absent, and a null value disables the read-only skip below.
        this.extensionSchema = props.getProperty("extension.schema");
        super.initialize(props);
    }

    @Override
    public void checkAndCreatePostgresExtensions(Connection conn)
    {
        try
        {
            super.checkAndCreatePostgresExtensions(conn);
        }
        catch (Exception exception)
        {
            // Expects the database error two causes down the chain. A shorter chain, or one
            // without a message there, is rethrown as is.
            Throwable cause = exception.getCause();
            Throwable actualException = cause != null ? cause.getCause() : null;
            String actualMessage = actualException != null ? actualException.getMessage() : null;
            // All three conditions must hold for the skip. The message test is a substring match
            // on the nested error's text, so a rewording of that database message would make the
            // exception propagate again.
            if(actualMessage != null && actualMessage.contains("cannot execute CREATE SCHEMA in a read-only transaction") && HAHelper.isDataBaseHAEnabled() && this.extensionSchema!=null)
            {
                LOGGER.log(Level.INFO, "[DB HA] :: Skipping this exception since create schema cannot be executed on read only mode for Database HA cases, ERROR :: {0}",new Object[]{exception});
            }
            else
            {
                throw exception;
            }
        }
    }

}
