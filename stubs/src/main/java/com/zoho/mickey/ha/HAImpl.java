// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.ha;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application HA of a node: when the peer answers on its web server port at start, this node is
 * the standby and waits, polling the peer, until the peer stops answering; then it takes over
 * (the handler named by "takeover.handler") and runs as the primary.
 */
public class HAImpl implements HA {

    private static final Logger LOGGER = Logger.getLogger(HAImpl.class.getName());

    protected static volatile Mode currentMode;

    protected HAConfig config;
    /** The peer's status at the last poll: "UP" or "DOWN". */
    protected String lastSeenStatus;

    @Override
    public void initialize(HAConfig config) throws HAException {
        this.config = config;
    }

    @Override
    public void start() throws Exception {
        if (isPeerRunning()) {
            currentMode = Mode.SLAVE;
            syncPatchDir();
            waitForMaster();
            takeOver();
        }
        currentMode = Mode.MASTER;
        postStartProcess();
    }

    protected boolean isPeerRunning() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(config.getPeerIP(), config.connectorPort()), 3000);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The patch folder that the peer's patch left to be synced is done with once this node starts. */
    protected void syncPatchDir() {
        Path syncPatch = Paths.get(System.getProperty("server.home", System.getProperty("user.dir")), "sync_patch_dir");
        try {
            if (Files.isDirectory(syncPatch)) {
                try (var files = Files.walk(syncPatch)) {
                    files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "[HA] Unable to clear " + syncPatch, e);
        }
    }

    /** Polls the peer (every "http.poll.interval" seconds, 10 by default) until it stops answering. */
    protected void waitForMaster() throws HAException {
        long interval = Long.parseLong(config.getProperty("http.poll.interval") == null ? "10" : config.getProperty("http.poll.interval").trim());
        while (true) {
            boolean up = isPeerRunning();
            String status = up ? "UP" : "DOWN";
            if (!status.equals(lastSeenStatus)) {
                LOGGER.log(Level.INFO, "[HA] Peer {0} is {1}", new Object[]{config.getPeerIP(), status});
            }
            lastSeenStatus = status;
            if (!up) {
                return;
            }
            try {
                Thread.sleep(interval * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new HAException("Interrupted while waiting for the primary", e);
            }
        }
    }

    protected void takeOver() throws HAException {
        String handlerClass = config.getProperty("takeover.handler");
        if (handlerClass == null || handlerClass.isEmpty()) {
            return;
        }
        try {
            TakeOverHandler handler = (TakeOverHandler) Class.forName(handlerClass).getConstructor().newInstance();
            handler.initialize(config);
            handler.onTakeover();
        } catch (HAException e) {
            throw e;
        } catch (Exception e) {
            throw new HAException("Unable to run the takeover handler " + handlerClass, e);
        }
    }

    /** Runs once this node serves as the primary. */
    public void postStartProcess() throws Exception {
        LOGGER.log(Level.INFO, "[HA] Serving as the primary, peer :: {0}", config.getPeerIP());
    }
}
