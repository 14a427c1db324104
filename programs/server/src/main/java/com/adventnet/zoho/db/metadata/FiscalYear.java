package com.adventnet.zoho.db.metadata;

/**
 * The fiscal year of a database: the month it starts in (1-12) and how its year is named (0: by
 * the year it starts in, 1: by the year it ends in, 2: as "start-end"). A date belongs to the
 * fiscal year named by the calendar year of the date moved forward by getAddMonth() months.
 */
public class FiscalYear {
    private final int fiscalMonth;
    private final int yearFormat;

    public FiscalYear(int fiscalMonth, int yearFormat) {
        this.fiscalMonth = fiscalMonth;
        this.yearFormat = yearFormat;
    }

    public int getFiscalMonth() {
        return fiscalMonth;
    }

    public int getYearFormat() {
        return yearFormat;
    }

    /** The months from the fiscal year's first month to the next January (0 for a year starting in January). */
    public int getAddMonth() {
        return (13 - fiscalMonth) % 12;
    }

    /** The SQL of the date column moved into the calendar year that names its fiscal year. */
    public String getFiscalQuery(String dateCol) {
        if (getAddMonth() == 0) {
            return dateCol;
        }
        return "DATE_ADD(" + dateCol + ", INTERVAL " + getAddMonth() + " MONTH)"; // No I18N
    }
}
