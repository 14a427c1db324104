/*
 * Defines a lifecycle for tools that start the configured database, work against it and then shut
 * it down. run() fixes the order of calls, and implementers override the empty hooks. stop() runs
 * even when afterStart or beforeStop throws, but afterStop runs only when everything before it,
 * stop() included, completed without an exception.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.tools;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.onprem.fw.pc.PCDistributionConstants;

import java.nio.file.Paths;

public interface DBStarter {

    default void beforeStart() throws Exception {

    }

    default void start() throws Exception {
        // To start the default configured database
        PersistenceInitializer.initialize(PCDistributionConstants.SERVER_HOME.resolve(Paths.get("conf")).toString());
    }

    default void run() throws Exception {
        beforeStart();
        start();
        try {
            afterStart();
            beforeStop();
        } finally {
            stop();
        }
        afterStop();
    }

    default void afterStart() throws Exception {

    }

    default void beforeStop() throws Exception {

    }

    default void stop() throws Exception {
        PersistenceInitializer.stopDB();
    }

    default void afterStop() throws Exception {

    }
}
