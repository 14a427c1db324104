package com.adventnet.zoho.platform.actions;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorAction extends ZohoAction {
	
   protected static Logger logger = Logger.getLogger(ErrorAction.class.getName());
	public String execute() throws Exception {
    logger.log(Level.SEVERE,"[OLD_MARKETPLACE debug log] Error Action execute");
     // The error page is used when messages or errors are present. Otherwise control
     // forwards to an index page chosen by marketplace mode first, then by login state.
     if (!getActionMessages().isEmpty() || !getActionErrors().isEmpty()) {
	   return "errorpage";
     }
     else{
       if (isMarketplace()) {
		this.setNamespace("/buyers");
		this.setActionName("index");
	  }
	  else if (getRemoteUserId() == null) {
		this.setNamespace("/public");
		this.setActionName("index");
		request.setAttribute("tabSelectedIndex",2);
	  }
	  else {
		this.setNamespace("/home");
		this.setActionName("index");
		request.setAttribute("tabSelectedIndex",1);
	  }
	  return "forward";
     }
	
   }

}
