/*
 * Implements the Service lifecycle callbacks that bring the reporting server up and down. create
 * resolves the server home directory, loads property files and initializes the SQL query layer,
 * the server framework, metadata, i18n, operations and domain data in a fixed order. start then
 * launches schedulers, logging, monitors, caches and NLP models, and on SAS builds also security
 * configuration, message consumers, Redis cleanup and a shutdown hook. The static isServerStarted
 * flag becomes true only as the last step of start, so other code can tell whether startup ran to
 * completion.
 */
package com.adventnet.zoho.db.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.cache.appserver.AppServerCacheUtil;
import com.adventnet.zoho.db.cache.appserver.ParamMapUtil;
import com.adventnet.zoho.db.cache.appserver.PregenerateSchedulerTask;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.exportutil.CustomExportInit;
import com.adventnet.zoho.db.exportutil.ZDBPdfFontUtil;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.qa.DBErrorLogger;
import com.adventnet.zoho.db.qa.MarketingInfo;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.qa.ZohoDBLogger;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.sqltable.LazyRefreshQueryTable;
import com.adventnet.zoho.db.util.FilesListUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.ZAOperationUtil;
import com.adventnet.zoho.za.ZAUIUtil;
import com.adventnet.zoho.za.operation.OperationUtil;
import com.adventnet.zoho.za.util.MashupImageServlet;
import com.zoho.bi.datatypeutil.GeoDataTypeDetectionClass;
import com.zoho.bi.serverframework.ServerFramework;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.erdg.ZDBERDGServercheck;
import com.zoho.reports.framework.phantomjs.PhantomServerUtil;
import com.zoho.reports.framework.phantomjs.PhantomStatusCheck;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.sfw.SFWInitializerImpl;
import com.zoho.reports.integ.RptQueryEnv;
import com.zoho.reports.integ.ShutDownHook;
import com.zoho.sas.container.AppResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBService implements Service 
{
	private static Logger logger = Logger.getLogger(ZDBService.class.getName());
	static String[][] mqGroupVsTopicObj = new String[][]
			{
				new String[]{"reports","ZCrmToReports"}
			};
	/**
	 * Set only by setServerStarted; it stays false if any step in start throws before the final
	 * call.
	 */
	private static boolean isServerStarted = false;

	@Override
	public void create(DataObject serviceDO) throws Exception 
	{
		// When server.home is a system property, it is copied into both server.dir and
		// server.home, and app.properties and configuration.properties under its conf folder are
		// read. Otherwise server.dir, if set, becomes server.home, and neither file is read.
		if(System.getProperty("server.home")!=null)
		{
			AppResources.setProperty("server.dir",System.getProperty("server.home"));
		    
			AppResources.setProperty("server.home",System.getProperty("server.home"));
			AppResources.load(null, System.getProperty("server.home")+File.separator+"conf"+File.separator+"app.properties");
			loadConfigurationProperties();
		}
		else
		{
			String serverHome = System.getProperty("server.dir");
			if(serverHome != null)
			{
				AppResources.setProperty("server.home",serverHome);
			}
		}

		if(ZDBUtil.IS_ONPREMISE_BUILD)
		{
			ZohoDBLogger.loadZohoDBLoggerProps();
		}

		ZDBGeneralUtil.initHostAddr();
		// initializeSQLAPI builds its file paths from server.dir, so it relies on the property
		// setup above.
		initializeSQLAPI();
		// With server.home set to /srv/rpt, ServerFramework reads
		// /srv/rpt/conf/sfwprops.properties and /srv/rpt/conf/sfwconfig.json.
		String confPathPrefix = ZDBGlobalSettings.get("server.home")+File.separator+"conf"+File.separator;
		
		ServerFramework.initialize(confPathPrefix + "sfwprops.properties", confPathPrefix + "sfwconfig.json", new SFWInitializerImpl());
		ZDBGeneralUtil.assignBuildVersion();
		
		ZDBMetaDataAPI.initVariables("ZohoUserDB");
		I18NAPI.initialize();
		ZDBDataAPI.initVariables();
    
		ZDBUserDefinedTypeAPI.initialize();
    
		ZDBMetaDataUtil.initialize();
		ZAOperationUtil.initialize();
		FilesListUtil.initialize();
		OperationUtil.intializeInNewTxn();
		APIFactoryProvider.getZRGeneralUtil().handleAliasUrl();

		ZDBDomainAPI.init();

		//Setting static variables in ZAUIUtil 
		ZAUIUtil.initOpVsSTMap();
	}

	@Override
	public void start() throws Exception 
	{
		GeoDataTypeDetectionClass.initialiseClass("com.adventnet.zoho.db.metadata.ZDBGeoMapRedisAPI");
		APIFactoryProvider.getZRGeneralUtil().setEARAgent();
		// Comparing the literal against the setting is case-sensitive and gives false when the
		// setting is absent.
		if("true".equals(ZDBGlobalSettings.get("zdb.marketing.signuptracking")))
		{
			MarketingInfo.startLogging();
		}
		ZDBPdfFontUtil.initialize();
		MashupImageServlet.initialize();

		if(ZDBUtil.IS_SAS_BUILD)
		{
			APIFactoryProvider.getMICSFeatureTrakerAPI().initCongig();
			APIFactoryProvider.getZRMailAPI().initTransmailPropertyReader();
		}
		logger.log(Level.INFO,"Read only prop value ZDBGeneralUtil.READONLYMODE - {0}",ZDBGeneralUtil.READONLYMODE);
		// Schedulers, logging, monitors, export setup and metadata info load only when the
		// share-info data space exists or the node runs read-only; otherwise start goes straight
		// to initialSetup.
		if(APIFactoryProvider.getPersistenceAPI().dataSpaceExists(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID) || ZDBGeneralUtil.READONLYMODE)
		{
			ZDBGlobalSettings.startScheduler();
			// PREBUILD builds skip error-table logging, general logging, slow-query monitoring and
			// the lazy refresh thread.
			if(!ZDBSecurityConstants.BUILDTYPE.equalsIgnoreCase("PREBUILD"))
			{
				if(ZDBGeneralUtil.needErrorLogTableLogging())
				{
					DBErrorLogger.startLogging();
				}
				APIFactoryProvider.getZRGeneralUtil().startLogging();
				MonitorSlowQueries.getMasterInstance().startMonitoring();
				if(ZDBUtil.IS_ONPREMISE_BUILD)
				{
					LazyRefreshQueryTable.startLazyRefreshThread();
				}
			}
			if("true".equals(AppResources.getProperty("erdg.servercheck")))
			{
				ZDBERDGServercheck.startChecking();
			}
			CustomExportInit.initCustomExport();
			String phantomServer=PhantomServerUtil.getPhantomServer();
			logger.log(Level.INFO,">>>>>>> PHANTOM SERVER :: {0}",phantomServer);
			// Status checking starts only when a phantom server is configured and this node is not
			// that server itself.
			if(phantomServer!=null && !phantomServer.isEmpty() && !PhantomServerUtil.isPhantomServer())
			{
				PhantomStatusCheck.startChecking();
			}
			// A writable node refreshes the info map, while a read-only node only initializes the
			// fetch utility.
			if(!ZDBGeneralUtil.READONLYMODE)
			{
				ZDBMetaDataFetchUtil.updateInfoMap();
			}
			else
			{
				ZDBMetaDataFetchUtil.init();
			}
		}
		APIFactoryProvider.getZRGeneralUtil().initialSetup();

		if(ZDBUtil.IS_ONPREMISE_BUILD && AppServerCacheUtil.isAppServerCacheEnabled())
		{
			// The pregenerate task is registered with the 5_Minutes schedule only when
			// PersistenceInitializer reports a cold start; the cache and param-map loads below run
			// on every start of an on-premise build with app-server caching enabled.
			if(PersistenceInitializer.isColdStart())
			{
				ZDBSchedulerUtil.addNewZROPScheduleinTxn("AppServerPregenerateTask", "com.adventnet.zoho.db.cache.appserver.PregenerateSchedulerTask", "5_Minutes");
			}
			ZDBContentCacheAPI.loadCacheIntoJVM();
			ParamMapUtil.loadParamMapIntoJVM();
			PregenerateSchedulerTask.enableOrDisablePregen();
		}
		// NLP models load on every SAS build, and elsewhere only when zdb.nlp.enabled parses as
		// true; Boolean.parseBoolean ignores case and returns false for null.
		if(ZDBUtil.IS_SAS_BUILD || Boolean.parseBoolean(AppResources.getProperty("zdb.nlp.enabled")))
		{
			APIFactoryProvider.getZRGeneralUtil().loadNLPModels();
		}
		if(ZDBUtil.IS_SAS_BUILD)
		{
			String appHome = AppResources.getProperty("server.home");
			// security-properties.xml sits directly under server home, while the other two files
			// are under conf.
			String[] securityPropFiles = new String[] {appHome + File.separator+ "security-properties.xml",
					appHome + File.separator + "conf" + File.separator + "security-common.xml",
					appHome + File.separator + "conf" + File.separator + "security-privatekey.xml"};
			APIFactoryProvider.getSecurityUtilAPI().initSecurityConfigurations(securityPropFiles);

			if("true".equals(ZDBGeneralUtil.getPropFromConfiguration("zdb.crm.kafka.enabled")))
			{
				APIFactoryProvider.getZRGeneralUtil().startMQConsumerThreads();
			}

			// Read-only nodes never start the Kafka consumer.
			if(!ZDBGeneralUtil.READONLYMODE)
			{
				APIFactoryProvider.getZRGeneralUtil().startKafkaConsumer();
			}

			if(ZDBGeneralUtil.isDevelopmentMode())
			{
				// startRedis throws when the script does not report success, which aborts start
				// before the server is marked started.
				startRedis();
			}

			// Removes every ping-time key in the GENERAL store whose name begins with this
			// server's appServerName.
			RedisAPI.deleteByPattern(RedisConstants.GENERAL, "APPSERVER_LAST_PINGTIME" + ZDBGeneralUtil.appServerName+ "*");
			Runtime.getRuntime().addShutdownHook(new DDLDMLLockShutDownHook());
		}
		setServerStarted();
	}

	/**
	 * Starts the Redis server through startRedis.sh and updates the Redis entries in the jbossdb.configuration table
	 */
	public static void startRedis() throws Exception
	{
		// The relative script name resolves against the working directory. The call blocks until
		// the script closes its standard output and error streams.
		String fileName = "startRedis.sh";

		String args[] = { "sh", fileName };
		// Merging standard error into standard output lets the single reader below drain both
		// streams.
		Process p = new ProcessBuilder(args).redirectErrorStream(true).start();  // Run the command
		// Closing the process's standard input makes any read by the script see end of input.
		p.getOutputStream().close();

		InputStreamReader is = new InputStreamReader(p.getInputStream());
		BufferedReader br  = new BufferedReader(is);

		String read   = null;
		StringBuffer sb = new StringBuffer();
		try
		{
			// Lines are joined without separators; the loop ends when the script closes its
			// output.
			while((read = br.readLine()) != null){
				sb.append(read);
			}
		}
		finally
		{
			br.close();
		}
		// On failure the exception is thrown before the configuration table is touched.
		if(!sb.toString().contains("Redis server started"))
		{
			throw new Exception("Redis server starting failed. Check redis-server.log for more details");
		}
		// Runs the named UpdateRedisIP statement against the jboss DB adapter and returns true.
		ZDBPackageAccessUtil.InvokeInsideTransaction invk = new ZDBPackageAccessUtil.InvokeInsideTransaction(){
			@Override
			public boolean executeCode(Object callBackData) throws Exception
			{		
				String sql = SQLQueryAPI.getSQLString("UpdateRedisIP");		
				SQLQueryAPI.executeUpdate(sql,SQLQueryAPI.getJbossDBAdapter());
				return true;
			}
		};		

		// The callback data is null, and executeCode ignores it.
		ZDBPackageAccessUtil.invokeInNewTransaction(invk, null);
		logger.log(Level.SEVERE,"Redis server started and added entries in jbossdb.configuration table");
	}

	public static void initializeSQLAPI() throws Exception
	{
		SQLQueryAPI.initialize(new RptQueryEnv(false));

		String prefix = AppResources.getProperty("server.dir")+"/conf";
		// SQL file lists are read from both the ZohoDB and ZohoAnalytics conf subfolders, with
		// paths joined by "/" rather than File.separator.
		SQLQueryAPI.loadListedSQLFiles(new String[] {
				prefix+"/ZohoDB/SQLFiles.txt",
				prefix+"/ZohoAnalytics/SQLFiles.txt"
		});
	}

	@Override
	public void stop() throws Exception 
	{
		// All shutdown work is delegated; destroy below does nothing.
		APIFactoryProvider.getZRGeneralUtil().shutdown();
	}

	@Override
	public void destroy() throws Exception 
	{
	}

	/**
	 * Shutdown hook that sets an expiry on this server's ping-time entry in Redis as the JVM
	 * exits.
	 */
	final class DDLDMLLockShutDownHook extends ShutDownHook{
		@Override
		public void freeResources()
		{
			// The lifetime comes from zdb.service.shutdown.appserverconstant.livetime, 31 when
			// unset; a non-numeric value makes Integer.parseInt throw NumberFormatException.
			RedisAPI.setExpire(RedisConstants.GENERAL,"APPSERVER_LAST_PINGTIME" + ZDBGeneralUtil.appServerConstant, ZDBGeneralUtil.appServerConstant,Integer.parseInt(ZDBGlobalSettings.get("zdb.service.shutdown.appserverconstant.livetime","31")));
			logger.log(Level.SEVERE,"ShutDownHook for DDLDMLLock Appserver last pinktime appserver constant expire time update {1}.Updated Time is microseconds: {0}",new Object[] {RedisAPI.currentTimeInMicroSeconds(RedisConstants.GENERAL),(Integer.parseInt(ZDBGlobalSettings.get("zdb.service.shutdown.appserverconstant.livetime","31")))});
		}
	}

	public static boolean isServerStarted()
	{
		return isServerStarted;
	}

	/**
	 * Marks the server as started
	 */
	public static void setServerStarted()
	{
		// Called once, at the end of start; nothing shown resets the flag.
		isServerStarted = true;
		logger.log(Level.INFO,"Server started variable set in ZDBService");
	}

	/**
	 * This method is used to load configuration properties
	 */
	private void loadConfigurationProperties()
	{

		try
		{
			File propsFile = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+"configuration.properties");
			Properties confProperties = new Properties();
			logger.log(Level.INFO , "Invoking configuration.properties file ");
			// A missing file leaves confProperties empty, so no system property is set.
			if(propsFile.exists())
			{
				try(FileInputStream fis = new FileInputStream(propsFile))
				{
					confProperties.load(fis);
				}
				logger.log(Level.INFO,"configuration.properties file exists ",confProperties);
			}
			// app.readonly.mode is the only key copied into the system properties.
			if(confProperties.containsKey("app.readonly.mode"))
			{
				logger.log(Level.INFO,"setting system properties by reading configuration.properties file ");
				System.setProperty("app.readonly.mode", confProperties.getProperty("app.readonly.mode"));
			}
		}
		catch(Exception ex)
		{
			// Every failure is logged at INFO and swallowed, so create carries on without the
			// read-only setting.
			logger.log(Level.INFO,"Exception in loading Configuration.properties file",ex);
		}
	}

}
