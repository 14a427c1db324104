package com.adventnet.zoho.db.onpremise.microservices;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.microservices.configRegistry.model.ServiceConfig;
import com.adventnet.zoho.db.onpremise.microservices.enums.State;
import com.adventnet.zoho.db.onpremise.microservices.enums.Step;
import com.adventnet.zoho.db.security.EmbedCodeController;
import com.zoho.bi.automl.AutoMLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

import org.json.JSONObject;

/**
 * Abstract Template for all the Micro Services. Make sure when this class needs to be extended to add the specific
 * implementations to the actual services..
 */
public abstract class AbstractMicroService implements MicroService, ServiceConstants {

    /**
     * Used to store the current state of the micro service.
     */
    protected volatile State currentState;

    /**
     * Current download step that has been performed.
     */
    protected volatile Step currentStep;
    /**
     * To keep track of the current percentage of the download while downloading.
     */
    protected volatile int downloadPercentage = 0;
    /**
     * To verify whether there is any download in progress.
     */
    protected volatile boolean downloadInProgress = false;

    /**
     * Used to handle the synchronization between the downloading steps.
     */
    private final Object downloadLock = new Object();

    /**
     * Logger object to get the method logs..
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractMicroService.class.getName());


    /**
     * Object that holds the configuration parameters required
     * for the various micro services for the installation and its procedures.
     *
     * @see ServiceConfig
     */
    protected final ServiceConfig config;

    /**
     * ServiceSettingsAdapter Holds basic functionalities to interact with the json settings files
     * that are essential to persist the necessary data for the micro service controllers.
     *
     * @see ServiceSettingsAdapter
     */
    @Getter
    protected final ServiceSettingsAdapter adapter;

    /**
     * Micro Service Util Class that has the base implementations for all the services
     * and that can be needed whenever necessary.
     *
     * @see AbstractMicroServiceUtil
     */

    protected final AbstractMicroServiceUtil microServiceUtil;

    /**
     * Constructor that holds the basic service configurations that are
     * essential for all the services.
     *
     * @param config config param that holds the data for the download options to be used in the service.
     */
    public AbstractMicroService(ServiceConfig config, ServiceSettingsAdapter adapter, AbstractMicroServiceUtil microServiceUtil) {

        this.config = config;
        this.adapter = adapter;
        this.currentState = State.fromCode(adapter.getCurrentState());
        this.currentStep = Step.fromType(adapter.getCurrentStep());
        this.microServiceUtil = microServiceUtil;
    }

    /**
     * Common Operations that are needed to be performed for all the
     * services before performing any of the service operations.
     * <p>
     * This function is being used to do the below mentioned operations
     * - Validations for the Service Name, Download Url and Download Location.
     * - Verifies that the artifact server is reachable.
     * - Starts the artifact download unless a download is already in progress.
     * <p>
     *
     * @param request request object holds the parameter values given while triggering the API Call
     * @return JSONObject that holds the success/error messages.
     */
    @Override
    public JSONObject preSetup(ZDBRequest request) {

        boolean isRedownload = request.getBooleanParam("isRedownload", false);

        HashMap<String, Object> result = new HashMap<>();

        try {

            this.validateService();
            this.validateLicenseAndInterNet();
            this.startArtifactDownload(isRedownload);
            result.put("status", "success");
            result.put("isDownloadStarted", "true");

        } catch (Exception e) {
            result.put("status", "failure");
            result.put("isDownloadStarted", "false");
            result.put("errorMsg", e.getMessage());
        }

        return new JSONObject(result);
    }

    /**
     * Gives the path location to where the download can happen.
     *
     * @return Path represents the download file location
     * @see Path
     */
    public Path getDownloadLocation() {

        return Paths.get(START_PATH + java.io.File.separator + config.downloadPath());
    }

    /**
     * Gives the path location to where the grpc agent download can happen.
     *
     * @return Path represents the grpc agent file location, or null if no grpc agent path is configured
     * @see Path
     */
    public Path getGrpcDownloadLocation() {

        String grpcAgentPath = config.getGrpcAgentPath();

        if (grpcAgentPath == null || grpcAgentPath.isEmpty()) {
            return null;
        }

        return Paths.get(START_PATH + java.io.File.separator + grpcAgentPath);
    }

    /**
     * Gives the file location to where the grpc agent download can happen.
     *
     * @return File represents the grpc agent file location
     * @see File
     */
    @Override
    public File getGrpcAgentFile() {

        Path grpcLocation = this.getGrpcDownloadLocation();

        return grpcLocation == null ? null : grpcLocation.toFile();
    }

    /**
     * It is used to fetch the Service Auth key that could be used to authenticate any of the services state and status.
     *
     * @return String represents the Service Auth Token value.
     */

    @Override
    public String getServiceAuthToken() throws Exception {

        String key = this.adapter.getServiceAuthToken();

        if (key == null || key.isEmpty()) {
            key = EmbedCodeController.generatePrivateKey(24062001L);  /* No I18N */
            this.adapter.setServiceAuthToken(key);
        }

        return key;
    }

    /**
     * Validation of any pre-required configuration needed to call other functions.
     *
     * @throws IllegalArgumentException if the Service Name/Url is empty or null.
     */
    private void validateService() {
        String serviceName = this.config.getServiceName();
        String downloadUrl = this.config.getArtifactUrl();
        Path downloadLocation = this.getDownloadLocation();

        if (serviceName == null || serviceName.isEmpty()) {
            throw new IllegalArgumentException("Service name cannot be null or empty");
        }

        if (downloadUrl == null || downloadUrl.isEmpty()) {
            throw new IllegalArgumentException("Download URL cannot be null or empty");
        }

        if (downloadLocation == null) {
            throw new IllegalArgumentException("Download location cannot be null");
        }
    }

    /**
     * Verifies whether the machine has internet connectivity
     * and the artifact server is reachable.
     *
     * @throws IllegalStateException if no internet connectivity exists
     *                               or artifact server is unreachable
     */

    protected void validateLicenseAndInterNet() {

        HttpURLConnection connection = null;
        try {

            URL url = new URL(this.config.getArtifactUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");  // lightweight check
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            int responseCode = connection.getResponseCode();

            if (responseCode < 200 || responseCode >= 400) {

                LOGGER.log(Level.SEVERE, "Artifact server unreachable. HTTP code: {0}", responseCode); /* No I18N */
                throw new IOException("Artifact server unreachable. HTTP code: " + responseCode);
            }

        } catch (Exception e) {

            throw new IllegalStateException(
                    "Internet connectivity check failed. Ensure the machine can access the download server."
            );

        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Starts the artifact download process asynchronously.
     * <p>
     * This method prevents parallel downloads using a synchronized flag and runs
     * the actual download operation in a background thread.
     *
     * @param isRedownload flag indicating whether re-download should override existing files
     */
    protected void startArtifactDownload(boolean isRedownload) {

        synchronized (this.downloadLock) {

            if (this.downloadInProgress) {
                return;
            }

            this.downloadInProgress = true;
        }

        new Thread(() -> {
            try {

                this.adapter.setDownloadAsCompleted(false);

                List<ServiceConfig.DownloadLink> serviceDownloads = this.config.getDownloadLinks();
                List<ServiceConfig.DownloadLink> dependencyDownloads = this.config.getDependencyLinks();

                List<ServiceConfig.DownloadLink> allDownloads =
                        new ArrayList<>(serviceDownloads.size() + dependencyDownloads.size());

                allDownloads.addAll(serviceDownloads);
                allDownloads.addAll(dependencyDownloads);

                int totalDownloads = allDownloads.size();

                if (totalDownloads <= 0) {
                    throw new IllegalStateException("No download links configured for service");
                }

                for (int i = 0; i < totalDownloads; i++) {

                    ServiceConfig.DownloadLink link = allDownloads.get(i);
                    this.download(link, isRedownload, i, totalDownloads);
                }

                this.downloadPercentage = 100;
                this.adapter.setDownloadAsCompleted(true);
                this.transition(State.DOWNLOADED, Step.CONFIGURE_FQDN);

            } catch (Exception e) {
                this.handleDownloadFailure(e);
            } finally {
                this.downloadInProgress = false;
            }

        }).start();
    }


    /**
     * Downloads a file from the remote artifact URL and stores it locally.
     * <p>
     * This method:
     * <ul>
     *     <li>Creates required directory structure</li>
     *     <li>Supports overwrite mode</li>
     *     <li>Tracks real download progress</li>
     *     <li>Handles connection lifecycle safely</li>
     * </ul>
     *
     * @param link             download link details
     * @param isRedownload     whether to overwrite existing file
     * @param completedDownloads number of already completed downloads
     * @param totalDownloads   total number of files to download
     *
     * @throws Exception if download fails or file operations fail
     */
    protected void download(ServiceConfig.DownloadLink link, boolean isRedownload, int completedDownloads, int totalDownloads) throws Exception {

        String urlStr = link.getDownloadUrl();
        LOGGER.log(Level.FINE, "Download has been started for the url : {0}", urlStr);
        this.transition(State.DOWNLOADING, Step.PREPARE_INSTALL);
        Path targetPath = Paths.get(START_PATH + java.io.File.separator + link.downloadPathWithFileName());
        downloadFile(urlStr, isRedownload, targetPath, completedDownloads, totalDownloads);
    }

    /**
     * Internal method responsible for streaming file contents from URL to local disk.
     * <p>
     * Handles:
     * <ul>
     *     <li>File creation / overwrite</li>
     *     <li>Chunked streaming (buffered read/write)</li>
     *     <li>Progress normalization across multiple files</li>
     *     <li>Safe resource management using try-with-resources</li>
     * </ul>
     *
     * @param urlStr download URL
     * @param isRedownload overwrite existing file if true
     * @param targetPath local destination path
     * @param completedDownloads completed file count
     * @param totalDownloads total file count
     *
     * @throws Exception if IO or network error occurs
     */
    private void downloadFile(String urlStr, boolean isRedownload, Path targetPath, int completedDownloads, int totalDownloads) throws Exception {
        long startedAt = System.currentTimeMillis();
        long endTime = startedAt;
        int baseProgress = (completedDownloads * 100) / totalDownloads;
        int progressChunk = 100 / totalDownloads;

        // --- Prepare file system structure ----------------------------
        if (isRedownload) {
            Files.deleteIfExists(targetPath);
        }

        Files.createDirectories(targetPath.getParent());

        // --- Create and configure HTTP connection ---------------------
        HttpURLConnection connection = this.createConnection(urlStr);

        try {

            long contentLength = this.validateAndGetContentLength(connection);

            // --- Download streaming (core logic) ---------------------
            try (
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    OutputStream out = new BufferedOutputStream(Files.newOutputStream(targetPath))
            ) {

                int bytesRead;
                byte[] buffer = new byte[8192];
                long totalBytesRead = 0;

                while ((bytesRead = in.read(buffer)) != -1) {

                    out.write(buffer, 0, bytesRead);

                    // --- Progress calculation --------------------------------
                    if (contentLength > 0) {

                        totalBytesRead += bytesRead;

                        int currentChunkProgress =
                                (int) ((totalBytesRead * progressChunk) / contentLength);

                        int overallProgress = baseProgress + currentChunkProgress;

                        // Prevent premature completion signal
                        this.downloadPercentage = Math.min(overallProgress, 99);
                    }
                }

                this.downloadPercentage = ((completedDownloads + 1) * 100) / totalDownloads;
            }

            endTime = System.currentTimeMillis();

        } finally {

            // --- Resource cleanup -----------------------------------

            connection.disconnect();
            LOGGER.log(Level.FINE, "Download completed for the url : {0}", urlStr);
            LOGGER.log(Level.FINE, "Download process started at {0} and ends at {1}", new Object[]{startedAt, endTime});
        }
    }

    /**
     * Creates and configures an HTTP connection.
     *
     * @param urlStr target URL
     * @return configured HttpURLConnection
     * @throws Exception if connection creation fails
     */
    private HttpURLConnection createConnection(String urlStr) throws Exception {

        URL url = new URL(urlStr);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");

        // Timeout protection
        connection.setConnectTimeout(15000); // 15 sec
        connection.setReadTimeout(30000);    // 30 sec

        return connection;
    }


    /**
     * Validates HTTP response and retrieves content length.
     *
     * @param connection active HTTP connection
     * @return content length in bytes (-1 if unknown)
     * @throws Exception if response is not successful
     */
    private long validateAndGetContentLength(HttpURLConnection connection) throws Exception {

        int responseCode = connection.getResponseCode();

        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new Exception(
                    "Failed to download artifact, HTTP response code: " + responseCode
            );
        }

        return connection.getContentLengthLong();
    }


    /**
     * Handles download failure state.
     *
     * - State transition to DOWNLOAD_FAILED
     * - Resets the download percentage
     * - Logs the failure
     *
     * @param e exception that caused failure
     */
    protected void handleDownloadFailure(Exception e) {

        this.transition(State.DOWNLOAD_FAILED);
        this.downloadPercentage = 0;
        LOGGER.log(Level.SEVERE, "Download failed due to exception : {0}", e.getMessage());
    }

    /**
     * To verify whether there is any download in progress.
     *
     * @return true if any download is in progress or else false.
     */

    public boolean isDownloading() {
        return this.downloadInProgress;
    }

    /**
     * Common Operations that are needed to be performed for all the
     * services for fetching the running status of the respective micro service.
     * <p>
     * This function returns the status in Json object format. /getStatus
     * -  downloadPercentage : Returns the percentage of the download progress if any.
     * -  isDownloading : Whether a download is in progress.
     * -  isDownloadCompleted : To check whether the respective service is downloaded successfully or not.
     * -  currentState / currentStep : The current state and step of the service.
     * -  isEnabledForPlan / is_trial_available : Plan and trial availability.
     *
     * @return JSONObject with the service related status..
     * @see JSONObject
     */

    @Override
    public JSONObject getStatus(ZDBRequest request) {

        JSONObject status = new JSONObject();

        status.put("downloadPercentage", this.downloadPercentage);
        status.put("isDownloading", this.downloadInProgress);
        status.put("isDownloadCompleted", this.adapter.getDownloadStatus());
        status.put("currentState", this.currentState.getState());
        status.put("currentStep", this.currentStep.getStep());

        boolean isEnabledForPlan = false;
        boolean is_trial_available = false;

        try {
            isEnabledForPlan = AutoMLUtil.isAutoMLEnabledForPlan(-1L, request);
            is_trial_available = AutoMLUtil.isTrialAvailable(request);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to fetch due to exception", e);
        }

        status.put("isEnabledForPlan", isEnabledForPlan);
        status.put("is_trial_available", is_trial_available);

        return status;
    }

    /**
     * Performs operations specific to the micro services through the service util
     * and updates the state and step for successful actions.
     *
     * @param request object used to get the values from the param.
     */
    @Override
    public JSONObject performOperations(ZDBRequest request) {


        JSONObject response = this.microServiceUtil.performOperations(request);

        String action = request.getParam("action");

        if ("saveGRPCConfig".equals(action) && response.getString("status").equals("success")) { /* No I18N */
            this.transition(State.GRPC_CONFIG_SAVED, Step.DEPLOY_SERVICE);
        } else if ("verifyManualInstall".equals(action) && response.get("status").equals("success")) {  /* No I18N */
            this.transition(State.DOWNLOADED, Step.CONFIGURE_FQDN);
        }

        return response;
    }

    /**
     * Updates the current state and step and persists them through the adapter.
     */
    protected synchronized void transition(State newState, Step newStep) {

        this.currentState = newState;
        this.currentStep = newStep;
        this.adapter.updateStepAndState(newStep.getStep(), newState.getState());
    }

    protected synchronized void transition(State newState) {
        this.currentState = newState;
        this.adapter.updateState(newState.getState());
    }

    protected synchronized void transition(Step newStep) {
        this.currentStep = newStep;
        this.adapter.updateStep(newStep.getStep());
    }
}
