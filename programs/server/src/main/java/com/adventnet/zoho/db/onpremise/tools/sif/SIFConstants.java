package com.adventnet.zoho.db.onpremise.tools.sif;

import java.io.File;

/**
 * Constants for Support Information Files
 *
 * This interface contains configuration constants, paths, and mode definitions
 * for the SIF generation system
 */
public interface SIFConstants {

    // ============ Directory Paths ============

    /** Reports home directory (parent of the working directory) */
    String REPORTS_HOME = System.getProperty("user.dir") + File.separator + ".." + File.separator;

    /** Configuration directory name */
    String CONFIG_DIR = "conf";

    /** Logs directory name */
    String LOGS_DIR = "logs";

    /** Diagnostic tool directory name */
    String DIAGNOSTIC_TOOL_DIR = "DiagnosticTool";

    // ============ File Paths ============

    /** Zip sources configuration file name */
    String ZIP_SOURCES_CONFIG = "zipsources.json";

    /** Configuration properties file name */
    String CONFIGURATION_PROPS = "configuration.properties";

    /** Application properties file name */
    String APP_PROPS = "app.properties";

    // ============ Generation Modes ============

    /** Complete mode */
    String MODE_COMPLETE = "complete";

    /** Trimmed mode */
    String MODE_TRIMMED = "trimmed";

    // ============ Diagnostic Tool Paths ============

    /** Unix diagnostic tool script path */
    String DIAGNOSTIC_TOOL_SCRIPT_UNIX = DIAGNOSTIC_TOOL_DIR + File.separator + "selfdiagnosis.sh";

    /** Windows diagnostic tool script path */
    String DIAGNOSTIC_TOOL_SCRIPT_WINDOWS = DIAGNOSTIC_TOOL_DIR + File.separator + "selfdiagnosis.bat";

    /** Diagnostic tool lib directory */
    String DIAGNOSTIC_TOOL_LIB_DIR = DIAGNOSTIC_TOOL_DIR + File.separator + "lib";

    /** Diagnostic tool logs directory */
    String DIAGNOSTIC_TOOL_LOGS_DIR = DIAGNOSTIC_TOOL_DIR + File.separator + "logs";

    /** Diagnostic tool logs archive name */
    String DIAGNOSTIC_TOOL_LOGS_ARCHIVE = "DiagnosticTool_output";

    // ============ Output Format Strings ============

    /** Two column format for key-value pairs */
    String FORMAT_TWO_COLUMN = "%-20s%s%n";

    /** Four column format for table rows */
    String FORMAT_FOUR_COLUMN = "%-23s%-23s%-23s%s%n";

    /** View name format */
    String FORMAT_VIEW_NAME = "%-20s%-20s%s%n";

    /** Section separator */
    String HEADER_SEPARATOR = "************************************************************************";

    // ============ Section Headers ============

    /** Installation details section header */
    String HEADER_INSTALLATION_DETAILS = "***************************INSTALLATION DETAILS:***************************";

    /** JVM memory section header */
    String HEADER_JVM_MEMORY = "\n***************************JAVA HEAP MEMORY DETAILS:***************************";

    /** PostgreSQL sizes section header */
    String HEADER_POSTGRES_SIZES = "\n***************************POSTGRES DATABASE SIZES:***************************";

    /** PostgreSQL stats section header */
    String HEADER_POSTGRES_STATS = "\n***************************POSTGRES DATABASE STATS:***************************";

    /** Top tables section header */
    String HEADER_TOP_TABLES = "\n***************************TOP 5 TABLES BY SIZE:***************************";

    /** Response cache section header */
    String HEADER_RESPONSE_CACHE = "\n***************************RESPONSE DATACACHE STATS:***************************";

    /** Application usage section header */
    String HEADER_APPLICATION_USAGE = "***************************APPLICATION USAGE:***************************";

    /** Proxy configuration section header */
    String HEADER_PROXY_CONFIG = "***************************PROXY CONFIGURATION:***************************";

    // ============ Column Names ============

    String COLUMN_NAME = "Name";
    String COLUMN_USED_COUNT = "Used Count";
    String COLUMN_TABLE = "Table";
    String COLUMN_SIZE = "Size";
    String COLUMN_DATABASE = "Database";
    /**
     * %-23s in FORMAT_FOUR_COLUMN pads text but does not truncate it. The longest label here, "No
     * of Rows Returned", is 19 characters. A label of 23 or more would leave no gap before the
     * next column.
     */
    String COLUMN_CONNECTIONS = "No of Connections";
    String COLUMN_ROWS_RETURNED = "No of Rows Returned";
    String COLUMN_DEADLOCKS = "No of Deadlocks";
    String COLUMN_VIEW_NAME = "ViewName";
    String COLUMN_ELEMENTS = "No of Elements";
    String COLUMN_TOTAL_SIZE = "Total Size";

    // ============ Proxy Configuration Keys ============

    String PROXY_FIELD_HOST = "host";
    /**
     * These are lookup keys, not display text. Changing one changes which field is read.
     */
    String PROXY_FIELD_PORT = "port";
    String PROXY_FIELD_USERNAME = "username";
    String PROXY_FIELD_TYPE = "proxytype";

    // ============ Proxy Labels ============

    String PROXY_LABEL_HOST = "Proxy Host: ";
    /**
     * Each label ends with a space, so the value can be appended directly after it.
     */
    String PROXY_LABEL_PORT = "Proxy Port: ";
    String PROXY_LABEL_REACHABLE = "Reachable: ";
    String PROXY_LABEL_USER = "Proxy User: ";
    String PROXY_LABEL_STATUS = "Proxy Status: ";

    // ============ Status Values ============

    String PROXY_STATUS_DISABLED = "Disable";
    /**
     * The words are "Disable" and "Enable", not "Disabled" and "Enabled". Any string comparison
     * must use these exact values.
     */
    String PROXY_STATUS_ENABLED = "Enable";
    String PROXY_NOT_CONFIGURED = "Proxy not configured yet";

    // ============ JSON Field Keys ============

    String JSON_FIELD_NAME = "name";
    /**
     * Keys are case-sensitive and mix camelCase (usedCount) with snake_case (table_full_name).
     * Each must be kept exactly as written.
     */
    String JSON_FIELD_USED_COUNT = "usedCount";
    String JSON_FIELD_TABLE_FULL_NAME = "table_full_name";
    String JSON_FIELD_SIZE = "size";
    String JSON_FIELD_DB_NAME = "dbname";
    String JSON_FIELD_CONNECTIONS = "no_of_connections";
    String JSON_FIELD_ROWS_RETURNED = "rows_returned";
    String JSON_FIELD_DEADLOCKS = "deadlocks";
    String JSON_FIELD_VIEW_NAME = "view_name";
    String JSON_FIELD_TOTAL_COUNT = "total_count";
    String JSON_FIELD_TOTAL_SIZE = "total_size";

    // ============ Database Names ============

    String DATABASE_ZREPORTSDB = "zreportsdb";

    // ============ Collector Names ============

    String COLLECTOR_INSTALLATION_DETAILS = "Installation Details";
    String COLLECTOR_JVM_MEMORY = "JVM Memory Details";
    String COLLECTOR_POSTGRES_SIZES = "PostgreSQL Database Sizes";
    String COLLECTOR_POSTGRES_STATS = "PostgreSQL Database Statistics";
    /**
     * The "5" in this name and in HEADER_TOP_TABLES is literal text. Changing TOP_TABLES_COUNT
     * does not update them.
     */
    String COLLECTOR_TOP_TABLES = "Top 5 Tables by Size";
    String COLLECTOR_RESPONSE_CACHE = "Response Cache Statistics";
    String COLLECTOR_APPLICATION_USAGE = "Application Usage Statistics";
    String COLLECTOR_PROXY_CONFIG = "Proxy Configuration";

    // ============ Limits ============

    /** Number of top tables to display */
    int TOP_TABLES_COUNT = 5;

    // ============ Numeric Constants ============

    /** Proxy type value indicating proxy is disabled */
    int PROXY_TYPE_DISABLED = 0;
}
