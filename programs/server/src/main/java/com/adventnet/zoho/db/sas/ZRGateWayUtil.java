/*
 * Loads API rate-limit settings from gatewayxmls/zrgateway-api.xml under server.home into static
 * maps and gives them to ZRGateWayFilter, scaled by a per-owner factor. init must run before the
 * getters; only init fills the maps, and the getters then read them without locking. The zrapi
 * element supplies the overall minute limit, seconds limit and seconds window. Each type element
 * gives a limit and lists its action names, and each agent inside skipuseragent becomes a skip
 * entry. A failure while loading is logged, and whatever was loaded before it stays.
 */
package com.adventnet.zoho.db.sas;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.db.api.ZDBReportExceptionAPI;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZRGateWayUtil {

	private static final Logger LOGGER = Logger.getLogger(ZRGateWayUtil.class.getName());
	
	/**
	 * Maps an action name to its type name; an action listed under several types keeps the last
	 * type read.
	 */
	private static Map<String,String> apiActionVsTypeMap = new HashMap<String,String>();
	private static Map<String,Integer> apiTypeVsLimitMap = new HashMap<String,Integer>();
	/**
	 * Keyed by the three attribute names in APIOVERALLLIMITSTRING.
	 */
	private static Map<String,Integer> apiOverallLimit = new HashMap<String,Integer>();
	/**
	 * Each entry is {checkparam, checkvalue, agent name text}.
	 */
	private static ArrayList<String[]> skipAgentList = new ArrayList<String[]>();	
	private static final String MINLIMIT = "minuteLimit";
	private static final String SECLIMIT = "secondsLimit";
	private static final String SECSUNIT = "secondsWindowUnit";
	private static final String APIOVERALLLIMITSTRING[]={MINLIMIT,SECLIMIT,SECSUNIT};
	private static final String API_EXTEND_USERS="zr.gateway.api.extend.users";
	private static final String API_SECONDS_WINDOW = "zr.gateway.api.seconds.window";
	
	public static void init() {
		try 
		{
			String serverHome = AppResources.getProperty("server.home");
			File fXmlFile = new File(serverHome+File.separator+"gatewayxmls"+File.separator+"zrgateway-api.xml");
			DocumentBuilder dBuilder = SecurityUtil.getDocumentBuilder();
			Document doc =  dBuilder.parse(fXmlFile);
		    doc.getDocumentElement().normalize();
		    initFromXML(doc);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"ZRGateway init exception ",e);
		}
	}
	
	private static void initFromXML(Document doc) {
		NodeList mainList = doc.getElementsByTagName("zrapi");
		// Only the first zrapi element is read.
		Node mainNode = mainList.item(0);
		if (mainNode.getNodeType() == Node.ELEMENT_NODE) 
		{
			Element mainElement = (Element) mainNode;
			for(String key : APIOVERALLLIMITSTRING) {
				// A missing attribute reads as empty text, so Integer.parseInt throws and loading
				// stops through the catch in init.
				apiOverallLimit.put(key, Integer.parseInt(mainElement.getAttribute(key)));
			}
			initTypeAndActions(mainElement);
			initSkipAgents(mainElement);
		}
	}
	
	private static void initTypeAndActions(Element mainElement) {
		NodeList typeList = mainElement.getElementsByTagName("type");
		for (int i = 0; i < typeList.getLength(); i++) 
		{
			Node typeNode = typeList.item(i);
			if (typeNode.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element typeElement = (Element) typeNode;
				final String typeName = typeElement.getAttribute("name");
				apiTypeVsLimitMap.put(typeName, Integer.parseInt(typeElement.getAttribute("limit")));
				NodeList actionList= typeElement.getElementsByTagName("action");
				for(int j=0;j<actionList.getLength();j++)
				{
					Node actionNode = actionList.item(j);
					if (typeNode.getNodeType() == Node.ELEMENT_NODE)
					{
						Element actionElement = (Element)actionNode;
						apiActionVsTypeMap.put(actionElement.getAttribute("name"), typeName);
					}
				}
			}
		}
	}
	
	private static void initSkipAgents(Element mainElement)
	{
		NodeList skipUserAgentList = mainElement.getElementsByTagName("skipuseragent");
		for (int i=0 ; i<skipUserAgentList.getLength(); i++)
		{
			Node skipUserAgent = skipUserAgentList.item(i);
			if (skipUserAgent.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element skipUserAgentElement = (Element) skipUserAgent;
				NodeList agentList = skipUserAgentElement.getElementsByTagName("agent");
				for (int j=0; j<agentList.getLength(); j++)
				{
					Node agentNode = agentList.item(j);
					if (skipUserAgent.getNodeType() == Node.ELEMENT_NODE)
					{
						Element agentElement = (Element) agentNode;
						String[] skipAgent = new String[3];
						skipAgent[0]=agentElement.getAttribute("checkparam") ;
						skipAgent[1]=agentElement.getAttribute("checkvalue") ;
						// The text is matched exactly against names such as zragent in
						// ZRGateWayFilter, so surrounding whitespace in the XML would stop a
						// match.
						skipAgent[2]=agentElement.getTextContent() ;
						skipAgentList.add(skipAgent);
					}
				}
			}
		}
	}
	
	public static String getAPIType(String action)
	{
		return apiActionVsTypeMap.get(action);
	}
	
	/**
	 * An unknown action or type calls throwInvalidAction. Otherwise the result is the type limit
	 * times factor, truncated; for example, limit 10 and factor 2.5 give 25.
	 */
	public static int getAPITypeLimit(String action, float factor)
	{
		String type = apiActionVsTypeMap.get(action);
		if(type==null) {
			ZDBReportExceptionAPI.throwInvalidAction(action);
		}
		Integer limit = apiTypeVsLimitMap.get(type);	
		if(limit==null) {
			ZDBReportExceptionAPI.throwInvalidAction(action);
		}
		return (int) (limit*factor);
	}
	
	public static int getAPIMinuteLimit(float factor) {
		return (int) (apiOverallLimit.get(MINLIMIT)*factor);
	}
	
	public static int getAPISecLimit(float factor) {
		return (int) (apiOverallLimit.get(SECLIMIT)*factor);
	}
	
	/**
	 * Reads the owner's value from zr.gateway.api.extend.users through getValueInKeyValuePair with
	 * ":" as separator, falling back to zr.gateway.mul.factor.defaultvalue, or "1" if that is
	 * unset; a non-numeric value makes parseFloat throw.
	 */
	public static float getAPIMulFactor(Long ownerZuId)
	{
		String defaultValue = ZDBGlobalSettings.get("zr.gateway.mul.factor.defaultvalue", "1");
		return (Float.parseFloat(ZDBGlobalSettings.getValueInKeyValuePair(ownerZuId, API_EXTEND_USERS,":",defaultValue)));
	}
	
	/**
	 * The global setting wins; the XML secondsWindowUnit serves only as its default.
	 */
	public static int getAPISecondsWindow() {
		return Integer.parseInt(ZDBGlobalSettings.get(API_SECONDS_WINDOW, apiOverallLimit.get(SECSUNIT)+""));
	}
	public static ArrayList<String[]> getSkipAgentList() {
		return skipAgentList;
	}
	

}
