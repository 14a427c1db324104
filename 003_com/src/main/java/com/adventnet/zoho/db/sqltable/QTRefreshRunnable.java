package com.adventnet.zoho.db.sqltable;

import java.util.List;

public class QTRefreshRunnable {
    public QTRefreshRunnable(Long id, List<Long> list) {
        throw new UnsupportedOperationException("QTRefreshRunnable constructor not written yet");
    }
}
