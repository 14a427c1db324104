package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.sas.container.AppResources;
import java.util.List;
import java.util.Map;

public class UserDataCopier {
    /** The first unique number of the copied tables' rows. */
    public Long userStartId;

    /** Each copied table's object id with its export: [0] the file, [1] the view columns, [2] the table's current unique number. */
    public Map<Long, Object[]> newIdFilesMap;

    public UserDataCopier(List<Long> list, boolean flag, boolean flag2, boolean flag3) {
        throw new UnsupportedOperationException("UserDataCopier constructor not written yet");
    }

    public void exportViewForCopy(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("UserDataCopier.exportViewForCopy not written yet");
    }

    /** The rows one exported file of a database copy holds at most; the setting copydb.file.row.limit. */
    public static Long getFileRowLimitForCopyDB() {
        return AppResources.getLong("copydb.file.row.limit", 500000L);
    }

    public void updateFileMapping(Map<String,Object> map) {
        throw new UnsupportedOperationException("UserDataCopier.updateFileMapping not written yet");
    }
}
