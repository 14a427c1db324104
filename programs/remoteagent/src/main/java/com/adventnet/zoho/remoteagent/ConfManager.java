/*
 * Loads the agent's settings from a properties file into static fields, which the static getters
 * then return to the rest of the agent. The static block sets agentHome and a default config path.
 * initialize replaces that path, loads the file and fills the fields. It must run before the
 * getters, or they return null or the defaults given here. Each server URL gets an https or http
 * prefix chosen by the ssl setting, so ssl is read first.
 */
package com.adventnet.zoho.remoteagent;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class ConfManager {

  private static String agentHome = null;

  private static String serverConfFile;

  static {
	
    // The agent.home system property sets the home directory; without it, the current directory
    // "." is used.
    agentHome = System.getProperty("agent.home");
    if(agentHome == null){
      agentHome = ".";
    }
    serverConfFile = ".."+File.separator+"conf"+File.separator+"remoteagent.properties";
    
  }
  
  private static String wmsserver;
  private static String sheetserver;
  private static String writerserver;
  private static String showserver;
  private static boolean ssl = true;
  private static String iamserver;
  private static String agentname;
  private static String agentpasswd;
  private static boolean useproxy;
  private static String proxyusername;
  private static String proxypasswd;
  private static String proxyhost;
  private static String proxyport;
  private static boolean auth=true;  
  private static String remoteadapter ="com.adventnet.zoho.remoteagent.RemoteAdapterImpl";
  private static int workerthreads = 10;
  
  /**
   * Returns false if loading or parsing throws anything. Fields set before the failure keep their
   * new values.
   */
  public static boolean initialize( String confpath){
    
	serverConfFile = confpath;
    try{
    	
      // getProperties returns null when the file can't be read. The next getProperty call then
      // throws, and the catch below returns false.
      Properties serverConf = getProperties(serverConfFile);

      if(serverConf.getProperty("ssl") != null){
    	// Any value except the exact string "false" keeps SSL on, so "FALSE" or "no" still gives
    	// https URLs.
    	ssl = !serverConf.getProperty("ssl").equals("false");  
      }
      
      // If wms is missing, toString on null throws and initialize returns false. The same holds
      // for iam, agentname and agentpasswd below.
      wmsserver = ((ssl) ? "https://" : "http://") + serverConf.getProperty("wms").toString();
      
      sheetserver = (ssl)? "https://" : "http://";
      // The sheet, show and writer entries are appended without toString, so a missing entry does
      // not throw and the URL ends in "null".
      sheetserver += serverConf.getProperty("sheet");
      
      showserver = (ssl)? "https://" : "http://";
      showserver += serverConf.getProperty("show");
      
      writerserver = (ssl)? "https://" : "http://";
      writerserver += serverConf.getProperty("writer");
      
      iamserver = ((ssl)? "https://" : "http://") + serverConf.getProperty("iam").toString();
      agentname = serverConf.getProperty("agentname").toString();
      agentpasswd = serverConf.getProperty("agentpasswd").toString();
      
      if(serverConf.getProperty("auth") != null){
        auth =  !serverConf.getProperty("auth").equals("false");  
      }
      // The current value (10 unless changed) is the default. A non-numeric value makes parseInt
      // throw, so initialize returns false.
      workerthreads = Integer.parseInt(serverConf.getProperty("workerthreads",""+workerthreads));

      if(serverConf.getProperty("proxy") != null){
    	// Unlike ssl and auth, the proxy is enabled only by the exact string "true".
    	useproxy = serverConf.getProperty("proxy").equals("true");  
      }
      proxyusername = serverConf.getProperty("proxy.user");
      proxypasswd = serverConf.getProperty("proxy.passwd");
      proxyport = serverConf.getProperty("proxy.port");
      proxyhost = serverConf.getProperty("proxy.host");
      
      // Class name of the RemoteAdapter implementation. RemoteAdapterImpl is used when the key is
      // absent.
      remoteadapter = serverConf.getProperty("remoteadapter",remoteadapter);  
      
    }catch(Exception exp){
      return false;
    }
    

    return true;
  }
  
  /**
   * Reports a read failure on standard output and returns null instead of throwing. The
   * try-with-resources closes the stream in every case.
   */
  public static Properties getProperties(String propsFile) {

    try (FileInputStream in = new FileInputStream(propsFile)) {
      Properties props = new Properties();
      props.load(in);
      return (props);
    } catch (Exception exp) {
      System.out.println("Unable to load conf file "+propsFile);
      exp.printStackTrace();
    }
    return null;
  }
  
  public static String getAgentHome()
  {
    return agentHome;
  }
  
  public static String getWmsServer()
  {
    return wmsserver;
  }
  
  public static String getSheetServer()
  {
    return sheetserver;
  }
  
  public static String getWriterServer()
  {
    return writerserver;
  }
  
  public static String getShowServer()
  {
    return showserver;
  }
  
  public static String getIamServer()
  {
    return iamserver;
  }
  
  public static boolean isProxyEnabled()
  {
    return useproxy;
  }
  
  public static String getProxyUserName()
  {
    return proxyusername;
  }
  
  public static String getProxyPasswd()
  {
    return proxypasswd;
  }
  
  public static String getProxyHost()
  {
    return proxyhost;
  }
  
  public static String getProxyPort()
  {
    return proxyport;
  }
  
  public static boolean isSSLEnabled()
  {
    return ssl;
  }
  
  public static String getAgentName()
  {
    return agentname;
  }

  public static String getAgentPassword()
  {
    return agentpasswd;
  }
  
  public static boolean isAuthenticated()
  {
    return auth;
  }
  
  public static int getWorkerThreads()
  {
    return workerthreads;
  }
  
  public static String getAdapterImpl()
  {
    return remoteadapter;
  }


}
