/*
 * Keeps the rebranding files (common theme images, domain properties, login logo) in step across
 * the nodes of a distributed setup, as a singleton resource manager registered as
 * ZROP_REBRAND_SETTINGS. updateRebrandChange pushes each file to the shared node and stamps a new
 * modified time. The loader handed to the base class runs applyRebrandChange, which pulls the
 * files and reloads the domain properties.
 */
package com.adventnet.zoho.db.onpremise.server.util;

import com.adventnet.zoho.db.onpremise.server.distributedserver.ZAOPDistributedServerUtil;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.resource.AbstractResourceManager;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class ZROPRebrandUtilCache extends AbstractResourceManager {

    private static final ZROPRebrandUtilCache INSTANCE = new ZROPRebrandUtilCache();

    /**
     * The paths are relative and built with Paths, so they use the platform's separator; the same
     * list drives both the push and the pull.
     */
    private List<String> relativeFileList = new ArrayList<>();

    public static final ZROPRebrandUtilCache getInstance() {
        return INSTANCE;
    }

    private ZROPRebrandUtilCache() {
        super("ZROP_REBRAND_SETTINGS");
        relativeFileList.add(Paths.get("webapps", "ROOT", "v3_zr", "themes", "common", "images").toString());
        relativeFileList.add(Paths.get("conf", "domain", "zadomain.properties").toString());
        relativeFileList.add(Paths.get("webapps", "iam", "images", "zlogo.png").toString());
    }

    @Override
    @Nonnull
    protected ThrowableBlockExecutor getResourceLoader() {
        return () -> {

            applyRebrandChange();

        };
    }

    public void resetCache() {
        // Stamping the current time marks the resource as changed after the files are pushed.
        INSTANCE.setModifiedTime(System.currentTimeMillis());
    }

    public void updateRebrandChange() {

        // On a non-distributed setup nothing is pushed and the modified time stays unchanged.
        if(PCAppDistribution.INSTANCE().isDistributed()) {

            relativeFileList.stream().forEach((relativeFilePath) -> {
                ZAOPDistributedServerUtil.transferToSharedNode(FileSyncInfo.getDefaultFileSyncInfo(relativeFilePath));
            });

            resetCache();
        }
    }

    public void applyRebrandChange() {

        // Pulling comes first, so the domain properties are reset from the freshly pulled
        // zadomain.properties.
        relativeFileList.stream().forEach(ZAOPDistributedServerUtil::pullFromSharedNode);

        ZROPRebrandUtil.resetZADomainProperties();
    }
}
