/*
 * Runs a background agent that signs in to an accounts server with the configured agent name and
 * password, validates the returned ticket to obtain a zuid, registers with a WMS server, and then
 * starts its worker threads. The order is initialize, then login, setZUID, registerWMS and
 * StartEvent. ZohoEvent polls /wmsevent and puts each decoded message list on the shared
 * MessageQueue. MessageDispatcher threads take lists off that queue and pass them to
 * handleZohoEvent, which routes each entry to a fetch method. The fetch methods download the file,
 * hand it to the configured RemoteAdapter, and then report a status or delete the server-side
 * draft.
 */
package com.adventnet.zoho.remoteagent;

import com.adventnet.wms.common.HttpDataWraper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class RemoteAgent
{
	/**
	 * Sent as prd on registration, and used as the prefix of the poll channel, for example "RM:"
	 * followed by uid.
	 */
	private static String prdcode="RM";
	private static String uid=null;
	private static String zuid=null;
	private static String dname=null;
	private static String sid=null;
	private static String authStr="";
	/**
	 * Replaced by TICKET after each successful login, and sent URL-encoded on validation,
	 * registration and every poll.
	 */
	private static String ticket="dummyvalue";
	/**
	 * Set only on a successful login; the poll loop logs in again once more than 24 hours have
	 * passed since this time.
	 */
	private static long lastLoginTime;
	private static MessageQueue msgque;
	/**
	 * While true, the poll thread stops sending requests. handleZohoEvent sets it on mtype -1, and
	 * it is cleared by setWmsValues on mtype 0 or when re-registration throws.
	 */
	private static boolean reconnecting=false;
	private static RemoteAdapter radapter=null;
	
	
	/**
	 * Configuration must load first, because the adapter, the proxy and registration all read
	 * ConfManager; the adapter is created before register so the dispatcher threads can use it.
	 */
	public static void initialize(String confPath)
	{
		if(ConfManager.initialize(confPath)) {
		// Instantiate the configured RemoteAdapter implementation by its class name
			try
		  {
		  	// The adapter class needs a public no-argument constructor; if creating it fails, the
		  	// method returns before any network call is made.
		  	radapter=(RemoteAdapter)Class.forName(ConfManager.getAdapterImpl()).newInstance();
		  }
		  catch(Exception exp) {exp.printStackTrace();

	    System.out.println("Unable to initialize RemoteAdapter.....quiting..");
		  return;
		  }
		
	 if(ConfManager.isProxyEnabled()) {
	   setProxy();
	 }
		register();
		
	  } else {
	    System.out.println("Unable to initialize quiting.....");
	  } 
		
	}
	
// register with WMS
	private static void registerWMS()  throws Exception
	{
		
		// Registers with the WMS server; it relies on zuid and ticket from the earlier setZUID and
		// login calls.
		ZohoHTTPClient cli = new ZohoHTTPClient();
		cli.setDiscardCookies( true);
    
    try
    {
      byte response[]=cli.get(ConfManager.getWmsServer()+"/register?prd="+prdcode+"&uname="+ConfManager.getAgentName()+"&zuid="+zuid+"&ticket="+URLEncoder.encode(ticket)+"&config=16");
      
      // The reply decodes to a list, and only its first element, which carries mtype, is examined.
      ArrayList resarr=(ArrayList)HttpDataWraper.getObject(new String(response));
   
      setWmsValues((Hashtable)resarr.get(0));
		}
		catch(Exception ex) {
			throw ex;
		}	  
	}
	
	
	/**
	 * If login returns false, nothing is registered and no threads start; exceptions from setZUID
	 * or registerWMS are printed, so StartEvent runs only after both have succeeded.
	 */
	public static void register()
	{
		int timeout=30*1000;
		
		URLConnection urlConn=null;
		StringBuffer buf=new StringBuffer();
		BufferedReader reader=null;
		 try {

			 if(login()){
	        
			   setZUID();
         registerWMS();
         System.out.println("Registered with Zoho WMSserver.....");
         System.out.println("Zoho RemoteAgent started sucessfully....."+System.currentTimeMillis());
         StartEvent();
       }
       
       
		 }catch(Exception e)
      {
        System.out.println("Unable to Register with Zoho WMSserver.....");
        e.printStackTrace();
      }
		
	}
	
	
	/**
	 * The reply is read as key=value Properties. When RESULT is not TRUE (compared ignoring case),
	 * zuid is left unchanged and no exception is thrown, so registration goes ahead anyway.
	 */
	private static void setZUID()	throws Exception
	{

		String tickUrl=ConfManager.getIamServer()+"/validate?ticket="+URLEncoder.encode(ticket);

		ZohoHTTPClient cli = new ZohoHTTPClient();
    cli.setDiscardCookies(true);
    try
    {
      byte response[]=cli.get(tickUrl);
      
      // A null reply also leaves zuid unchanged.
      if(response!=null){
      	Properties p=new Properties();
      	p.load(new ByteArrayInputStream(response));
      	String result=p.getProperty("RESULT");
      	if(result.equalsIgnoreCase("TRUE")){
      		zuid=p.getProperty("ZUID");
      		System.out.println("Registered for the identifier....");
        }else{
        	System.out.println(p.getProperty("CAUSE","Unable to get the Identifier from Zoho Accounts..."));
        }
       }
		}
		catch(Exception ex) {
			System.out.println("Error while resolving ZUID "+ex.getMessage());
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Returns false on a null reply, on a RESULT other than exactly "TRUE" (case-sensitive, unlike
	 * setZUID), or on any exception inside the request. The polling thread ignores this return
	 * value.
	 */
	private static boolean login() throws Exception {
	try {
	 System.out.println("Connecting Zoho Accounts ...");
	 // the credentials go in the posted form, out of the address that proxies and logs record
	 String loginForm="servicename=ZohoChat&LOGIN_ID="+URLEncoder.encode(ConfManager.getAgentName())+"&PASSWORD="+URLEncoder.encode(ConfManager.getAgentPassword())+"&FROM_AGENT=true";
	 
	 ZohoHTTPClient cli = new ZohoHTTPClient();
   cli.setDiscardCookies(true);

	 try{
     byte response[]=cli.post(ConfManager.getIamServer()+"/login",loginForm);
     if(response==null)
       return false;
        
     Properties p=new Properties();
     p.load(new ByteArrayInputStream(response));
     String result=p.getProperty("RESULT");
     if(!result.equals("TRUE")){
 		 System.out.println(p.getProperty("CAUSE","Unable to login into Zoho Accounts..."));
	   return false;
     }
     
     // ticket and lastLoginTime change only on this success path.
     ticket=p.getProperty("TICKET");
      lastLoginTime=System.currentTimeMillis();
      System.out.println("sucessfully logged in....");
   } catch(Exception ex) {
      System.out.println("Error while login into Zoho Accounts..."+ConfManager.getIamServer());
      ex.printStackTrace();        
      return false;
   }        
   
   return true;
    
  }catch(Exception e) {
    throw e;
  }
}
	
	/**
	 * mtype 0 stores uid, dname and sid and resumes polling; -2 and -5 stop the JVM with status 1;
	 * any other value changes nothing.
	 */
	private static void setWmsValues(Hashtable msg) throws Exception
	{
		try
		{
		  // If mtype is missing, the string "null" fails to parse and the NumberFormatException
		  // reaches the caller.
		  int mtype=Integer.parseInt(msg.get("mtype")+"");
		  if(mtype==0){
		  	Hashtable details=(Hashtable)msg.get("msg");
		  	uid=details.get("uid")+"";
	      dname=details.get("nname")+"";
	      sid=details.get("sid")+"";
	     reconnecting=false;
	 
	    }
		else if(mtype==-2){
			System.out.println("Wms Authentication failure.....Please check the username password");
			System.exit(1);
		 }
	    else if(mtype==-5)
	    {
	    	System.out.println("Unauthorized user....Please Check the username password");
	    	System.exit(1);
	    }
		}catch(Exception exp) {
			throw exp;
		}	

	}

	
	/**
	 * Only sets JVM-wide system properties, and System.setProperty throws NullPointerException if
	 * any configured value is null.
	 */
	public static void setProxy()
	{
		System.out.println("Setting up proxy servers");
		System.setProperty("writer.proxy.port",ConfManager.getProxyPort());
        System.setProperty("writer.proxy.host",ConfManager.getProxyHost());
        System.setProperty("writer.proxy.username",ConfManager.getProxyUserName());
        System.setProperty("writer.proxy.password",ConfManager.getProxyPasswd());
	}


/**
 * Each dispatcher handles one list at a time and prints exceptions so that it keeps looping.
 * Because several dispatchers share one queue, lists can be handled at the same time and out of
 * arrival order.
 */
static class MessageDispatcher extends Thread
{
	private MessageQueue queue;
	public MessageDispatcher(MessageQueue queue)
	{
		this.queue=queue;
	}

	public void run()
	{
		ArrayList msg;
		while(true) {
			msg=(ArrayList)queue.remove();
			try
		  {
		  	handleZohoEvent(msg);
		  	}
		  	catch(Exception exp)
		  	{
		  		exp.printStackTrace();
		  	}
		}
	}
}
/**
 * With zero configured worker threads, messages are queued but nothing consumes them; the method
 * always returns true.
 */
private static boolean StartEvent()
{
	ZohoEvent event=new ZohoEvent();
	event.start();
	msgque=new MessageQueue();
	for(int i=0;i<ConfManager.getWorkerThreads();i++) {
		MessageDispatcher dispatcher=new MessageDispatcher(msgque);
		dispatcher.start();
	}
	
	
	return(true);
}




/**
 * uname is ignored, and every caller gets the single shared ticket.
 */
private static String getTicket(String uname)
{
  return ticket;
 }
 
/**
 * Runs a long-poll loop that goes on for the life of the process.
 */
static class ZohoEvent extends Thread
{
 /**
  * Read timeout in milliseconds passed to each poll request.
  */
 int timeout=30*1000;
	
 public ZohoEvent(){
	}
	 
	public void run()
	{
		       
		 ArrayList response ;
		 while(true) {
			 // The labelled try lets "break fetch" leave the inner loop and the try block
			 // together.
			 fetch: try {
			 	// While reconnecting is set, the inner loop is skipped and the 5-second sleep
			 	// runs, so the flag is checked about every 5 seconds.
			 	while(!reconnecting){
				  ZohoHTTPClient cli = new ZohoHTTPClient();
          cli.setDiscardCookies( true);
          // The a parameter is the current time, so no two poll URLs are the same; uid and sid
          // come from the most recent registration.
          byte res[]=cli.get(ConfManager.getWmsServer()+"/wmsevent?c="+prdcode+ ":"+uid+"&i="+URLEncoder.encode(sid)+"&ticket="+URLEncoder.encode(ticket)+"&a="+(System.currentTimeMillis()),timeout);

          // An empty body means no events arrived within the wait, so the loop polls again at
          // once. A null body raises NullPointerException, which leads to the 30-second back-off
          // below.
          if ((res.length==0)){
            continue;
          }

         response=(ArrayList) HttpDataWraper.getObject(new  String(res));
          msgque.add(response);
          // a message arrived: skip the pause below
          break fetch;
				 }
				 
         try
	 	 	 {
	 	 	 	 sleep(5000);
	 	 	 }catch(Exception e){};
			
		 }	catch(SocketTimeoutException se){}
		 		
		 		catch(Exception ex) {
	        // Other errors wait 30 seconds before the stack trace is printed and polling is
	        // retried.
	        try{
	        	sleep(30000);
	        }catch(Exception e){}
	    		ex.printStackTrace();
	    	}
	    	try{
	        	// 1000*60*60*24 = 86,400,000 ms, which is 24 hours. If the login fails,
	        	// lastLoginTime stays unchanged and the check fires again on the next iteration.
	        	if (System.currentTimeMillis()-lastLoginTime>1000*60*60*24){
	        		System.out.println("Relogin...."+System.currentTimeMillis());
	        	 	login();
	        	 	}
	    	}catch (Exception e){
	    			
		    	try{
	        			sleep(30000);
	        		}catch(Exception ee){};
	        		System.out.println("Sleeping for 30 Seconds........");
	    	}
		}
	}
}


/**
 * Wraps a BufferedQueue kept under msg_temp in the agent home, and blocks consumers with
 * wait/notify on this object's monitor.
 */
static class MessageQueue
{
	private BufferedQueue bq;
	/**
	 * Counts the threads currently blocked inside remove.
	 */
	private int waitingThreads=0;

	public MessageQueue()
	{
		bq=new BufferedQueue(ConfManager.getAgentHome()+File.separator+"msg_temp","ms",100);
	}
	
	public synchronized void add(Object obj)
	{
		bq.add(obj);
		// Each add inserts one item, so waking a single waiting dispatcher is enough.
		notify();
	}
	
	public synchronized Object remove()
	{
		// Emptiness is checked again after every wake-up, because another dispatcher may already
		// have taken the item.
		while (bq.isEmpty()){
			try{
				waitingThreads++;
				wait();
			}catch(InterruptedException e){
				// The interrupt flag is cleared and the thread goes back to waiting, so an
				// interrupt does not stop a dispatcher.
				Thread.interrupted();
			}
			waitingThreads--;
		}
		Object obj=bq.get();
		return(obj);
	}
	
}
/**
 * The presentation is downloaded from the show server with a 60-second timeout. In AUTOSAVE mode,
 * the server state is deleted only when the adapter returns "Document Saved Sucessfully", and no
 * status is sent; any other mode reports an SW status. All errors end in one of the two catch
 * blocks, so they never reach the caller.
 */
private static void fetchPresentation(Hashtable details, String mode)
{
	try
	{
		String docid=""+details.get("docId");
		String format=""+details.get("Format");
		String uname=""+details.get("uname");
    
    Hashtable info=new Hashtable();
    info.put("id",""+details.get("id"));
    info.put("format",""+details.get("Format"));
    info.put("filename",""+details.get("docName"));

    ZohoHTTPClient cli = new ZohoHTTPClient();
    cli.setDiscardCookies( true);
   
    try {
      byte response[]=cli.get(ConfManager.getShowServer()+"/ExportAndFetchRemotePPT.sas?doc="+docid+"&format="+format,60000);
      
      String status=null;
      if(mode.equals("AUTOSAVE"))
      {
      	  status=radapter.handleAutoSaveDraft(info,response);	
      	  if("Document Saved Sucessfully".equals(status))
      	    get(ConfManager.getShowServer()+"/remotestatedelete.sas?doc="+docid+"&uname="+uname+"&agentname="+URLEncoder.encode(ConfManager.getAgentName()));
      }
      else
      {
      	 status=radapter.handleZohoPresentation(info,response);
      	 // For example, if the adapter returns null, the status code is 400 and
      	 // URLEncoder.encode(null) throws inside sendStatus. The inner catch then sends a second
      	 // 400 with the fixed "Error while fetching the Presentation." message.
      	 sendStatus("SW",uname,"Presentation Saved Sucessfully".equals(status)?200:400,status,docid);
      }
	} catch(Exception ex) {
		sendStatus("SW",uname,400,"Error while fetching the Presentation.",docid);
		ex.printStackTrace();
	}
    
  }catch(Exception e){}
}

/**
 * Follows the same flow as fetchPresentation, but reads the "Id" and "FileName" keys instead of
 * "id" and "docName", and the AUTOSAVE delete is keyed by the message's zid rather than docId.
 */
private static void fetchDocument(Hashtable details,String mode)
{
	try
	{  
    String docid=""+details.get("docId");
	String format=""+details.get("Format");
	String uname=""+details.get("uname");
    
    Hashtable info=new Hashtable();
    info.put("id",""+details.get("Id"));
    info.put("format",""+details.get("Format"));
    info.put("filename",""+details.get("FileName"));
      
    ZohoHTTPClient cli = new ZohoHTTPClient();
    cli.setDiscardCookies( true);
   
    try {
      byte response[]=cli.get(ConfManager.getWriterServer()+"/remotefetchdoc.im?docId="+docid+"&Format="+format,60000);
      
      String status=null;
      if(mode.equals("AUTOSAVE"))
      {
      	  status=radapter.handleAutoSaveDraft(info,response);	
      	  String zid=""+details.get("zid");
      	  if("Document Saved Sucessfully".equals(status))
      	    get(ConfManager.getWriterServer()+"/remotedelete.im?zid="+zid+"&fromagent=remoteagent");
      }
      else
      {
      	 status=radapter.handleZohoDocument(info,response);
      	 sendStatus("WR",uname,"Document Saved Sucessfully".equals(status)?200:400,status,docid);
      }
	} catch(Exception ex) {
		sendStatus("WR",uname,400,"Error while fetching the Document.",docid);
		ex.printStackTrace();
	}
   }catch(Exception e){}   

}

/**
 * Both modes mirror fetchPresentation against the sheet server. A save succeeds only on "WorkBook
 * Saved Sucessfully", while AUTOSAVE still compares the adapter's reply with "Document Saved
 * Sucessfully".
 */
private static void fetchWorkBook(Hashtable details,String mode)
{
	try
	{  
    String docid=""+details.get("docId");
	String format=""+details.get("Format");
	String uname=""+details.get("uname");
    
    Hashtable info=new Hashtable();
    info.put("id",""+details.get("id"));
    info.put("format",""+details.get("Format"));
    info.put("filename",""+details.get("docName"));
    ZohoHTTPClient cli = new ZohoHTTPClient();
    cli.setDiscardCookies( true);
   
    try {
      byte response[]=cli.get(ConfManager.getSheetServer()+"/remotedocExport.do?doc="+docid+"&Format="+format,60000);
      
      String status=null;
      if(mode.equals("AUTOSAVE"))
      {
      	  status=radapter.handleAutoSaveDraft(info,response);	
      	  if("Document Saved Sucessfully".equals(status))
      	    get(ConfManager.getSheetServer()+"/remotestatedelete.do?doc="+docid+"&uname="+uname+"&fromagent=remoteagent");
      }
      else
      {
      	 status=radapter.handleZohoWorkBook(info,response);
      	 sendStatus("ST",uname,"WorkBook Saved Sucessfully".equals(status)?200:400,status,docid);
      }
	} catch(Exception ex) {
		sendStatus("ST",uname,400,"Error while fetching the WorkBook.",docid);
		ex.printStackTrace();
	}
   }catch(Exception e){} 
}

/**
 * Each entry in the list is handled on its own, and per-entry exceptions are swallowed, so one bad
 * entry does not block the rest. An mtype 501 entry with an unknown ACTION falls through the
 * checks below and is ignored.
 */
private static void handleZohoEvent(ArrayList msg)
{
	int mtype;
	Hashtable details=null;
	
	Iterator it=msg.iterator();
	while(it.hasNext())
	{
	  try
	   {
	   	details=(Hashtable)it.next();
	   	mtype=Integer.parseInt(""+details.get("mtype"));
	   	if(mtype==501)
	    {
	    Hashtable msgObj=(Hashtable)details.get("msg");
	      String action=""+msgObj.get("ACTION");
	    
	     if(action.equals("FETCH_DOC_FROM_WRSERVER"))
	     {
	     	fetchDocument(msgObj,"SAVE");
	      continue;
	     }
	     if(action.equals("FETCH_SHEET_FROM_STSERVER"))
	     {
	      	fetchWorkBook(msgObj,"SAVE");
	     	continue;
	     }
	     if(action.equals("FETCH_PRESO_FROM_SWSERVER"))
	     {
	     	fetchPresentation(msgObj,"SAVE");
	      continue;
	     }
	     if(action.equals("AUTOSAVE_DOC_FROM_WRSERVER"))
	     {
	     	fetchDocument(msgObj,"AUTOSAVE");
	      continue;
	     }
	     if(action.equals("AUTOSAVE_SHEET_FROM_STSERVER"))
	     {
	      	fetchWorkBook(msgObj,"AUTOSAVE");
	     	continue;
	     }
	     if(action.equals("AUTOSAVE_PRESO_FROM_SWSERVER"))
	     {
	     	fetchPresentation(msgObj,"AUTOSAVE");
	      continue;
	     }
	  }
	
	 if(mtype==-1){
	   	// The flag is set before registerWMS runs, so the poll thread stops using the old sid
	   	// while registration is in progress.
	   	reconnecting=true;
	   	 try{
	   	   registerWMS();
	   	 }catch(Exception ex){
	   	   reconnecting=false;
	   	   ex.printStackTrace();
	   	 }
	  continue;
  	 } else if(mtype==-2){
	    System.out.println("Wms Authentication failure.....Please check the username password");
	    System.exit(1);
	  continue;
     } else if(mtype==-5) {
	    System.out.println("Unauthorized user....Please Check the username password");
	    System.exit(1);
     }
	
	}catch (Exception exp){} 
  }
}

/**
 * Sends a one-off request whose reply is discarded; failures are only printed.
 */
private static void get(String url){
	ZohoHTTPClient cli = new ZohoHTTPClient();
    cli.setDiscardCookies(true);
    try{
      cli.get(url);
    }catch(Exception ex){
      ex.printStackTrace();
    }
}
/**
 * prd picks the server and path: WR goes to the writer server (.im), ST to the sheet server (.do),
 * and SW to the show server (.sas).
 */
private static void sendStatus(String prd,String uname,int statuscode,String status,String docid)
{
   String url=null;

  if(prd.equals("WR"))
  {
    url=ConfManager.getWriterServer()+"/remotesavestatus.im?uname="+uname+"&statuscode="+statuscode+"&statusmsg="+URLEncoder.encode(status)+"&docid="+docid;
  }
  else if(prd.equals("ST"))
  {
    url=ConfManager.getSheetServer()+"/remotesavestatus.do?uname="+uname+"&statuscode="+statuscode+"&statusmsg="+URLEncoder.encode(status)+"&docid="+docid;
  }
  else if(prd.equals("SW"))
  {
    url=ConfManager.getShowServer()+"/remotesavestatus.sas?uname="+uname+"&statuscode="+statuscode+"&statusmsg="+URLEncoder.encode(status)+"&docid="+docid;
  }
  ZohoHTTPClient cli = new ZohoHTTPClient();
  cli.setDiscardCookies(true);

  try{
    cli.get(url);
  }catch(Exception ex){
    ex.printStackTrace();
  }
  
  
}

}
