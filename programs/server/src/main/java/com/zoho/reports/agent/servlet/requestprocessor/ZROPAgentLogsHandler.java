/*
 * Saves uploaded agent log archives to disk and lists them back as JSON. storeTheFile builds the
 * folder AGENT_LOGS_FOLDER/email/agentID+hostName/, creating each level, and writes the uploads
 * into a timestamped file there. fetchFileDetails rebuilds the same path from the agent owner's
 * primary email and describes each file it finds. Both methods must build the path the same way,
 * or stored logs will not be listed.
 */
package com.zoho.reports.agent.servlet.requestprocessor;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.agent.ZRAgent;
import com.zoho.reports.agent.ZRAgentAPI;
import com.zoho.reports.agent.ZRAgentConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZROPAgentLogsHandler extends AbstractLogsHandler {

    private static final Logger LOGGER = Logger.getLogger(ZROPAgentLogsHandler.class.getName());

    public void storeTheFile(ArrayList<UploadedFileItem> uploadedFileItemArrayList, ZDBRequest req) throws Exception {
        File fileToWrite = null;
        // Long.parseLong throws NumberFormatException if agentUniqueID is missing or not numeric.
        long agentID = Long.parseLong(req.getParameter("agentUniqueID"));
        // The org ID defaults to -1 when agentOrgId is absent.
        long zsoId = req.getLongParam("agentOrgId", -1L);
        String outputFilePath = ZRAgentConstants.AGENT_LOGS_FOLDER;
        File outputPath = new File(outputFilePath);
        // mkdir creates only one level, so the three nested folders are made one after another,
        // each a child of the last.
        if (!outputPath.exists()) {
            outputPath.mkdir();
        }
        outputFilePath = ZRAgentConstants.AGENT_LOGS_FOLDER + req.getEmailId() + File.separator;
        outputPath = new File(outputFilePath);
        if (!outputPath.exists()) {
            outputPath.mkdir();
        }
        // The agent ID and host name are joined with no separator, so agent 12 on host "srv" gives
        // a folder named "12srv".
        outputFilePath = ZRAgentConstants.AGENT_LOGS_FOLDER + req.getEmailId() + File.separator + agentID + ZRAgentAPI.getAgentObj(agentID ,zsoId ,req ).getHostName() + File.separator;
        outputPath = new File(outputFilePath);
        if (!outputPath.exists()) {
            outputPath.mkdir();
        }
            // The file name is the current time in milliseconds followed by "log.zip", for example
            // 1700000000000log.zip.
            File ouputFile = new File(outputFilePath + File.separator + System.currentTimeMillis() + "log.zip");
            if(ouputFile.exists()) {
                ouputFile.delete();
            }
            // Every uploaded item is passed to writeToFile with the same target file.
            for (UploadedFileItem uploadedFileItem : uploadedFileItemArrayList) {
                writeToFile(uploadedFileItem.getUploadedFile(), ouputFile);
            }
    }

    public String fetchFileDetails(Long agentID ,Long zsoId) throws Exception {
        // The agent is looked up with a null request, since there is no request in this path.
        ZRAgent agent = ZRAgentAPI.getAgentObj(agentID, zsoId, null);
        JSONArray jsonArray = new JSONArray();
        try {
            String emailID = ZDBZIDUtil.getIamUser(Long.valueOf(agent.getOwnerZUID())).getPrimaryEmail();
            String logsFilePath = ZRAgentConstants.AGENT_LOGS_FOLDER+emailID+File.separator+agentID+agent.getHostName()+File.separator;
            File logsFolder = new File(logsFilePath);
            // listFiles returns null when the folder does not exist or is not a directory, and
            // that case yields "[]".
            File[] fileList = logsFolder.listFiles();
            if (fileList == null) {
                return jsonArray.toString();
            }
            int noOfFiles = 0;
            for (File file : fileList) {
                JSONObject jsonObject = new JSONObject();
                BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                jsonObject.put("fileName",file.getName());
                // FileTime's ISO text has its "T" replaced by a space and is cut to 19 characters.
                // That leaves the date and the time to the second, without fractions or zone.
                jsonObject.put("creationTime",attributes.creationTime().toString().replace("T", " ").substring(0,19));
                // The download URL mirrors the storage layout, placed under the server path's
                // compressedLogs folder.
                jsonObject.put("url", ZDBUtil.getServerPath(true)+File.separator+"compressedLogs"+File.separator+emailID+File.separator+agentID+agent.getHostName()+File.separator+file.getName());
                jsonArray.put(jsonObject);
            }
            return jsonArray.toString();
        }catch (Exception e){
            LOGGER.log(Level.SEVERE , "Error processing" , e);
        }
        return null;
    }
}
