/*
 * Keeps one proxy configuration row in the ZROPProxyConfig table and mirrors it into JVM-wide
 * networking system properties. setProxy dispatches a request to the auto, manual or disable path;
 * each path writes the row first and then changes the properties, and initProxy replays the stored
 * row at startup. loadProxyData returns the stored row for display, without the password. All
 * database access goes through the static persistence handle, created once in the static block; if
 * that lookup throws, the handle stays null.
 */
package com.adventnet.zoho.db.onpremise.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.util.CryptoUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyUtil {
	private static final Logger LOGGER = Logger.getLogger(ProxyUtil.class.getName());

    /**
     * Stored in the PROXYTYPE column and returned by loadProxyData as the strings "0", "1" and
     * "2".
     */
    private static final Integer DISABLEPROXY = 0;
    private static final Integer MANUALPROXY = 1;
    private static final Integer AUTOPROXY  = 2;
    private static Persistence persistence = null;

    static {
        try {
            // Bound to the service organisation's persistence, so every method here reads and
            // writes that organisation's table.
            persistence = ZDBPersistenceUtil.getPersistence(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID());
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        }
    }
    
    /**
     * This method gives the options of Auto/Manual/Disable
     * according to the users choice set the proxy configurations
     *
     */
    public static void setProxy(ZDBRequest req) throws Exception {
        String proxyType = req.getParameter("proxyType");
        // Any other value changes nothing; a missing proxyType parameter throws a
        // NullPointerException.
        if (proxyType.equals("autoproxy"))  {
            autoProxy(req);
        } else if (proxyType.equals("manualproxy")) {
            saveManualProxy(req);
        } else if (proxyType.equals("disableproxy")) {
            disableProxy();
        }
    }

    /**
     * This method allows the system to use the system's proxy when
     * it is set to automatic and stores the configuration in the database
     *
     */
    public static void autoProxy(ZDBRequest req) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ZROPProxyConfig"));
        sql.addSelectColumn(new Column("ZROPProxyConfig", "*"));
        Criteria c = null;
        sql.setCriteria(c);
        // Without criteria, this selects every row of the table; only the first row is treated as
        // the configuration.
        DataObject storedConfig = persistence.get(sql);
        
        if (!storedConfig.isEmpty()) {
            Row r = storedConfig.getFirstRow("ZROPProxyConfig");
            // The old row is deleted rather than updated, so host, port and credentials from a
            // manual setup are dropped.
            storedConfig.deleteRow(r);
            persistence.update(storedConfig);
        }
        
        Row r = new Row("ZROPProxyConfig");
        
        String nonProxyHostList = req.getParameter("nonProxyHosts") == null ? null : req.getParameter("nonProxyHosts").trim();
        if (nonProxyHostList != null && !nonProxyHostList.isEmpty()) {
            r.set("NONPROXYHOST", nonProxyHostList);
        }

        r.set("PROXYTYPE", AUTOPROXY);
        
        DataObject data = persistence.constructDataObject();
        data.addRow(r);
        persistence.add(data);
        
        // Clears manual host, port and credential properties so they no longer remain set
        // alongside the system-proxy setting.
        clearProxy();
        
        System.setProperty("java.net.useSystemProxies", "true");
        applyNonProxyHosts(nonProxyHostList);
    }


    public static boolean validateProxyConnection(String host, int port) throws Exception {
        Socket socket = null;
        try {
            socket = new Socket();
            // Only checks that a TCP connection opens within 5000 ms; it never returns false, it
            // either returns true or throws.
            socket.connect(new InetSocketAddress(host, port), 5000); // 5-second timeout
            return true;
        } catch (IOException e) {
            throw new Exception("Unable to reach proxy at " + host + ":" + port, e);
        } finally {
            if (socket != null) {
                try { socket.close(); } catch (IOException ignored) {}
            }
        }
    }

    
    
    /**
     * This method allows the system to use the proxy set by the user
     * and stores the configuration in the database
    */
	public static void saveManualProxy(ZDBRequest req) throws Exception {

		String host = req.getParameter("host").trim();
		String port = req.getParameter("port").trim();
		
		// A missing or non-numeric port throws here, before anything is validated or stored.
		int portNumber = Integer.parseInt(port);

		// Check if proxy is reachable
		validateProxyConnection(host, portNumber);


		String authUser = req.getParameter("username") == null ? "" : req.getParameter("username").trim();
		String password = req.getParameter("password") == null ? "" : req.getParameter("password").trim();
		// Only the encrypted form is stored; the plain password is what the JVM receives below.
		String authPassword = password.isEmpty() ? null : CryptoUtil.encrypt(password);
		String nonProxyHosts = req.getParameter("nonProxyHosts") == null ? null : req.getParameter("nonProxyHosts").trim();
		String isAuthRequired = req.getParameter("isAuthRequired");
		// A missing isAuthRequired parameter gives false, so no credentials are stored for a new
		// row.
		Boolean isAuthRequiredBool = Boolean.valueOf(isAuthRequired);

		SelectQueryImpl sql = new SelectQueryImpl(new Table("ZROPProxyConfig"));
		sql.addSelectColumn(new Column("ZROPProxyConfig", "*"));
		Criteria c = null;
		sql.setCriteria(c);
		DataObject storedConfig = persistence.get(sql);

		//persist the proxy settings
		if (storedConfig.isEmpty()) {
			Row r = new Row("ZROPProxyConfig");
			r.set("HOST", host);
			r.set("PORT", portNumber);
			// Credentials are saved for a new row only when authentication is requested and both
			// user and password are non-empty.
			if (isAuthRequiredBool && authUser != null && !authUser.isEmpty() && authPassword != null && !authPassword.isEmpty()) {
				r.set("USERNAME", authUser);
				r.set("PASSWORD", authPassword);
			}

			if (nonProxyHosts != null && !nonProxyHosts.isEmpty()) {
				r.set("NONPROXYHOST", nonProxyHosts);
			}
			r.set("PROXYTYPE", MANUALPROXY);

			DataObject data = persistence.constructDataObject();
			data.addRow(r);
			persistence.add(data);
		} else {
			// Every column, including USERNAME and PASSWORD, is overwritten with the submitted
			// values whether or not authentication was requested.
			Row configRow = storedConfig.getFirstRow("ZROPProxyConfig");
			configRow.set("HOST", host);
			configRow.set("PORT", portNumber);
			configRow.set("USERNAME", authUser);
			configRow.set("PASSWORD", authPassword);
			configRow.set("NONPROXYHOST", nonProxyHosts);
			configRow.set("PROXYTYPE", MANUALPROXY);
			storedConfig.updateRow(configRow);
			persistence.update(storedConfig);
		}

		// Apply the proxy settings to the running JVM
		applyManualProxy(host, port, host, port, nonProxyHosts, authUser, password);
	}

    
    
    /**
     * This method disables the proxy settings
     */
    public static void disableProxy() throws Exception {
        DataObject data = DataAccess.get("ZROPProxyConfig", (Criteria) null);

        if (!data.isEmpty()) {
            Row r = data.getFirstRow("ZROPProxyConfig");
            // Only the type changes; host, port and other columns stay stored and still appear in
            // loadProxyData.
            r.set("PROXYTYPE", DISABLEPROXY);
            data.updateRow(r);
            persistence.update(data);
        } else {
            Row r = new Row("ZROPProxyConfig");
            r.set("PROXYTYPE", DISABLEPROXY);
            DataObject newData = persistence.constructDataObject();
            newData.addRow(r);
            persistence.add(newData);
        }
        
        clearProxy();
    }


    /**
     * This method clears the proxy settings from the system
     * 
    */
    public static void clearProxy() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        System.clearProperty("http.proxyUser");
        System.clearProperty("http.proxyPassword");
        System.clearProperty("https.proxyUser");
        System.clearProperty("https.proxyPassword");
    }
    
    
    /**
     * This method initializes the proxy settings from the database 
     * and applies the necessary configurations
     */
	public static void initProxy() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ZROPProxyConfig"));
		sql.addSelectColumn(new Column("ZROPProxyConfig", "*"));
		Criteria c = null;
		sql.setCriteria(c);
		DataObject storedConfig = persistence.get(sql);

		if (!storedConfig.isEmpty()) {
			Row configRow = storedConfig.getFirstRow("ZROPProxyConfig");

			// Assumes PROXYTYPE is set; a null here throws on unboxing.
			int proxyType = (Integer) configRow.get("PROXYTYPE");
			if (proxyType == MANUALPROXY.intValue()) {
				String host = (String) configRow.get("HOST");
				String port = String.valueOf((Integer) configRow.get("PORT"));
				String authUser = (String) configRow.get("USERNAME");
				String password = (String) configRow.get("PASSWORD");

				String authPassword = null;
				// Decrypts only when both user and stored password are present, so
				// applyManualProxy then skips credentials otherwise.
				if (authUser != null && !authUser.isEmpty() && password != null && !password.isEmpty()) {
					authPassword = CryptoUtil.decrypt(password);
				}
				String nonProxyHosts = (String) configRow.get("NONPROXYHOST");
				applyManualProxy(host, port, host, port, nonProxyHosts, authUser, authPassword);
			} else if (proxyType == AUTOPROXY.intValue()) {
				String nonProxyHostList = (String) configRow.get("NONPROXYHOST");
				System.setProperty("java.net.useSystemProxies", "true");
				applyNonProxyHosts(nonProxyHostList);
			} else if (proxyType == DISABLEPROXY.intValue()) {
				clearProxy();
			}
		}
	}

    /**
     * This method applies the manual proxy settings by setting the
     * proxy host and port properties.
     *
     * 
     */
    public static void applyManualProxy(String httpHost, String httpPort, String httpsHost, String httpsPort, String nonProxyHostList, String username, String password) {
        System.setProperty("http.proxyHost", httpHost);
        System.setProperty("http.proxyPort", httpPort);
        System.setProperty("https.proxyHost", httpsHost);
        System.setProperty("https.proxyPort", httpsPort);
        applyNonProxyHosts(nonProxyHostList);
        // Credentials are applied only when both values are non-empty. The default Authenticator
        // is JVM-wide and answers only proxy authentication requests.
        if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
            // Only the HTTPS credential properties are set; the HTTP ones are left as they are.
            System.setProperty("https.proxyUser", username);
            System.setProperty("https.proxyPassword", password);

            // Replaces any previously installed default Authenticator for the whole JVM.
            Authenticator.setDefault (new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    if (getRequestorType() != Authenticator.RequestorType.PROXY) {
                        return null;
                    }
                    return new PasswordAuthentication(username, password.toCharArray());
                }
            });
        }
    }


    /**
     * This method applies the non-proxy hosts by setting the http.nonProxyHosts property
     * 
    */
    //localhost and the server host are always added to the non-proxy list
    public static void applyNonProxyHosts(String nonProxyHostList) {
        StringBuilder fullNonProxyHosts = new StringBuilder("localhost");
        try {
            InetAddress address = InetAddress.getLocalHost();
            fullNonProxyHosts.append("|" + address.getHostName() + "|" + address.getHostAddress() +  "|");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        if (nonProxyHostList != null && !nonProxyHostList.isEmpty()) {
            // Commas in the stored list become the "|" separator the JVM property expects.
            fullNonProxyHosts = fullNonProxyHosts.append(nonProxyHostList.replaceAll(",","|"));
        }
        System.setProperty("http.nonProxyHosts", fullNonProxyHosts.toString());
    }
    
    
    /**
     * This method loads the proxy configuration data from the database
     * and returns it in JSON format
     * 
     * @return JsonObject containing the proxy configuration data
     * @throws Exception if an error occurs while loading the data
     */
    public static JsonObject loadProxyData() throws Exception {
        JsonObject json = new JsonObject();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ZROPProxyConfig"));
        sql.addSelectColumn(new Column("ZROPProxyConfig", "*"));
        Criteria c = null;
        sql.setCriteria(c);
        DataObject storedConfig = persistence.get(sql);

        if (!storedConfig.isEmpty()) {
            Row configRow = storedConfig.getFirstRow("ZROPProxyConfig");
            // Absent columns give JSON nulls; no row gives an empty object.
            json.addProperty("host",(String) configRow.get("HOST"));
            json.addProperty("port",String.valueOf((Integer) configRow.get("PORT")));
            json.addProperty("username",(String) configRow.get("USERNAME"));
            json.addProperty("nonProxyHosts",(String) configRow.get("NONPROXYHOST"));
            json.addProperty("proxytype",String.valueOf((Integer) configRow.get("PROXYTYPE")));
        }

        return json;
    }

}
