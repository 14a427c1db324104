package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.io.FilterOutputStream;
import java.io.IOException;
import org.apache.commons.io.output.ByteArrayOutputStream;

/** Counts the bytes of an import file as they are written (fetched), for its progress. */
public class ZRImportCountingOutputStream extends FilterOutputStream {
    private final ZDBRequest request;
    private final long totalSize;
    private long count;

    public ZRImportCountingOutputStream(ByteArrayOutputStream byteArrayOutputStream, ZDBRequest request, long id) {
        super(byteArrayOutputStream);
        this.request = request;
        this.totalSize = id;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count++;
        ImportStatus.updateReadSize(request, count, totalSize);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        out.write(buf, off, len);
        count += len;
        ImportStatus.updateReadSize(request, count, totalSize);
    }
}
