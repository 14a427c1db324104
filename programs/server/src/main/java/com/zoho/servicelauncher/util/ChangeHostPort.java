/*
 * Resets the installed server's ports and URLs from the command line while the server is stopped.
 * main takes the HTTPS port, or -1 to reuse the stored one and prompt if it is busy. It settles
 * each remaining port by stepping to a free one. It then writes the chosen values into
 * port.properties, install.txt, the controller server.xml, both gRPC JSON configs, the IAM YAML,
 * the security property XMLs, app.properties, install.js and the script and domain files that
 * embed the port. The URL builders read the shared static host and port fields that main fills
 * first, and fall back to port.properties while those fields are null. Every path is relative to
 * "..", so the process must run one directory below the application home.
 */
package com.zoho.servicelauncher.util;

import com.zoho.net.handshake.HandShakeUtil;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.sas.container.AppResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static state and methods; besides main, the URL builders and file updaters can be
 * called on their own, in which case they read host and ports lazily.
 */
public class ChangeHostPort {
    
    private static final Logger LOGGER = Logger.getLogger(ChangeHostPort.class.getName());
    private static String separator = File.separator;
    /**
     * Controller-side server.xml; updateControllerHttpsPort rewrites the port attribute of its
     * first Connector element.
     */
    private static final String CONTROLLER_SERVER_XML_PATH = ".." + separator +"ColDB" + separator +"conf" + separator + "server.xml";
    /**
     * Security property XMLs in this group are edited only when main runs in installer mode.
     */
    static String REPORTSSECUTITYPROPFILEPATH = ".." + separator+ "webapps" + separator +"ROOT" + separator + "WEB-INF" + separator + "security-properties.xml"; 
    static String IAMSECUTITYPROPFILEPATH = ".." + separator+ "webapps" + separator +"iam" + separator + "WEB-INF" + separator + "security-properties.xml"; 
    private static String developerSecurityPropFilePath=".."+File.separator+"webapps"+File.separator+"developerconsole"+File.separator+"WEB-INF"+File.separator+"security-properties.xml";
    private static String codestudioPropFile = ".."+File.separator+"webapps"+File.separator+"codestudio"+File.separator+"WEB-INF"+File.separator+"security-cloud-properties.xml";
	  static String APPPROPFILEPATH = ".." + separator+ "conf" + separator + "app.properties";
	  static String ZADOMAINFILEPATH = ".." + separator+ "conf" + separator + "domain" + separator +"zadomain.properties";
	  static String ZADOMAINFILEPATH_PCLOCALDFS = ".." + separator+ "pclocaldfs" + separator + "conf" + separator + "domain" + separator +"zadomain.properties";
      static String CONFPROPFILEPATH = ".." + separator+ "conf" + separator + "configuration.properties";
      /**
       * Central port store: main loads it once and changes the Properties in memory,
       * findAvailablePortAndWrite writes the whole set back, and getReportsUrl rereads it on each
       * call.
       */
      static String PORTPROPFILEPATH = ".." + separator+ "conf" + separator + "port.properties";
      static String REPORTSSERVERFILEPATH = ".." + separator+ "conf" + separator + "server.xml";
      /**
       * Relative application home; callers turn paths built on it into absolute ones with
       * getCanonicalPath before storing them.
       */
      static String REPORTSAPPHOME = "..";
      
      /**
       * Overwritten as a whole by replaceInstallJs with three JavaScript variable declarations.
       */
      static String INSTALLJS = ".." + separator+ "conf" + separator + "install.js";
      private static final String IAM_OPCONF_YAML = ".." + File.separator +"conf" + File.separator +"onpremise_configurations.yml";
      
      static String OP_COMMON_JS = ".."+separator+"op_files"+ separator+ "op_common.js";
      static String IAM_COMMON_JS = ".."+separator+"webapps"+separator+"iam"+ separator+ "v2" +separator+ "components"+separator+"js"+ separator+ "common_profile.js";
      public static final String INSTALL_TXT = ".." + File.separator + "conf" + File.separator + "install.txt";

      private static final String PDF_FONT_FILE = ".." + separator+ "conf" + separator + "pdffontstyles.properties";
    /**
     * Evaluated once at class load; when the lock file exists, a two- or seven-argument run is
     * switched to silent mode.
     */
    public static Boolean isJIRASW_OP_PLUGIN = new File(".." + separator + "quicksetupjira.lock").exists();
    /**
     * Resolved against the working directory rather than "..", unlike the other paths; main only
     * creates it.
     */
    public static final String HA_PORT_CHANGE_LOCK_FILE = "ha_port_change.lck";
    private static final String MODULE_STARTSTOP_PROCESSORS_XML = "module-startstop-processors.xml";
    private static final String MODULE_STARTSTOP_PROCESSOR_TAG = "ModuleStartStopProcessor";
    private static final String PROCESSOR_NAME_ATTR = "PROCESSOR_NAME";
    private static final String CLASSNAME_ATTR = "CLASSNAME";
    private static final String HA_PROCESSOR_NAME = "HA";
      
      /**
       * Shared state set by main and read by the URL builders; getReportsUrl fills hostName and
       * the two reports ports itself when they are still null.
       */
      static String protocol;
      static String hostName;
      static String accountsHttpPort;
      static String accountsHttpsPort;
      static String reportsHttpPort;
      static String reportsHttpsPort;
      static String sLauncherHttpPort;
      static String sLauncherHttpsPort;
      static String dbPort;
      /**
       * Set when the chosen HTTPS port, or in installer mode the DB port, differs from the value
       * stored in port.properties; decides whether the HA lock file is created.
       */
      static boolean isDBOrHttpPortChanged;
      /**
       * Set from args[1] equal to "true"; with it a busy port is stepped up instead of rejected,
       * and DB port and security XML updates run.
       */
      static boolean isInstallShield = false;
      /**
       * Set from args[1] equal to "silent" or by the lock file above; an invalid port still exits,
       * but a busy one is replaced by the next free one.
       */
      static boolean isSilentInstall = false;


    /**
     * Method to configure conf/port.properties with port numbers
     */
    public static void main(String[] args)
    {
        // Any exception escaping the steps below is logged with its stack trace and ends the
        // process with exit code 1.
        try
        {

            // Ports are changed only while the server is down; a running server would hold the
            // ports being probed, so they would all look occupied.
            if (!HandShakeUtil.isServerListening())
            {
                // At least the HTTPS port or -1 is required; the usage hint is chosen by the
                // os.name system property.
                if (args.length < 1)
                {
                    String osName = System.getProperty("os.name");
                    if(osName.equals("Linux") || osName.equals("Mac OS X")){
                        LOGGER.log(Level.INFO, "Port Configuration parameters not given properly. \nUsage: sh changeHostPort.sh <port number>");
                    }
                    else {
                        LOGGER.log(Level.INFO, "Port Configuration parameters not given properly. \nUsage: changeHostPort.bat <port number>");
                    }
                    System.exit(1);
                }
                // Runs before any port is parsed, so font paths are rewritten even when the port
                // later turns out invalid and the process exits.
                updateFontPath();
                // Kept in memory for the whole run; the reports ports set below reach disk only
                // when findAvailablePortAndWrite first writes this object.
                final Properties portProperties = Util.readPropertiesFile(ChangeHostPort.PORTPROPFILEPATH);
                Properties installTxtProp = new Properties();
                
                // args[0] is the requested HTTPS port; with 7 arguments, args[2] to args[6] carry
                // the HTTP, DB, controller HTTPS, controller gRPC and analytics gRPC ports.
                reportsHttpsPort = args[0];
                
                LOGGER.log(Level.INFO, "Arguments length : {0}", args.length);
                for(String tempVal : args) {
                	LOGGER.log(Level.INFO, "Arguments in order : {0}", tempVal);
                }
                // Mode flags come from args[1] only in the two- and seven-argument forms; any
                // other count leaves both false, so the interactive checks apply.
                if(args.length == 2 || args.length == 7) {
                	isInstallShield = (args[1] != null && args[1].equals("true"))?true: false;
                	isSilentInstall = (args[1] != null && args[1].equals("silent"))?true: false;
                	if(isJIRASW_OP_PLUGIN) {
                        //make it as a silent install
                	    isSilentInstall = true;
                    }    
                }
                
                if (args[0].equals("-1"))
                {
                    reportsHttpsPort = portProperties.getProperty("reports.https.port").trim();
                }
                
                // Only digit strings match, so a negative value fails here; the range is left to
                // the socket probe and checkAndReturnValidPort.
                Pattern pattern = Pattern.compile("[0-9]*");
                Matcher matcher = pattern.matcher(reportsHttpsPort);
                boolean validPort = matcher.matches();
                
                // Silent mode keeps going past a busy port: for example, 8443 busy and 8453 free
                // yields 8453.
                if(isSilentInstall) {
                    boolean reportsPortAvbl = true;
                	if (!validPort)
                    {
                		LOGGER.log(Level.INFO, "Please enter a valid integer value");
                    	System.exit(1);
                    }
                    reportsPortAvbl = checkPortAvailability(Integer.parseInt(reportsHttpsPort), true);
                    if(!reportsPortAvbl) {
                		LOGGER.log(Level.INFO, "HTTPs Port {0} is occupied currently.  Proceeding with next available port", new Object[] {reportsHttpsPort});
                	}
                	reportsHttpsPort = checkAndReturnValidPort(reportsHttpsPort);
                	LOGGER.log(Level.INFO,"Final HTTPS port used is : {0}",new Object[] {reportsHttpsPort});
                }

                // Plain command-line use (neither installer nor silent) treats a busy port as
                // fatal instead of stepping past it.
                if (!isInstallShield && !isSilentInstall)
                {
                    if (!validPort)
                    {
                        LOGGER.log(Level.INFO, "Please enter a valid integer value");
                        System.exit(1);
                    }
                    boolean reportsPortAvbl = true;
                    reportsPortAvbl = checkPortAvailability(Integer.parseInt(reportsHttpsPort), true);
                    if (!reportsPortAvbl)
                    {
                        LOGGER.log(Level.INFO, "HTTPs Port " + reportsHttpsPort
                                + " is occupied currently.  Please try another port");
                        System.exit(1);
                    }
                }

                // Prompt loop for -1: it ends only once a digit-only, free port is chosen. An
                // invalid value forces a new number prompt, a busy port asks y/n, and n exits with
                // code 1. input keeps its last value between passes.
                if (args[0].equals("-1"))
                {
                    boolean isLooped = true;
                    char input = '\0';
                    Scanner s = new Scanner(System.in);
                    while (isLooped || !validPort)
                    {
                        if (!validPort)
                        {
                            LOGGER.info("Please enter a valid integer value");
                            input = 'y';
                        }
                        else
                        {
                            boolean reportsPortAvbl = checkPortAvailability(Integer.parseInt(reportsHttpsPort), true);
                            if (!reportsPortAvbl)
                            {
                                LOGGER.info("HTTPs Port " + reportsHttpsPort
                                        + " is occupied currently.  Would you like to enter another port? [y/n]");
                                input = s.next().charAt(0);
                            }
                        }
                        if (input == 'y' || input == 'Y')
                        {
                            LOGGER.info("Enter the port number");
                            reportsHttpsPort = s.next();
                        }
                        else if (input == 'n' || input == 'N')
                        {
                            LOGGER.fine("Exiting the process..");
                            System.exit(1);
                        }
                        matcher = pattern.matcher(reportsHttpsPort);
                        validPort = matcher.matches();
                        if (validPort)
                        {
                            boolean reportsPortAvbl = checkPortAvailability(Integer.parseInt(reportsHttpsPort), true);
                            if (reportsPortAvbl)
                            {
                                isLooped = false;
                            }
                        }
                    }
                }

                // Stored in the shared field so every URL built afterwards uses this host name.
                hostName = Util.getHostName();
                LOGGER.log(Level.INFO, "Reports Installed in  : " + hostName);
                
                // Getting Protocol
                protocol = ("true".equals(portProperties.getProperty("enable.https"))) ? "https" : "http";
                LOGGER.log(Level.INFO, "Protocol  : " + protocol);

                // Anonymous subclass adds the ROOT and codestudio WEB-INF security-privatekey.xml
                // files under the server home to the list returned by the base class, then setKey
                // runs before any port or URL file is written.
                ISCKeyGenerator iscKeyGenerator = new ISCKeyGenerator() {
                    @Override
                    protected List<Path> filesToUpdateKey() {
                        List<Path> filePaths = super.filesToUpdateKey();
                        filePaths.add(Paths.get(PCUtil.getServerHome().toString(),"webapps","ROOT","WEB-INF","conf","security-privatekey.xml"));
                        filePaths.add(Paths.get(PCUtil.getServerHome().toString(),"webapps","codestudio","WEB-INF","security-privatekey.xml"));
                        return filePaths;
                    }
                };
                iscKeyGenerator.setKey();
                
                // In installer mode with seven arguments the silent step above did not run, so the
                // HTTPS port is stepped to a free one here.
                if(args.length == 7 && ChangeHostPort.isInstallShield) {
                    LOGGER.log(Level.INFO, "HTTPS port considered is: {0}",new Object[] {reportsHttpsPort});
                	reportsHttpsPort = checkAndReturnValidPort(reportsHttpsPort);
                	LOGGER.log(Level.INFO,"HTTPS port configued is : {0}",new Object[] {reportsHttpsPort});
                }	
                
                // Compares against the stored value before it is overwritten: stored 8443 and
                // chosen 8453 gives true.
                isDBOrHttpPortChanged = !portProperties.getProperty("reports.https.port").equals(reportsHttpsPort);

                /*
                 * port.properties: the reports ports are also used for iam
                 * reports.https.port -> iam.https.port
                 * reports.http.port -> iam.http.port
                 */
                portProperties.setProperty("reports.https.port", reportsHttpsPort);
                portProperties.setProperty("iam.https.port", reportsHttpsPort);

                // args[2] is used only in the seven-argument form and when it is all digits;
                // otherwise the stored HTTP port is reused. Either way it may rise in steps of 10
                // if busy.
                String tempRepHttpPort = ((args.length == 7) && (pattern.matcher(args[2]).matches()))?args[2]:portProperties.getProperty("reports.http.port");
                LOGGER.log(Level.INFO, "HTTP port considered is: {0}",new Object[] {tempRepHttpPort});
                reportsHttpPort = checkAndReturnValidPort(tempRepHttpPort);
                portProperties.setProperty("reports.http.port", reportsHttpPort);
                portProperties.setProperty("iam.http.port", reportsHttpPort);
                
                installTxtProp.setProperty("reports.https.port", reportsHttpsPort);
                // The HTTPS port is added to what install.txt holds.
                Util.writeIntoPropertyFile(INSTALL_TXT, installTxtProp, true);
                LOGGER.log(Level.INFO, "HTTP port configued is : {0}",new Object[] {reportsHttpPort});
                
                
                // DB port follows the same rule with args[3], and only in installer mode;
                // otherwise dbPort stays null and the stored db.port is left as is.
                if(isInstallShield) {
                	String tempDBport = ((args.length == 7) && (pattern.matcher(args[3]).matches()))?args[3]:portProperties.getProperty("db.port");
                	LOGGER.log(Level.INFO, "DB port considered is: {0}",new Object[] {tempDBport});
                	dbPort = checkAndReturnValidPort(tempDBport);
                	// The OR keeps a change already detected for the HTTPS port.
                	isDBOrHttpPortChanged = isDBOrHttpPortChanged || !portProperties.getProperty("db.port").equals(dbPort);
                	portProperties.setProperty("db.port", dbPort);
                	LOGGER.log(Level.INFO, "DB Port configued is: {0}",new Object[] {dbPort});
                }

                final String controllerHttpsPortProperty = "coldb.controller.https.port";
                // Controller HTTPS port comes from args[4]; this is the first call that writes
                // port.properties, so it also saves every port chosen above.
                findAvailablePortAndWrite(controllerHttpsPortProperty,4,pattern,portProperties,ChangeHostPort::updateControllerHttpsPort, args);
                // args[5] feeds the controller gRPC port and args[6] the analytics one; each call
                // writes port.properties again.
                updateGrpcPortInController(pattern,portProperties,args);
                updateGrpcPortInAnalytics(pattern,portProperties,args);
                // Must come after port selection, since it builds URLs from hostName and
                // reportsHttpsPort.
                updateIAMProperties();
                if (ChangeHostPort.isInstallShield) {
                    Util.updateDBParams(dbPort);
                    Util.updatePropInXMLFile(REPORTSSECUTITYPROPFILEPATH, "property", "name", "com.adventnet.iam.internal.server", "value", getIAMUrl(true, false, true));
        		    Util.addPropInXMLFile(REPORTSSECUTITYPROPFILEPATH, "properties", "property", new String[] {"name", "value"}, new String[] {"com.adventnet.iam.authentication.provider","com.adventnet.iam.security.ISCAuthImpl"});
        		    Util.updatePropInXMLFile(IAMSECUTITYPROPFILEPATH, "property", "name", "com.adventnet.iam.internal.server", "value", getIAMUrl(true, false, true));
        		    Util.updatePropInXMLFile(codestudioPropFile, "property", "name", "com.adventnet.iam.internal.server", "value", getIAMUrl(true, false, true));
        		    Util.updatePropInXMLFile(REPORTSSECUTITYPROPFILEPATH, "property", "name", "disable.service.url.throttles", "value", "true");
					Util.updatePropInXMLFile(IAMSECUTITYPROPFILEPATH, "property", "name", "service.name", "value", "ZROP");
					Util.updatePropInXMLFile(developerSecurityPropFilePath, "property", "name", "service.name", "value", "ZROP");
					Util.updatePropInXMLFile(codestudioPropFile, "property", "name", "service.name", "value", "ZROP");
					Util.addPropInXMLFile(REPORTSSECUTITYPROPFILEPATH, "properties", "property", new String[] {"name", "value"}, new String[] {"waf.temp.dir", "../WAF/"});
        		    Util.addPropInXMLFile(IAMSECUTITYPROPFILEPATH, "properties", "property", new String[] {"name", "value"}, new String[] {"waf.temp.dir","../WAF/"});
					Util.addPropInXMLFile(developerSecurityPropFilePath, "properties", "property", new String[] {"name", "value"}, new String[] {"json.parser.type","orgjson"});
        		}
                // install.js receives the http localhost URL and the https host-name URL built
                // from the ports chosen above.
                replaceInstallJs();

                updateReportsAppProperties();
                // The application's own server.xml connectors get both the HTTPS and HTTP ports.
                Util.updateServerXml(REPORTSSERVERFILEPATH, reportsHttpsPort, reportsHttpPort);
                // Rewrites every quoted colon followed by 3 to 5 digits, e.g. ':8443' becomes
                // ':9443' when the new port is 9443.
                Util.findAndReplaceInFile(OP_COMMON_JS,"':\\d{3,5}\'","\':"+reportsHttpsPort+"\'");
                // The IAM profile script gets the same rewrite only if the file is present.
                if(new File(IAM_COMMON_JS).exists()) {
                    Util.findAndReplaceInFile(IAM_COMMON_JS,"':\\d{3,5}\'","\':"+reportsHttpsPort+"\'");
                }
                Util.updateKeyValuePair(ZADOMAINFILEPATH,"SERVER_ALIAS_URL",getReportsUrl(true,true,false));
                
                // The copy under pclocaldfs is updated only when that file exists.
                if(Paths.get(ZADOMAINFILEPATH_PCLOCALDFS).toFile().exists()) {
                    Util.updateKeyValuePair(ZADOMAINFILEPATH_PCLOCALDFS,"SERVER_ALIAS_URL",getReportsUrl(true,true,false));
                }
                LOGGER.log(Level.INFO,"Port configuration completed.");
                String propFileName = ".." + File.separator + "conf"+ File.separator + "updateProperties.txt";
                File updateProperties = new File(propFileName);
                if (updateProperties.exists())
                {
                   // The home entry is set to the absolute form of "..", so the file points at the
                   // real install directory.
                   Util.updateKeyValuePair(propFileName, "home", new File(REPORTSAPPHOME).getCanonicalPath());
                }
                Path haPortChangeLock = Path.of(HA_PORT_CHANGE_LOCK_FILE);
                // All three conditions are needed; an existing lock is left in place, since
                // Files.createFile throws if the file is already there.
                if (isDBOrHttpPortChanged && isHAConfigured() && Files.notExists(haPortChangeLock)) {
                    LOGGER.log(Level.INFO, "[HA] creating " + HA_PORT_CHANGE_LOCK_FILE + " since db/ http port changed");
                    Files.createFile(haPortChangeLock);
                }
            }
            else
            {
                // No files are touched in this branch and the process returns normally without an
                // exit code.
                LOGGER.log(Level.INFO,
                        "---------------------------------------------------------------------------------");
                LOGGER.log(Level.INFO,
                        "| Server seems to be running. Please shutdown server and try invoking the script |");
                LOGGER.log(Level.INFO,
                        "---------------------------------------------------------------------------------");
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Exception  : " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Checks whether the HA processor entry is present in module-startstop-processors.xml.
     *
     * @return true if an HA processor entry exists, false otherwise (including parse failures)
     */
    public static boolean isHAConfigured() {
        // The HA folder is checked first, and the Persistence folder is the fallback.
        Path moduleXmlPath = Paths.get(REPORTSAPPHOME, "conf", "HA", MODULE_STARTSTOP_PROCESSORS_XML);
        if (Files.notExists(moduleXmlPath)) {
            moduleXmlPath = Paths.get(REPORTSAPPHOME, "conf", "Persistence", MODULE_STARTSTOP_PROCESSORS_XML);
        }
        if (Files.notExists(moduleXmlPath)) {
            LOGGER.log(Level.INFO, "[HA] No " + MODULE_STARTSTOP_PROCESSORS_XML + " found, treating HA as not configured");
            return false;
        }
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // DOCTYPE declarations are rejected, so such a file fails to parse and the catch below
            // returns false.
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            docFactory.setExpandEntityReferences(false);
            Document doc = docFactory.newDocumentBuilder().parse(moduleXmlPath.toFile());
            NodeList processors = doc.getDocumentElement().getElementsByTagName(MODULE_STARTSTOP_PROCESSOR_TAG);
            for (int index = 0; index < processors.getLength(); index++) {
                Element processor = (Element) processors.item(index);
                // Needs PROCESSOR_NAME exactly "HA" and a non-empty CLASSNAME; getAttribute
                // returns an empty string for a missing attribute, so an absent CLASSNAME does not
                // count.
                if (HA_PROCESSOR_NAME.equals(processor.getAttribute(PROCESSOR_NAME_ATTR)) && !processor.getAttribute(CLASSNAME_ATTR).isEmpty()) {
                    LOGGER.log(Level.INFO, "[HA] HA processor entry found :: {0}", new Object[] {processor.getAttribute(CLASSNAME_ATTR)});
                    return true;
                }
            }
            return false;
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, "[HA] Could not read " + moduleXmlPath + ", treating HA as not configured", exception);
            return false;
        }
    }

    /**
     * Controller gRPC port: stored as coldb.controller.grpc.port, overridable by args[5], written
     * into the ColDB grpc_config.json.
     */
    public static void updateGrpcPortInController(final Pattern pattern,Properties portProperties,String... args){
        final String portProperty = "coldb.controller.grpc.port";
        final Path grpcConfigPath = Paths.get("..", "ColDB", "conf", "PC", "GRPC", "grpc_config.json");
        updateGrpcPort(pattern,grpcConfigPath,portProperty,portProperties,5,args);
    }

    /**
     * Analytics gRPC port: stored as analytics.grpc.port, overridable by args[6], written into the
     * application's own grpc_config.json.
     */
    public static void updateGrpcPortInAnalytics(final Pattern pattern,Properties portProperties,String... args){
        final String portProperty = "analytics.grpc.port";
        final Path grpcConfigPath = Paths.get("..","conf", "PC", "GRPC", "grpc_config.json");
        updateGrpcPort(pattern,grpcConfigPath,portProperty,portProperties,6,args);
    }

    /**
     * Picks and saves the port through findAvailablePortAndWrite, then sets
     * grpc_servers.default.port in the JSON file; the body goes through
     * CodeBlockExecutor.runAsUnchecked because Consumer.accept cannot declare the IOException.
     */
    private static void updateGrpcPort(final Pattern pattern,final Path grpcConfigPath,final String portProperty,final Properties portProperties,final int argIdx,final String...args){
        findAvailablePortAndWrite(portProperty,argIdx,pattern,portProperties, grpcPort -> CodeBlockExecutor.runAsUnchecked(() -> {
            try (BufferedReader br = Files.newBufferedReader(grpcConfigPath)) {
                final JSONTokener jsonTokener = new JSONTokener(br);
                JSONObject grpcConfig = new JSONObject(jsonTokener);
                // The port is stored as a JSON number, not a string; a missing grpc_servers or
                // default object makes getJSONObject throw.
                grpcConfig.getJSONObject("grpc_servers").getJSONObject("default").put("port", Integer.parseInt(grpcPort));
                br.close();

                // Rewrites the file in place with 2-space indentation; the file was just read, so
                // it exists.
                Files.write(grpcConfigPath, grpcConfig.toString(2).getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING);
            }
        }),args);
    }

    /**
     * Chooses a port for one property and applies it. The source is args[argIdx] in the
     * seven-argument form when it is digits, otherwise the stored value. It is stepped to a free
     * port, saved to port.properties, then passed to portConsumer. Example: args[4] "9443" busy,
     * 9453 free gives 9453 in both the properties and the controller server.xml.
     */
    private static void findAvailablePortAndWrite(final String portProperty,final int argIdx,final Pattern pattern,final Properties portProperties,final Consumer<String> portConsumer,final String... args){
        // The length test short-circuits before args[argIdx] is read, so shorter argument arrays
        // never index out of range; a missing stored property gives null, which parseInt rejects
        // with NumberFormatException.
        String tempPort = ((args.length == 7) && (pattern.matcher(args[argIdx]).matches()))?args[argIdx]:portProperties.getProperty(portProperty);
        LOGGER.log(Level.INFO, "Already configured port: {0}, port property: {1}",new Object[]{tempPort, portProperty});
        final String finalPort = checkAndReturnValidPort(tempPort);
        portProperties.setProperty(portProperty, finalPort);
        Util.writeIntoPropertyFile(PORTPROPFILEPATH, portProperties, false);
        portConsumer.accept(finalPort);
        LOGGER.log(Level.INFO, "Selected port: {0}, port property: {1}",new Object[]{finalPort, portProperty});
    }

    /**
     * Failures, including a file with no Connector element, are logged at SEVERE and swallowed, so
     * main continues with the other files.
     */
    public static void updateControllerHttpsPort(final String port){
        try{
            LOGGER.log(Level.INFO,"Going to update controller https port.");
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(CONTROLLER_SERVER_XML_PATH);
            // Only the first Connector in document order is changed.
            Node connectorStr = doc.getElementsByTagName("Connector").item(0);
            NamedNodeMap attr = connectorStr.getAttributes();
            Node nodeAttr = attr.getNamedItem("port");
            nodeAttr.setTextContent(port);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            // The default Transformer writes the whole DOM back over the same file.
            StreamResult result = new StreamResult(new File(CONTROLLER_SERVER_XML_PATH));
            transformer.transform(source, result);
            LOGGER.log(Level.INFO,"Controller https port updated successfully. New Port -> {0}",port);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Unable to update controller https port.", e);
        }
    }
    /**
     * Rewrites each value in pdffontstyles.properties to the canonical fonts directory plus the
     * old value's file name. For example, a value ending in a.ttf becomes
     * <home>/webapps/ROOT/themes/common/fonts/a.ttf, or .../ROOT/v1/themes/... when
     * use.compression is true and static.js.version is v1.
     */
    public static void updateFontPath() {
        LOGGER.info("----------------------FONT PATH UPDATION STARTS------------------------");
        Properties fontProperties = Util.readPropertiesFile(PDF_FONT_FILE);
        Enumeration<Object> keys = fontProperties.keys();
        String value = null;
        String key = null;
        Properties properties = Util.readPropertiesFile(APPPROPFILEPATH);
        // The version segment is added only when use.compression is true; the default for a
        // missing version is an empty string.
        String staticPath = Boolean.parseBoolean(properties.getProperty("use.compression", "false")) ? separator + properties.getProperty("static.js.version", "") : "";
        while(keys.hasMoreElements()) {
            key = keys.nextElement().toString();
            try {
                // getName keeps only the last path element of the old value, so only the directory
                // changes.
                value=new File(REPORTSAPPHOME + separator+ "webapps" + separator +"ROOT" + staticPath +separator+ "themes" + separator + "common" + separator + "fonts").getCanonicalPath()+separator+new File(fontProperties.getProperty(key)).getName();
            } catch (IOException e) {
               
                e.printStackTrace();
            }
            fontProperties.setProperty(key, value);
        }
        Util.writeIntoPropertyFile(PDF_FONT_FILE, fontProperties, false);
        LOGGER.info("----------------------FONT PATH UPDATION ENDS------------------------");
    }

    /**
     * To update IAM files
     */
    public static void updateIAMProperties() throws Exception
    {
        String reportsUrl = getReportsUrl(true, true, false);
        updateIAMProperties(reportsUrl);
    }

    /**
     * To update IAM files
     *
     * @param reportsUrl
     *            {String} Reports URL
     */
    public static void updateIAMProperties(String reportsUrl) throws Exception
    {
        // To read AAA configuration file
        Map iamConfMap = Util.readConfYamlFile(IAM_OPCONF_YAML);

        // To update
        Map aaaServerMap = (Map) iamConfMap.get("aaaserver");
        // Both the aaaserver and system.configurations sections are required; if either is absent,
        // get returns null and a later put throws NullPointerException.
        Map sysConfMap = (Map) aaaServerMap.get("system.configurations");

        // ZROP Properties
        Map zropMap = (Map) iamConfMap.get("zrop");
        // A missing zrop section is created rather than treated as an error.
        if (zropMap == null)
        {
            zropMap = new HashMap();
        }
        // The templates map is rebuilt each run, so earlier template entries are replaced, not
        // merged.
        Map templateMap = new HashMap();
        zropMap.put("url", reportsUrl);
        templateMap.put("htmlfiles", new File(REPORTSAPPHOME + separator + "conf" + separator +"Accounts" + separator + "data" + separator + "system" + separator + "screen").getCanonicalPath());
        templateMap.put("i18nfiles",new File(REPORTSAPPHOME + separator + "lib" + separator + "iam" + separator +"resources").getCanonicalPath());
        zropMap.put("templates", templateMap);
        iamConfMap.put("zrop", zropMap);

        // AAAServer path.
        aaaServerMap.put("url", (reportsUrl + "/iam"));
        sysConfMap.put("contacts.server.url", (reportsUrl + "/iam"));
        sysConfMap.put("iam.server.url", (getIAMUrl(true, true, true)));

        // To write AAA configuration file
        Util.writeIntoConfYamlFile(iamConfMap, IAM_OPCONF_YAML);
    }

    /**
     * To get the IAM url based on protocol & port
     *
     * @param appendProtocol
     *            {Boolean} Whether protocol to be appended or not
     * @param isSecure
     *            {Boolean} https or http port (true if https)
     * @return String
     */
    public static String getIAMUrl(boolean appendProtocol, boolean isSecure, boolean useLocalhost)
    {
        return getReportsUrl(appendProtocol, isSecure, useLocalhost) + "/iam";

    }

    /**
     * To get the Reports url based on protocol & port
     *
     * @param appendProtocol
     *            {Boolean} Whether protocol to be appended or not
     * @param isSecure
     *            {Boolean} https or http port (true if https)
     * @return String Eg: http://203.0.113.10:8070
     */
    public static String getReportsUrl(boolean appendProtocol, boolean isSecure, boolean useLocalhost)
    {
        // Lazy fallbacks: each shared field is read from its source only while null, so values
        // already set by main take precedence over port.properties.
        if (hostName == null)
        {
            hostName = Util.getHostName();
        }
        // The scheme follows isSecure alone, not the enable.https setting.
        String tempProtocol = (isSecure) ? "https" : "http";
        Properties portProperties = Util.readPropertiesFile(ChangeHostPort.PORTPROPFILEPATH);
        if (reportsHttpsPort == null)
        {
            reportsHttpsPort = portProperties.getProperty("reports.https.port").trim();
        }
        if (reportsHttpPort == null)
        {
            reportsHttpPort = portProperties.getProperty("reports.http.port").trim();
        }
        String tempPort = (isSecure) ? reportsHttpsPort : reportsHttpPort;
        // Example: (false, true, false) with host myhost and HTTPS port 8453 gives myhost:8453.
        return ((appendProtocol) ? (tempProtocol + "://") : "") + ((useLocalhost) ? "localhost" : hostName) + ":"
                + tempPort;
    }

    /**
     * To convert app.properties files
     */
    public static void updateReportsAppProperties()
    {
        LOGGER.log(Level.INFO, "About to update file : " + APPPROPFILEPATH);
        String iamUrl = getIAMUrl(false, false, true); // For Internal URL
        String reporstUrl = getReportsUrl(false, true, true);// For Internal URL
        String reportsFullUrl = getReportsUrl(true, true, false); // For Reports
        String fullUrlWithoutProtocol = getReportsUrl(false, true, false); // For TS and CS

        try
        {
            Properties properties = Util.readPropertiesFile(ChangeHostPort.APPPROPFILEPATH);
            properties.setProperty("static.css.host", reporstUrl);
            properties.setProperty("analytics.server.url", fullUrlWithoutProtocol);
            properties.setProperty("static.js.host", reporstUrl);
            properties.setProperty("server.url", reporstUrl);
            properties.setProperty("zbi.automl.datatransfer.server.url", fullUrlWithoutProtocol);
            properties.setProperty("zbi.automl.notifydomain.server.url", fullUrlWithoutProtocol);
            properties.setProperty("cloud.internal.domain", fullUrlWithoutProtocol + "/codestudio");
            properties.setProperty("za.codestudio.analytics.url", fullUrlWithoutProtocol);
            properties.setProperty("gapp.embedgadget.url", reportsFullUrl);
            properties.setProperty("gapp.gadget.url", reportsFullUrl);
            properties.setProperty("gadgets.server.url", reportsFullUrl);
            properties.setProperty("zapp.cloud.url", reportsFullUrl + "/");
            // Absolute paths are stored so the values do not depend on the working directory.
            properties.setProperty("app.contextPath",new File(REPORTSAPPHOME+separator + "webapps" + separator + "ROOT").getCanonicalPath());
            properties.setProperty("root.webinf.path",new File(REPORTSAPPHOME+separator + "webapps" + separator + "ROOT" +separator+"WEB-INF").getCanonicalPath());
            // The IAM login server keys are written only in installer mode.
            if(isInstallShield) {
            	properties.setProperty("zdb.domain.login.iamserver.internal", iamUrl);
            	properties.setProperty("zdb.domain.login.iamserver", iamUrl);
            }
            Util.writeIntoPropertyFile(ChangeHostPort.APPPROPFILEPATH, properties, false);
            LOGGER.log(Level.INFO, "Successfully updated file : " + APPPROPFILEPATH);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while updating file : " + APPPROPFILEPATH);
            e.printStackTrace();
        }
    }

    /**
     * Probes by binding a socket on the port and closing it at once; true means the bind
     * succeeded. A negative port gives false. A port above 65535 makes the constructor throw,
     * which the catch turns into false.
     */
    public static boolean checkPortAvailability(int portNum, boolean tcp)
    {
        if (portNum < 0) {
            return false;
        }
        try
        {
            if (tcp)
            {
                ServerSocket sock = new ServerSocket(portNum);
                sock.close();
            }
            else
            {
                DatagramSocket ds = new DatagramSocket(portNum);
                ds.close();
            }
            return true;
        }
        catch (Exception ex)
        {
        }
        return false;
    }

    /**
     * Steps up by 10 until a TCP port can be bound. For example, 8080 and 8090 busy with 8100 free
     * returns "8100". Non-numeric input throws NumberFormatException.
     */
    public static String checkAndReturnValidPort(String webPort)
    {
        int portNum = Integer.parseInt(webPort);
        boolean portAvbl = false;
        // Step up by 10 until a free TCP port is found
        while (!portAvbl)
        {
            // Checked before each probe, so passing 65535 throws instead of looping forever.
            if (portNum > 65535)
            {
                throw new IllegalArgumentException("No available port found from " + webPort);
            }
            boolean tcpPortAvbl = checkPortAvailability(portNum, true);
            if (!tcpPortAvbl)
            {
                portNum = portNum + 10;
            }
            else
            {
                portAvbl = true;
            }
        }
        return "" + portNum;
    }
    /**
     * To Replace install.js files
     */
    public static void replaceInstallJs()
    {
        // The HTTP URL uses localhost and the HTTPS URL the host name, matching what main writes.
        String reportsHttpUrl = getReportsUrl(true, false, true);
        String reportsHttpsUrl = getReportsUrl(true, true, false);
        Properties properties = Util.readPropertiesFile(APPPROPFILEPATH);
        String jsStaticVersion = Boolean.parseBoolean(properties.getProperty("use.compression", "false")) ? properties.getProperty("static.js.version", "") : "";
        replaceInstallJs(reportsHttpUrl, reportsHttpsUrl, jsStaticVersion);    
    }
    
    public static void replaceInstallJs(String reportsHttpUrl, String reportsHttpsUrl) {
    	// Reads the compression settings from AppResources instead of app.properties, for callers
    	// that run inside the application.
    	String jsStaticVersion = AppResources.getBoolean("use.compression") ? AppResources.getProperty("static.js.version", "") : "";
    	replaceInstallJs(reportsHttpUrl, reportsHttpsUrl,jsStaticVersion);
    }
    public static void replaceInstallJs(String reportsHttpUrl, String reportsHttpsUrl, String jsStaticVersion) {
        PrintWriter printWriter = null;
        try
        {
            String installStr = "var reportsHttpUrl = '" + reportsHttpUrl + "';";
            installStr += "var reportsHttpsUrl = '" + reportsHttpsUrl + "';";
            installStr += "var jsStaticVersion = '" + jsStaticVersion + "';";
            printWriter = new PrintWriter(ChangeHostPort.INSTALLJS);
            printWriter.print(installStr);
            printWriter.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                printWriter.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
