package com.adventnet.zoho.db.grid;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import java.util.List;
import org.json.JSONObject;

public class ZDBGrid {
    public List<Object[]>[] xHeaderModel;

    public ViewConfig vc;

    public String themeMap;

    public ZDBDataSetModel tableData;

    public boolean streamedExpLastRow;

    public Object req;

    public int realStartIndex;

    public int realEndIndex;

    public boolean pivot;

    public boolean isCompact;

    public String endIndex;

    public static final Object ScriptGenOption = null /*VAL*/;

    public ZDBGrid(String name, String name1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBGrid constructor not written yet");
    }

    public void generateHeaderScript(JSONObject json) {
        throw new UnsupportedOperationException("ZDBGrid.generateHeaderScript not written yet");
    }

    public void generatePermissionScript(JSONObject json) {
        throw new UnsupportedOperationException("ZDBGrid.generatePermissionScript not written yet");
    }

    public int getFreezeIDX() {
        throw new UnsupportedOperationException("ZDBGrid.getFreezeIDX not written yet");
    }

    public static Boolean getIndianSubContTL() {
        throw new UnsupportedOperationException("ZDBGrid.getIndianSubContTL not written yet");
    }

    public static JSONObject getParentViewIds(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBGrid.getParentViewIds not written yet");
    }

    public void populateDataModel(boolean flag) {
        throw new UnsupportedOperationException("ZDBGrid.populateDataModel not written yet");
    }

    public static void resetIndianSubContTL() {
        throw new UnsupportedOperationException("ZDBGrid.resetIndianSubContTL not written yet");
    }

    public void setIndex(int num, int num1) {
        throw new UnsupportedOperationException("ZDBGrid.setIndex not written yet");
    }

    public static void setIndianSubContTL() {
        throw new UnsupportedOperationException("ZDBGrid.setIndianSubContTL not written yet");
    }

    public void updateTableModel() {
        throw new UnsupportedOperationException("ZDBGrid.updateTableModel not written yet");
    }
}
