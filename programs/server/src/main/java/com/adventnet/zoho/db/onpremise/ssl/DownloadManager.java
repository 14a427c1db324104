package com.adventnet.zoho.db.onpremise.ssl;

import com.adventnet.zoho.db.onpremise.server.util.ZROPFileUtil;
import com.adventnet.zoho.db.util.HttpClientUtil;
import com.zoho.reports.connector.TargetURL;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Responsible for downloading the autodownload certificate.
 *
 */
public class DownloadManager {
	
    /** The Constant LOGGER. */
    private static final Logger LOGGER = Logger.getLogger(DownloadManager.class.getName());
    
    /** The shared DownloadManager instance. */
    public static DownloadManager dwnmgr = null;
    
    /**
     * Gets the single instance of DownloadManager.
     *
     * @return single instance of DownloadManager
     */
    public static DownloadManager getInstance(){
        // If construction throws, the error is logged and null is returned, and the next call
        // tries again.
        if(dwnmgr == null){
            try{
                dwnmgr = new DownloadManager();
            }catch(Exception ex){
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        return dwnmgr;
    }
    
    /**
     * Write file.
     *
     * @param in the input stream to copy
     * @param destinationFile the destination file
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws FileNotFoundException the file not found exception
     * @throws Exception the exception
     */
    private void writeFile(InputStream in, String destinationFile) throws IOException, FileNotFoundException,Exception{
        FileOutputStream outFile = null;
        try{
            // A null destination writes nothing and leaves the stream unread, and no error is
            // raised.
            if(destinationFile !=  null){
                outFile = (FileOutputStream)ZROPFileUtil.getInstance().writeFile(destinationFile);
                byte[] buf = new byte[8192];
                int len;
                while((len = in.read(buf)) != -1){
                    // Only the len bytes just read are written, so the last partial buffer adds no
                    // extra bytes.
                    outFile.write(buf, 0, len);
                }
                LOGGER.log(Level.INFO, "Writing completed for the file : {0}", destinationFile.replace("\\", "\\\\"));
            }
        }finally{
            // A close failure is logged instead of thrown, so it cannot replace an exception
            // raised by the copy loop.
            try{
                if(outFile!=null)
                {
                    outFile.close();
                }
            }catch(Exception ex)
            {
                LOGGER.log(Level.INFO, "Error occurred while closing output stream  {0}",ex);
            }

        }
    }
    
    /**
     * Connect to the link.
     *
     * @param theLink the link
     * @return 1 if the link is reachable, 2 if only the internet is reachable, otherwise 0
     */
    public static int connectToTheLink(String theLink){
    	// Stays 0 when neither the link nor the fallback host answers.
    	int operationStatus = 0;
        Boolean connectivityStatus = HttpClientUtil.checkConnectivity(theLink, null);
        if(connectivityStatus){
        	operationStatus = 1;
        }else{
        	// The second probe tells an unreachable link (2) apart from no internet at all (0).
        	connectivityStatus = HttpClientUtil.checkConnectivity("https://www.google.com/", null);
        	if(connectivityStatus){
        		//Connectivity exist to the internet but not to the specific link.
        		operationStatus = 2;
        	}
        }
        return operationStatus;
    }
    
    /**
     * Download file.
     *
     * @param theLink the link
     * @param downloadFilePath the download file path
     * @return the download status
     */
    public DownloadStatus downloadFile(String theLink, String downloadFilePath){
        InputStream in = null;
        DownloadStatus status = new DownloadStatus();
        try{
            int connectivityStatus = connectToTheLink(theLink);
            if(connectivityStatus == 1 || connectivityStatus == 5){
            	//connected to the link.Checking for data availability in the link.
            	TargetURL url = new TargetURL(theLink , TargetURL.Method.GET );
                int statusCode = url.execute();
                // Only 200 counts as success; every other status code, redirects included, is
                // reported as 12.
                if(statusCode == 200){
                	in = url.getResponseStream();
                	writeFile(in, downloadFilePath);
                	status.setStatus(11);
                }else{
                	status.setStatus(12);
                }
            }else if(connectivityStatus == 2 || connectivityStatus == 6){
            	//No connectivity to the link.So cannot be downloaded from the link.
            	status.setStatus(13);
            }else if(connectivityStatus == 3 ){
            	//Proxy exception has occurred while trying to connect to the link.
            	status.setStatus(3);
            }else if(connectivityStatus == 4 || connectivityStatus == 0){
            	//Cannot connect to the internet.
            	status.setStatus(4);
            }
        }catch(Exception e){
        	// Any exception, including a failed write after a 200, is reported as 12. Only its
        	// message is logged.
        	status.setStatus(12);
            LOGGER.log(Level.SEVERE, "Exception occurred when trying to download intermediate certificate files: {0}",e.getMessage());
        }finally{
            try{
                if(in != null){
                    in.close();
                }
            }catch(Exception ex){
                LOGGER.log(Level.INFO, "Error occurred while closing input stream  {0}",ex);
            }
        }
        return status;
    }
}
