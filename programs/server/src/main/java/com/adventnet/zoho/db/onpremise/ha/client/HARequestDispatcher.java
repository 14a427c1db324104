/*
 * Sends HA control requests and file transfers from this server to a peer HA node, over gRPC or
 * HTTPS, and turns error replies into HAError exceptions. A single shared instance picks its
 * request mode once, from an HA property, when the class loads; sendRequest then routes generic
 * calls by that mode. The standby setup, network-share and file-transfer methods always use gRPC
 * whatever the mode. Each gRPC call opens a named channel through the channel manager and closes
 * it in a finally block. Replies are JSON objects whose STATUS, ERROR_CODE and ERROR_ARGS fields
 * are checked by throwIfHAError.
 */
package com.adventnet.zoho.db.onpremise.ha.client;

import com.adventnet.zoho.db.onpremise.ha.HAActionType;
import com.adventnet.zoho.db.onpremise.ha.HAError;
import com.adventnet.zoho.db.onpremise.ha.HAErrorCode;
import com.adventnet.zoho.db.onpremise.ha.action.HAConfigParams;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAConfig;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAHelper;
import com.adventnet.zoho.db.onpremise.server.util.PortInfo;
import com.google.protobuf.Any;
import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.fw.http.client.AbstractHttpRequestDispatcher;
import com.zoho.onprem.fw.http.client.HttpRequestDispatcher;
import com.zoho.onprem.fw.pc.core.components.grpc.PCGrpcAPI;
import com.zoho.onprem.fw.pc.core.components.grpc.client.GrpcConnectionConfig;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.grpc.GrpcUtil;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;
import com.zoho.toolkit.grpc.filesync.FileTransfer;
import com.zoho.toolkit.grpc.filesync.FileTransferResult;

import io.grpc.StatusRuntimeException;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class HARequestDispatcher {

	private static final Logger LOGGER = Logger.getLogger(HARequestDispatcher.class.getName());

	private static final HARequestDispatcher INSTANCE = new HARequestDispatcher();
	/**
	 * Read when the static INSTANCE is built, so the mode is fixed for the life of the class. The
	 * default 0 gives GRPC and 1 gives HTTP. Any other value makes getMode throw, which fails
	 * class initialisation.
	 */
	private final RequestMode requestMode = RequestMode.getMode(OPHAHelper.getInstance().getOpHAProps().getInt("zrop.ha.internal.request.mode", 0));

	private HARequestDispatcher() {
	}

	public static HARequestDispatcher getInstance() {
		return INSTANCE;
	}

	public JSONObject sendRequest(@Nonnull String host, @Nullable Integer httpPort, @Nonnull Map<String, String> param) throws HAError {
		if (requestMode.equals(RequestMode.HTTP)) {
			if (httpPort == null) {
				httpPort = PortInfo.getInstance().getWebServerPort();
				LOGGER.log(Level.INFO, "[HA] Request mode is HTTP, but no http port provided!!, falling back with the default port -> {0}", httpPort);
			}
			Integer finalHttpPort = httpPort;
			// The HTTP send declares a checked Exception, so it is run through CodeBlockExecutor
			// instead of being declared by this method.
			return CodeBlockExecutor.getWithUncheckedException(() -> sendHTTPRequest(() -> "https://" + host + ":" + finalHttpPort + "/zrop/ha", param));
		}
		else if (requestMode.equals(RequestMode.GRPC)) {
			LOGGER.log(Level.INFO,"[HA] Sending gRPC request to host :: {0}", host );
			Map<String, Serializable> serializableMap = new HashMap<>(param);
			return sendGRPCRequest(host, serializableMap);
		}
		throw new UnsupportedOperationException("Unsupported Request mode operation");
	}

	/**
	 * Builds a one-off JSON dispatcher whose prepareURI ignores its argument and returns the
	 * supplied URL. Its default param setter adds nothing, so only paramMap is posted.
	 */
	private JSONObject sendHTTPRequest(Supplier<String> urlSupplier, Map<String, String> paramMap) throws Exception {
		HttpRequestDispatcher<JSONObject> reqDispatcher = new AbstractHttpRequestDispatcher.JSONResponseHandler() {

			@Override
			protected String prepareURI(String s) {
				return urlSupplier.get();
			}

			@Override
			protected Consumer<Map<String, String>> getDefaultParamSetter() {
				return map -> {
				};
			}
		};
		return reqDispatcher.sendReq(paramMap, 15, urlSupplier.get(), "POST");
	}

	/**
	 * Packs every map entry as a protobuf Any in the request body and reads the reply's RESPONSE
	 * entry as a JSON string. Any exception, including a missing or malformed RESPONSE, goes to
	 * getGrpcUnavailabilityError.
	 */
	private JSONObject sendGRPCRequest(String host, Map<String, Serializable> paramMap) throws HAError {
		LOGGER.log(Level.INFO,"[HA] Sending gRPC configuration request to host :: {0}", host );
		try {
			GrpcChannel grpcChannel = getGrpcChannel(host, "HA_CONFIGURATION_CHANNEL");
			AgentRequest.Builder reqBuilder = AgentRequest.newBuilder();
			paramMap.forEach((key, value) -> reqBuilder.putReqBody(key, GrpcUtil.packAsAny(value)));
			AgentRequest request = reqBuilder.setServiceName("HAConfigurationRequestProcessor").build();
			AgentResponse response = AgentReqDispatcher.getInstance().sendReq(grpcChannel, "HAConfigurationRequestProcessor", request);
			String jsonResponse = GrpcUtil.unpackAny((Any) response.getRespBodyMap().get("RESPONSE"), String.class);
			LOGGER.log(Level.INFO,"[HA] gRPC response received from host :: {0}",host);
			return new JSONObject(jsonResponse);
		} catch (Exception exception) {
			throw getGrpcUnavailabilityError(host, exception);
		} finally {
			// The channel name is fixed, so closing it here means the next request builds a fresh
			// channel to whatever host it targets, not a channel still bound to this one.
			PCGrpcAPI.INSTANCE().getChannelManager().closeChannel("HA_CONFIGURATION_CHANNEL");
		}
	}

	/**
	 * Every path ends in a throw, so the caller's throw statement never receives a returned value.
	 * gRPC UNAVAILABLE maps to GRPC_AGENT_CONNECTION_FAILED naming the host, and every other
	 * failure maps to UNEXPECTED_ERROR_OCCURRED wrapping the cause.
	 */
	private static HAError getGrpcUnavailabilityError(String host, Exception exception) throws HAError {
		if (!(exception instanceof StatusRuntimeException grpcException)) {
			throw HAErrorCode.UNEXPECTED_ERROR_OCCURRED.asHAError(exception);
		}
		// 14 is the gRPC UNAVAILABLE status code
		if (grpcException.getStatus().getCode().value() == 14) {
			throw HAErrorCode.GRPC_AGENT_CONNECTION_FAILED.asHAError(host);
		}
		throw HAErrorCode.UNEXPECTED_ERROR_OCCURRED.asHAError(exception);
	}

	@NotNull
	private static GrpcChannel getGrpcChannel(String host, String channelName) {
		// Reuses the channel registered under channelName if one exists, otherwise creates it from
		// the default config for host.
		return PCGrpcAPI.INSTANCE().getChannelManager().getOrCreateChannel(channelName, () -> getWithDefaultConfig(host), () -> false);
	}

	@NotNull
	private static GrpcConnectionConfig getWithDefaultConfig(String host) {
		// The port comes from ha.deployment.grpc.port, defaulting to 5378, so every HA gRPC call
		// to any host uses the same port.
		GrpcChannelConfig channelConfig = GrpcChannelConfig.builder()
			.hostAddress(host)
			.port(PCUtil.getConfig().getInt("ha.deployment.grpc.port", 5378))
			.build();
		return GrpcConnectionConfig.create(channelConfig);
	}

	public void transferFile(@Nonnull String relativeFilePath, @Nonnull String host, @Nonnull FileTransferAction action) {
		transferFile(List.of(relativeFilePath), host, action, false);
	}

	public void transferFile(@Nonnull List<String> filesToTransfer, @Nonnull String host, @Nonnull FileTransferAction action) {
		transferFile(filesToTransfer, host, action, false);
	}

	/**
	 * skipRetry forces zero retries, so each file gets exactly one attempt; otherwise it gets the
	 * configured retries plus one. Files are sent in list order over one channel, and the first
	 * file that runs out of attempts throws, so later files are not tried.
	 */
	public void transferFile(@Nonnull List<String> filesToTransfer, @Nonnull String host, @Nonnull FileTransferAction action, boolean skipRetry) {
		int retryCount = OPHAHelper.getInstance().getOpHAProps().getInt("zrop.ha.configure.file.transfer.retry", 2);
		retryCount = skipRetry ? 0 : retryCount;
		// The timestamp suffix gives each call its own channel instead of sharing the fixed
		// configuration channel.
		String channelName = "File_transfer_channel_" + System.currentTimeMillis();
		try {
			GrpcChannel channel = getGrpcChannel(host, channelName);
			FileTransfer fileTransfer = FileTransfer.newFileTransfer("base_dir", channel);
			int finalRetryCount = retryCount;
			filesToTransfer.forEach(relativeFile -> transferFile(relativeFile, fileTransfer, action, finalRetryCount));
		} finally {
			PCGrpcAPI.INSTANCE().getChannelManager().closeChannel(channelName);
		}
	}

	/**
	 * Makes up to retryCount + 1 attempts, and a result that is not FAILED ends the loop at once.
	 * The local path is resolved under the server home, so the same relative path names the file
	 * on both sides.
	 */
	private void transferFile(@Nonnull String relativeFilePath, FileTransfer fileTransfer, FileTransferAction action, int retryCount) {
		int iterator = retryCount + 1;
		while (iterator > 0) {
			Path fullPath = Path.of(OPHAHelper.getServerHome(), relativeFilePath).toAbsolutePath().normalize();
			FileTransferResult result = null;
			if (action.equals(FileTransferAction.PULL)) {
				LOGGER.log(Level.INFO, "[HA] Pulling file :: {0}", new Object[]{relativeFilePath});
				result = fileTransfer.getFile(relativeFilePath, fullPath);
			} else if (action.equals(FileTransferAction.PUSH)) {
				LOGGER.log(Level.INFO, "[HA] Pushing file :: {0}", new Object[]{relativeFilePath});
				result = fileTransfer.sendFile(fullPath, relativeFilePath);
			}
			if (!result.transferredResult().equals(FileTransferResult.TransferredResult.FAILED)) {
				LOGGER.log(Level.INFO, "[HA] Successfully transferred file :: {0}", relativeFilePath);
				break;
			}
			// For retryCount 2, iterator is 3, 2, then 1 on successive failures, so the logged
			// attempt numbers are 0, 1 and 2.
			int totalCount = retryCount - iterator + 1;
			LOGGER.log(Level.SEVERE, "[HA] Failed to {0} files, attempt :: {1}", new Object[]{action.equals(FileTransferAction.PUSH) ? "push" : "pull", totalCount});
			result.getFailedFiles().forEach(file -> LOGGER.log(Level.SEVERE, "[HA] Failed to transfer file: {0}", file));
			iterator--;
			// After the last failed attempt this throws an unchecked exception rather than
			// returning. The caller's finally still closes the channel.
			if (iterator == 0) {
				LOGGER.log(Level.SEVERE, "[HA] All retries exhausted to transfer files hence stopping here, retry count :: {0}", retryCount);
				throw new RuntimeException("Failed to transfer file to standby server even after " + retryCount + " attempts");
			}
		}
	}

	public enum FileTransferAction {
		PULL,
		PUSH;
	}

	/**
	 * Goes through sendRequest, so it follows the configured mode. Any failure to send, whatever
	 * its cause, becomes GRPC_AGENT_CONNECTION_FAILED for the host. A reply that arrives but
	 * reports failure is raised separately by throwIfHAError.
	 */
	public JSONObject getStandbyDetails(String host, @Nullable Integer httpPort) throws HAError {
		LOGGER.log(Level.INFO,"[HA] Fetching standby details from host :: {0}",host);
		Map<String, String> params = new HashMap<>();
		params.put("ACTION", "GET_STANDBY_DETAILS");
		JSONObject response;
		try {
			response = sendRequest(host, httpPort, params);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE,"[HA] Could not reach the HA agent on the standby :: " + host, exception);
			throw HAErrorCode.GRPC_AGENT_CONNECTION_FAILED.asHAError(host);
		}
		throwIfHAError(response);
		LOGGER.log(Level.INFO, "[HA] Standby details fetched successfully from host :: {0}", host);
		return response;
	}

	/**
	 * The replication files are pushed before the configure request, and a failed transfer throws
	 * before the standby is asked to configure. The push targets the secondary server IP from
	 * configParams, not the host argument. The configure request is always sent over gRPC.
	 */
	public JSONObject setupHA(@Nonnull String host, @Nonnull HAConfigParams configParams, @Nullable Integer httpPort, @Nullable Map<String, String> paramMap) throws HAError {
		LOGGER.log(Level.INFO, "[HA] Initiating HA setup request on standby host :: {0}",host);
		getInstance().transferFile(OPHAHelper.getInstance().getOpHAProps().getStrings("zrop.ha.replication.files"), configParams.getSecondaryServerDetails().getIpAddress(), FileTransferAction.PUSH);
		// A null paramMap is allowed and becomes an empty map. ACTION and CONFIG_PARAMS are put
		// after the copy, so they replace any caller entries with the same keys.
		Map<String, Serializable> serializableMap = Objects.isNull(paramMap) ? new HashMap<>() : new HashMap<>(paramMap);
		serializableMap.put("ACTION", "CONFIGURE_STANDBY");
		serializableMap.put("CONFIG_PARAMS", configParams);
		JSONObject response = sendGRPCRequest(host, serializableMap);
		throwIfHAError(response);
		LOGGER.log(Level.INFO, "[HA] Standby HA configuration completed on host :: {0}", host);
		return response;
	}

	/**
	 * Always sent over gRPC. configParams travels as a Serializable value packed into the request
	 * body.
	 */
	public void setupStandbyNetworkShare(@Nonnull String host, @Nonnull HAConfigParams configParams, @Nonnull String primaryIP, @Nonnull String shareName) throws HAError {
		LOGGER.log(Level.INFO, "[HA] Requesting standby to set up network share :: {0}", host);
		Map<String, Serializable> params = new java.util.HashMap<>();
		params.put("ACTION", "SETUP_STANDBY_NETWORK_SHARE");
		params.put("CONFIG_PARAMS", configParams);
		params.put("PRIMARY_IP", primaryIP);
		params.put("SHARE_NAME", shareName);
		JSONObject response = sendGRPCRequest(host, params);
		throwIfHAError(response);
		LOGGER.log(Level.INFO, "[HA] Standby network share set up successfully :: {0}", host);
	}

	/**
	 * Sent over gRPC with just the action and the share name, and returns nothing when the reply
	 * reports success.
	 */
	public void cleanupStandbyNetworkShare(@Nonnull String host, @Nonnull String shareName) throws HAError {
		LOGGER.log(Level.INFO, "[HA] Requesting standby to clean up network share :: {0}", host);
		Map<String, Serializable> params = new java.util.HashMap<>();
		params.put("ACTION", "CLEANUP_NETWORK_SHARE");
		params.put("SHARE_NAME", shareName);
		JSONObject response = sendGRPCRequest(host, params);
		throwIfHAError(response);
	}

	private void throwIfHAError(JSONObject response) throws HAError {
		// A reply without STATUS makes org.json throw a JSONException here instead of an HAError.
		if (!response.getString("STATUS").equals("SUCCESS")) {
			if (response.isNull("ERROR_CODE")) {
				LOGGER.log(Level.SEVERE, "[HA] Request failed with no error code in response");
				throw HAErrorCode.UNEXPECTED_ERROR_OCCURRED.asHAError();
			}
			// valueOf throws IllegalArgumentException if the peer sends a code name that this
			// HAErrorCode enum does not have.
			HAErrorCode errorCode = HAErrorCode.valueOf(response.getString("ERROR_CODE"));
			LOGGER.log(Level.SEVERE, "[HA] Request failed with error :: {0}", errorCode.name());
			throw errorCode.asHAError(messageArgs(response));
		}
	}

	/**
	 * A missing or null ERROR_ARGS gives an empty array. For example, ["host1","5378"] becomes
	 * {"host1","5378"}, which is passed as the message arguments of the error.
	 */
	private String[] messageArgs(JSONObject response) {
		if (response.isNull("ERROR_ARGS")) {
			return new String[0];
		}
		JSONArray args = response.getJSONArray("ERROR_ARGS");
		String[] messageArgs = new String[args.length()];
		for (int index = 0; index < args.length(); index++) {
			messageArgs[index] = args.getString(index);
		}
		return messageArgs;
	}

	/**
	 * Always uses HTTPS to the peer IP and connector port from the current HA config, whatever the
	 * request mode. The action is posted as a form value, and the reply is not passed through
	 * throwIfHAError.
	 */
	public JSONObject getPrimaryHAStatus() throws Exception {
		OPHAConfig haConfig = OPHAHelper.getInstance().getOPHAConfig();
		String url = "https://" + haConfig.getPeerIP() + ":" + haConfig.connectorPort() + "/zrop/ha/standby";
		LOGGER.log(Level.INFO, "[HA] Requesting the HA configuration status of the primary :: {0}", haConfig.getPeerIP());
		return jsonResponseDispatcher(() -> url).sendReq(Map.of("action", HAActionType.PRIMARY_HA_STATUS.name()), 15, url, "POST");
	}

	private HttpRequestDispatcher<JSONObject> jsonResponseDispatcher(Supplier<String> urlSupplier) {
		return new AbstractHttpRequestDispatcher<JSONObject>() {

			@Override
			protected String prepareURI(String endpoint) {
				return urlSupplier.get();
			}

			@Override
			protected Consumer<Map<String, String>> getDefaultParamSetter() {
				return map -> {
				};
			}

			@Nonnull
			@Override
			protected JSONObject parseResponse(CloseableHttpResponse response) throws Exception {
				// Lines are joined without separators, which is harmless for JSON but drops line
				// breaks from any text body quoted in the error.
				org.apache.http.HttpEntity respEntity = response.getEntity();
				StringBuilder bodyData = new StringBuilder();
				if (respEntity != null) {
					try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(respEntity.getContent()))) {
						reader.lines().forEach(bodyData::append);
					}
				}
				String body = bodyData.toString().trim();
				// Only a body that starts with "{" after trimming is parsed, so an HTML error page
				// or an empty body ends in the IllegalStateException below.
				if (body.startsWith("{")) {
					return new JSONObject(body);
				}
				// The message quotes at most the first 200 characters of the body, so a
				// 5000-character page contributes only its start.
				throw new IllegalStateException("Expected a JSON response from " + urlSupplier.get() + " but got status " + response.getStatusLine().getStatusCode() + ", content type " + (respEntity == null ? "none" : String.valueOf(respEntity.getContentType())) + ", body :: " + body.substring(0, Math.min(200, body.length())));
			}

		};
	}

	/**
	 * Each call returns a new dispatcher that yields only the HTTP status code.
	 */
	public HttpRequestDispatcher<Integer> getHttpReqDispatcher() {
		return new AbstractHttpRequestDispatcher.StatusCodeHandler() {

			@Override
			protected String prepareURI(String s) {
				// The peer IP and port are read again on every URI build, so they follow HA config
				// changes. An endpoint such as "status" becomes "/status", while "/status" is kept
				// as given.
				OPHAConfig haConfig = OPHAHelper.getInstance().getOPHAConfig();
				String endpoint = s.startsWith("/") ? s : "/" + s;
				return "https://" + haConfig.getPeerIP() + ":" + haConfig.connectorPort() + endpoint;
			}
		};
	}

	@RequiredArgsConstructor
	@Getter
	enum RequestMode {
		GRPC(0),
		HTTP(1);

		private final int mode;

		/**
		 * Maps 0 to GRPC and 1 to HTTP directly, without using the mode field; any other number
		 * throws.
		 */
		static RequestMode getMode(int mode) {
			if (mode == 0) {
				return GRPC;
			} else if (mode == 1) {
				return HTTP;
			}
			throw new RuntimeException("Unsupported request mode provided :: " + mode);
		}
	}
}
