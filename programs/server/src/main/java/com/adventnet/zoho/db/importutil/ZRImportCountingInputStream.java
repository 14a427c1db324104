package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Counts the bytes of an import as they are read, for its progress; with a time limit (seconds), stops the read once it has run longer. */
public class ZRImportCountingInputStream extends FilterInputStream {
    private final ZDBRequest request;
    private final long totalSize;
    private final long deadline;
    private long count;

    public ZRImportCountingInputStream(InputStream inputStream, ZDBRequest request, long totalSize) {
        this(inputStream, request, totalSize, -1L);
    }

    public ZRImportCountingInputStream(InputStream inputStream, ZDBRequest request, long totalSize, long timeout) {
        super(inputStream);
        this.request = request;
        this.totalSize = totalSize;
        this.deadline = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : Long.MAX_VALUE;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        counted(b < 0 ? -1 : 1);
        return b;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        int n = super.read(buf, off, len);
        counted(n);
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        counted((int) skipped);
        return skipped;
    }

    private void counted(int n) throws IOException {
        if (n > 0) {
            count += n;
            ImportStatus.updateReadSize(request, count, totalSize);
        }
        if (System.currentTimeMillis() > deadline) {
            throw new IOException("The import took longer than the time allowed"); // No I18N
        }
    }
}
