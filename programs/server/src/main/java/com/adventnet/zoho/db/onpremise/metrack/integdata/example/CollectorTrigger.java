package com.adventnet.zoho.db.onpremise.metrack.integdata.example;

import com.adventnet.zoho.db.onpremise.metrack.integdata.CSVOutputWriter;
import com.adventnet.zoho.db.onpremise.metrack.integdata.Collector;
import com.adventnet.zoho.db.onpremise.metrack.integdata.data.ConnectorFetcher;
import com.adventnet.zoho.db.onpremise.metrack.integdata.data.UserFetcher;
import com.adventnet.zoho.db.onpremise.metrack.integdata.data.WorkspaceFetcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * Builds workspace.csv and connectors.csv under the "shared" folder of server.home, and writes
 * them through one Collector run.
 */
public class CollectorTrigger {

	/*
	 * This method acts as a trigger to initiate the CSV generation service. 
	 * The CSV files are generated and stored in the "shared" folder.
	 */
	public static void collectIntegrationData() throws Exception {
		CSVOutputWriter csvOutputWriter = null;
		CSVOutputWriter connOutputWriter = null;
		try {
			// If server.home is unset, concatenation gives a path starting with "null".
			String serverHome = System.getProperty("server.home");
			String workspaceCsv = serverHome + File.separator + "shared" + File.separator + "workspace.csv";
			String connectorCsv = serverHome + File.separator + "shared" + File.separator + "connectors.csv";
			// FileWriter truncates any existing file, so each run replaces the previous CSVs.
			csvOutputWriter = new CSVOutputWriter(new BufferedWriter(new FileWriter(workspaceCsv)));
			connOutputWriter = new CSVOutputWriter(new BufferedWriter(new FileWriter(connectorCsv)));
			Collector integDataCollector = Collector.builder()
					.userFetcher(new UserFetcher())
					.workspaceFetcher(new WorkspaceFetcher())
					.connectorFetcher(new ConnectorFetcher())
					.workspaceOutputWriter(csvOutputWriter)
					.connectorOutputWriter(connOutputWriter)
					.streamToJson(true)
					.build();
			  integDataCollector.collect();
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// The writers are closed only after collect() has finished, because the collector was
			// built with them.
			try {
				if (csvOutputWriter != null) {
					csvOutputWriter.close();
				}
			}
			finally {
				if (connOutputWriter != null) {
					connOutputWriter.close();
				}
			}
		}
	}
}
