/*
 * Forwards a GET or POST to a remote URL and returns a JAX-RS Response that streams the remote
 * body back in chunks rather than loading it into memory. Setters configure the request, extra
 * response headers and an optional JerseyStreamErrorHandler. pipe copies the remote status and
 * selected headers, adds the caller's headers, and hands the open input stream to a
 * StreamingOutput that Jersey runs while writing the response. When the remote call raises an
 * IOException, the error body is read in full and either passed to the error handler or returned
 * as JSON text.
 */
package com.zoho.gadgets.server.util.gadgets;

import com.adventnet.zc.server.util.HttpClient;
import com.zoho.conf.Configuration;
import com.zoho.gadgets.server.exception.GadgetsServerException;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.json.JSONObject;

public class PipeRemoteResponseThroughJersey {
	String httpMethod;
	String url;
	JSONObject requestHeaders;
	Object requestBody;

	/**
	 * These are added after the copied remote headers with ResponseBuilder.header, which adds a
	 * value rather than replacing one.
	 */
	JSONObject responseHeaders;

	JerseyStreamErrorHandler errorHandler;

	public PipeRemoteResponseThroughJersey setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
		return this;
	}

	public PipeRemoteResponseThroughJersey setUrl(String url) {
		this.url = url;
		return this;
	}

	public PipeRemoteResponseThroughJersey setRequestHeaders(JSONObject requestHeaders) {
		this.requestHeaders = requestHeaders;
		return this;
	}

	public PipeRemoteResponseThroughJersey setRequestHeader(String key, String value) {
		if (requestHeaders == null) {

			requestHeaders = new JSONObject();
		}
		requestHeaders.put(key, value);
		return this;
	}

	public PipeRemoteResponseThroughJersey setRequestBody(Object requestBody) {
		this.requestBody = requestBody;
		return this;
	}

	public PipeRemoteResponseThroughJersey setResponseHeaders(JSONObject responseHeaders) {
		this.responseHeaders = responseHeaders;
		return this;
	}

	public PipeRemoteResponseThroughJersey setErrorHandler(JerseyStreamErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
		return this;
	}

	/**
	 * Lets callers shape error replies. getResponseBuilder can supply a complete response. When it
	 * returns null, as the default does, the string from handleError becomes the body, sent with
	 * the remote status.
	 */
	public interface JerseyStreamErrorHandler {
		String handleError(String response, int status);

		default Response.ResponseBuilder getResponseBuilder(String resp, int status) {
			return null;
		}
	}

	public Response pipe() {

		HttpClient httpClient = null;
		BufferedOutputStream outs = null;

		InputStream is = null;

		try {

			// Timeouts come from configuration, defaulting to 10 for connect and 30 for read when
			// the keys are absent.
			httpClient = new HttpClient(url, Configuration.getInteger("DOWNLOAD_CONNECTION_TIMEOUT", 10),
					Configuration.getInteger("DOWNLOAD_READ_TIMEOUT", 30));

			if (requestHeaders != null) {
				Iterator<String> headerNames = requestHeaders.keys();
				while (headerNames.hasNext()) {
					String headerName = headerNames.next();
					httpClient.setHeader(headerName, requestHeaders.getString(headerName));
				}
			}

			// Only an exact POST sends a body, always as toString text. Any other method value is
			// sent as GET.
			if (httpMethod.equals("POST")) {

				httpClient.doPost();
				if (requestBody != null) {
					httpClient.setRequestBody(requestBody.toString());
				}
				is = httpClient.post();

			} else {
				is = httpClient.get();
			}

			// The remote status and headers are taken before the body is read.
			int status = httpClient.getResponseCode();

			Response.ResponseBuilder responseBuilder = Response.status(status);
			responseBuilder.status(status);

			JSONObject hf = httpClient.getHeaderField();

			// Content-Type is optional. If the remote omits it, no Content-Type header is set here.
			String contentType = hf.optString("Content-Type", null);
			
			responseBuilder.header("Content-Type", contentType);
			
            if(hf.has("Content-Length"))
            {
            responseBuilder.header("Content-Length", hf.getString("Content-Length"));
            }
			
			if (hf.has("Content-Disposition")) {
				String contentDisposition = hf.getString("Content-Disposition");
				responseBuilder.header("Content-Disposition", contentDisposition);
			}

			// Always added, so browsers that honour it do not open the download in place.
			responseBuilder.header("X-Download-Options", "noopen");

			if (responseHeaders != null) {
				Iterator<String> headerNames = responseHeaders.keys();
				while (headerNames.hasNext()) {
					String headerName = headerNames.next();
					responseBuilder.header(headerName, responseHeaders.getString(headerName));
				}
			}

			// Ownership of the remote stream moves to the lambda, which closes it after copying.
			// pipe does not close it on success, because Jersey writes the body after pipe
			// returns.
			final InputStream finalIs = is;

			StreamingOutput streamingOutput = outputStream -> {

				BufferedOutputStream os = null;
				try {

					os = new BufferedOutputStream(outputStream);

					byte[] buffer = new byte[1024 * 4];
					int len;
					// Copies in 4 KB chunks and stops on the first read that returns 0 or -1.
					while ((len = finalIs.read(buffer)) > 0) {
						os.write(buffer, 0, len);
					}
					os.flush();
				} catch (IOException e1) {
					GadgetsLogger.logException(e1);
					return;
				} finally {
					try {
						if (os != null) {
							os.close();
						}
					} finally {
						if (finalIs != null) {
							finalIs.close();
						}
					}
				}
			};
			responseBuilder.entity(streamingOutput);
			return responseBuilder.build();

		} catch (IOException e) {
			// An IOException from sending or reading the request ends here. The remote status and
			// error body are then fetched from the same client.
			GadgetsLogger.logException(e);
			try {

				int status = httpClient.getResponseCode();

				is = httpClient.getErrorStream();
				StringBuilder buf = new StringBuilder();

				// A null error stream makes the reader constructor throw. That failure, like any
				// other here (including a null httpClient), becomes GadgetsServerException SER500.
				BufferedReader input = new BufferedReader(new InputStreamReader(is, "UTF-8"));

				String line;

				// Lines are joined without separators, so a multi-line error body arrives as one
				// line.
				while ((line = input.readLine()) != null) {
					buf.append(line);

				}
				String resp = buf.toString();

				// A builder returned by the handler is used as it is. Otherwise the reply carries
				// the remote status, a JSON content type, and either the text from handleError or
				// the raw error body.
				Response.ResponseBuilder responseBuilder = errorHandler != null ? errorHandler.getResponseBuilder(resp, status) : null;
				if (errorHandler != null && responseBuilder != null) {

					Response response = responseBuilder.build();

					return response;

				} else {
					responseBuilder = Response.status(status);
					responseBuilder.header("Content-Type", "application/json;charset=UTF-8");
					responseBuilder.status(status);

					String errResponse = errorHandler != null ? errorHandler.handleError(resp, status) : buf.toString();
					responseBuilder.entity(errResponse);
					return responseBuilder.build();

				}
			} catch (Exception ie) {
				GadgetsLogger.logException(ie);
				throw new GadgetsServerException(GadgetsServerException.GadgetsErrorCode.SER500);
			} finally {
				try {

					// Runs on every outcome of the error path, including after a response has been
					// returned.
					if (is != null) {
						is.close();
					}
					if (outs != null) {
						outs.close();
					}
				} catch (IOException ie) {
					GadgetsLogger.logException(ie);
				}
			}
		}

	}

}
