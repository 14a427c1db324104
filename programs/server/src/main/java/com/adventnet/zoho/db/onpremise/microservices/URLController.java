/*
 * Exposes the microservice lifecycle over REST under /microservice/{app}, where app picks a
 * service from MicroServiceFactory, and an unknown name fails with IllegalArgumentException before
 * any work is done. Most endpoints wrap the servlet request in a ZDBRequest, call the matching
 * MicroService method and return its JSONObject as the JSON body. The gRPC download endpoint
 * instead builds a per-request copy of the agent package with the service's auth token written
 * into it, and streams that copy back as a zip.
 */
package com.adventnet.zoho.db.onpremise.microservices;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.onpremise.settings.ZROPAddOnSettingsUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.bi.cloud.CloudUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.json.JSONObject;

@Path("/microservice")
public class URLController {

    @POST
    @Path("/{app}/presetup")
    @Produces(MediaType.APPLICATION_JSON)
    public Response preSetup(@Context HttpServletRequest request, @PathParam("app") String app) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        MicroService service = MicroServiceFactory.getMicroService(app);
        JSONObject result = service.preSetup(req);
        return Response.ok(result.toString()).build();
    }
    
    /**
     * Despite its name, this returns whatever getStatus reports for the chosen service, serialized
     * to JSON with an explicit 200 status.
     */
    @GET
    @Path("/{app}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response handleDownloadProgress(@Context HttpServletRequest request, @PathParam("app") String app) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        MicroService service = MicroServiceFactory.getMicroService(app);
        return Response.status(Response.Status.OK)
            .entity(service.getStatus(req).toString())
            .type(MediaType.APPLICATION_JSON)
            .build();
    }

    @GET
    @Path("/{app}/download/grpc")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadGrpc(@Context HttpServletRequest request, @PathParam("app") String app) throws Exception {
        MicroService service = MicroServiceFactory.getMicroService(app);
        File originalGrpcAgent = service.getGrpcAgentFile();
        // The token is fetched before the file check below, so an exception here surfaces even
        // when the agent file is missing.
        String serviceToken = service.getServiceAuthToken();

        if (originalGrpcAgent == null || !originalGrpcAgent.exists()) {
            return Response.status(Response.Status.NOT_FOUND)
                .entity("gRPC agent not found")
                .build();
        }

        // A random UUID folder under DOWNLOAD_PATH/temp keeps concurrent downloads from
        // overwriting each other's extracted files and zip. mkdirs returns false when the folder
        // already exists or cannot be created, and either case aborts the request.
        String uniqueId = UUID.randomUUID().toString();
        File workingDir = new File(ServiceConstants.DOWNLOAD_PATH + File.separator + "temp" + File.separator + uniqueId);
        if (!workingDir.mkdirs()) {
            throw new IOException("Unable to create temp directory");
        }

        File extractedDir = new File(workingDir, "extracted");
        File generatedZip = new File(workingDir, "PCAgent.zip");

        // If the unzip, the property write or the re-zip throws, the temp directory is deleted and
        // the exception is rethrown, so no partial package is served.
        try {
            // 1. Unzip original gRPC agent
            ZROPAddOnSettingsUtil.unZipFiles(
                originalGrpcAgent.getAbsolutePath(),
                extractedDir.getAbsolutePath()
            );

            // 2. Update token in properties file
            String propertyFilePath =
                extractedDir.getCanonicalPath() + File.separator +
                "conf" + File.separator +
                "PC" + File.separator +
                "pc_global.properties";

            // The token is written under pc.agent.access_token in conf/PC/pc_global.properties
            // inside the extracted copy, so the original agent archive is left untouched.
            ZDBFileUtil.writeIntoPropertyFile(
                propertyFilePath,
                "pc.agent.access_token",
                serviceToken
            );

            // 3. Re-zip extracted directory
            CloudUtil.zipDirectory(extractedDir, generatedZip.getAbsolutePath());

        } catch (Exception e) {
            ZDBFileUtil.deleteDir(workingDir);
            throw e;
        }

        // The lambda runs later, when the JAX-RS runtime writes the response body, so the temp
        // directory must survive until then. The finally block removes it after the 8 KB chunked
        // copy, whether the copy succeeds or fails.
        StreamingOutput stream = outputStream -> {
            try (InputStream in = new BufferedInputStream(new FileInputStream(generatedZip))) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
            } finally {
                // Always clean up temp directory
                ZDBFileUtil.deleteDir(workingDir);
            }
        };

        // Content-Length comes from the zip already on disk, and that zip is complete because
        // zipping finished before the response is built.
        return Response.ok(stream)
            .header("Content-Disposition", "attachment; filename=\"PCAgent.zip\"")
            .header("Content-Length", String.valueOf(generatedZip.length()))
            .build();
    }

    /**
     * The service decides what to run from the request parameters, so the shape of the response
     * depends on the requested operation.
     */
    @POST
    @Path("/{app}/operations")
    @Produces(MediaType.APPLICATION_JSON)
    public Response performOperations(
            @Context HttpServletRequest request,
            @PathParam("app") String app) throws Exception {

        ZDBRequest req = new ZDBRequestHttpImpl(request);
        MicroService service = MicroServiceFactory.getMicroService(app);

        JSONObject result = service.performOperations(req);
        return Response.ok(result.toString()).build();
    }

    /**
     * Install, start, stop and upgrade follow the same pattern, and any exception from the service
     * propagates to the JAX-RS runtime instead of being turned into a JSON error here.
     */
    @POST
    @Path("/{app}/install")
    @Produces(MediaType.APPLICATION_JSON)
    public Response installMicroservice(@Context HttpServletRequest request, @PathParam("app") String app) throws Exception {
        MicroService service = MicroServiceFactory.getMicroService(app);
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        JSONObject result = service.installService(req);
        return Response.ok(result.toString()).build();
    }

    @POST
    @Path("/{app}/start")
    @Produces(MediaType.APPLICATION_JSON)
    public Response startMicroservice(@Context HttpServletRequest request, @PathParam("app") String app) throws Exception {
        MicroService service = MicroServiceFactory.getMicroService(app);
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        JSONObject result = service.startService(req);
        return Response.ok(result.toString()).build();
    }

    @POST
    @Path("/{app}/stop")
    @Produces(MediaType.APPLICATION_JSON)
    public Response stopMicroservice(@Context HttpServletRequest request, @PathParam("app") String app) throws Exception {
        MicroService service = MicroServiceFactory.getMicroService(app);
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        JSONObject result = service.stopService(req);
        return Response.ok(result.toString()).build();
    }

    @POST
    @Path("/{app}/upgrade")
    @Produces(MediaType.APPLICATION_JSON)
    public Response upgradeMicroService(@Context HttpServletRequest request, @PathParam("app") String app) throws Exception {
        MicroService service = MicroServiceFactory.getMicroService(app);
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        JSONObject result = service.upgrade(req);
        return Response.ok(result.toString()).build();
    }
}
