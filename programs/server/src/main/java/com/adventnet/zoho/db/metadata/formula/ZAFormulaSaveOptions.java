package com.adventnet.zoho.db.metadata.formula;

/**
 * How a formula is saved: as part of a migration, and whether a date formula may stay a date.
 */
public class ZAFormulaSaveOptions {
    public final boolean isMigration;
    public final boolean datetoDateAsDateAllow;

    public ZAFormulaSaveOptions(boolean isMigration, boolean datetoDateAsDateAllow) {
        this.isMigration = isMigration;
        this.datetoDateAsDateAllow = datetoDateAsDateAllow;
    }

    /** The options of the migration that resaves date formulas keeping their date type. */
    public static ZAFormulaSaveOptions getDateAsDateMigSaveOptions() {
        return new ZAFormulaSaveOptions(true, true);
    }
}
