// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.duplicatereq;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collapses the concurrent requests of one key: the first caller fetches the response, the others
 * wait (up to the wait timeout, in seconds) for it and get their own copy.
 */
public final class DuplicateRequestHandler<Q, R> {

    private static final Logger LOGGER = Logger.getLogger(DuplicateRequestHandler.class.getName());

    private final ResponseProvider<Q, R> provider;
    private final String key;
    private final Q initialRequest;
    private final int waitTimeoutSeconds;
    private final boolean printLog;
    private final Exception timeoutException;
    private final AtomicBoolean started = new AtomicBoolean();
    private final CompletableFuture<R> response = new CompletableFuture<>();

    private DuplicateRequestHandler(ResponseProvider<Q, R> provider, String key, Q initialRequest, int waitTimeoutSeconds, boolean printLog, Exception timeoutException) {
        this.provider = provider;
        this.key = key;
        this.initialRequest = initialRequest;
        this.waitTimeoutSeconds = waitTimeoutSeconds;
        this.printLog = printLog;
        this.timeoutException = timeoutException;
    }

    public static <Q, R> DuplicateRequestHandler<Q, R> createInstance(ResponseProvider<Q, R> provider, String key, Q initialRequest, int waitTimeoutSeconds, boolean printLog, Exception timeoutException) {
        return new DuplicateRequestHandler<>(provider, key, initialRequest, waitTimeoutSeconds, printLog, timeoutException);
    }

    public R handleIfDuplicateAndGet(Q request, String requestKey) throws Exception {
        if (started.compareAndSet(false, true)) {
            try {
                R fetched = provider.getResponse(request);
                response.complete(fetched);
                return fetched;
            } catch (Exception e) {
                response.completeExceptionally(e);
                throw e;
            }
        }
        if (printLog) {
            LOGGER.log(Level.INFO, "Waiting for the response of a duplicate request of {0}", requestKey);
        }
        try {
            R fetched = response.get(waitTimeoutSeconds, TimeUnit.SECONDS);
            provider.cloneAttributes(initialRequest, request);
            return provider.cloneResponse(request, fetched);
        } catch (TimeoutException e) {
            LOGGER.log(Level.WARNING, "No response for the duplicate request of {0} within {1} seconds", new Object[]{key, waitTimeoutSeconds});
            throw timeoutException;
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
