/*
 * Before the server starts, points the database URL in database_params.conf at the admin DB
 * endpoint from the platform config, when one is set and differs. preStartServer reads the
 * endpoint and loads the conf file to check its current url. Only then does it call
 * findAndReplaceInFile, which rewrites the host part of the first JDBC URL in the raw file text.
 * The work runs inside CodeBlockExecutor.runAsUnchecked. postStartServer does nothing.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.multiappserver.hook;

import com.zoho.mickey.startup.ServerStartupHooks;
import com.zoho.onprem.fw.config.ConfigsLoader;
import com.zoho.onprem.fw.config.Configurations;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MAStartupHook implements ServerStartupHooks {
    
    private static final Logger LOGGER = Logger.getLogger(MAStartupHook.class.getName());
    
    @Override
    public void preStartServer() {
        LOGGER.log(Level.INFO, "MAStartupHook preStartServer invoked");
        CodeBlockExecutor.runAsUnchecked(() -> {
            String adminDbEndpoint = PCUtil.getConfig().getString("admin.db.endpoint", null);
            
            // A missing or empty admin.db.endpoint leaves the conf file untouched.
            if(adminDbEndpoint != null && !adminDbEndpoint.isEmpty()) {
                LOGGER.log(Level.INFO, "Admin DB endpoint from config: {0}", adminDbEndpoint);
                
                Path dbParamsConf = PCUtil.getConfPath().resolve("database_params.conf");
                Configurations dbConfigs = ConfigsLoader.loadConfigs(dbParamsConf);
                String dbUrl = dbConfigs.getString("url");
                
                // This is a substring test, so an endpoint that already appears anywhere in the
                // url skips the rewrite. A missing url key also skips it.
                if(dbUrl != null && !dbUrl.contains(adminDbEndpoint)) {
                    final String endpointPattern = "(jdbc:[a-zA-Z0-9]+://)[^/;?]+";
                    findAndReplaceInFile(dbParamsConf, endpointPattern, adminDbEndpoint);
                }
            }
        });
        LOGGER.log(Level.INFO, "MAStartupHook preStartServer completed");
    }
    
    @Override
    public void postStartServer() {
        // No implementation needed
    }
    
    private static void findAndReplaceInFile(Path file, String endpointPattern, String newEndpoint) throws IOException {
        LOGGER.log(Level.INFO, "Updating DB endpoint in file: {0}", file);
        String content;
        try (Stream<String> lines = Files.lines(file, StandardCharsets.UTF_8)) {
            // Files.lines strips line terminators, and the lines are rejoined with the platform
            // separator, so the written file uses that separator and has no trailing newline.
            content = lines.collect(Collectors.joining(System.lineSeparator()));
        }
        Pattern pattern = Pattern.compile(endpointPattern);
        Matcher matcher = pattern.matcher(content);
        // Only the first match in the whole file is used. If nothing matches, the file is not
        // written.
        if (matcher.find()) {
            LOGGER.log(Level.INFO, "Current DB URL: {0}", matcher.group(0));
            // The captured scheme is kept, and only the host part after it is swapped for the new
            // endpoint.
            String updated = matcher.replaceFirst(matcher.group(1) + newEndpoint);
            // Writes only when the text actually changed.
            if (!updated.equals(content)) {
                Files.writeString(file, updated, StandardCharsets.UTF_8);
                LOGGER.log(Level.INFO, "Updated DB URL to: {0}", newEndpoint);
            }
        }
        LOGGER.log(Level.INFO, "DB endpoint update completed");
    }
}
