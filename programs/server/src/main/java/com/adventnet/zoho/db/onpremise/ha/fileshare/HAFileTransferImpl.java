/*
 * Sends files to the HA peer through one NetworkFileShare built per instance. The constructor
 * reads an optional log file path from the HA properties. It then builds an OS-specific
 * NetworkConfig from the HA configuration, applying any local or remote location overrides, and
 * creates the share. Both transfer overloads delegate to the share and drop its Result.
 * transferOrThrow inspects the Result and throws when any file result is present.
 */
package com.adventnet.zoho.db.onpremise.ha.fileshare;

import com.adventnet.zoho.db.onpremise.fileshare.LinuxNetworkConfig;
import com.adventnet.zoho.db.onpremise.fileshare.NetworkConfig;
import com.adventnet.zoho.db.onpremise.fileshare.NetworkFileShare;
import com.adventnet.zoho.db.onpremise.fileshare.OPNetworkSyncInfo;
import com.adventnet.zoho.db.onpremise.fileshare.SyncType;
import com.adventnet.zoho.db.onpremise.fileshare.WindowsNetworkConfig;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAConfig;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAHelper;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.toolkit.filesync.Result;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

public class HAFileTransferImpl implements HAFileTransfer {

	/**
	 * Peer host, user and share settings are read once, at construction, and reused by every
	 * transfer call on this instance.
	 */
	private final NetworkFileShare networkFileShare;
	
	/**
	 * Null overrides keep the builder's default local location. The remote location becomes the
	 * peer installation directory on Linux and an empty path on Windows.
	 */
	static HAFileTransfer create() {
		return new HAFileTransferImpl(null, null);
	}
	
	static HAFileTransfer create(Path localPath, Path remotePath) {
		return new HAFileTransferImpl(localPath, remotePath);
	}
	
	private HAFileTransferImpl(Path localPath, Path remotePath) {
		// If the property is absent, the share is created with a null log file path.
		Path logFilePath = OPHAHelper.getInstance().getOpHAProps().getStringOrEmpty("zrop.ha.networkshare.log.file").flatMap(file -> Optional.of(Paths.get(file))).orElse(null);
		NetworkConfig networkConfig = buildNetworkConfig(localPath, remotePath);
		this.networkFileShare = NetworkFileShare.create(networkConfig, logFilePath);
	}
	
	private static NetworkConfig buildNetworkConfig(Path overrideLocalPath, Path overrideRemotePath) {
	  OPHAConfig haConfig = OPHAHelper.getInstance().getOPHAConfig();
	  // Linux is checked before Windows. Any other OS reaches the UnsupportedOperationException,
	  // so construction fails there.
	  if(OSCheckUtil.isLinux()) {
  		// Without an override, the remote location is the peer's installation directory from the
  		// HA config.
  		Path remotePath = (overrideRemotePath != null) ? overrideRemotePath : Path.of(haConfig.getPeerInstallationDir());
  		LinuxNetworkConfig.LinuxNetworkConfigBuilder<?, ?> builder = NetworkConfig.linuxBuilder()
  					.host(haConfig.getPeerIP())
  					.username(haConfig.getReplUsername())
  					.remoteLocation(remotePath);
  		// localLocation is set only when overridden, so otherwise the builder's own default
  		// applies.
  		if (overrideLocalPath != null) builder.localLocation(overrideLocalPath);
  		return builder.build();
	  }
	  else if(OSCheckUtil.isWindows()) {
	    // Without an override, the remote location is an empty path, which is used together with
	    // the peer share name set below.
	    Path remotePath = (overrideRemotePath != null) ? overrideRemotePath : Path.of("");

	    WindowsNetworkConfig.WindowsNetworkConfigBuilder<?, ?> builder = NetworkConfig.windowsBuilder()
	          .host(haConfig.getPeerIP())
	          .useCredential(haConfig.isReplUseCredentials())
	          .shareName(haConfig.getPeerShareName())
	          .remoteLocation(remotePath);

	    // Password and user name are supplied only when credentials are enabled; otherwise only
	    // the useCredential flag is passed.
	    if (haConfig.isReplUseCredentials()) {
	      builder.password(haConfig.getReplPassword());
	      builder.userName(haConfig.getReplUsername());
	    }

	    if (overrideLocalPath != null) builder.localLocation(overrideLocalPath);

	    return builder.build();
	  }
		throw new UnsupportedOperationException("Unsupported OS for HA Network File Transfer");
	}
	
	@Override
	public void transfer(OPNetworkSyncInfo networkSyncInfo, SyncType syncType) {
	  // Wraps the item in a one-element list so both overloads share one path. List.of throws
	  // NullPointerException for a null item.
	  transfer(List.of(networkSyncInfo), syncType);
	}

	@Override
	public void transfer(List<OPNetworkSyncInfo> networkSyncInfo, SyncType syncType) {
	  // The Result from the share is discarded, so a failed transfer is not signalled to the
	  // caller here.
	  networkFileShare.transferFile(networkSyncInfo, syncType);
	}

	@Override
	public void transferOrThrow(OPNetworkSyncInfo networkSyncInfo, SyncType syncType) {
		Result transferFile = networkFileShare.transferFile(List.of(networkSyncInfo), syncType);
		// Any entry in the file result map counts as failure, and the exception message lists the
		// affected keys.
		if(!transferFile.getFileResultMap().isEmpty()) {
			throw new RuntimeException("[HA] File transfer failed for :: " + transferFile.getFileResultMap().keySet());
		}
	}
}
