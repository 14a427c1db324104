package com.adventnet.zoho.db.onpremise.ha.fileshare;

import com.adventnet.zoho.db.onpremise.fileshare.OPNetworkSyncInfo;
import com.adventnet.zoho.db.onpremise.fileshare.SyncType;

import java.nio.file.Path;
import java.util.List;

/**
 * Moves files between this node and its HA peer. Instances come only from the static factories
 * below.
 */
public interface HAFileTransfer {

	/**
	 * Transfers the file based on the specified parameter
	 * 
	 * @param networkSyncInfo {@link OPNetworkSyncInfo}
	 * @param syncType {@link SyncType}
	 */
	public void transfer(OPNetworkSyncInfo networkSyncInfo, SyncType syncType);

	/**
	 * Transfers the list of files based on the specified parameter
	 * 
	 * @param networkSyncInfo {@link OPNetworkSyncInfo}
	 * @param syncType {@link SyncType}
	 */
	public void transfer(List<OPNetworkSyncInfo> networkSyncInfo, SyncType syncType);

	/**
	 * Transfers the file based on the specified parameter and throws exception if transfer failed
	 * 
	 * @param networkSyncInfo {@link OPNetworkSyncInfo}
	 * @param syncType {@link SyncType}
	 */
	public void transferOrThrow(OPNetworkSyncInfo networkSyncInfo, SyncType syncType);

	/**
	 * Creates {@link HAFileTransfer} using the default local and remote paths
	 * 
	 * @return the created {@link HAFileTransfer}
	 */
	public static HAFileTransfer createDefaultInstance() {
		// Passes no override paths, so the peer's configured remote location is used and the local
		// location is left to the builder.
		return HAFileTransferImpl.create();
	}

	/**
	 * Creates {@link HAFileTransfer} using the given local and remote paths
	 * 
	 * @param localPath local path
	 * @param remotePath remote path
	 * @return the created {@link HAFileTransfer}
	 */
	public static HAFileTransfer withPaths(Path localPath, Path remotePath) {
		// Either path may be null to keep the configured default for that side.
		return HAFileTransferImpl.create(localPath, remotePath);
	}
}
