package com.adventnet.zoho.db.grid;

/** A batch iterator that holds resources (files, writers) to be released once the batches are through. */
public abstract class CleanableDataSetIterator implements DataSetIterator {
    /** Releases what the batches opened; rethrows a failure that a batch kept back. */
    public abstract void cleanup() throws Exception;
}
