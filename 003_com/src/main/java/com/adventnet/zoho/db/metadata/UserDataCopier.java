package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.List;
import java.util.Map;

public class UserDataCopier {
    public String userStartId;

    public Object newIdFilesMap;

    public UserDataCopier(List<Long> list, boolean flag, boolean flag2, boolean flag3) {
        throw new UnsupportedOperationException("UserDataCopier constructor not written yet");
    }

    public void exportViewForCopy(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("UserDataCopier.exportViewForCopy not written yet");
    }

    public static Long getFileRowLimitForCopyDB() {
        throw new UnsupportedOperationException("UserDataCopier.getFileRowLimitForCopyDB not written yet");
    }

    public void updateFileMapping(Map<String,Object> map) {
        throw new UnsupportedOperationException("UserDataCopier.updateFileMapping not written yet");
    }
}
