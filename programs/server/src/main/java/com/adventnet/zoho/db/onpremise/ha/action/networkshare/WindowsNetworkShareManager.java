package com.adventnet.zoho.db.onpremise.ha.action.networkshare;

import com.adventnet.zoho.db.onpremise.ha.HAError;
import com.adventnet.zoho.db.onpremise.ha.HAErrorCode;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.LMShare;
import com.sun.jna.platform.win32.Netapi32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.zoho.framework.utils.FileUtils;

import java.lang.ref.Reference;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Builder;

/**
 * {@link NetworkShareManager} implementation for Windows shares, this uses Netapi32 ( JNA ) for creating and deleting
 * network shares
 */
@Builder
class WindowsNetworkShareManager implements NetworkShareManager {

    private static final Logger LOGGER = Logger.getLogger(WindowsNetworkShareManager.class.getName());

    /**
     * SHI_USES_UNLIMITED value for max_uses, indicating unlimited simultaneous connections to the share
     */
    private static final int SHI_USES_UNLIMITED = -1;

    private final String networkShareName;

    @Override
    public void createShare() throws HAError {
        WinNT.SECURITY_DESCRIPTOR securityDescriptor = buildFullAccessSecurityDescriptor();

        LMShare.SHARE_INFO_502 shareInfo = new LMShare.SHARE_INFO_502();
        /* Share Name */
        shareInfo.shi502_netname = this.networkShareName;
        /* Type of share ( disk drive ) */
        shareInfo.shi502_type = 0;
        /* Remark of share */
        shareInfo.shi502_remark = "Analytics HA network share";
        shareInfo.shi502_permissions = 0;
        shareInfo.shi502_max_uses = SHI_USES_UNLIMITED;
        shareInfo.shi502_current_uses = 0;

        String localPath = Paths.get(FileUtils.SERVER_HOME).toAbsolutePath().normalize().toString();
        LOGGER.log(Level.INFO, "[HA] Share path resolved for NetShareAdd :: [{0}]", localPath);
        /* Path of share */
        shareInfo.shi502_path = localPath;
        shareInfo.shi502_passwd = null;
        shareInfo.shi502_reserved = 0;
        /* SECURITY DESCRIPTOR for share */
        shareInfo.shi502_security_descriptor = securityDescriptor.getPointer();

        shareInfo.write();

        IntByReference parmErr = new IntByReference();
        int status = Netapi32.INSTANCE.NetShareAdd(null, 502, shareInfo.getPointer(), parmErr);

        // make sure pointers are not garbage collected as we need them as long as NetShareAdd executed
        Reference.reachabilityFence(shareInfo);
        Reference.reachabilityFence(securityDescriptor);

        // 2118 : share already exists, 183 : already exists
        if (status != 0 && status != 2118 && status != 183) {
            LOGGER.log(Level.SEVERE, "[HA] NetShareAdd failed for share {0} : status {1}, invalid parameter index {2}", new Object[]{ this.networkShareName, status, parmErr.getValue() });
            throw HAErrorCode.NETWORK_SHARE_CREATION_FAILED.asHAError();
        }

        LOGGER.log(Level.INFO, "[HA] Network share created via NetShareAdd : {0} ( status {1} )", new Object[]{ this.networkShareName, status });
    }

    @Override
    public void deleteShare() {
        int status = Netapi32.INSTANCE.NetShareDel(null, this.networkShareName, 0);
        // 2310 : share not found
        if (status != 0 && status != 2310) {
            LOGGER.log(Level.WARNING, "[HA] NetShareDel failed for share {0} : status {1}", new Object[]{ this.networkShareName, status });
        } else {
            LOGGER.log(Level.INFO, "[HA] Network share deleted ( or already absent ) : {0} ( status {1} )", new Object[]{ this.networkShareName, status });
        }
    }

    /**
     * Builds a security descriptor with a null DACL, which grants Everyone full access to the share
     */
    private WinNT.SECURITY_DESCRIPTOR buildFullAccessSecurityDescriptor() throws HAError {
        WinNT.SECURITY_DESCRIPTOR securityDescriptor = new WinNT.SECURITY_DESCRIPTOR(64);
        // revision 1
        boolean initialised = Advapi32.INSTANCE.InitializeSecurityDescriptor(
                securityDescriptor, 1
        );
        boolean daclSet = initialised && Advapi32.INSTANCE.SetSecurityDescriptorDacl(
                securityDescriptor, true, null, false
        );
        if (!daclSet) {
            LOGGER.log(Level.SEVERE, "[HA] Failed to build the security descriptor for the network share");
            throw HAErrorCode.NETWORK_SHARE_CREATION_FAILED.asHAError();
        }
        return securityDescriptor;
    }

}
