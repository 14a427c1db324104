// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.filesync;

import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncOperation;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;
import com.zoho.toolkit.filesync.internal.Config;
import com.zoho.toolkit.filesync.internal.ErrorCode;
import com.zoho.toolkit.filesync.internal.FileSynchronizer;
import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import com.zoho.toolkit.filesync.robocopy.RobocopyErrorCode;
import com.zoho.toolkit.filesync.robocopy.RobocopyLog;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;
import com.zoho.toolkit.filesync.rsync.RsyncErrorCode;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Syncs each file and folder of a sync from its source path to its destination path: on the same
 * machine by copying, else with rsync over SSH (as the configured user) or robocopy through the
 * other machine's Windows share. A folder with MIRROR loses what its source lacks.
 */
public class DefaultFileSynchronizer implements FileSynchronizer {

    @Override
    public Result sync(SynchronizationBuilder sync) {
        Result result = new Result();
        FileSyncConfig fsc = sync.getFileSyncConfig();
        List<Object[]> entities = new ArrayList<>();
        sync.getEntities().getFiles().forEach(f -> entities.add(new Object[]{f, null}));
        sync.getEntities().getDirectories().forEach((d, op) -> entities.add(new Object[]{d, op}));
        for (Object[] entity : entities) {
            String path = (String) entity[0];
            SyncOperation op = (SyncOperation) entity[1];
            SyncFailResult failure;
            try {
                if (fsc == null || fsc.isSameMachine() || fsc.getConfig() == null) {
                    failure = copyLocally(sync, path, op);
                } else if (fsc.getConfig() instanceof RsyncConfig) {
                    failure = rsync(sync, fsc, path, op);
                } else if (fsc.getConfig() instanceof RobocopyConfig) {
                    failure = robocopy(sync, fsc, (RobocopyConfig) fsc.getConfig(), path, op);
                } else {
                    throw new IllegalArgumentException("Unsupported sync config " + fsc.getConfig());
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                failure = new SyncFailResult(-1, Map.of(Paths.get(path).getFileName().toString(), (ErrorCode) (isRobocopy(fsc) ? RobocopyErrorCode.UNKNOWN : RsyncErrorCode.UNKNOWN)));
            }
            if (failure != null) {
                result.addFailure(path, failure);
                if (fsc != null && fsc.getErrorHandler() != null) {
                    fsc.getErrorHandler().handleError(path, failure);
                }
            }
        }
        return result;
    }

    private static boolean isRobocopy(FileSyncConfig fsc) {
        return fsc != null && fsc.getConfig() instanceof RobocopyConfig;
    }

    private SyncFailResult copyLocally(SynchronizationBuilder sync, String path, SyncOperation op) throws IOException {
        Path source = Paths.get(sync.getSourcePath()).resolve(path);
        Path target = Paths.get(sync.getDestinationPath()).resolve(path);
        if (op == null) {
            Files.createDirectories(target.toAbsolutePath().getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            return null;
        }
        Set<Path> copied = new HashSet<>();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path t = target.resolve(source.relativize(p).toString());
                copied.add(t);
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        if (op == SyncOperation.MIRROR) {
            try (Stream<Path> paths = Files.walk(target)) {
                for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    if (!copied.contains(p)) {
                        Files.delete(p);
                    }
                }
            }
        }
        return null;
    }

    private SyncFailResult rsync(SynchronizationBuilder sync, FileSyncConfig fsc, String path, SyncOperation op) throws IOException, InterruptedException {
        Config config = fsc.getConfig();
        String remote = (config.getUsername() == null || config.getUsername().isEmpty() ? "" : config.getUsername() + "@") + fsc.getMachineName() + ":";
        boolean pull = sync.getSyncAction() == SyncAction.PULL;
        String dir = op == null ? "" : "/";
        // "/./" marks where the relative part starts, so --relative recreates its folders at the destination.
        String source = (pull ? remote : "") + sync.getSourcePath() + "/./" + path + dir;
        String target = (pull ? "" : remote) + sync.getDestinationPath() + "/";
        List<String> command = new ArrayList<>(List.of("rsync", "-a", "--relative", "-e", "ssh -o BatchMode=yes"));
        if (op == SyncOperation.MIRROR) {
            command.add("--delete");
        }
        command.add(source);
        command.add(target);
        int exit = run(command, fsc);
        return exit == 0 ? null : new SyncFailResult(exit, Map.of(Paths.get(path).getFileName().toString(), RsyncErrorCode.of(exit)));
    }

    private SyncFailResult robocopy(SynchronizationBuilder sync, FileSyncConfig fsc, RobocopyConfig config, String path, SyncOperation op) throws IOException, InterruptedException {
        String share = "\\\\" + fsc.getMachineName() + "\\" + config.getShareName();
        if (config.isUseCredentials()) {
            run(List.of("net", "use", share, "/user:" + config.getUsername(), new String(config.getPassword())), null);
        }
        boolean pull = sync.getSyncAction() == SyncAction.PULL;
        String sourceRoot = pull ? share + "\\" + sync.getSourcePath() : sync.getSourcePath();
        String targetRoot = pull ? sync.getDestinationPath() : share + "\\" + sync.getDestinationPath();
        Path rel = Paths.get(path);
        List<String> command = new ArrayList<>();
        command.add("robocopy");
        if (op == null) {
            String parent = rel.getParent() == null ? "" : File.separator + rel.getParent();
            command.addAll(List.of(sourceRoot + parent, targetRoot + parent, rel.getFileName().toString()));
        } else {
            command.addAll(List.of(sourceRoot + File.separator + path, targetRoot + File.separator + path, op == SyncOperation.MIRROR ? "/MIR" : "/E"));
        }
        command.addAll(List.of("/R:2", "/W:2"));
        if (config.getRobocopyLog() == RobocopyLog.NONE) {
            command.add("/NJH");
        }
        int exit = run(command, fsc);
        return exit < 8 ? null : new SyncFailResult(exit, Map.of(rel.getFileName().toString(), RobocopyErrorCode.of(exit)));
    }

    private int run(List<String> command, FileSyncConfig fsc) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        if (fsc != null && fsc.isRequiresLogging() && fsc.getLoggingFilePath() != null) {
            File log = new File(fsc.getLoggingFilePath());
            if (log.getParentFile() != null) {
                log.getParentFile().mkdirs();
            }
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        } else {
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }
        return pb.start().waitFor();
    }
}
