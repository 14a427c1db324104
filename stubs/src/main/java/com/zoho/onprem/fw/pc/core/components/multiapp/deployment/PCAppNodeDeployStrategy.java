// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.deployment;

import com.zoho.onprem.agent.deployment.client.AgentDeployManager;
import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.deployment.DeployStrategy;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deploys an application node on another machine: the listed files, packed into the archive at
 * the zip path, and the migration tasks go to the agent there.
 */
public class PCAppNodeDeployStrategy extends DeployStrategy {

    private final List<TaskContext> migrationTasks;
    private final List<String> migrationFiles;
    private final Path tempFolderPath;
    private final Path zipFilePath;

    public PCAppNodeDeployStrategy(PCAppNode node, List<TaskContext> migrationTasks, List<String> migrationFiles, Path tempFolderPath, Path zipFilePath) {
        super(node);
        this.migrationTasks = new ArrayList<>(migrationTasks);
        this.migrationFiles = new ArrayList<>(migrationFiles);
        this.tempFolderPath = tempFolderPath;
        this.zipFilePath = zipFilePath;
    }

    @Override
    public GrpcChannel getChannel() {
        return super.getChannel();
    }

    public List<String> getMigrationFiles() {
        return migrationFiles;
    }

    @Override
    protected void doDeploy() throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("files", String.join(",", migrationFiles));
        params.put("tempFolder", tempFolderPath.toString());
        params.put("archive", zipFilePath.toString());
        try (GrpcChannel channel = getChannel()) {
            AgentDeployManager.getInstance().deployNode("DEFAULT_DEPLOY_PROCESSOR", params, migrationTasks, channel);
        }
    }
}
