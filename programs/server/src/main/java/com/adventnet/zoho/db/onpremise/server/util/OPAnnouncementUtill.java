/*
 * Reads banner definitions from conf/Announcement.xml once, when an instance is built, and filters
 * them for the running installation on each getAllAnnouncement call. The parsed root element is
 * kept in rootEle and shared by every later call, so a failed parse leaves it null and every later
 * call returns an empty list. A banner is returned only when its application, build range, license
 * type, edition, date window and testing flag all match the current server. Each match becomes a
 * list of four display attributes.
 */
package com.adventnet.zoho.db.onpremise.server.util;

import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.global_notification.ZDBEventNotificationUtil;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.util.ZDBUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/***
 * OPAnnouncementUtill will read the xml and return the announcements applicable to this installation.
 *	Each banner should have the attribute viewableFromBuildNumber(from which build ,this announcement should be displayed)
 * and viewableToBuildNumber(To which build , this announcement should be displayed - "-" when there is no limit)
 *
 */

public class OPAnnouncementUtill implements ZROPConstants {

	private static final Logger LOGGER = Logger.getLogger(OPAnnouncementUtill.class.getName());
	public Element rootEle;
	I18NMap i18n = I18NAPI.get(null, null, null, null);

	/**
	 * The Constructor of OPAnnouncementUtill 
	 */
	public OPAnnouncementUtill(){
		readXMLDocument();
	}

	/**
	 * To read conf/Announcement.xml under the server home and parse it
	 */
	private void readXMLDocument(){
		try
            {
			// The file is found under the working directory joined with the server.home system
			// property, not under the server home alone.
			String rootDir = System.getProperty("user.dir")+File.separator+System.getProperty("server.home");
		    String source =  rootDir+ File.separator +"conf" + File.separator + "Announcement.xml";
            File file = new File(source);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // external entities and DTDs are not resolved
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setXIncludeAware(false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(file);
            doc.getDocumentElement ().normalize();
            // Stays null when any step above throws, because the exception is only logged.
            rootEle = doc.getDocumentElement();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to read xml due to exception-- {0}", e.getMessage());		
	    }
    }
	
	/**
	 * To get banner contents and their details from xml and add them to the array list and return it
	 * @return ArrayList<List>
	 */
	public ArrayList<List> getAllAnnouncement(){
		ArrayList<List> toReturn	= new ArrayList<List>();
		// OEM installations never show announcements, so the XML is not consulted at all.
		if(ZDBUtil.IS_OP_OEM) {
			return toReturn;
		}
		try
        {		
			// A null rootEle throws here and lands in the outer catch, giving an empty result.
			NodeList nList = rootEle.getElementsByTagName("banner");
            String applicationName=ZDBUtil.IS_ZROP_BUILD ? "ZAOP":"APLUS";
			int	buildno =Integer.parseInt(APIFactoryProvider.getZRGeneralUtil().getProductInfo().getProperty("BUILDNUMBER"));
			// This text is compared case-insensitively against each comma-separated licenseType
			// entry of a banner.
			String licensetype  =	i18n.g(ZROPLicense.getInstance().getLicenseType().getI18nKey());
			String edition=ZROPLicense.getInstance().getEdition().toString();

			// Matches the first 19 characters of the startDateTime and endDateTime attributes.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date df = new Date();

            for (int i = 0; i < nList.getLength(); i++) {
                    Element	n	= (Element)nList.item(i);
                    try {
		                String applicationNameFromXml	= n.getAttribute("application");
						// A missing or non-numeric start build throws, and only this banner is
						// skipped.
						int	buildnoFromXml = Integer.parseInt(n.getAttribute("viewableFromBuildNumber"));	
						// "-" means no upper limit: the limit becomes current build plus one, so
						// for build 5100 the check is from <= 5100 <= 5101 and always passes the
						// upper bound.
						int	buildnoToXml = !n.getAttribute("viewableToBuildNumber").equals("-") ? Integer.parseInt(n.getAttribute("viewableToBuildNumber")) : buildno+1;
						String[] licensetypeFromXml	=	n.getAttribute("licenseType").split(",");
						String[] editionFromXml	=	 n.getAttribute("edition").split(",");
						// substring keeps only "yyyy-MM-dd HH:mm:ss", so a trailing part such as
						// ".0" is ignored, while a shorter value throws and skips the banner.
						Date startDateFromXml	=	formatter.parse(n.getAttribute("startDateTime").substring(0, 19));

						Date endDateFromXml=null;
						if(!n.getAttribute("endDateTime").equals("-"))
							endDateFromXml		=	formatter.parse(n.getAttribute("endDateTime").substring(0, 19));

						int	startDate = startDateFromXml.compareTo(df);
						// With no end date this stays 0, which passes the window check below.
						int	endDate = endDateFromXml == null?0:df.compareTo(endDateFromXml);

						// True when start <= now and, if an end is given, now <= end; both bounds
						// are inclusive.
						boolean dateNdtime =((startDate < 0 || startDate == 0) && (endDate < 0 || endDate == 0)) ? true : false;
						boolean isTesting;
						
						boolean application =  (applicationName.equalsIgnoreCase(applicationNameFromXml) || applicationNameFromXml.equalsIgnoreCase("BOTH")) && !ZDBUtil.IS_OP_OEM ;
						boolean buildNo	  =  (buildnoFromXml <= buildno  && buildno <=  buildnoToXml) ?  true :  false	;
					    boolean licenseType   =   false			;
					    
					    // In testing mode only banners with Is_Testing="true" show; otherwise only
					    // those without it set to true, since a missing attribute parses as false.
					    if(ZDBEventNotificationUtil.isTestingEnabled()) {
					    	isTesting = (Boolean.parseBoolean(n.getAttribute("Is_Testing"))==true);	
					    }else {
					    	isTesting = (Boolean.parseBoolean(n.getAttribute("Is_Testing"))==false);
					    }
					    
					    // Any entry equal to ALL or to the current license type allows the banner;
					    // the loop stops at the first match.
					    for (String type :  licensetypeFromXml) {
                    		licenseType = type.equalsIgnoreCase("ALL") ?  true : type.equalsIgnoreCase(licensetype);
                    		if(licenseType)
                    			break;
					    }
				        boolean	allowForedition	  = false		;
				        // Same rule as the license loop, against the edition's toString value.
				        for (String editiontype :  editionFromXml) {
				        	allowForedition  =  editiontype.equalsIgnoreCase("ALL") ?  true : editiontype.equalsIgnoreCase(edition);
				        	if(allowForedition)
				        		break;
				        }
						if (application &&
							buildNo     &&
							licenseType &&
                            allowForedition &&
							dateNdtime &&
							isTesting) {
							// Order is fixed for callers: content, canRoll, canClose, interval.
							List<String>	info	=	new ArrayList<String>();
                                info.add(n.getAttribute("bannerContent"));
                                info.add(n.getAttribute("canRoll"));
                                info.add(n.getAttribute("canClose"));
                                info.add(n.getAttribute("interval"));
                                toReturn.add(info);
						}
						
                    } catch (Exception e) {
                        // One malformed banner does not stop the others from being checked.
                        LOGGER.log(Level.INFO, "Skipping announcement banner that could not be parsed", e);
                    }
            }
         } catch (Exception ex) {
            // An exception outside a single banner stops the loop. Banners collected
            // before it are still returned.
            LOGGER.log(Level.INFO, "Exception in reading the announcements", ex);
         }

		return toReturn;

	}

}
