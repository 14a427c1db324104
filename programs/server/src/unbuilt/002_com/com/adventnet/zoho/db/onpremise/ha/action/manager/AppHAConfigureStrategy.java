/*
 * Adapts the shared HA setup to the application model, reporting APP_HA and naming its module
 * processor class. On a standby, it saves database_params.conf as a .bak copy and points the file
 * at the primary's database URL and the read only account received from the primary. It also adds
 * StartDBServer=false to customer-config.xml. A primary gets no extra changes. The cleanup hook
 * restores database_params.conf from the backup and does not touch customer-config.xml.
 */
package com.adventnet.zoho.db.onpremise.ha.action.manager;

import com.adventnet.zoho.db.onpremise.ha.HAError;
import com.zoho.framework.utils.FileUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AppHAConfigureStrategy extends AbstractHAConfigureStrategy {

    private static final Logger LOGGER = Logger.getLogger(AppHAConfigureStrategy.class.getName());

    @Override
    public HAType getHAType() {
        return HAType.APP_HA;
    }

    @Override
    protected String getModuleProcessorClassName() {
        return "com.adventnet.zoho.db.onpremise.ha.mickeytemp.OPHAImpl";
    }

    @Override
    protected void doModelSpecificFileChanges(ConfigContext ctx) throws HAError {
        if (ctx.isStandby()) {
            // A standby context must be an AppHAConfigContext, or the cast throws
            // ClassCastException.
            var appCtx = (AppHAConfigContext) ctx;
            updateDatabaseParams(appCtx);
            updateCustomerConfig();
        }
    }

    @Override
    protected void cleanupModelSpecificChanges(ConfigContext ctx) throws HAError {
        if (ctx.isStandby()) {
            try {
                Path dbParamsPath = Path.of(OPHAHelper.getServerHome(), "conf", "database_params.conf");
                Path backupPath = dbParamsPath.resolveSibling("database_params.conf.bak");

                // Without a backup nothing changes. The target is deleted first because Files.copy
                // without REPLACE_EXISTING fails on an existing file, and the backup is then
                // removed.
                if (Files.exists(backupPath)) {
                    Files.deleteIfExists(dbParamsPath);
                    Files.copy(backupPath, dbParamsPath);
                    Files.deleteIfExists(backupPath);
                }
            } catch (Exception exception) {
                throw new RuntimeException("Failed to cleanup App HA specific changes", exception);
            }
        }
    }

    private void updateDatabaseParams(AppHAConfigContext ctx) {
        Path dbParamsPath = Path.of(OPHAHelper.getServerHome(), "conf", "database_params.conf");
        Path backupPath = dbParamsPath.resolveSibling("database_params.conf.bak");
        // Files.copy without REPLACE_EXISTING throws when the .bak already exists; this copy sits
        // outside the try, so no restore follows it.
        CodeBlockExecutor.runAsUnchecked(() -> Files.copy(dbParamsPath, backupPath));

        try {
            Properties properties = FileUtils.readPropertyFile(dbParamsPath.toFile());
            // Only url and any received ro.* keys change, and all other keys keep their values. A
            // null URL makes Properties.put throw, which leads to the restore below.
            properties.put("url", ctx.getPrimaryDBUrl());
            // Read only credentials received from the primary; nothing is added when none were received
            properties.putAll(receivedReadOnlyCredentials(ctx));
            FileUtils.writeToFile(dbParamsPath.toFile(), properties, "");
            LOGGER.log(Level.INFO, "[HA] database_params.conf updated with the primary's DB URL and read only credentials");
        } catch (Exception exception) {
            // Deletes before copying for the same REPLACE_EXISTING reason, and keeps the backup so
            // cleanup can restore it again.
            if (Files.exists(backupPath)) {
                CodeBlockExecutor.runAsUnchecked(() -> {
                    Files.deleteIfExists(dbParamsPath);
                    Files.copy(backupPath, dbParamsPath);
                });
            }
            throw new RuntimeException("Failed to update database_params.conf", exception);
        }
    }

    private void updateCustomerConfig() {
        try {
            File customerConfigFile = Path.of(OPHAHelper.getServerHome(), "conf", "customer-config.xml").toFile();
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // External entities and XInclude are switched off, so parsing reads only this file.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setXIncludeAware(false);
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(customerConfigFile);
            doc.getDocumentElement().normalize();

            // Each call appends a new element without looking for an existing StartDBServer entry.
            // If extended-configurations is absent, item(0) returns null and the append throws
            // into the catch.
            Element element = doc.createElement("configuration");
            element.setAttribute("name", "StartDBServer");
            element.setAttribute("value", Boolean.FALSE.toString());
            Element parentElement = (Element) doc.getElementsByTagName("extended-configurations").item(0);
            parentElement.appendChild(element);

            doc.setXmlStandalone(true);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            // The result is written over the same file it was parsed from, with no backup kept.
            StreamResult streamResult = new StreamResult(customerConfigFile);
            transformer.transform(source, streamResult);
            LOGGER.log(Level.INFO, "[HA] customer-config.xml updated with StartDBServer=false");
        } catch (Exception exception) {
            // Failures here are logged and rethrown, so configure does not go on without StartDBServer=false.
            LOGGER.log(Level.SEVERE, "[HA] Error updating customer-config.xml to StartDBServer false", exception);
            throw new RuntimeException("Failed to update customer-config.xml", exception);
        }
    }
}
