package com.adventnet.adimport.util;

import com.adventnet.adimport.handler.ADHandler;
import com.adventnet.zoho.db.common.ZDBRequest;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

/**
 * One import of directory users into the server: the users of the selected OUs, or the given
 * login names, of the domain that the server properties describe (domainId, domainName,
 * serverName, userName, userPassword).
 */
public class ADImporter {

    public static final Logger logger = Logger.getLogger(ADImporter.class.getName());

    private final Properties serverProperty;
    private final Long[] selectedOUs;
    private final String[] loginNames;

    public ADImporter(Properties serverProperty, Long[] selectedOUs, String[] loginNames) {
        this.serverProperty = serverProperty;
        this.selectedOUs = selectedOUs;
        this.loginNames = loginNames;
    }

    /** The counts, user lists and summary file of the import, as ADHandler returns them. */
    public Hashtable<String, Object> startImport(HttpSession session, ZDBRequest zdbRequest) throws Exception {
        Long domainId = Long.valueOf(serverProperty.getProperty("domainId"));
        String serverName = serverProperty.getProperty("serverName");
        String domainName = serverProperty.getProperty("domainName");
        logger.log(Level.INFO, "Importing directory users of the domain {0} from {1}", new Object[]{domainName, serverName});
        ADImportUtil.checkADCredintialsAndthrowException(serverName, domainName, serverProperty.getProperty("userName"), serverProperty.getProperty("userPassword"));
        RequestersCountUpdater countUpdater = new RequestersCountUpdater(session);
        return ADHandler.processInformation(domainId, serverName, domainName, serverProperty.getProperty("userName"),
                serverProperty.getProperty("userPassword"), selectedOUs, countUpdater, loginNames, zdbRequest);
    }
}
