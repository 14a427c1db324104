// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.tasks.TaskContext;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class CommandExecutorTaskContext implements TaskContext {
    private String commandExecDir;
    private List<String> commands;

    public String getCommandExecDir() {
        return commandExecDir;
    }

    public void setCommandExecDir(String commandExecDir) {
        this.commandExecDir = commandExecDir;
    }

    public List<String> getCommands() {
        return commands;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    protected CommandExecutorTaskContext(CommandExecutorTaskContextBuilder b) {
        this.commandExecDir = b.commandExecDir;
        this.commands = b.commands;
    }

    public static CommandExecutorTaskContextBuilder builder() {
        return new CommandExecutorTaskContextBuilder();
    }

    public static class CommandExecutorTaskContextBuilder {
        private String commandExecDir;
        private List<String> commands;

        public CommandExecutorTaskContextBuilder commandExecDir(String commandExecDir) {
            this.commandExecDir = commandExecDir;
            return this;
        }

        public CommandExecutorTaskContextBuilder commands(List<String> commands) {
            this.commands = commands;
            return this;
        }

        public CommandExecutorTaskContext build() {
            return new CommandExecutorTaskContext(this);
        }
    }
}
