/*
 * Service lifecycle hooks that make sure a folder named shared exists under the directory given by
 * the server.dir system property. The path is fixed once when the class loads. create and start
 * each create the folder if it is absent, and the other hooks do nothing.
 */
package com.adventnet.zoho.db.zrop.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.util.logging.Logger;

public class ZROPService implements Service{ 
    private static Logger logger = Logger.getLogger(ZROPService.class.getName());
    
	private static String sharedFolder = System.getProperty("server.dir")+File.separator+"shared";
    
    @Override
    public void create(DataObject dataObject) throws Exception {
        initializeSQLAPI();
        // mkdir creates only the last directory, so server.dir must already exist for this to
        // succeed.
        if(!new File(sharedFolder).exists()) {
        new File(sharedFolder).mkdir();
            logger.info("###ZROPService : Folder created  : "+sharedFolder);
        }
    }

	private void initializeSQLAPI() {}

    @Override
    public void destroy() throws Exception {
    }

    @Override
    public void start() throws Exception {
        logger.info("###ZROPService : start method : entered ");
        // Checked again on start, so the folder is recreated if it was removed after create.
        if(!new File(sharedFolder).exists()) {
            new File(sharedFolder).mkdir();
            logger.info("###ZROPService : Folder created  : "+sharedFolder);
        }
        logger.info("###ZROPService : start method : exit ");
    }

    @Override
    public void stop() throws Exception {
    }
    
    
}
