// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.ha.filereplication;

import com.zoho.mickey.ha.DefaultErrorHandler;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.HAException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Copies files and folders from the peer's installation folder (as this node reaches it) into
 * this server's home. Started, it copies the list "repl.filelist" every "repl.scheduledelay"
 * minutes (2 by default); a failed file goes to the error handler named by "repl.errorhandler".
 */
public class DefaultFileReplicationHandler implements FileReplicationHandler {

    protected static final Logger LOGGER = Logger.getLogger(DefaultFileReplicationHandler.class.getName());

    protected HAConfig config;
    protected String confPath;
    private ScheduledExecutorService scheduler;
    private DefaultErrorHandler errorHandler = new DefaultErrorHandler();

    @Override
    public void initialize(HAConfig config, String confPath) throws HAException {
        this.config = config;
        this.confPath = confPath;
        String handler = config.getProperty("repl.errorhandler");
        if (handler != null && !handler.isEmpty()) {
            try {
                errorHandler = (DefaultErrorHandler) Class.forName(handler).getConstructor().newInstance();
            } catch (Exception e) {
                throw new HAException("Unable to create the replication error handler " + handler, e);
            }
        }
    }

    @Override
    public void startReplication() throws HAException {
        String list = config.getProperty("repl.filelist");
        List<String> files = list == null || list.isBlank() ? List.of() : Arrays.asList(list.trim().split("\\s*,\\s*"));
        String delay = config.getProperty("repl.scheduledelay");
        long minutes = delay == null ? 2L : Long.parseLong(delay.trim());
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                replicateFiles(config, files, null);
            } catch (HAException e) {
                LOGGER.log(Level.SEVERE, "[HA] Replication failed", e);
            }
        }, 0, minutes, TimeUnit.MINUTES);
    }

    @Override
    public void stopReplication() throws HAException {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    @Override
    public void replicateFiles(HAConfig config, List<String> files, List excludes) throws HAException {
        Path peerHome = config.getPeerHome();
        Path home = Paths.get(System.getProperty("server.home", System.getProperty("user.dir")));
        List<String> failed = new ArrayList<>();
        for (String file : files) {
            Path source = peerHome.resolve(file);
            try (Stream<Path> paths = Files.isDirectory(source) ? Files.walk(source) : Stream.of(source)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    if (excludes != null && excludes.contains(path.getFileName().toString())) {
                        continue;
                    }
                    Path target = home.resolve(peerHome.relativize(path).toString());
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(target);
                    } else {
                        Files.createDirectories(target.getParent());
                        Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                }
            } catch (IOException | RuntimeException e) {
                failed.add(file);
                errorHandler.handleReplicationError(1, file, String.valueOf(e.getMessage()), false);
            }
        }
        if (!failed.isEmpty()) {
            throw new HAException("Unable to replicate " + failed + " from the peer");
        }
    }
}
