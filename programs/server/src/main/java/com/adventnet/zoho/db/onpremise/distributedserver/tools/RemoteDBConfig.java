/*
 * Command-line tool that points the application at a database on another host, given by IP
 * address. main validates the IP and then runs the DBStarter lifecycle. The local database is
 * started, and afterStart rewrites the connection rows to reference the server record with that
 * IP. stop then shuts the database down, and afterStop rewrites database_params.conf and
 * customer-config.xml and deletes two rocksdb directories. remoteHost is the only state, and both
 * hooks read it.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.ConsoleOut;
import com.zoho.onprem.fw.controller.BundleControllerUtils;
import com.zoho.onprem.fw.functions.ThrowableBiConsumer;
import com.zoho.onprem.fw.functions.ThrowableConsumer;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBRole;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.FileUtils;
import com.zoho.onprem.fw.util.IPUtils;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RemoteDBConfig implements DBStarter {

    private static final Logger LOGGER = Logger.getLogger(RemoteDBConfig.class.getName());

    private final String remoteHost;

    /**
     * The process exits with status 0 on success and 1 on any exception from create or run,
     * including a missing args[0], which surfaces as an ArrayIndexOutOfBoundsException caught
     * below.
     */
    public static void main(String[] args) {

        try {
            create(args[0]).run();
            ConsoleOut.println("Successfully configured Remote DB, kindly move the pgsql to the desired location and start the pgsql then start the application.");
            System.exit(0);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Error occurred while configuring remote DB, ERR : ", exception);
            System.exit(1);
        }

    }

    /**
     * When the argument is not a valid IPv4 address, this exits the JVM with status 1 instead of
     * throwing, so callers never receive an instance for a bad host.
     */
    private static DBStarter create(String remoteHost) {


        if (!IPUtils.isValidIPv4(remoteHost)) {
            ConsoleOut.println("Invalid IP address, Please give the IP address you have added via machine configuration");
            LOGGER.log(Level.SEVERE, "Invalid IP address, Please give the IP address you have added via machine configuration");
            System.exit(1);
        }

        return new RemoteDBConfig(remoteHost);
    }

    private RemoteDBConfig(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    @Override
    public void afterStart() throws Exception {

        // Both updates find the server id by matching server_ip to remoteHost, so that IP must
        // already have a row in pcservertable, which the machine-configuration hint in create
        // refers to.
        String updateQuery = "UPDATE coldbconnectiondetails SET SERVER_ID = ( SELECT id from pcservertable where server_ip = ? ) WHERE NODE_ID = ( select NODE_ID from ControllerNodeDetails where IS_BUNDLED = ? limit 1)";
        String dbNodeUpdateQuery = "UPDATE pcnodeconnectiondetails set server_id = ( SELECT id from pcservertable where server_ip = ? LIMIT 1 ) WHERE node_id = ( SELECT node_id FROM pcdbnodedetails where db_role=? limit 1 )";

        try (Connection conn = RelationalAPI.getInstance().getConnection()) {

            // Prepares the query on the shared connection, lets the consumer bind its parameters,
            // then executes it. Both updates therefore run on the same connection, one after the
            // other.
            var executeUpdate = (ThrowableBiConsumer<ThrowableConsumer<PreparedStatement>, String>) (stmtConsumer, query) -> {

                var stmt = conn.prepareStatement(query);
                stmtConsumer.accept(stmt);

                stmt.executeUpdate();
                stmt.close();
            };

            // Targets the coldbconnectiondetails row of the first controller node flagged as
            // bundled.
            executeUpdate.accept((ThrowableConsumer<PreparedStatement>) updateStatement -> {
                updateStatement.setString(1, remoteHost);
                updateStatement.setBoolean(2, true);
            }, updateQuery);

            LOGGER.log(Level.INFO, "Updated Col DB connection details");

            // Targets the pcnodeconnectiondetails row of the first DB node whose role id is
            // DBRole.PRIMARY's.
            executeUpdate.accept((ThrowableConsumer<PreparedStatement>) updateStatement -> {
                updateStatement.setString(1, remoteHost);
                updateStatement.setInt(2, DBRole.PRIMARY.getRoleId());
            }, dbNodeUpdateQuery);

            LOGGER.log(Level.INFO, "Updated Primary DB node connection details");
        }

    }

    /**
     * Runs only after stop() has completed, so the database is down while its configuration and
     * stores are changed.
     */
    @Override
    public void afterStop() throws Exception {

        final String fileName = "database_params.conf";

        final String hostSearchPattern = "//([^:/]+)";

        final String replacePattern = "//" + remoteHost;

        FileUtils.findAndReplaceInFile(PCUtil.getConfPath().resolve(fileName), hostSearchPattern, replacePattern);

        LOGGER.log(Level.INFO, "database_params.conf updated on application");

        // updateCustomerConfig catches and logs its own failures, so the rocksdb deletions below
        // still run when the XML update fails.
        updateCustomerConfig();

        Util.deleteDir(PCUtil.getServerHome().resolve("rocksdb").toFile());

        LOGGER.log(Level.INFO, "Successfully deleted analytics rocksdb folder");

        Util.deleteDir(BundleControllerUtils.getColDBPath().resolve("rocksdb").toFile());

        LOGGER.log(Level.INFO, "Successfully deleted ColDb rocksdb directory");

    }

    /**
     * Appends a configuration element with name StartDBServer and value false under the first
     * extended-configurations element, then writes the whole document back over the same file. It
     * does not check for an existing entry, so each run adds another element. If no
     * extended-configurations element exists, the null parent causes an exception, which is caught
     * and only logged.
     */
    private void updateCustomerConfig() {

        try {


            File customerConfigFile = PCUtil.getConfPath().resolve("customer-config.xml").toFile();

            var factory = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are not resolved while this file is parsed.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            var doc = factory.newDocumentBuilder().parse(customerConfigFile);
            doc.getDocumentElement().normalize();

            var element = doc.createElement("configuration");
            element.setAttribute("name", "StartDBServer");
            element.setAttribute("value", Boolean.FALSE.toString());

            var parentElement = (Element) doc.getElementsByTagName("extended-configurations").item(0);

            parentElement.appendChild(element);
            doc.setXmlStandalone(true);

            var transformer = TransformerFactory.newInstance().newTransformer();
            var source = new DOMSource(doc);

            transformer.transform(source, new StreamResult(customerConfigFile));

            LOGGER.log(Level.INFO, "customer-config.xml updated successfully");
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Error updating customer-config.xml to startDBServer false");
        }

    }
}
