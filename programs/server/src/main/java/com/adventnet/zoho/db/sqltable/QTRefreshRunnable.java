package com.adventnet.zoho.db.sqltable;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Refreshes the query tables of one database, as one task of the lazy refresh pool. */
public class QTRefreshRunnable implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(QTRefreshRunnable.class.getName());
    private final Long dbId;
    private final List<Long> qtIds;

    public QTRefreshRunnable(Long dbId, List<Long> qtIds) {
        this.dbId = dbId;
        this.qtIds = qtIds;
    }

    @Override
    public void run() {
        try {
            ZohoDBConversion.setQueryTableNeedsRefresh(new ArrayList<Long>(qtIds));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Query tables " + qtIds + " of DBID " + dbId + " could not be refreshed", e); // No I18N
        }
    }

    @Override
    public String toString() {
        return "DBID " + dbId + " " + qtIds; // No I18N
    }
}
