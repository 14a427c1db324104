/*
 * Runs a subclass-supplied action on every schema of every cluster. process() reads the cluster IP
 * list, starts one ClusterWiseThread per IP, and then waits for all of them. Each thread looks up
 * the schemas and credentials for its IP and calls processSchema once per schema, in order, with
 * an adapter built from them. Because clusters run in parallel, processSchema can be called from
 * several threads at the same time.
 */
package com.adventnet.zoho.db.sas.query;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The derivative classes should implement processSchema().
 *
 */
public abstract class ClusterwiseProcessor {

    public static final Logger LOGGER = Logger.getLogger(ClusterwiseProcessor.class.getName());

    public void process() throws Exception {
        ArrayList clusterIps = SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("ZRGetClusterIPS"), 1, SQLQueryAPI.getJbossDBAdapter());
        ArrayList<Thread> threadlist = new ArrayList<Thread>();
        for (int i = 0; i < clusterIps.size(); i++) {
            ClusterWiseThread th = new ClusterWiseThread(clusterIps.get(i).toString());
            th.start();
            threadlist.add(th);
        }

        // The joins start only after every thread has been started, so the clusters run side by
        // side and process() returns only once all of them have ended.
        for (int i = 0; i < threadlist.size(); i++)
            threadlist.get(i).join();
    }

    public abstract void processSchema(RptSlaveAdapter rptSlaveAdp);

    class ClusterWiseThread extends Thread {

        private final String clusterip;

        public ClusterWiseThread(String clusterip) {
            this.clusterip = clusterip;
        }

        @Override
        public void run() {
            try {
                ArrayList<Object[]> schemaList = SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("ZDBGetSchemaForCluster", new Object[][]{{"CLUSTERIP", clusterip}}), SQLQueryAPI.getJbossDBAdapter());
                for (int i = 0; i < schemaList.size(); i++) {
                    // Columns 0, 1 and 2 of each row hold the schema, user name and password.
                    String schema = schemaList.get(i)[0].toString();
                    String username = schemaList.get(i)[1].toString();
                    String password = schemaList.get(i)[2].toString();
                    processSchema(new RptSlaveAdapter(new DBServerIpCred(clusterip, username, password, schema)));
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while processing cluster wise change" + clusterip, e);
            }
        }
    }

}
