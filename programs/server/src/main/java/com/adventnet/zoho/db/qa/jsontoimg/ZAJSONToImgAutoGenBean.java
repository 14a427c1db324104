/*
 * Declares a batch job's controls: one call starts it with a thread count, batch size, wait and
 * path, and the others pause, resume, stop or read its statistics, tracked through Status.
 */
package com.adventnet.zoho.db.qa.jsontoimg;

public interface ZAJSONToImgAutoGenBean {
    public Status executeJSONReferenceAutomation(int threadCount,int batchCount,long waitBetweenBatch,String givenPath) throws Exception;

    public ExecutionStats getJSONReferenceAutomationStatus() throws Exception;

    public ExecutionStats pauseExecution() throws Exception;

    public ExecutionStats continueExecution() throws Exception;

    public ExecutionStats stopExecution()throws Exception;

    public ExecutionStats getStats() throws Exception;

    public static enum Status{
        RUNNING, PAUSE, STOP, FINISHED, NOT_STARTED
    };


}
