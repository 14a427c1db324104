// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.license;

import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.util.grpc.GrpcUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Handles a licence request sent to a node: the request's "action" DOWNGRADE removes the files and
 * folders the subclass lists and downgrades the node; other actions go to the subclass. A response
 * carries "status" (true or false) and "message".
 */
public abstract class AbstractLicenseReqProcessor implements RequestProcessor<PCRequest, PCResponse> {

    @Override
    public PCResponse processRequest(PCRequest request) throws Exception {
        validateRequest(request);
        String action = GrpcUtil.unpackAny(request.getReqBodyOrDefault("action", GrpcUtil.packAsAny("none")), String.class);
        if ("DOWNGRADE".equals(action)) {
            deleteFiles();
            return performDowngrade();
        }
        return processOtherActions(request);
    }

    /** Refuses a request that may not be served. */
    protected void validateRequest(PCRequest request) throws IllegalAccessException {
    }

    protected PCResponse performDowngrade() {
        return createResponse(true, "DOWNGRADED");
    }

    protected PCResponse processOtherActions(PCRequest request) {
        return createResponse(false, "INVALID ACTION");
    }

    protected PCResponse createResponse(boolean status, String message) {
        return PCResponse.newBuilder().putRespBody("status", GrpcUtil.packAsAny(status)).putRespBody("message", GrpcUtil.packAsAny(String.valueOf(message))).build();
    }

    protected List<Path> getFilesToDelete() {
        return Collections.emptyList();
    }

    public void deleteFiles() throws IOException {
        for (Path p : getFilesToDelete()) {
            if (Files.isDirectory(p)) {
                try (Stream<Path> paths = Files.walk(p)) {
                    for (Path each : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                        Files.delete(each);
                    }
                }
            } else {
                Files.deleteIfExists(p);
            }
        }
    }
}
