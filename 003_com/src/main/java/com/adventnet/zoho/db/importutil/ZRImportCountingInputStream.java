package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.io.InputStream;

public class ZRImportCountingInputStream {
    public ZRImportCountingInputStream(InputStream inputStream, ZDBRequest request, long id) {
        throw new UnsupportedOperationException("ZRImportCountingInputStream constructor not written yet");
    }

    public ZRImportCountingInputStream(InputStream inputStream, ZDBRequest request, long id, long id3) {
        throw new UnsupportedOperationException("ZRImportCountingInputStream constructor not written yet");
    }
}
