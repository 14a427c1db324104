package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class ZRImportCountingOutputStream {
    public ZRImportCountingOutputStream(ByteArrayOutputStream byteArrayOutputStream, ZDBRequest request, long id) {
        throw new UnsupportedOperationException("ZRImportCountingOutputStream constructor not written yet");
    }
}
