package com.adventnet.zoho.db.zrop.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.util.logging.Logger;

public class ZROPService implements Service
{
	private static final Logger LOGGER = Logger.getLogger(ZROPService.class.getName()); 
	/**
	 * If server.dir is unset, the concatenation yields "null" plus the separator and "shared",
	 * which is a relative path.
	 */
	private static String sharedFolder = System.getProperty("server.dir") +File.separator+"shared";
    /**
     * Sets up the SQLAPI and creates the shared folder if it is missing.
     */
	@Override
    public void create(DataObject dataObject) throws Exception {
		initializeSQLAPI();
		
		if(!(new File(sharedFolder).exists()))
		{
			// mkdir creates only the last path element.
			new File(sharedFolder).mkdir();
			LOGGER.info("###ZROPService : Folder created  : "+sharedFolder);	
		}
    }

    private void initializeSQLAPI() {
    }

    @Override
    public void destroy() throws Exception {
    }

    @Override
    public void start() throws Exception {
    	LOGGER.info("###ZROPService : start method : entered ");
    	// Checked again so that a folder removed after create is recreated at start.
    	if(!(new File(sharedFolder).exists()))
		{
			new File(sharedFolder).mkdir();
			LOGGER.info("###ZROPService : Folder created  : "+sharedFolder);	
		}
    	LOGGER.info("###ZROPService : start method : exit ");
    }

    @Override
    public void stop() throws Exception {
    }
}
