package com.adventnet.zoho.remoteagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;

public class RemoteAgentTest
{
	private final Map<String,String> statuses=new ConcurrentHashMap<>();
	private final CountDownLatch statusSeen=new CountDownLatch(3);
	private final AtomicBoolean eventSent=new AtomicBoolean();
	private final List<String> deleted=new CopyOnWriteArrayList<>();

	private static void answer(HttpExchange ex,int code,String body) throws java.io.IOException
	{
		byte[] b=body.getBytes("UTF-8");
		ex.sendResponseHeaders(code,b.length==0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private void serve(HttpExchange ex) throws Exception
	{
		String path=ex.getRequestURI().getPath(), query=ex.getRequestURI().getQuery();
		if(path.equals("/iam/login")) {
			// the sign-in takes the password in the posted form alone, never in the address
			String form=new String(ex.getRequestBody().readAllBytes(),"UTF-8");
			answer(ex,200,ex.getRequestMethod().equals("POST") && query==null && form.contains("LOGIN_ID=agent&PASSWORD=secret") ? "RESULT=TRUE\nTICKET=tk1\n" : "RESULT=FALSE\n");
		} else if(path.equals("/iam/validate")) {
			answer(ex,200,query.contains("ticket=tk1") ? "RESULT=TRUE\nZUID=77\n" : "RESULT=FALSE\n");
		} else if(path.equals("/wms/register")) {
			answer(ex,200,"[{\"mtype\":0,\"msg\":{\"uid\":\"u1\",\"nname\":\"agent\",\"sid\":\"s1\"}}]");
		} else if(path.equals("/wms/wmsevent") && query.startsWith("c=RM:u1&i=s1&ticket=tk1") && !eventSent.getAndSet(true)) {
			// two drafts first, the second under a format name that can't be written: only the saved one is deleted on the server
			answer(ex,200,"[{\"mtype\":501,\"msg\":{\"ACTION\":\"AUTOSAVE_DOC_FROM_WRSERVER\",\"docId\":\"44\",\"Format\":\"txt\",\"zid\":\"7\"}},"
				+"{\"mtype\":501,\"msg\":{\"ACTION\":\"AUTOSAVE_DOC_FROM_WRSERVER\",\"docId\":\"44\",\"Format\":\"txt/x\",\"zid\":\"8\"}},"
				+"{\"mtype\":501,\"msg\":{\"ACTION\":\"FETCH_DOC_FROM_WRSERVER\",\"docId\":\"42\",\"Format\":\"txt\",\"uname\":\"bob\"}},"
				+"{\"mtype\":501,\"msg\":{\"ACTION\":\"FETCH_DOC_FROM_WRSERVER\",\"docId\":\"43\",\"Format\":\"txt\",\"uname\":\"bob\"}},"
				+"{\"mtype\":501,\"msg\":{\"ACTION\":\"FETCH_DOC_FROM_WRSERVER\",\"docId\":\"45\",\"Format\":\"txt/x\",\"uname\":\"bob\"}}]");
		} else if(path.equals("/wms/wmsevent")) {
			Thread.sleep(500);
			answer(ex,200,"");
		} else if(path.equals("/writer/remotefetchdoc.im")) {
			boolean found=query.equals("docId=42&Format=txt") || query.startsWith("docId=44&") || query.startsWith("docId=45&");
			answer(ex,found ? 200 : 404,found ? "document 42" : "");
		} else if(path.equals("/writer/remotedelete.im")) {
			deleted.add(query);
			answer(ex,200,"");
		} else if(path.equals("/writer/remotesavestatus.im")) {
			statuses.put(query.replaceAll(".*docid=",""),URLDecoder.decode(query,"UTF-8"));
			answer(ex,200,"");
			statusSeen.countDown();
		} else {
			answer(ex,404,"");
		}
	}

	@Test
	public void relaysADocumentFromTheServerAndItsStatusBack() throws Exception
	{
		HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		server.createContext("/",ex -> { try { serve(ex); } catch(Exception e) { ex.close(); } });
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		try {
			String host="127.0.0.1:"+server.getAddress().getPort();
			File conf=File.createTempFile("remoteagent",".properties");
			try(FileWriter w=new FileWriter(conf)) {
				w.write("ssl=false\nwms="+host+"/wms\niam="+host+"/iam\nwriter="+host+"/writer\nagentname=agent\nagentpasswd=secret\nworkerthreads=2\n");
			}
			conf.deleteOnExit();
			new File("writer.txt").delete();
			new File("zoho_autosave.txt").deleteOnExit();
			Starter.main(new String[]{conf.getPath()});

			assertTrue("no status came back",statusSeen.await(20,TimeUnit.SECONDS));
			assertEquals("document 42",new String(Files.readAllBytes(new File("writer.txt").toPath()),"UTF-8"));
			assertEquals("uname=bob&statuscode=200&statusmsg=Document Saved Sucessfully&docid=42",statuses.get("42"));
			assertEquals("uname=bob&statuscode=400&statusmsg=Error while fetching the Document.&docid=43",statuses.get("43"));
			assertEquals("uname=bob&statuscode=400&statusmsg=Unable to save the Document&docid=45",statuses.get("45"));
			assertEquals("[zid=7&fromagent=remoteagent]",deleted.toString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void adapterRefusesAFormatThatLeavesTheWorkingDirectory()
	{
		Hashtable info=new Hashtable();
		info.put("format","x/../../escaped");
		assertEquals("Unable to save the Document",new RemoteAdapterImpl().handleZohoDocument(info,new byte[]{1}));
	}
}
