/*
 * Extends DataBaseHAImpl with OPHALifecycleHelper steps: a conditional patch sync before the base
 * one, standby startup actions before waiting for the master, and first-startup work after start.
 * waitForTakeover keeps repeating the base wait while the helper blocks takeover.
 */
package com.adventnet.zoho.db.onpremise.ha.mickeytemp;

import com.zoho.mickey.ha.HAException;
import com.zoho.mickey.ha.db.DataBaseHAImpl;

import lombok.extern.java.Log;

@Log
public class OPDatabaseHAImpl extends DataBaseHAImpl{
	@Override
    protected void syncPatchDir() {
        // The helper sync runs first, then the base patch sync.
        OPHALifecycleHelper.syncPatchIfNeeded(config);
    	super.syncPatchDir();
    }
	
    @Override
    protected void waitForMaster() throws HAException{
        OPHALifecycleHelper.notifyPrimaryOfStandbyStartup();
        // The delete and shutdown callbacks are registered before the blocking wait begins.
        OPHALifecycleHelper.executeOnFileCreation(OPHALifecycleHelper.HA_DELETE_LOCK, $ -> OPHALifecycleHelper.deleteStandby());
        OPHALifecycleHelper.executeOnFileCreation(OPHALifecycleHelper.HA_SHUTDOWN_LOCK, $ -> OPHALifecycleHelper.shutdownStandby());
        waitForTakeover();
    }

    protected void waitForTakeover() throws HAException {
        String previous = lastSeenStatus;
        super.waitForMaster();

        while(OPHALifecycleHelper.shouldBlockTakeover()) {
            log.warning("[HA] STANDBY TAKEOVER NOT ALLOWED, CONTINUE STAYING IN STANDBY MODE");
            // Restoring lastSeenStatus makes each repeated wait start from the status seen before
            // the first one.
            lastSeenStatus = previous;
            super.waitForMaster();
        }
    }

	@Override
	public void postStartProcess() throws Exception {
		super.postStartProcess();
		OPHALifecycleHelper.initHAFirstStartup();
		// true is passed here, whereas OPHAImpl passes false.
		OPHALifecycleHelper.pushPortUpdaterToPeer(true);
	}
}
