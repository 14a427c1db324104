package com.adventnet.zoho.db.metadata;

public class FiscalYear {
    public FiscalYear(int num, int num1) {
        throw new UnsupportedOperationException("FiscalYear constructor not written yet");
    }

    public Object getAddMonth() {
        throw new UnsupportedOperationException("FiscalYear.getAddMonth not written yet");
    }

    public int getFiscalMonth() {
        throw new UnsupportedOperationException("FiscalYear.getFiscalMonth not written yet");
    }

    public String getFiscalQuery(String name) {
        throw new UnsupportedOperationException("FiscalYear.getFiscalQuery not written yet");
    }

    public Object getYearFormat() {
        throw new UnsupportedOperationException("FiscalYear.getYearFormat not written yet");
    }
}
