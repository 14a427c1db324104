/*
 * Runs commands on a remote agent by wrapping them in a command-executor task context and
 * deploying it through the agent deploy manager over the held gRPC channel. executeCommand returns
 * the task's result map. Each verify method runs the command through executeCommand and then
 * checks either the output text or the exit code in that map.
 */
package com.adventnet.zoho.db.onpremise.microservices.grpc;

import com.zoho.onprem.agent.deployment.client.AgentDeployManager;
import com.zoho.onprem.agent.tasks.TaskNames;
import com.zoho.onprem.agent.tasks.impl.CommandExecutorTaskContext;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GRPCCommandExecutor {
    private final GrpcChannel channel;
    private static final Logger LOGGER = Logger.getLogger(GRPCCommandExecutor.class.getName());

    public GRPCCommandExecutor(GrpcChannel channel) {
        this.channel = channel;
    }

    /**
     * The map from deployNode is keyed by task name, and only the entry for the command-executor
     * task is returned; it is null if that key is absent.
     */
    public Map<String,String> executeCommand(String exec_dir,List<String> command)
            throws Exception {

            CommandExecutorTaskContext context =
                    CommandExecutorTaskContext.builder()
                            .commandExecDir(exec_dir)
                            .commands(command)
                            .build();
            Map<String, Object> result =
                    AgentDeployManager.getInstance()
                            .deployNode(
                                    "DEFAULT_DEPLOY_PROCESSOR",
                                    new HashMap<>(),
                                    new ArrayList<>(List.of(context)),
                                    channel);
            LOGGER.log(
                    Level.FINE,
                    " Command executed in directory {0} with command {1}",
                    new Object[] {exec_dir, command});

            return (Map<String, String> )result.get(TaskNames.COMMAND_EXECUTOR_TASK.toString());

    }

    public boolean executeCommandAndVerify(String exec_dir,List<String> command, String successIndicator)
            throws Exception {

        Map<String, String> commandResult = executeCommand(exec_dir, command);
        String output = commandResult.get("output");

        // A missing output entry gives false rather than an exception.
        return output != null && output.contains(successIndicator);
    }

    public boolean executeCommandAndVerify(String exec_dir,List<String> command, int exitCode)
            throws Exception {

        Map<String, String> commandResult = executeCommand(exec_dir, command);
        // parseInt throws NumberFormatException when the exitCode entry is missing or not a
        // number, so such a result comes out as an exception and not as false.
        int output = Integer.parseInt(commandResult.get("exitCode"));

        return output == exitCode;
    }
}
