package com.adventnet.zoho.db.qa.jsontoimg;

public class ExecutionStats {
    public boolean status;

    public String addedAllInQue;

    public void incrementAddQue() {
        throw new UnsupportedOperationException("ExecutionStats.incrementAddQue not written yet");
    }

    public void incrementError() {
        throw new UnsupportedOperationException("ExecutionStats.incrementError not written yet");
    }

    public void incrementSuccess() {
        throw new UnsupportedOperationException("ExecutionStats.incrementSuccess not written yet");
    }

    public void reset() {
        throw new UnsupportedOperationException("ExecutionStats.reset not written yet");
    }
}
