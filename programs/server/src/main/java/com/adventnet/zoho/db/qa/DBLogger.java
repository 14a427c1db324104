package com.adventnet.zoho.db.qa;

import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs rows into a table: each row is a line of CSV values in the order of the columns. Rows are
 * gathered and written in batches by a background thread, so that logging does not wait for the
 * database.
 */
public class DBLogger {
    private static final Logger LOGGER = Logger.getLogger(DBLogger.class.getName());
    private static final long FLUSH_INTERVAL = 30000L;

    private final String table;
    private final String nameSpace;
    private final String columns;
    private final ConcurrentLinkedQueue<String> rows = new ConcurrentLinkedQueue<>();
    private Thread writer;

    /** columns: "(A,B,…)" as in the table, or null for all of them in their order. */
    public DBLogger(String table, String nameSpace, String columns) {
        this.table = table;
        this.nameSpace = nameSpace;
        this.columns = columns == null ? "" : columns;
    }

    public void add(String row) {
        rows.add(row);
    }

    /** Starts the thread that writes the gathered rows; a second call does nothing. */
    public synchronized void startLogging() {
        if (writer != null) {
            return;
        }
        writer = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(FLUSH_INTERVAL);
                    flush();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Rows not logged into " + table, e);
                }
            }
        }, "DBLogger-" + table); //No I18N
        writer.setDaemon(true);
        writer.start();
    }

    /** Writes the rows gathered so far. */
    public void flush() throws Exception {
        List<String> batch = new ArrayList<>();
        for (String row = rows.poll(); row != null; row = rows.poll()) {
            batch.add(row);
        }
        if (batch.isEmpty()) {
            return;
        }
        File file = File.createTempFile(table, ".csv"); //No I18N
        try {
            Files.write(file.toPath(), batch, StandardCharsets.UTF_8);
            String sql = SQLQueryAPI.getSQLString("ZDBLoadLogRows", new Object[][]{{"FILEPATH", file.getAbsolutePath()}, {"TABLE", table}, {"COLUMNS", columns}}); //No I18N
            SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(nameSpace));
        } finally {
            file.delete();
        }
    }
}
