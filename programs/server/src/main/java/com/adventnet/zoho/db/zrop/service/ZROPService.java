package com.adventnet.zoho.db.zrop.service;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;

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

    /**
     * The accounts an installation starts with, where the sign-in service lacks them: the organisation under which the users'
     * organisations are added, its hidden partner administrator, and the on-premise administrator (login name admin) with the
     * organisation of its workspaces; both administrators are its super admins, with generated passwords.
     */
    static void createAdminAndOrg() throws Exception {
		UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
		if (userAPI.getUser(ZROPUtil.PARTNER_ADMIN) != null) {
			return;
		}
		// The partner organisation that the sign-in service ships (the Jira plug-in names it by the id 101) is used where it has one.
		com.adventnet.iam.Org partnerOrg = IAMProxy.getInstance().getOrgAPI().getOrg("zaop.com");
		String partnerPassword = String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword());
		long orgId = partnerOrg != null ? partnerOrg.getZOID() : IAMProxy.getInstance().getOrgAPI().addPartnersOrg(-1, "Analytics", "Analytics", "zaop.com", ZROPUtil.PARTNER_ADMIN,
				partnerPassword, null, null, false);
		if (partnerOrg != null) {
			userAPI.addUserToOrg(orgId, ZROPUtil.PARTNER_ADMIN, partnerPassword, true, false);
		}
		User partnerAdmin = userAPI.getUser(ZROPUtil.PARTNER_ADMIN);
		userAPI.assignUserToOrg(String.valueOf(partnerAdmin.getZUID()), String.valueOf(orgId), User.ROLE_SUPER_ADMIN);
		String added = userAPI.addUserToOrg(orgId, ZROPUtil.DEFAULT_USER, String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword()), true, false);
		long adminId = Long.parseLong(added.split(":")[1]);
		userAPI.addUserName(ZROPConstants.ZROP_ADMIN, adminId);
		userAPI.assignUserToOrg(String.valueOf(adminId), String.valueOf(orgId), User.ROLE_SUPER_ADMIN);
		ZDBServiceOrgAPI.generateZsoIdForZuId(adminId, "Analytics");
		LOGGER.info("###ZROPService : administrator " + adminId + " and organisation " + orgId + " created");
    }

    @Override
    public void destroy() throws Exception {
    }

    @Override
    public void start() throws Exception {
    	LOGGER.info("###ZROPService : start method : entered ");
    	// After every service's create: the settings (app.properties) are loaded by then.
    	createAdminAndOrg();
    	// The SSL settings show the protocols and ciphers that the https connector of conf/server.xml names.
    	com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.impls.SSLConfigHandler.updateSSLDetailsOnStart();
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
