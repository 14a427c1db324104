// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.deployment;

import com.zoho.onprem.fw.controller.BundleControllerUtils;
import com.zoho.onprem.fw.controller.ControllerAPI;
import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.errorcode.EFWException;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.filesync.PCGrpcFileTransfer;
import com.zoho.onprem.fw.pc.deployment.DeployStrategy;
import com.zoho.onprem.fw.pc.error.ControllerErrorCodes;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Deploys a controller node. A bundled controller runs from the server home and is registered at
 * once; a remote one first gets the controller's files through the agent on its machine.
 */
public class ControllerDeployer extends DeployStrategy {

    private final ControllerNode node;
    private final ControllerType controllerType;

    public ControllerDeployer(ControllerNode node, ControllerType controllerType) {
        super(controllerType == ControllerType.BUNDLED ? null : node);
        this.node = node;
        this.controllerType = controllerType;
    }

    @Override
    public void validate() throws Exception {
        super.validate();
        if (controllerType == ControllerType.REMOTE) {
            boolean deployed = ControllerNodeService.INSTANCE().getNodeConfigManager().getAll().stream()
                    .anyMatch(other -> !Objects.equals(other.getId(), node.getId()) && Objects.equals(other.getHost(), node.getHost()));
            if (deployed) {
                throw new EFWException(ControllerErrorCodes.REMOTE_CONTROLLER_ALREADY_DEPLOYED);
            }
        }
    }

    /** The controller's files, relative to the server home, that a remote controller needs. */
    protected List<FileSyncInfo> getFileTransferList() {
        List<FileSyncInfo> files = new ArrayList<>();
        String colDB = BundleControllerUtils.getColDBPath().getFileName().toString();
        files.add(FileSyncInfo.getDefaultFileSyncInfo(Paths.get(colDB, "masterKey").toString()));
        files.add(FileSyncInfo.getDefaultFileSyncInfo(Paths.get(colDB, "masterIV").toString()));
        files.add(FileSyncInfo.getDefaultFileSyncInfo(Paths.get(colDB, "conf").toString()));
        return files;
    }

    @Override
    protected void doDeploy() throws Exception {
        if (controllerType == ControllerType.REMOTE) {
            try (GrpcChannel channel = getChannel()) {
                for (FileSyncInfo file : getFileTransferList()) {
                    PCGrpcFileTransfer.getInstance().transferToNode(file, file.getRelativePath(), channel);
                }
            }
        }
        if (node.getId() == null || !ControllerNodeService.INSTANCE().getNodeConfigManager().get(node.getId()).isPresent()) {
            ControllerNodeService.INSTANCE().getNodeConfigManager().add(node);
        }
        ControllerAPI.INSTANCE().getControllerSettings().setModifiedTime(System.currentTimeMillis());
    }
}
