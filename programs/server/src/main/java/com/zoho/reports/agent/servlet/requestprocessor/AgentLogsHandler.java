package com.zoho.reports.agent.servlet.requestprocessor;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.zoho.db.common.ZDBRequest;

import java.util.ArrayList;

/** Keeps the log archives that data agents upload and lists them for their owners. */
public interface AgentLogsHandler
{
	void storeTheFile(ArrayList<UploadedFileItem> uploadedFileItemArrayList, ZDBRequest req) throws Exception;

	/** The agent's uploaded archives as a JSON array of file name, creation time and url. */
	String fetchFileDetails(Long agentID, Long zsoId) throws Exception;
}
