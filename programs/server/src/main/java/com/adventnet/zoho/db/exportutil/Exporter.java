/*
 * Contract for exporters: stream an export to the client, mail it to recipients, or produce it for
 * QA comparison.
 */
package com.adventnet.zoho.db.exportutil;

public interface Exporter {

	public void handleExport() throws Exception;
	public void handleEmail(String[] emailIds) throws Exception;
	public void handleQA() throws Exception;

}
