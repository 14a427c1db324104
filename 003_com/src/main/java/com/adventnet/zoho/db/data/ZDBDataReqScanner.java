package com.adventnet.zoho.db.data;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.ArrayList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ZDBDataReqScanner {
    public ZDBDataReqScanner(Document document) {
        throw new UnsupportedOperationException("ZDBDataReqScanner constructor not written yet");
    }

    public void defaultUFForDashboardExport(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDataReqScanner.defaultUFForDashboardExport not written yet");
    }

    public ArrayList<Row> getDynFilterCriteria() {
        throw new UnsupportedOperationException("ZDBDataReqScanner.getDynFilterCriteria not written yet");
    }

    public void visitElement_vmFilterForDashboardExport(Long id, Long id1, Element element, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDataReqScanner.visitElement_vmFilterForDashboardExport not written yet");
    }
}
