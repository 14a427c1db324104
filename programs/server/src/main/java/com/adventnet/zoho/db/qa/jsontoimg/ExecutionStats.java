package com.adventnet.zoho.db.qa.jsontoimg;

import com.adventnet.zoho.db.qa.jsontoimg.ZAJSONToImgAutoGenBean.Status;
import java.util.concurrent.atomic.AtomicInteger;

/** The state and counters of a run that turns reference JSON files into images. */
public class ExecutionStats {
    public volatile Status status = Status.NOT_STARTED;

    public volatile boolean addedAllInQue;

    private final AtomicInteger addedToQue = new AtomicInteger();
    private final AtomicInteger success = new AtomicInteger();
    private final AtomicInteger error = new AtomicInteger();

    public void incrementAddQue() {
        addedToQue.incrementAndGet();
    }

    public void incrementError() {
        error.incrementAndGet();
    }

    public void incrementSuccess() {
        success.incrementAndGet();
    }

    /** Counters back to zero for a new run. */
    public void reset() {
        addedToQue.set(0);
        success.set(0);
        error.set(0);
        addedAllInQue = false;
    }

    @Override
    public String toString() {
        return "status=" + status + ", queued=" + addedToQue + ", success=" + success + ", error=" + error + ", allQueued=" + addedAllInQue; // No I18N
    }
}
