/*
 * Adapts the common HA setup for app HA by naming its module processor. On a standby only, it
 * points the database settings at the primary's URL and adds a setting that turns off the local
 * database server start. The database settings file is backed up first, and cleanup on a standby
 * restores it from that backup.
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

/**
 * HA configuration strategy for application HA.
 * Uses OPHAImpl as the HA module processor.
 */
public class AppHAConfigureStrategy extends AbstractHAConfigureStrategy {

    private static final Logger LOGGER = Logger.getLogger(AppHAConfigureStrategy.class.getName());

    @Override
    public HAType getHAType() {
        return HAType.APP_HA;
    }

    @Override
    protected String getModuleProcessorClassName() {
        // addModuleEntry in the base class writes this name into the module XML.
        return "com.adventnet.zoho.db.onpremise.ha.mickeytemp.OPHAImpl";
    }

    @Override
    protected void doModelSpecificFileChanges(ConfigContext ctx) throws HAError {
        // A primary gets no file changes. On a standby the context has to be an
        // AppHAConfigContext, otherwise the cast throws ClassCastException and configure rolls
        // back.
        if (ctx.isStandby()) {
            AppHAConfigContext appCtx = ((AppHAConfigContext) ctx);
            // The URL update runs first, so if it fails customer-config.xml is left unchanged.
            updateDatabaseParamsUrl(appCtx.getPrimaryDBUrl());
            updateCustomerConfig();
        }
    }

    @Override
    protected void cleanupModelSpecificChanges(final ConfigContext ctx) throws HAError {
        if (ctx.isStandby()) {
            try {
                final Path dbParamsPath = Path.of(OPHAHelper.getServerHome(), "conf", "database_params.conf");
                final Path backupPath = dbParamsPath.resolveSibling("database_params.conf.bak");
                // Restores only when a backup exists. Delete comes before copy because Files.copy
                // without REPLACE_EXISTING fails when the target exists.
                if (Files.exists(backupPath)) {
                    Files.deleteIfExists(dbParamsPath);
                    Files.copy(backupPath, dbParamsPath);
                    // Removing the backup lets a later updateDatabaseParamsUrl make a new one,
                    // since its copy also fails if the backup is already there.
                    Files.deleteIfExists(backupPath);
                }
            } catch (final Exception exception) {
                throw new RuntimeException("Failed to cleanup App HA specific changes", exception);
            }
        }
    }

    private void updateDatabaseParamsUrl(final String dbUrl) {
        final Path dbParamsPath = Path.of(OPHAHelper.getServerHome(), "conf", "database_params.conf");
        final Path backupPath = dbParamsPath.resolveSibling("database_params.conf.bak");
        
        // Without copy options this throws if a .bak file already exists, which aborts before
        // database_params.conf is changed.
        CodeBlockExecutor.runAsUnchecked(() -> Files.copy(dbParamsPath, backupPath));
        
        try {
            final Properties properties = FileUtils.readPropertyFile(dbParamsPath.toFile());
            // Only the url key changes; all other properties are written back as they were read.
            properties.put("url", dbUrl);
            FileUtils.writeToFile(dbParamsPath.toFile(), properties, "");
            LOGGER.log(Level.INFO, "[HA] database_params.conf updated with primary DB URL");
        } catch (final Exception exception) {
            // On a failed write, the original file is put back from the backup before the error
            // propagates.
            if (Files.exists(backupPath)) {
                CodeBlockExecutor.runAsUnchecked(() -> {
                    Files.deleteIfExists(dbParamsPath);
                    Files.copy(backupPath, dbParamsPath);
                });
            }
            throw new RuntimeException("Failed to update database_params.conf", exception);
        }
    }

    /**
     * Appends StartDBServer=false under the first extended-configurations element. Any failure,
     * including that element being absent, is logged and rethrown, so setup does not go on.
     */
    private void updateCustomerConfig() {
        try {
            final File customerConfigFile = Path.of(OPHAHelper.getServerHome(), "conf", "customer-config.xml").toFile();
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final DocumentBuilder db = dbf.newDocumentBuilder();
            final Document doc = db.parse(customerConfigFile);
            doc.getDocumentElement().normalize();
            final Element element = doc.createElement("configuration");
            element.setAttribute("name", "StartDBServer");
            element.setAttribute("value", Boolean.FALSE.toString());
            final Element parentElement = ((Element)doc.getElementsByTagName("extended-configurations").item(0));
            parentElement.appendChild(element);
            doc.setXmlStandalone(true);
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            final DOMSource source = new DOMSource(doc);
            // Writes the changed document over the same file it was parsed from.
            transformer.transform(source, new StreamResult(customerConfigFile));
            LOGGER.log(Level.INFO, "[HA] customer-config.xml updated with StartDBServer=false");
        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] Error updating customer-config.xml to StartDBServer false", exception);
            throw new RuntimeException("Failed to update customer-config.xml", exception);
        }
    }
}
