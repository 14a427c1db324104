package com.adventnet.zoho.remoteagent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Base64;
import java.util.List;

/**
 * Plain HTTP(S) GET and form POST client of the agent. It goes through the proxy that
 * RemoteAgent.setProxy puts in the writer.proxy.* system properties, and keeps the cookies that the
 * servers set between its own calls unless told to discard them.
 */
public class ZohoHTTPClient
{
	private static final int DEFAULT_TIMEOUT=30*1000;
	private boolean discardCookies=false;
	private String cookies=null;

	public void setDiscardCookies(boolean discard)
	{
		discardCookies=discard;
	}

	public byte[] get(String url) throws IOException
	{
		return get(url,DEFAULT_TIMEOUT);
	}

	/**
	 * Posts the URL-encoded form, so that what it carries (a password) stays out of the address
	 * that proxies and server logs record.
	 */
	public byte[] post(String url,String form) throws IOException
	{
		return send(url,DEFAULT_TIMEOUT,form);
	}

	public byte[] get(String url,int timeout) throws IOException
	{
		return send(url,timeout,null);
	}

	/**
	 * Returns the body of the answer; a form, when given, is posted. A time-out throws
	 * SocketTimeoutException, and an HTTP error status an IOException.
	 */
	private byte[] send(String url,int timeout,String form) throws IOException
	{
		HttpURLConnection conn;
		String proxyHost=System.getProperty("writer.proxy.host");
		if(proxyHost!=null) {
			Proxy proxy=new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyHost,Integer.parseInt(System.getProperty("writer.proxy.port"))));
			conn=(HttpURLConnection)new URL(url).openConnection(proxy);
			String user=System.getProperty("writer.proxy.username");
			if(user!=null) {
				String pair=user+":"+System.getProperty("writer.proxy.password","");
				conn.setRequestProperty("Proxy-Authorization","Basic "+Base64.getEncoder().encodeToString(pair.getBytes("UTF-8")));
			}
		} else {
			conn=(HttpURLConnection)new URL(url).openConnection();
		}
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setUseCaches(false);
		if(!discardCookies && cookies!=null) {
			conn.setRequestProperty("Cookie",cookies);
		}
		if(form!=null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			try(OutputStream out=conn.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		try(InputStream in=conn.getInputStream()) {
			if(!discardCookies) {
				List<String> set=conn.getHeaderFields().get("Set-Cookie");
				if(set!=null) {
					StringBuilder buf=new StringBuilder();
					for(String c : set) {
						buf.append(buf.length()>0 ? "; " : "").append(c.split(";",2)[0]);
					}
					cookies=buf.toString();
				}
			}
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
