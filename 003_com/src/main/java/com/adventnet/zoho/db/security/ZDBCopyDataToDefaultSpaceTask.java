package com.adventnet.zoho.db.security;

public class ZDBCopyDataToDefaultSpaceTask {
    public ZDBCopyDataToDefaultSpaceTask(Long id, String name, String name2) {
        throw new UnsupportedOperationException("ZDBCopyDataToDefaultSpaceTask constructor not written yet");
    }

    public void execute() {
        throw new UnsupportedOperationException("ZDBCopyDataToDefaultSpaceTask.execute not written yet");
    }
}
