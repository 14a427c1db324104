package com.adventnet.zoho.db.sqltable;

import java.util.List;

public class UpdateQtMetaData {
    public static String updateZDBQueryTable(long id, List<Object> list, int num, int num3) {
        throw new UnsupportedOperationException("UpdateQtMetaData.updateZDBQueryTable not written yet");
    }
}
