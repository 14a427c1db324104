// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.process;

import com.zoho.onprem.fw.functions.ThrowableConsumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/** Runs operating system commands on this machine. */
public final class OPCommandExecutor {

    private static final OPCommandExecutor LOCAL = new OPCommandExecutor();

    private OPCommandExecutor() {
    }

    public static OPCommandExecutor getLocalCmdExecutor() {
        return LOCAL;
    }

    /**
     * Starts the command (split at blanks) in the server home and hands its process to the
     * consumer, which reads it; the process is ended once the consumer returns.
     */
    public void executeCMDSync(String command, ThrowableConsumer<Process> processConsumer) throws Exception {
        List<String> args = new ArrayList<>();
        StringTokenizer tokens = new StringTokenizer(command);
        while (tokens.hasMoreTokens()) {
            args.add(tokens.nextToken());
        }
        ProcessBuilder builder = new ProcessBuilder(args).directory(new File(System.getProperty("server.home", ".")));
        Process process = builder.start();
        try {
            processConsumer.accept(process);
        } finally {
            process.destroy();
        }
    }
}
