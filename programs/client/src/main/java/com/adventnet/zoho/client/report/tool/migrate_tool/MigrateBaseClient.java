/*
 * Sends the two database-migration requests to the report server as POST calls. Each public
 * migrate method builds its endpoint URL, adds the auth token as a query parameter when one is
 * set, and hands the URL to processRequest with an action name. processRequest turns the parameter
 * map and headers into a PostMethod through addParamsAndHeaders and passes it to the inherited
 * sendRequest, and handleResponse returns the response body for the two action names used here.
 * Credentials come from one of the two constructors: either a plain auth token, or an OAuth client
 * id, secret and refresh token.
 */
package com.adventnet.zoho.client.report.tool.migrate_tool;

import com.adventnet.zoho.client.report.BaseClient;
import com.adventnet.zoho.client.report.ParseException;
import com.adventnet.zoho.client.report.ReportClientHelper;
import com.adventnet.zoho.client.report.ServerException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class MigrateBaseClient extends BaseClient {

	/**
	 * Stores the token unchanged; the migrate methods append it to their URL only when it is
	 * non-empty.
	 */
	public MigrateBaseClient(String authToken, String accountURL, String reportsURL) throws Exception
	{
		this.authtoken = authToken;
		this.setIamServerURL(accountURL);
		this.setReportServerURL(reportsURL);
	}

	/**
	 * All three values are trimmed, so each must be non-null or the constructor throws; migrateDB
	 * calls this only after checking that all three are non-empty.
	 */
	public MigrateBaseClient( String clientId, String clientSecret, String refreshToken, String accountURL, String reportsURL ) throws Exception
	{
		this.clientId = clientId.trim();
		this.clientSecret = clientSecret.trim();
		this.refreshToken = refreshToken.trim();
		this.setIamServerURL(accountURL);
		this.setReportServerURL(reportsURL);
	}

	/**
	 * The header array goes onto the POST as request headers; migrateDB passes the organisation
	 * header here, while migrateDBPreCheck sends none.
	 */
	public String migrateDBtoDataBridge(Map param,NameValuePair[] header) throws ParseException, ServerException, IOException {
		String url = this.reportServerURL+"/migratedatabridge/migratedb";

		if (authtoken != null && !authtoken.isEmpty() ) {
			url = url.concat("?authtoken="+authtoken);
		}

		return this.processRequest(url, "MIGRATELOCALDB", param, header);

	}

	public String migrateDBPreCheck(Map param) throws ParseException, ServerException, IOException {
		String url = this.reportServerURL+"/migratedatabridge/migrateprecheck";

		if (authtoken != null && !authtoken.isEmpty() ) {
			url = url.concat("?authtoken="+authtoken);
		}

		return this.processRequest(url, "MIGRATEPRECHECK", param, null);
	}

	public String processRequest(String url, String action,Map param,NameValuePair[] header) throws IOException, ServerException, ParseException
	{
		HttpClient client = getClient( url );
		HttpMethod meth = addParamsAndHeaders(url, param, header);
		return (String) sendRequest( client, meth, action, null );
	}

	/**
	 * Only the two migration actions return the body. Any other action yields null, and an error
	 * while reading the body is thrown; migrateDBPreCheck and migrateDBtoDataBridge pass either
	 * straight back to their callers.
	 */
	protected Object handleResponse(HttpMethod method,String action,Object callBackData) throws IOException,ParseException
	{
		try
		{
			if (action.equals("MIGRATELOCALDB")) {
				return method.getResponseBodyAsString();
			}
			if(action.equals("MIGRATEPRECHECK")) {
				return method.getResponseBodyAsString();
			}

			return null;
		}catch(IOException e){
			System.out.println(e.getMessage());
			throw e;
		}
	}

	/**
	 * protocol picks the proxy slot: "HTTP" fills slot 0, "HTTPS" fills slot 1, and "BOTH" fills
	 * both with the same array; any other value changes nothing.
	 */
	void setProxy(String proxyHost, int proxyPort, String proxyUserName, String proxyPassword, String protocol)
	{
		Object[] info   = {"proxy",proxyHost, proxyPort, proxyUserName, proxyPassword};

		if( protocol.equals("BOTH") || protocol.equals("HTTP") )
		{
			proxyInfo[0]  = info;
		}

		if( protocol.equals("BOTH") || protocol.equals("HTTPS") )
		{
			proxyInfo[1]  = info;
		}
	}

	public static HttpMethod addParamsAndHeaders(String url, Map params,NameValuePair[] nameValueHeader) throws IOException
	{
		url = addQueryParams(url);
		PostMethod meth = new PostMethod(url);
		// Cookies sent back by the server are ignored, so none are carried into later requests.
		meth.getParams().setCookiePolicy( "ignoreCookies" );

		if (nameValueHeader != null) {
			for (int i=0; i<nameValueHeader.length;i++) {
				// setRequestHeader replaces a header of the same name, so when names repeat the
				// last entry in the array wins.
				meth.setRequestHeader(nameValueHeader[i].getName(), nameValueHeader[i].getValue());
			}
		}

		if( params != null )
		{
			Iterator ite = params.entrySet().iterator();
			while( ite.hasNext() )
			{
				Map.Entry ent = (Map.Entry)ite.next();
				Object value = ent.getValue();

				// A List value becomes one parameter per element under the same key, e.g. {"cols":
				// ["a","b"]} sends cols=a and cols=b; null map values are skipped entirely.
				if (value instanceof List)
				{
					List valList = (List)value;
					int j = valList.size();
					for(int i=0;i<j;i++)
					{
						meth.addParameter(String.valueOf(ent.getKey()), String.valueOf(valList.get(i)));
					}
				}
				else if(value != null)
				{
					meth.addParameter(String.valueOf(ent.getKey()), String.valueOf(value));
				}
			}
		}

		return meth;
	}

	static String addQueryParams(String url)
	{
		url = ReportClientHelper.checkAndAppendQMark(url);
		return url;
	}

	public String getAnalyticsURL()
	{
		return this.reportServerURL;
	}
}
