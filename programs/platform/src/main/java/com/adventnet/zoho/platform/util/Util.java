/*
 * Static helpers shared across the platform: string and stream utilities, SHA-256 hex hashing,
 * HTTP calls through the HTTPClient library, scheduling of system tasks, and persistence queries
 * against application and user tables. Creator record writes follow one pattern:
 * getZohoCreatorClient builds a client from a ticket-derived auth token, the record is added, and
 * deleteAuthtoken runs in a finally block. Demo account lookups share two unmodifiable static
 * collections that initDemoZUIDs builds once under the class lock. getDemoAccount also rotates a
 * static index through the configured demo names. Several settings are read from system properties
 * once, when the class loads.
 */
package com.adventnet.zoho.platform.util;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.AppScriptUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.wel.util.WorkEngineUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.IAMProxy;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.client.api.ZohoClient;
import com.zoho.client.api.ZohoCreatorClient;
import com.zoho.client.api.ZohoError;
import com.zoho.creator.file.CreatorFileAPI;
import com.zoho.creator.scheduler.system.SystemScheduler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Util
{
    /**
     * Scope name that getUniqueCanvasURL passes to AppCreatorUtil.getPersistence for its
     * APPLICATION_INFO lookup.
     */
    public static final String             PUBLIC_SCOPE               = "Public";

    /**
     * Read once at class load and defaulting to "zohospace". It is the sender in addMessage when
     * none is given, the account name for Creator clients, and the owner whose ZUID selects the
     * persistence in updateFileForRecord.
     */
    public static final String             ZOHOSPACE_ACCOUNTNAME      = System.getProperty("ZOHOSPACE_ACCOUNTNAME", "zohospace");
    public static final String             APIKEY                     = System.getProperty("APIKEY", WorkEngineUtil.APIKEY);
    public static final String             BLANK_APPNAME              = System.getProperty("BLANK_APPNAME", "blankapp");
    /**
     * Task class used by the first scheduleTask overload, and by the second overload when its
     * taskClass argument is null.
     */
    public static final String             DEFAULT_TASK_CLASSNAME     = "com.adventnet.zoho.platform.tasks.SyncAppInfoTask";

    /**
     * Parsed once at class load from the is.zuid property; Boolean.valueOf yields true only for
     * "true" in any letter case, and false for anything else.
     */
    public static boolean                  isZUID                     = Boolean.valueOf(System.getProperty("is.zuid", "false"));
    public static boolean                  isProduction               = false;

    private static final Logger            LOGGER                     = Logger.getLogger(Util.class.getName());
    

    /**
     * Returns the empty string without reading either argument; getZohoCreatorClient hands this
     * result to ZohoClient as the auth token.
     */
    public static String getAuthtokenFromTicket(String sharedByDisp,String ticket)
    {
        return "";
    }

    public static void deleteAuthtoken(String authtoken)
    {
        try
        {
           
            IAMProxy proxy = IAMProxy.getInstance();
            // The token goes to the IAM server's delete endpoint as the AUTHTOKEN query parameter
            // of a GET request.
            String authurl = proxy.getIAMServerURL() + "/apiauthtoken/delete";
                authurl = authurl + "?AUTHTOKEN=" + authtoken;
                Properties props = AppScriptUtil.getContent(authurl, "GET");
                String status = props.getProperty("RESULT");
        }
        catch (Exception ex)
        {
            // Failures are logged, not thrown, so callers that run this in a finally block keep
            // the exception from their own try block instead of having it replaced.
            LOGGER.log(Level.SEVERE, "Exception", ex);
        }
    }


    /**
     * Builds the client from the token that getAuthtokenFromTicket returns and the
     * ZOHOSPACE_ACCOUNTNAME account; callers delete the token through zc.getAuthtoken() once they
     * are done with the client.
     */
    public static ZohoCreatorClient getZohoCreatorClient(String sharedByDisp,String ticket)throws ZohoError
    {
        String authToken = getAuthtokenFromTicket(sharedByDisp, ticket);
        return (ZohoCreatorClient) (Object) ZohoClient.getClient(5, ZOHOSPACE_ACCOUNTNAME, authToken);
    }

    public static String getEncrypted(String key)
    {
        try
        {
            // The digest is taken over key.getBytes(), which uses the platform default charset, so
            // the same key can hash differently on hosts with different default encodings.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(key.getBytes());
            byte[] digest = md.digest();
            StringBuffer sbf = new StringBuffer();
            int b;
            for (int i = 0; i < digest.length; i++)
            {
                b = digest[i];
                // Masking with 0xff turns the signed byte into 0 to 255 before it is converted to
                // hex, so negative bytes do not produce a long "ffffff.." prefix.
                sbf.append(Integer.toHexString(b & 0xff));
            }
            return sbf.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            LOGGER.log(Level.SEVERE, "NoSuchAlgorithmException", e);
        }
        // Reached only when the runtime has no SHA-256 provider; callers then get null instead of
        // a hash.
        return null;
    }

    /**
     * Chooses the separator by whether a "?" is already present, e.g. ("/a", "x=1") gives
     * "/a?x=1", and ("/a?x=1", "y=2") gives "/a?x=1&y=2". The parameter text is appended exactly
     * as given.
     */
    public static String addParameter(String url, String paramWithValue)
    {
        if (url.indexOf("?") == -1)
        {
            url = url + "?" + paramWithValue;
        }
        else
        {
            url = url + "&" + paramWithValue;
        }
        return url;
    }

    /**
     * Reads the whole file into memory and returns a stream over that copy, so the file handle is
     * closed before the caller reads anything. Large files cost their full size in heap.
     */
    public static InputStream getFileAsStream(File file) throws IOException
    {
        FileInputStream fis = null;
        ByteArrayOutputStream os = null;
        ByteArrayInputStream bis = null;
        try
        {
            fis = new FileInputStream(file);
            os = new ByteArrayOutputStream();
            int BUF_LEN = 1024;
            byte bytes[] = new byte[BUF_LEN];
            int c = 0;
            while ((c = fis.read(bytes, 0, BUF_LEN)) != -1)
            {
                os.write(bytes, 0, c);
            }
            bis = new ByteArrayInputStream(os.toByteArray());
        }
        finally
        {
            // Both streams are closed on success and on a read failure; an IOException from
            // reading or closing propagates to the caller.
            if (os != null)
            {
                os.close();
            }
            if (fis != null)
            {
                fis.close();
            }
        }
        return bis;
    }
    
    /**
     * Adds one schedule input per map entry. Keys must be Strings because of the cast, and the
     * SQL-like type is chosen from the value's class.
     */
    private static void populateDefaultTaskInput(SystemScheduler zcSystemSchedule, HashMap map)throws Exception
    {
        if(map!=null)
        {
            Set set = map.keySet(); 
            Iterator iter = set.iterator();
            while(iter.hasNext())
            {
                String name = (String)iter.next();
                Object value = map.get(name); 
                // Any non-String, non-Boolean value is sent as BIGINT, e.g. {"count": 5} becomes
                // ("count", "BIGINT", "5"); every value is passed on as String.valueOf(value).
                String type = "BIGINT";
                if(value instanceof String)
                {
                    type = "CHAR";
                }
                else if(value instanceof Boolean)
                {
                    type = "BOOLEAN";
                }
                // Entries whose value is null are skipped entirely, so no input is registered for
                // that key.
                if(!(value==null))
                {
                  zcSystemSchedule.addScheduleInput(name,type,String.valueOf(value));
                }
            }
        }
    }

    /**
     * Schedules the default task class at execTime and returns the id from SystemScheduler.create.
     * schedulename is only logged, and map may be null, which adds no inputs.
     */
    public static Long scheduleTask(String schedulename,String workflowname,HashMap map,Long execTime)throws Exception
    {
        LOGGER.log(Level.FINE, "User task scheduled\t\nschedulename\t"+schedulename+"\nworkflow\t"+workflowname);
        
        SystemScheduler zcSystemSchedule = SystemScheduler.getInstance();
        populateDefaultTaskInput(zcSystemSchedule, map);
        
        LOGGER.log(Level.FINE, "########################Scheduling the workflow");
        
        return zcSystemSchedule.create(workflowname, DEFAULT_TASK_CLASSNAME, execTime);
    }
    
    /**
     * Unlike the other overload, map must not be null here: populateDefaultTaskInput tolerates
     * null, but the map.get("OPERATION") call below does not.
     */
    public static  void scheduleTask(String scheduleName,String taskName,String taskClass,Long time,HashMap map)throws Exception{
        
        if(taskClass==null)
            taskClass=DEFAULT_TASK_CLASSNAME;
        
        LOGGER.log(Level.FINE, "User task scheduled\t\nschedulename\t"+scheduleName+"\nworkflow\t"+taskName);
                
        // A null time or the sentinel -1 means run as soon as possible, scheduled 2000 ms from
        // now.
        if (time==null || time==-1L){//wait for 2 sec before starting the task
            time=System.currentTimeMillis()+2000L;
        }
        SystemScheduler zcSystemSchedule = SystemScheduler.getInstance();
        populateDefaultTaskInput(zcSystemSchedule, map);
        // The OPERATION value must be a String for the cast; only the two listed operations get
        // the longer transaction timeout of 1800 on this scheduler instance.
        if(map.get("OPERATION")!=null){
            String operationName = (String)map.get("OPERATION");
            if (operationName.equals("PUBLISH_APP") || operationName.equals("PRIVATE_CLONE_APP") ){//no i18n
                zcSystemSchedule.setTxnTimeOut(1800);
            }
        }
        zcSystemSchedule.create(taskName, taskClass, time);
    }
    
    /**
     * Performs a GET or POST on urlStr under the given HTTPClient context and returns the response
     * body stream. The caller must close that stream.
     */
    public static InputStream getContent(String urlStr, String method, NVPair[] params,String context) throws Exception
    {
        // parameter values may hold credentials, so only the URL is logged
        LOGGER.log(Level.FINE, "URL "+urlStr);
        URL url = new URL(urlStr);
        HTTPConnection con = new HTTPConnection(url);
        con.setContext(context);
        HTTPResponse response = null;
        // Any method other than "POST" (ignoring case), including null, becomes a GET, and params
        // are then not sent at all.
        if(method != null && method.equalsIgnoreCase("POST"))
        {
            // url.getFile() is the path plus any query string, so query parameters in urlStr are
            // kept for both methods.
            response = con.Post(url.getFile(),params);
        }
        else
        {
            response = con.Get(url.getFile());
        }
        LOGGER.log(Level.FINE, "Response statusCode :: "+response.getStatusCode());
        // Any status of 400 or above yields null instead of an exception, so callers must check
        // for null.
        if(response.getStatusCode()>= 400)
        {
            return null;
        }
        return response.getInputStream();
    }
    

    /**
     * Logs in at the IAM server and returns the TICKET property of the reply, or null when the
     * request fails with a 4xx or 5xx status or the reply has no TICKET.
     */
    public static String getTicket(String loginName, String password, String serviceName) throws Exception
    {
        String url = IAMProxy.getIAMServerURL() + "/login";
        if (serviceName == null)
        {
            // A null serviceName falls back to the ZOHO_SERVICE_NAME system property, itself
            // defaulting to "ZohoCreator".
            serviceName = System.getProperty("ZOHO_SERVICE_NAME", "ZohoCreator");
        }
        NVPair[] params = new NVPair[4];
        params[0] = new NVPair("LOGIN_ID", loginName);
        params[1] = new NVPair("PASSWORD", password);
        params[2] = new NVPair("SERVICE_NAME", serviceName);
        params[3] = new NVPair("FROM_AGENT", "true");
         // The context string combines the credentials with the current time, which gives each
         // login call its own HTTPClient context.
         InputStream is = Util.getContent(url,"POST",params,loginName+password+serviceName+System.currentTimeMillis());
         if(is == null)
         {
             return null;
         }
        Properties props = new Properties();
        try
        {
            // The body is parsed as java.util.Properties key=value lines; the stream is closed
            // even if parsing fails.
            props.load(is);
        }
        finally
        {
            is.close();
        }
        return (String) props.get("TICKET");
    }

    /**
     * Adds a record to the Compose form of the "messages" application through the Creator API.
     * When from is null, it defaults to ZOHOSPACE_ACCOUNTNAME, which is also used as sharedByDisp
     * when the client is built.
     */
    public static void addMessage(String ticket, String from, String to, String subject, String message) throws Exception
    {
        try
        {
            if(from == null)
            {
                from = ZOHOSPACE_ACCOUNTNAME;
            }
            HashMap values = new HashMap();
            values.put("From_Field",from);
            values.put("To_Field",to);
            values.put("Subject_Field",subject);
            // Only the message body is URL-encoded; the sender, recipient and subject go into the
            // record as given.
            values.put("Message_Field",URLEncoder.encode(message));
            // The client's auth token is deleted once the record is added or the call fails, so the client
            // cannot be reused afterwards.
            ZohoCreatorClient zc = getZohoCreatorClient(from,ticket);
            try
            {
                zc.setMethod("POST");
                String result = zc.addRecord("messages", "Compose", values);
                LOGGER.log(Level.FINE, "addMessage Result " + result);
            }
            finally
            {
                deleteAuthtoken(zc.getAuthtoken());
            }
        }
        catch (ZohoError ze)
        {
            // ZohoError is caught first so that its error messages are logged. Every other
            // Exception is logged by the next catch, so no Exception leaves this method despite
            // its throws clause.
            LOGGER.log(Level.SEVERE, "Error occured while addMessaging : " + ze.getErrorMessages());
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error occured while addMessaging : " + e);
        }
    }

    /**
     * Replaces every occurrence of find from left to right without re-scanning inserted text. For
     * example, ("a-b-c", "-", "+") builds "a+" and then "a+b+" while str shrinks to "c", and the
     * final append gives "a+b+c".
     */
    public static String findReplace(String str, String find, String replace)
    {
        String des = new String();
        while (str.indexOf(find) != -1)
        {
            des = des + str.substring(0, str.indexOf(find));
            des = des + replace;
            str = str.substring(str.indexOf(find) + find.length());
        }
        des = des + str;

        return des;
    }

    /**
     * Joins the elements' toString values with separator. For example, ["x", "y"] with "," first
     * becomes "x,y," and the trailing separator is then cut to give "x,y"; an empty list gives "".
     */
    public static String getListAsString(List list,String separator)
    {
        String listAsString = "";
        int size = list.size();
        if(size>0)   
        {
            for(int i=0;i<size;i++)
            {
                listAsString = listAsString + list.get(i) + separator;
            }
            listAsString = listAsString.substring(0,listAsString.length() - separator.length());
        }
        return listAsString;
    }

    /**
     * Reads the stream to its end and decodes the bytes with the platform default charset. The
     * stream is left open for the caller to close.
     */
    public static String getString(InputStream is) throws IOException
    {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        int BUF_LEN = 1024;
        byte bytes[] = new byte[BUF_LEN];
        int c = 0;
        while ((c = is.read(bytes, 0, BUF_LEN)) != -1)
        {
            content.write(bytes, 0, c);
        }
        return content.toString();
    }

    /**
     * An empty input returns the shared immutable empty list instead of a one-element list holding
     * "". Otherwise the result is a fixed-size list backed by split's array.
     */
    public static List<String> getStringAsList(String listAsString,String regex)
    {
        if(listAsString.length() == 0)
        {
            return Collections.EMPTY_LIST;
        }
        // String.split drops trailing empty strings, e.g. "a,b,," with "," gives [a, b].
        return Arrays.asList(listAsString.split(regex));
    }

    public static String getScreenName(Long zuid)
    {
        
        return AppCreatorUtil.getScreenNameFromZuid(zuid);
    }

    public static long getZUID(String screenName)
    {
        return AppCreatorUtil.getZuidFromScreenName(screenName);
    }

    /**
     * Index into demoAccounts of the name that getDemoAccount hands out next. It is advanced
     * modulo the list size, so it wraps back to 0 after the last name.
     */
    private static int currentDemoIndex = 0;
    /**
     * This list and demoAccountsMap are null until the first demo lookup; initDemoZUIDs sets both
     * once, and they are never replaced.
     */
    private static List<Long> allDemoAccountUserIds = null;
    private static Map<String, Long> demoAccountsMap = null;

    /**
     * Names rotated by getDemoAccount. Each must also appear in ALL_DEMO_ACC_NAMES_ARR, because
     * getDemoZUID resolves names only from the users loaded for that array.
     */
    private static List<String> demoAccounts = DataModelConstants.DEMO_ACC_NAMES;
    
    public static String[] getAllDemoAccounts(){
        return DataModelConstants.ALL_DEMO_ACC_NAMES_ARR;
    }
    
    
    /**
     * Round-robin over demoAccounts: with three names, successive calls resolve indexes 0, 1, 2
     * and then 0 again.
     */
    public static Long getDemoAccount()throws Exception{
        Long demoAccount = getDemoZUID(demoAccounts.get(currentDemoIndex));
        currentDemoIndex = (currentDemoIndex+1)%demoAccounts.size();
        return demoAccount;
    }
    
    /**
     * Loads the CreatorUser records for every demo account name once and stores login-name-to-ZUID
     * pairs plus the list of ZUIDs. Being synchronized, concurrent first calls build the
     * collections only once.
     */
    private static synchronized void initDemoZUIDs() throws Exception {
    	
    	// The check is on demoAccountsMap, which is assigned last, so the ZUID list is already set
    	// whenever the map is seen as non-null.
    	if(demoAccountsMap==null){
    		Map<String, Long> accountsMap = new HashMap<String, Long>();
    		List<Long> userIds = new ArrayList<Long>();
        	List<CreatorUser> usersList = CreatorUser.getUsers(Util.getAllDemoAccounts());
    		for (int i = 0; i < usersList.size(); i++) {
    			CreatorUser user = usersList.get(i);
    			String screenName = user.getLoginName();
    			accountsMap.put(screenName, user.getZUID());
    			userIds.add(user.getZUID());
    		}
    		// Both collections are unmodifiable, so callers cannot change the shared demo data
    		// they read.
    		allDemoAccountUserIds = Collections.unmodifiableList(userIds);
    		demoAccountsMap = Collections.unmodifiableMap(accountsMap);
    	}
	}
    
    /**
     * accName must be a login name returned for the demo accounts; otherwise the map yields null,
     * which cannot be unboxed to the long return value.
     */
    public static long getDemoZUID(String accName) throws Exception {
    	initDemoZUIDs();
    	return demoAccountsMap.get(accName);
	}
    
    /**
     * Membership is tested against the ZUIDs collected in initDemoZUIDs; a null userzuid is simply
     * looked up like any other value.
     */
    public static boolean isDemoAccount(Long userzuid) throws Exception {
    	initDemoZUIDs();
    	return allDemoAccountUserIds.contains(userzuid);
	}
    
    /**
     * Accepts either a numeric ZUID or a screen name. Any failure, including the lookup or
     * initialization throwing, is logged and reported as false.
     */
    public static boolean isDemoAccount(String username){
        try{
        	Long userzuid = null;
        	try {
				// Text that parses as a long is taken as a ZUID; anything else is resolved as a
				// screen name through getZUID.
				userzuid = Long.parseLong(username);
			} catch (NumberFormatException nfe) {
				userzuid = getZUID(username);
			}
            return isDemoAccount(userzuid);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in isDemoAccount :: ",e);
            return false;
        }
    }
   
    /**
     * The auth token is deleted after addRecord, whether it returns or throws.
     */
    public static void addEntryInApp(String ticket, String appName, String formName, HashMap values,String sharedByDisp) throws Exception
    {
        // The client is created before the try, so if creation throws there is no token to delete
        // and the exception propagates.
        ZohoCreatorClient zc = getZohoCreatorClient(sharedByDisp,ticket);
        try
        {
            zc.setMethod("POST");
            zc.addRecord(appName, formName, values);
        }
        finally
        {
            deleteAuthtoken(zc.getAuthtoken());
        }
    }
    
    /**
     * Uploads fileObj to Creator file storage and writes the stored path into the file field of
     * the record whose ForumTopicId column equals forumID. The form and field are found through
     * the named application's layout metadata.
     */
    public static void updateFileForRecord(String appName,String formLinkName,String fieldLinkName,Long forumID,String filePath,File fileObj) throws Exception
    {
        String ownername  = ZOHOSPACE_ACCOUNTNAME;
        // Without an explicit path, a time-prefixed name is generated, e.g. time 1000 and file
        // "doc.pdf" give "1000_doc.pdf".
        if (filePath == null && fileObj != null){
            filePath = System.currentTimeMillis() + "_" + fileObj.getName();
        }
        // Nothing is uploaded or updated when fileObj is null or does not exist on disk.
        if (fileObj != null && fileObj.exists() ){
            // The persistence used for both queries below belongs to the ZOHOSPACE_ACCOUNTNAME
            // account, not to the caller.
            String zuid = AppCreatorUtil.getZuidFromScreenName(ownername).toString();
            InputStream is = new FileInputStream(fileObj);
            
            // A failed upload is logged and rethrown, so the column update below does not run.
            try
            {
                // The file is stored under a leading "/" plus filePath, while the record's column
                // later receives filePath without that slash.
                CreatorFileAPI.getInstance().addFile("/" + filePath, is);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Exception", ex);
                throw ex;
            }
            finally{
                            if(is!= null){
                                is.close();
                            }
                        }
            
            // Joins WebApplication through Tab_Layout and Page_Component to Form and its
            // Form_Component rows, following LAYOUT_ID, PAGE_ID, and component id to FORM_ID.
            SelectQuery sq = new SelectQueryImpl(new Table("WebApplication"));
            sq.addSelectColumn(new Column(null, "*"));  
            Criteria joinCriteria1 = new Criteria(new Column("WebApplication", "LAYOUT_ID"), new Column("Tab_Layout", "LAYOUT_ID"),0);
            Join join1 = new Join("WebApplication", "Tab_Layout", joinCriteria1,2);
            sq.addJoin(join1);
            Criteria joinCriteria2 = new Criteria(new Column("Tab_Layout", "PAGE_ID"), new Column("Page_Component", "PAGE_ID"),0);
            Join join2 = new Join("Tab_Layout", "Page_Component", joinCriteria2,2);
            sq.addJoin(join2);
            Criteria joinCriteria3 = new Criteria(new Column("Page_Component", "PAGE_COMPONENT_ID"), new Column("Form", "FORM_ID"),0);
            Join join3 = new Join("Page_Component", "Form", joinCriteria3,2);
            sq.addJoin(join3);
            Criteria joinCriteria4 = new Criteria(new Column("Form", "FORM_ID"), new Column("Form_Component", "FORM_ID"),0);
            Join join4 = new Join("Form", "Form_Component", joinCriteria4,2);
            sq.addJoin(join4);
            Criteria cri = new Criteria(new Column("WebApplication", "APPLICATION_NAME"), appName,0);
            cri = cri.and(new Criteria(new Column("Page_Component", "COMPONENT_NAME"), formLinkName, 0));
            Criteria fieldLinkNameCri = new Criteria(new Column("Form_Component", "LABEL_NAME"), fieldLinkName,0);
            Criteria forumIdCri = new Criteria(new Column("Form_Component", "LABEL_NAME"), "ForumTopicId",0);
            // The field filter matches either the target file field or the ForumTopicId field, so
            // one query brings back both component rows needed below.
            cri = cri.and(fieldLinkNameCri.or(forumIdCri));
            
            sq.setCriteria(cri);
            Persistence pers = AppCreatorUtil.getPersistence(zuid);
            DataObject dobj = pers.get(sq);
            // A null Form row means the application or form name matched nothing, and the method
            // returns without updating.
            Row row = dobj.getRow("Form");
          String generatedTableName=null;
          if(row != null)
          {
                // Picks the target field's component row out of the combined result using its own
                // label criterion.
                Row fcRow = dobj.getRow("Form_Component",fieldLinkNameCri);
                int fieldCompType = (Integer)fcRow.get("COMPONENT_TYPE");
                generatedTableName = (String)row.get("TABLE_NAME");
                String genTabFileColumnName = (String)fcRow.get("COLUMN_NAME");
                // 18 is the file upload component type
                if(fieldCompType == 18)
                {
                    Row forumRow = dobj.getRow("Form_Component",forumIdCri);
                    String forumColumnName = (String)forumRow.get("COLUMN_NAME");
                    SelectQuery genTabSQ = new SelectQueryImpl(new Table(generatedTableName));
                    genTabSQ.addSelectColumn(new Column(null, "*"));  
                    // Selects rows of the form's generated table whose ForumTopicId column equals
                    // forumID. Only the first row returned by getRow is updated.
                    Criteria genTabCri = new Criteria(new Column(generatedTableName, forumColumnName), forumID,0);
                    genTabSQ.setCriteria(genTabCri);
                    DataObject genTabDO = pers.get(genTabSQ);
                    Row genTabRow = genTabDO.getRow(generatedTableName);
                    // The stored path is set on that row and written back through updateRow and
                    // then pers.update.
                    genTabRow.set(genTabFileColumnName,filePath);
                    genTabDO.updateRow(genTabRow);
                    pers.update(genTabDO);
                }
            }
        }
    }
    
    /**
     * Builds a lowercase string from the current time in base 26, least significant digit first,
     * and retries while APPLICATION_INFO already has that CANVAS_URL.
     */
    public static String getUniqueCanvasURL(){
        String url = "";
        try{
            Long current_time = System.currentTimeMillis();
            do{
                // Each step maps the remainder 0 to 25 onto 'a' to 'z'. For example, 27 gives 27 %
                // 26 = 1, so "b", then 27 / 26 = 1 gives another "b", and the loop stops at 0 with
                // "bb".
                long remainder = (current_time%26);
                url = (url+(char)(remainder+97)); 
                current_time = (current_time/26);
                
            }while(current_time>0); 
            SelectQuery selectqry = new SelectQueryImpl(new Table("APPLICATION_INFO"));
            selectqry.addSelectColumn(new Column(null, "*"));
            Criteria criteria = new Criteria(new Column("APPLICATION_INFO","CANVAS_URL") ,url,0);
            selectqry.setCriteria(criteria);
            Persistence pers = AppCreatorUtil.getPersistence(Util.PUBLIC_SCOPE);
            DataObject dobj = pers.get(selectqry);
            // On a collision the method calls itself and rebuilds the string from a fresh time
            // reading; only the final attempt's string is returned.
            if(dobj.size("APPLICATION_INFO")>0){
                url = getUniqueCanvasURL();
            }
            
        }catch(Exception ex){
            // On any failure, the string built so far is returned without the uniqueness check, or
            // "" if the failure came before the loop.
            LOGGER.log(Level.SEVERE,"Error while generating unique canvas url :::: ", ex);
        }
        
        return url;
    }
    
    /**
     * Returns true only when the cached persistence holds no USER_PROPERTY row named "Terms and
     * Conditions" for this ZUID. Any stored row, whatever its value, hides the strip.
     */
    public static boolean showTCStrip(long zuid) throws Exception{
        boolean showTCstrip=false;
        SelectQuery termsQuery = new SelectQueryImpl(new Table("USER_PROPERTY"));
        
        termsQuery.addSelectColumn(new Column(null, "*"));
        Criteria termsCrit = new Criteria(new Column("USER_PROPERTY","PROP_NAME") ,"Terms and Conditions",0);
        termsCrit = termsCrit.and(new Criteria(new Column("USER_PROPERTY","ZUID") ,zuid,0));
        
        termsQuery.setCriteria(termsCrit);
        DataObject termsDO = AppCreatorUtil.getCachedPer().get(termsQuery);            
        Row termsUserPropRow = termsDO.getRow("USER_PROPERTY");
        if(termsUserPropRow == null){
            showTCstrip =true;
        }                
        return showTCstrip;
    }
    
    /**
     * Builds a new map on every call, so callers may modify it without affecting other callers.
     */
    public static HashMap getCountryList(){

    HashMap<String, String> countryList=new HashMap<String,String>();


        // Keys are two-letter lowercase country codes and values are display names; since keys are
        // unique, each put adds one entry.
        countryList.put("af", "Afghanistan");
        countryList.put("ax", "Aland Islands");
        countryList.put("al", "Albania");
        countryList.put("dz", "Algeria");
        countryList.put("as", "American Samoa");
        countryList.put("ad", "Andorra");
        countryList.put("ao", "Angola");
        countryList.put("ai", "Anguilla");
        countryList.put("aq", "Antarctica");
        countryList.put("ag", "Antigua And Barbuda");
        countryList.put("ar", "Argentina");
        countryList.put("am", "Armenia");
        countryList.put("aw", "Aruba");
        countryList.put("au", "Australia");
        countryList.put("at", "Austria");
        countryList.put("az", "Azerbaijan");
        countryList.put("bs", "Bahamas");
        countryList.put("bh", "Bahrain");
        countryList.put("bd", "Bangladesh");
        countryList.put("bb", "Barbados");
        countryList.put("by", "Belarus");
        countryList.put("be", "Belgium");
        countryList.put("bz", "Belize");
        countryList.put("bj", "Benin");
        countryList.put("bm", "Bermuda");
        countryList.put("bt", "Bhutan");
        countryList.put("bo", "Bolivia");
        countryList.put("ba", "Bosnia And Herzegovina");
        countryList.put("bw", "Botswana");
        countryList.put("bv", "Bouvet Island");
        countryList.put("br", "Brazil");
        countryList.put("io", "British Indian Ocean Territory");
        countryList.put("bn", "Brunei Darussalam");
        countryList.put("bg", "Bulgaria");
        countryList.put("bf", "Burkina Faso");
        countryList.put("bi", "Burundi");
        countryList.put("kh", "Cambodia");
        countryList.put("cm", "Cameroon");
        countryList.put("ca", "Canada");
        countryList.put("cv", "Cape Verde");
        countryList.put("ky", "Cayman Islands");
        countryList.put("cf", "Central african republic");
        countryList.put("td", "Chad");
        countryList.put("cl", "Chile");
        countryList.put("cn", "China");
        countryList.put("cx", "Christmas island");
        countryList.put("cc", "Cocos (keeling) Islands");
        countryList.put("co", "Colombia");
        countryList.put("km", "Comoros");
        countryList.put("cg", "Congo");
        countryList.put("cd", "The Democratic Republic Of Congo");
        countryList.put("ck", "Cook Islands");
        countryList.put("cr", "Costa Rica");
        countryList.put("ci", "Cote D'ivoire");
        countryList.put("hr", "Croatia");
        countryList.put("cu", "Cuba");
        countryList.put("cy", "Cyprus");
        countryList.put("cz", "Czech Republic");
        countryList.put("dk", "Denmark");
        countryList.put("dj", "Djibouti");
        countryList.put("dm", "Dominica");
        countryList.put("do", "Dominican Republic");
        countryList.put("ec", "Ecuador");
        countryList.put("eg", "Egypt");
        countryList.put("sv", "El Salvador");
        countryList.put("gq", "Equatorial Guinea");
        countryList.put("er", "Eritrea");
        countryList.put("ee", "Estonia");
        countryList.put("et", "Ethiopia");
        countryList.put("fk", "Falkland Islands (malvinas)");
        countryList.put("fo", "Faroe Islands");
        countryList.put("fj", "Fiji");
        countryList.put("fi", "Finland");
        countryList.put("fr", "France");
        countryList.put("gf", "French Guiana");
        countryList.put("pf", "French Polynesia");
        countryList.put("tf", "French Southern Territories");
        countryList.put("ga", "Gabon");
        countryList.put("gm", "Gambia");
        countryList.put("ge", "Georgia");
        countryList.put("de", "Germany");
        countryList.put("gh", "Ghana");
        countryList.put("gi", "Gibraltar");
        countryList.put("gr", "Greece");
        countryList.put("gl", "Greenland");
        countryList.put("gd", "Grenada");
        countryList.put("gp", "Guadeloupe");
        countryList.put("gu", "Guam");
        countryList.put("gt", "Guatemala");
        countryList.put("gg", "Guernsey");
        countryList.put("gn", "Guinea");
        countryList.put("gw", "Guinea-bissau");
        countryList.put("gy", "Guyana");
        countryList.put("ht", "Haiti");
        countryList.put("hm", "Heard Island And Mcdonald Islands");
        countryList.put("va", "Holy See (vatican City State)");
        countryList.put("hn", "Honduras");
        countryList.put("hk", "Hong Kong");
        countryList.put("hu", "Hungary");
        countryList.put("is", "Iceland");
        countryList.put("in", "India");
        countryList.put("id", "Indonesia");
        countryList.put("ir", "Iran");
        countryList.put("iq", "Iraq");
        countryList.put("ie", "Ireland");
        countryList.put("im", "Isle Of Man");
        countryList.put("il", "Israel");
        countryList.put("it", "Italy");
        countryList.put("jm", "Jamaica");
        countryList.put("jp", "Japan");
        countryList.put("je", "Jersey");
        countryList.put("jo", "Jordan");
        countryList.put("kz", "Kazakhstan");
        countryList.put("ke", "Kenya");
        countryList.put("ki", "Kiribati");
        countryList.put("kp", "North Korea");
        countryList.put("kr", "South Korea");
        countryList.put("kw", "Kuwait");
        countryList.put("kg", "Kyrgyzstan");
        countryList.put("la", "Lao People's Democratic Republic");
        countryList.put("lv", "Latvia");
        countryList.put("lb", "Lebanon");
        countryList.put("ls", "Lesotho");
        countryList.put("lr", "Liberia");
        countryList.put("ly", "Libyan Arab Jamahiriya");
        countryList.put("li", "Liechtenstein");
        countryList.put("lt", "Lithuania");
        countryList.put("lu", "Luxembourg");
        countryList.put("mo", "Macao");
        countryList.put("mk", "Macedonia");
        countryList.put("mg", "Madagascar");
        countryList.put("mw", "Malawi");
        countryList.put("my", "Malaysia");
        countryList.put("mv", "Maldives");
        countryList.put("ml", "Mali");
        countryList.put("mt", "Malta");
        countryList.put("mh", "Marshall Islands");
        countryList.put("mq", "Martinique");
        countryList.put("mr", "Mauritania");
        countryList.put("mu", "Mauritius");
        countryList.put("yt", "Mayotte");
        countryList.put("mx", "Mexico");
        countryList.put("fm", "Micronesia");
        countryList.put("md", "Moldova");
        countryList.put("mc", "Monaco");
        countryList.put("mn", "Mongolia");
        countryList.put("me", "Montenegro");
        countryList.put("ms", "Montserrat");
        countryList.put("ma", "Morocco");
        countryList.put("mz", "Mozambique");
        countryList.put("mm", "Myanmar");
        countryList.put("na", "Namibia");
        countryList.put("nr", "Nauru");
        countryList.put("np", "Nepal");
        countryList.put("nl", "Netherlands");
        countryList.put("an", "Netherlands Antilles");
        countryList.put("nc", "New Caledonia");
        countryList.put("nz", "New Zealand");
        countryList.put("ni", "Nicaragua");
        countryList.put("ne", "Niger");
        countryList.put("ng", "Nigeria");
        countryList.put("nu", "Niue");
        countryList.put("nf", "Norfolk Island");
        countryList.put("mp", "Northern Mariana Islands");
        countryList.put("no", "Norway");
        countryList.put("om", "Oman");
        countryList.put("pk", "Pakistan");
        countryList.put("pw", "Palau");
        countryList.put("ps", "Palestine");
        countryList.put("pa", "Panama");
        countryList.put("pg", "Papua New Guinea");
        countryList.put("py", "Paraguay");
        countryList.put("pe", "Peru");
        countryList.put("ph", "Philippines");
        countryList.put("pn", "Pitcairn");
        countryList.put("pl", "Poland");
        countryList.put("pt", "Portugal");
        countryList.put("pr", "Puerto Rico");
        countryList.put("qa", "Qatar");
        countryList.put("re", "Reunion");
        countryList.put("ro", "Romania");
        countryList.put("ru", "Russian Federation");
        countryList.put("rw", "Rwanda");
        countryList.put("sh", "Saint Helena");
        countryList.put("kn", "Saint Kitts And Nevis");
        countryList.put("lc", "Saint Lucia");
        countryList.put("pm", "Saint Pierre And Miquelon");
        countryList.put("vc", "Saint Vincent And The Grenadines");
        countryList.put("ws", "Samoa");
        countryList.put("sm", "San Marino");
        countryList.put("st", "Sao Tome And Principe");
        countryList.put("sa", "Saudi Arabia");
        countryList.put("sn", "Senegal");
        countryList.put("rs", "Serbia");
        countryList.put("sc", "Seychelles");
        countryList.put("sl", "Sierra Leone");
        countryList.put("sg", "Singapore");
        countryList.put("sk", "Slovakia");
        countryList.put("si", "Slovenia");
        countryList.put("sb", "Solomon Islands");
        countryList.put("so", "Somalia");
        countryList.put("za", "South Africa");
        countryList.put("gs", "South Georgia And The South Sandwich islands");
        countryList.put("es", "Spain");
        countryList.put("lk", "Sri Lanka");
        countryList.put("sd", "Sudan");
        countryList.put("sr", "Suriname");
        countryList.put("sj", "Svalbard And Jan Mayen");
        countryList.put("sz", "Swaziland");
        countryList.put("se", "Sweden");
        countryList.put("ch", "Switzerland");
        countryList.put("sy", "Syrian Arab Republic");
        countryList.put("tw", "Taiwan");
        countryList.put("tj", "Tajikistan");
        countryList.put("tz", "Tanzania");
        countryList.put("th", "Thailand");
        countryList.put("tl", "Timor-leste");
        countryList.put("tg", "Togo");
        countryList.put("tk", "Tokelau");
        countryList.put("to", "Tonga");
        countryList.put("tt", "Trinidad And Tobago");
        countryList.put("tn", "Tunisia");
        countryList.put("tr", "Turkey");
        countryList.put("tm", "Turkmenistan");
        countryList.put("tc", "Turks And Caicos Islands");
        countryList.put("tv", "Tuvalu");
        countryList.put("ug", "Uganda");
        countryList.put("ua", "Ukraine");
        countryList.put("ae", "United Arab Emirates");
        countryList.put("gb", "United Kingdom");
        countryList.put("us", "United States");
        countryList.put("um", "United States Minor Outlying Islands");
        countryList.put("uy", "Uruguay");
        countryList.put("uz", "Uzbekistan");
        countryList.put("vu", "Vanuatu");
        countryList.put("ve", "Venezuela");
        countryList.put("vn", "Viet Nam");
        countryList.put("vg", "British Virgin Islands");
        countryList.put("vi", "U.S. Virgin Islands");
        countryList.put("wf", "Wallis And Futuna");
        countryList.put("eh", "Western Sahara");
        countryList.put("ye", "Yemen");
        countryList.put("zm", "Zambia");
        countryList.put("zw", "Zimbabwe");


    // The HashMap has no defined iteration order, so callers that display the list must sort it
    // themselves.
    return countryList;
    }

}
