/*
 * Drives a multi-step import that turns an uploaded schema into a new app. showDabbleSignIn
 * prepares a sign-in page, storeDabbleFile saves the uploaded file into the sharer's store, and
 * getDabbleConfig parses that stored file into per-form field maps for a configuration page.
 * createDabbleApp then reads an XML description of the chosen forms, maps each field to a script
 * type, builds one Deluge script and hands it to AppScriptUtil.populateApp. Lookups that would
 * form a cycle are added afterwards as rows written straight to the data store. The steps share
 * sharedBy, filePath and zcAppName through the setters, and pass the file path forward in the
 * FILE_PATH request attribute.
 */
package com.adventnet.zoho.platform.actions;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.objects.CreatorRequest;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.AppScriptUtil;
import com.adventnet.appcreator.util.CreatorExceptionTag;
import com.adventnet.appcreator.util.CreatorIAMUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.StringReader;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CreateApplication extends ZohoAction
{
	private String wsOwner;
	/**
	 * Account whose file store holds the uploaded schema; createDabbleApp passes it to populateApp
	 * as both of its leading user arguments.
	 */
	private String sharedBy;
	/**
	 * Insertion-ordered so any listing built from it keeps the order entries were added;
	 * getWorkSpacesList hands out this same map.
	 */
	private Map workSpaceMap                 = new LinkedHashMap();
	private boolean isWorkSpace              = false;
	private boolean isAjaxReq                = false;
	/**
	 * Files bound from the upload; storeDabbleFile reads only element 0, and a null or empty array
	 * makes that step report FAILURE.
	 */
	private File [] appSchema                = null;
	/**
	 * Set through setZCAPPNAME for the configuration page, then overwritten in createDabbleApp by
	 * the decoded name attribute of the XML root.
	 */
	private String zcAppName                 = null;
	/**
	 * Location of the stored schema inside the sharer's store, read by getDabbleConfig to fetch
	 * the file's bytes.
	 */
	private String filePath                  = null;
	private static Logger logger             = Logger.getLogger(CreateApplication.class.getName());
	/**
	 * Template keys to template numbers; keys are mixed case and HashMap lookups are
	 * case-sensitive, so "Feedback" matches but "feedback" does not.
	 */
	private static Map<String,Integer>formTemplateNos;
	static
	{
	    formTemplateNos = new HashMap();
	    formTemplateNos.put("dvdcollectioncontact", 8);
        formTemplateNos.put("assettracker", 6);
        formTemplateNos.put("blooddonation", 10);
        formTemplateNos.put("bugtracker", 2);
        formTemplateNos.put("contact", 7);
        formTemplateNos.put("customersurvey", 11);
        formTemplateNos.put("Feedback", 0);
        formTemplateNos.put("Inventory", 5);
        formTemplateNos.put("jobapplicant", 1);
        formTemplateNos.put("Leads", 9);
        formTemplateNos.put("partyinvitation", 4);
        formTemplateNos.put("Registration", 12);
        formTemplateNos.put("todo", 3);
        // After this wrap, any put or remove through getFormTemplateNo throws
        // UnsupportedOperationException, so the table stays as filled above.
        formTemplateNos = (Map<String, Integer>) Collections.unmodifiableMap(formTemplateNos);
	}
	
	/**
	 * Puts the signed-in user's name and an IAM sign-in URL into the request, then names the
	 * "dabblesignin" view; the URL hides sign-up and returns to this server's /dabbledb/ path.
	 */
	public String showDabbleSignIn()
	{
            logger.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] installApp");

		String sharedBy     = AppCreatorUtil.getLoginUserName(request);
		String serverPrefix = AppCreatorUtil.getServerPrefix(request);
		// The return address is encoded because it travels as the value of the serviceurl query
		// parameter; its colon and slashes would otherwise break the outer URL.
		String zcServiceURL = URLEncoder.encode(serverPrefix+"/dabbledb/");
		String signInURL    = CreatorIAMUtil.getIAMServerURL()+"/signin?servicename=ZohoCreator&hide_signup=true&serviceurl="+zcServiceURL;

		request.setAttribute("sharedBy",sharedBy);
		request.setAttribute("signInURL",signInURL);

		return "dabblesignin";
	}

	/**
	 * Resolves the sharer's ZUID and creator bean, stores the first uploaded file under its own
	 * name, and exposes the stored path as FILE_PATH for the configuration step. Any exception,
	 * including an unknown sharer, becomes ZCSTATUS FAILURE; the view name is the same either way.
	 */
	public String storeDabbleFile()
	{
            logger.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] installApp");

		try
		{
			String sharedBy         = getSharedBy();
			String sharedByZUID     = String.valueOf(AppCreatorUtil.getZuidFromScreenName(sharedBy));
			ZohoCreatorBean zcBean  = AppCreatorUtil.getZohoCreatorBean(sharedByZUID);

			File uploadedFile       = getAppSchema()[0];
			logger.severe("\n\n\n"+sharedBy+"\n"+uploadedFile+"\n"+uploadedFile.getName());
			// The path returned here is what later arrives back in filePath and lets
			// getDabbleConfig fetch the same file.
			String uploadedFilePath = zcBean.UploadFileToStore(sharedBy,uploadedFile,uploadedFile.getName());
			request.setAttribute("FILE_PATH",uploadedFilePath);
			request.setAttribute("ZCSTATUS","SUCCESS");
		}
		catch(Exception excp)
		{
			logger.log(Level.SEVERE,"Error",excp);
			request.setAttribute("ZCSTATUS","FAILURE");
		}

		return "dabbleFile";
	}

	/**
	 * Reads the stored schema, unwraps it and groups its field entries by category into form maps
	 * for the configuration view. Forms are keyed by category id and fields by field id, both in
	 * TreeMaps, so the page sees them in ascending numeric id order. Any failure, from a missing
	 * file to malformed JSON, sets ZCSTATUS FAILURE.
	 */
	public String getDabbleConfig()
	{
            logger.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] getDabbleConfig");

		try
		{
			byte []bytes = AppCreatorUtil.getDocumentContent(getRemoteUserId()+"", sharedBy,filePath, false);
			String schemaJS     = new String(bytes);
			// Strip the JSONP-style wrapper around the schema JSON
			schemaJS = schemaJS.substring(schemaJS.indexOf("(")+1);
			// Both cuts use the outermost parentheses, so parentheses inside the JSON survive:
			// load({"fields":[]}); becomes {"fields":[]}. With no ')' at all, lastIndexOf gives -1
			// and substring throws, which ends in FAILURE.
			schemaJS = schemaJS.substring(0, schemaJS.lastIndexOf(")"));
			// Keys are Integer category ids, so forms sort numerically: ids 10, 2, 7 come out as
			// 2, 7, 10.
			Map allFormDetails  = new TreeMap();
			JSONObject schemaJSONObj = new JSONObject(schemaJS);
			JSONArray fieldsJSONArr = schemaJSONObj.getJSONArray("fields");
			int fieldObjCount = fieldsJSONArr.length();
			int fieldObjIDX = 0;
			for (fieldObjIDX = 0; fieldObjIDX < fieldObjCount; fieldObjIDX++)
			{
				JSONObject fieldJSONObj = fieldsJSONArr.getJSONObject(fieldObjIDX);
				JSONObject fieldCatJSON = fieldJSONObj.getJSONObject("category");
				JSONObject fieldTypeJSON = fieldJSONObj.getJSONObject("type");
				int fieldID = fieldJSONObj.getInt("id");
				int fieldCatID = fieldCatJSON.getInt("id");
				int fieldTypeID = fieldTypeJSON.getInt("id");
				String fieldName = String.valueOf(fieldJSONObj.get("name"));
				String fieldCatName = String.valueOf(fieldCatJSON.get("name"));
				String fieldTypeName = String.valueOf(fieldTypeJSON.get("name"));
				String fieldCatClass = String.valueOf(fieldCatJSON.get("_class"));
				String fieldTypeClass = String.valueOf(fieldTypeJSON.get("_class"));
				// Only fields whose category entry has _class "Category" are collected; every
				// other field is skipped without any error.
				if ("Category".equals(fieldCatClass))
				{
					// The first field seen for a category creates that category's form entry;
					// later fields of the same category reuse it.
					Map formDetails = (Map) allFormDetails.get(fieldCatID);
					if (formDetails == null)
					{
						formDetails = new HashMap();
						formDetails.put("id", fieldCatID);
						formDetails.put("name", fieldCatName);
						allFormDetails.put(fieldCatID, formDetails);
					}
					Map allFieldDetails = (Map) formDetails.get("fields");
					List fieldNames = (List) formDetails.get("fieldNames");
					// The fields map and the fieldNames list are created together, so fieldNames
					// is non-null whenever the fields map exists.
					if (allFieldDetails == null)
					{
						allFieldDetails = new TreeMap();
						formDetails.put("fields", allFieldDetails);
						fieldNames = new ArrayList();
						formDetails.put("fieldNames", fieldNames);
					}
					Map fieldDetails = (Map) allFieldDetails.get(fieldID);
					// A field id already seen in this category keeps its first entry; later
					// repeats of that id are ignored.
					if (fieldDetails == null)
					{
						fieldDetails = new HashMap();
						fieldDetails.put("id", fieldID);
						// The rename happens before the uniqueness loop, so it is the prefixed
						// name that gets checked and, if needed, suffixed.
						if(fieldName.equalsIgnoreCase("ID"))
						{
							fieldName = "DABBLE "+fieldName;
						}
						
						// Make the field name unique within the form
						int cnt = 1;
						String tmpFieldName = fieldName;
						// Each clash bumps the counter until a free name turns up: for two earlier
						// fields named Price, a third Price becomes "Price Dup 1" if that is taken
						// by none, else "Price Dup 2", and so on.
						while (fieldNames.contains(tmpFieldName))
						{
							tmpFieldName = fieldName + " Dup " + cnt;
							cnt++;
						}
						fieldName = tmpFieldName;

						fieldNames.add(fieldName);
						fieldDetails.put("name", fieldName);
						fieldDetails.put("typeid", fieldTypeID);
						fieldDetails.put("typename", fieldTypeName);
						// Every collected field is marked derivedField true; nothing in this loop
						// sets it false.
						fieldDetails.put("derivedField", true);
						int arrowIndex = fieldName.indexOf(175);
	                    if(arrowIndex != -1)
	                    {
	                        String childFormName = fieldName.substring(0,arrowIndex);
	                        String childFieldName = fieldName.substring(arrowIndex+1);
	                    }
						// Null when the type entry has no defaultValue key, in which case no
						// defaultvalue entry is stored.
						String defaultValue = getDefaultValue(fieldTypeJSON);
						if (defaultValue != null)
						{
							fieldDetails.put("defaultvalue", defaultValue);
						}
						
						if (fieldTypeJSON.has("lines"))
						{
							fieldDetails.put("lines", fieldTypeJSON.getInt("lines"));
						}
						
						if (fieldTypeJSON.has("decimalPlaces"))
						{
							fieldDetails.put("decimalPlaces", fieldTypeJSON.getInt("decimalPlaces"));
						}
						
						if (fieldTypeJSON.has("allowNegatives"))
						{
							fieldDetails.put("allowNegatives", fieldTypeJSON.getBoolean("allowNegatives"));
						}
						
						if (fieldTypeJSON.has("currencies"))
						{
							// Only the first entry of the currencies array is kept, as text; an
							// empty array makes get(0) throw and the whole step report FAILURE.
							fieldDetails.put("currency", fieldTypeJSON.getJSONArray("currencies").get(0).toString());
						}
						
						if (fieldTypeJSON.has("options"))
						{
							// An empty options array still yields one slot holding null, so the
							// stored options are never a zero-length array.
							fieldDetails.put("options", getArray(fieldTypeJSON.getJSONArray("options")));
						}

						if (fieldTypeJSON.has("allowOther"))
						{
							fieldDetails.put("allowOther", fieldTypeJSON.getBoolean("allowOther"));
                                                }

						fieldDetails.put("class", fieldTypeClass);
						allFieldDetails.put(fieldID, fieldDetails);
					}
				}
			}
			// FILE_PATH is echoed so the configuration page can carry it to createDabbleApp, which
			// reads it back from the XML filepath attribute.
			request.setAttribute("FILE_PATH",filePath);
			request.setAttribute("ZCAPPNAME",zcAppName);
			request.setAttribute("ALLFORMDETAILS",allFormDetails);
			request.setAttribute("ZCSTATUS","SUCCESS");
		}
		catch(Exception excp)
		{
			logger.log(Level.SEVERE,"Error "+excp);
			request.setAttribute("ZCSTATUS","FAILURE");
		}

		return "dabbleConf";
	}

	/** The import's last step as its mapping calls it: the app builder's request is the signed-in user's, from his address. */
	public String createDabbleApp()
	{
		return createDabbleApp(new CreatorRequest(AppCreatorUtil.getIPAddress(request), AppCreatorUtil.getLoginUserZuid(request)));
	}

	/**
	 * Parses the XMLSTRING request parameter into form and field maps, turns them into a Deluge
	 * script, creates the app from it, and then adds any deferred lookup fields directly in the
	 * data store. Every path ends on the "appresult" view; ZCSTATUS becomes FAILURE on an
	 * Exception and DELUGE_ERROR on an Error, and is not set here on success.
	 */
	public String createDabbleApp(CreatorRequest populateRequest)
	{
            logger.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] createDabbleApp");
		
		// Declared before the try so both catch blocks can add it to the mail text; it stays empty
		// if the failure happens before the script is built.
		String delugeScript   = "";
		String mailSubject   = "DABBLEDB MIGRATION SUCCESS";
		String mailContent  = "\nSHAREDBY = "+getSharedBy();
		        mailContent += "\nLOGIN USER = "+AppCreatorUtil.getLoginUserName(request);         
		try
		{
			// Lookup field maps whose creation must wait until the app exists, filled during
			// script building and processed after populateApp.
			List<Map>cyclicFields       = new ArrayList();
			// Link names already used by forms, so each form's link name is unique across the app;
			// field names use a separate list per form.
			List formLabelNames = new ArrayList();

			DocumentBuilder docBuilder  = SecurityUtil.getDocumentBuilder();
			InputSource      inputSource = new InputSource ();
			// A missing XMLSTRING parameter gives a null reader, the parse throws, and the outer
			// catch reports FAILURE.
			inputSource.setCharacterStream (new StringReader (request.getParameter("XMLSTRING")));
			Document xmlDoc                 = docBuilder.parse(inputSource);
			Element applicationNode     = xmlDoc.getDocumentElement();      
			
			// Taken from the XML rather than the filePath field and echoed back so the result page
			// keeps pointing at the same stored file.
			String filePath = applicationNode.getAttribute("filepath");
			request.setAttribute("FILE_PATH",filePath);
			zcAppName = AppCreatorUtil.decode(applicationNode.getAttribute("name"));


			List<Map>formsList  = new ArrayList();
			// getElementsByTagName returns every form element under the root in document order,
			// which is also the order of sections in the script.
			NodeList formNodes  = applicationNode.getElementsByTagName("form");
		
			int totalForms      = formNodes.getLength();
			for(int formCount=0; formCount<totalForms; formCount++)
			{
				Node eachForm   = formNodes.item(formCount);
				if(eachForm.getNodeType() == Node.ELEMENT_NODE)
				{
					Element formElem    = (Element)eachForm;
					String formID       = formElem.getAttribute("id");
					String formDispName = AppCreatorUtil.decode(formElem.getAttribute("name"));
					// The link name is derived from the decoded display name and checked against
					// earlier form names; it is added to the list at once so the next form sees
					// it.
					String formLabelName = getDelugeFieldName(formDispName, formLabelNames); 
					formLabelNames.add(formLabelName);
					Map formDetails     = new HashMap();
					formDetails.put("ID", formID);
					formDetails.put("LINK_NAME", formLabelName);
					formDetails.put("DISPLAY_NAME", formDispName);
					List<Map>fieldsList = new ArrayList();
					formDetails.put("FIELDS", fieldsList);
					// Per-form list, so two forms may each have a field with the same link name,
					// while fields inside one form never share one.
					List fieldLabelNames = new ArrayList();
					NodeList fieldNodes = formElem.getElementsByTagName("field");
					int totalFields     = fieldNodes.getLength();
					for(int fieldCount=0; fieldCount<totalFields; fieldCount++)
					{
						Node eachField  = fieldNodes.item(fieldCount);
						if(eachField.getNodeType() == Node.ELEMENT_NODE)
						{
							Element fieldElem = (Element)eachField;
							String fieldID       = fieldElem.getAttribute("id");
							String fieldType = fieldElem.getAttribute("type");
							String fieldDispName = AppCreatorUtil.decode(fieldElem.getAttribute("name"));
							String fieldLabelName = getDelugeFieldName(fieldDispName, fieldLabelNames); 
							fieldLabelNames.add(fieldLabelName);
							// Keys: ID and FORM_ID are the XML id strings, FORM_NAME and LINK_NAME
							// are generated link names, DISPLAY_NAME is the decoded name; later
							// steps add TYPE, DABBLE_TYPE and type-specific entries.
							Map fieldDetails = new HashMap();
							fieldDetails.put("ID", fieldID);
							fieldDetails.put("FORM_ID", formID);
							fieldDetails.put("FORM_NAME", formLabelName);
							fieldDetails.put("LINK_NAME", fieldLabelName);
							fieldDetails.put("DISPLAY_NAME", fieldDispName);
							fieldsList.add(fieldDetails);

							String defaultValue = null;
							if(fieldElem.hasAttribute("value"))
							{
								defaultValue = AppCreatorUtil.decode(fieldElem.getAttribute("value"));
							}
							// Defaults to USD; an unknown code makes Currency.getInstance throw
							// IllegalArgumentException, which aborts the whole migration through
							// the outer catch.
							String currency = "USD";
							if(fieldElem.hasAttribute("currency"))
           					        {
                           				     currency = Currency.getInstance(fieldElem.getAttribute("currency")).getCurrencyCode();
	                                                }
							int lines = 1;
                	        int decimalLen = 0;
                       		 	String optionsStr = null;
                        		String []optionsArr = null;
							// A non-numeric lines or decimallength value throws
							// NumberFormatException and likewise fails the whole run.
							if (fieldElem.hasAttribute("lines"))
    	                                {
    	                                     lines = Integer.parseInt(fieldElem.getAttribute("lines"));
                                             	}
							if(fieldElem.hasAttribute("decimallength"))
	                                      	{
	                                           decimalLen = Integer.parseInt(fieldElem.getAttribute("decimallength"));
							}
                                                
							if(fieldElem.hasAttribute("options"))
	                                {
	                                   optionsStr = AppCreatorUtil.decode(fieldElem.getAttribute("options"));
	                                   // Options arrive as one string with a fixed separator:
	                                   // "RedZC2010ZCBlue" splits into Red and Blue, and each
	                                   // option then has quotes and backslashes escaped for the
	                                   // script.
	                                   optionsArr = optionsStr.split("ZC2010ZC");//No I18N
	                                   for(int count = 0; count < optionsArr.length; count++)
	                                   {
	                                        optionsArr[count] = escapeQuote(optionsArr[count]);
	                                   }
							}
							//lookup form & Field
							Long lookupForm = null;
							// Lookup targets are numeric ids matched later against the ID
							// attributes of forms and fields in formsList.
							if(fieldElem.hasAttribute("lookupform"))
                                                        {
                                                              lookupForm = Long.parseLong((fieldElem.getAttribute("lookupform")));
                                                      	}
                        		        Long lookupField = null;
							if(fieldElem.hasAttribute("lookupfield"))
							{
                                                              lookupField = Long.parseLong((fieldElem.getAttribute("lookupfield")));
							}
							boolean isPercent = false;
							if(fieldElem.hasAttribute("percentage"))
							{
                                                              isPercent = Boolean.parseBoolean((fieldElem.getAttribute("percentage")));
                                                	}
							boolean allowNegative = false;
							if(fieldElem.hasAttribute("negative"))
	                                                {
                                                              allowNegative = Boolean.parseBoolean((fieldElem.getAttribute("negative")));
                                        		}
							boolean addNewOption = false;
							if(fieldElem.hasAttribute("allowaddoption"))
							{
                                                              addNewOption = Boolean.parseBoolean((fieldElem.getAttribute("allowaddoption")));
							}
							//Image
							boolean isImage = false;
                                                        if(fieldElem.hasAttribute("image"))
							{
                                                              isImage = Boolean.parseBoolean((fieldElem.getAttribute("image")));
                                              		}
							//Derieved
							boolean isDerieved = false;
                                                        if(fieldElem.hasAttribute("isderived"))
							{
                                                              isDerieved = Boolean.parseBoolean((fieldElem.getAttribute("isderived")));
							}
							//Display Type
							String displayType = "Dropdown";
							if(fieldElem.hasAttribute("displaytype"))
							{
                                                              displayType = fieldElem.getAttribute("displaytype");
                                                        }
							String derievedFrom = null;
							if(fieldElem.hasAttribute("derivedfrom"))
                                                        {
                                                              derievedFrom = fieldElem.getAttribute("derivedfrom");
                                                	}
							String derievedAs = null;
							if(fieldElem.hasAttribute("derivedas"))
                                                        {
                                                              derievedAs = fieldElem.getAttribute("derivedas");
                                                	}
							// The first matching branch wins: a derived field becomes formula
							// regardless of its type, and any type not listed below stays text.
							String delugeType = "text";
							if(isDerieved)
							{
								delugeType = "formula";
								fieldDetails.put("IS_DERIEVED", true);
								fieldDetails.put("DERIEVED_FROM", derievedFrom);
								fieldDetails.put("DERIEVED_AS", derievedAs);
								
							}
							else if(fieldType.equals("Text"))
							{
								// One-line text stays text; two or more lines give textarea, which
								// also drops any default value below.
								if(lines > 1)
								{
									delugeType = "textarea";
								}
							}
							else if(fieldType.equals("Web link"))
							{
								delugeType = isImage ? "image" : "url";
                       					 	}
							else if(fieldType.equals("Email address"))
                                           	        {
                                                              delugeType = "email";
                                                	}
							else if(fieldType.equals("Location"))
							{
								delugeType = "text";
                                                              	// The companion gets its own link name from the same
                                                              	// display name, checked against the field names so
                                                              	// far, so it cannot reuse the base field's name.
                                                              	String scriptFldLabelName = getDelugeFieldName(fieldDispName, fieldLabelNames);
								fieldLabelNames.add(scriptFldLabelName);
								fieldDetails.put("SKIP_VIEW_DEFINITION", true);
								Map scriptFldDetails = new HashMap();
								scriptFldDetails.put("ID", fieldID);
								scriptFldDetails.put("TYPE", "formula");
								scriptFldDetails.put("DABBLE_TYPE", "Location");
	                                     		        scriptFldDetails.put("LINK_NAME", scriptFldLabelName);
	                                                        scriptFldDetails.put("DISPLAY_NAME", fieldDispName);
								scriptFldDetails.put("FORMULA", "\"<a target='_blank' href='http://maps.google.com/maps?q=\"+"+fieldLabelName+"+\"'>\"+"+fieldLabelName+"+\"</a>\"");
								// Added after the base field, which was already appended to
								// fieldsList, so the script declares the base field before the
								// formula that reads it.
								fieldsList.add(scriptFldDetails);
							}
							else if(fieldType.equals("Phone number"))
							{
								delugeType = "text";
								String scriptFldLabelName = getDelugeFieldName(fieldDispName, fieldLabelNames);
                                                                fieldLabelNames.add(scriptFldLabelName);
                                                                fieldDetails.put("SKIP_VIEW_DEFINITION", true);
                                                                Map scriptFldDetails = new HashMap();
                                                                scriptFldDetails.put("ID", fieldID);
                                                                scriptFldDetails.put("TYPE", "formula");
								scriptFldDetails.put("DABBLE_TYPE", "Phone number");
                                                                scriptFldDetails.put("LINK_NAME", scriptFldLabelName);
                                                                scriptFldDetails.put("DISPLAY_NAME", fieldDispName);
                                                                scriptFldDetails.put("FORMULA", "\"<a href='callto:\"+"+fieldLabelName+"+\"'>\"+"+fieldLabelName+"+\"</a>\"");
                                                                fieldsList.add(scriptFldDetails);
                                                	}
							else if(fieldType.equals("Number"))
							{
								delugeType = "decimal";
								if(isPercent)
								{
									delugeType = "percentage";
									String scriptFldLabelName = getDelugeFieldName(fieldDispName, fieldLabelNames);
                                                                	fieldLabelNames.add(scriptFldLabelName);
									fieldDetails.put("SKIP_VIEW_DEFINITION", true);
									Map scriptFldDetails = new HashMap();
                                                                        scriptFldDetails.put("ID", fieldID);
                                                                        scriptFldDetails.put("TYPE", "formula");
									scriptFldDetails.put("DABBLE_TYPE", "Number");
                                                                        scriptFldDetails.put("LINK_NAME", scriptFldLabelName);
                                                                        scriptFldDetails.put("DISPLAY_NAME", fieldDispName);
                                                                        scriptFldDetails.put("FORMULA", "100 * "+fieldLabelName);
                                                                        fieldsList.add(scriptFldDetails);
                                                		}
							else if(decimalLen == 0)
                                                	{
								 delugeType = "number";
							}
							}
							else if(fieldType.equals("Money"))
							{
                                                              delugeType = currency;
							      fieldDetails.put("CURRENCY",currency);	
							}
							else if(fieldType.equals("Date/Time"))
			                                {
                       				              delugeType = "date";
                      					}	
							else if(fieldType.equals("Choice"))
							{
								delugeType = "picklist";	
							}	
							else if(fieldType.equals("Checkbox"))
						       	{
                                                              delugeType = "checkbox";
                                                	}
							else if(fieldType.equals("User"))
							{
                                                              delugeType = "picklist";
							}
							else if(fieldType.equals("Link to entry"))
							{
								delugeType = "picklist";
								fieldDetails.put("LOOKUP_FORM", lookupForm);
								fieldDetails.put("LOOKUP_FIELD", lookupField);
                                                        }
							else if(fieldType.equals("List of entries"))
                                                	{
								delugeType = "list";
								fieldDetails.put("LOOKUP_FORM", lookupForm);
							fieldDetails.put("LOOKUP_FIELD", lookupField);
							}
							fieldDetails.put("DABBLE_TYPE", fieldType);
							fieldDetails.put("TYPE", delugeType);
							// Defaults are dropped for Location, textarea, image and url fields;
							// the rest are stored already quote-escaped, so the script writer must
							// not escape them again.
							if(defaultValue != null && (!"Location".equals(fieldType) && !"textarea".equals(delugeType) && !"image".equals(delugeType) && !"url".equals(delugeType)))
							{
								fieldDetails.put("DEFAULT_VALUE", escapeQuote(defaultValue));
							}
							// Stored for every numeric type and for Money, because the script
							// writer reads both keys for them and unboxes them without a null
							// check.
							if("number".equals(delugeType) || "decimal".equals(delugeType) || "percentage".equals(delugeType) || "Money".equals(fieldType))
                           			                  {
								fieldDetails.put("DECIMAL_PLACES", decimalLen);
                                                       			fieldDetails.put("ALLOW_NEGATIVE", allowNegative);
							}
              
							// Options are kept only for Choice and User fields; other types ignore
							// any options attribute.
							if(optionsArr != null &&  (fieldType.equals("Choice") || fieldType.equals("User")) )
                                                        {
								fieldDetails.put("OPTIONS", optionsArr);
							}
							if(fieldType.equals("Choice"))
							{
								// Overwrites the picklist type chosen above now that the display
								// type is known.
								fieldDetails.put("TYPE", displayType.equals("Dropdown") ? "picklist" : "radio");
								fieldDetails.put("ADD_NEW_OPTION", addNewOption);
                                                        }
						}
					}
					formsList.add(formDetails);
				}
			}
			// The script nests a section per form holding the form (fields, then actions) and a
			// list view: application "App" { ... section "Orders" { form Orders { ... actions
			// {...} } list "Orders View" {...} } }. Display names are escaped; link names come
			// from getDelugeFieldName.
			StringBuffer delugeFileStr = new StringBuffer();
			delugeFileStr.append("application ");
			delugeFileStr.append("\"");
			delugeFileStr.append(escapeQuote(zcAppName));
			delugeFileStr.append("\"");
			delugeFileStr.append(" {");
			delugeFileStr.append(" allow html = true");
			delugeFileStr.append(" date format = ");
			delugeFileStr.append("\"MMMM dd,yyyy\"");
			Map detailsMap = null;
			Iterator formsItr = formsList.iterator();
			while(formsItr.hasNext())
			{
				detailsMap = (Map)formsItr.next();
				Long formID = Long.parseLong((String)(detailsMap.get("ID")));
				String formLabelName = (String)(detailsMap.get("LINK_NAME"));
				String formDispName = (String)(detailsMap.get("DISPLAY_NAME"));
				delugeFileStr.append(" section ");
				delugeFileStr.append("\"");
				delugeFileStr.append(escapeQuote(formDispName));
				delugeFileStr.append("\"");
				delugeFileStr.append(" {");
				// The view, on-load, validate and edit buffers are filled side by side while
				// fields are walked, then spliced into the form after the loop in a fixed order.
				StringBuffer viewDefinition = new StringBuffer();
				viewDefinition.append(" list ");
				viewDefinition.append("\"");
				viewDefinition.append(escapeQuote(formDispName) + " View");
				viewDefinition.append("\"");
				viewDefinition.append(" {");
				viewDefinition.append(" show all rows from " + formLabelName);
				viewDefinition.append(" (");
				delugeFileStr.append(" form ");
				delugeFileStr.append(formLabelName);
				delugeFileStr.append(" {");
				delugeFileStr.append(" displayname = ");
				delugeFileStr.append("\"");
				delugeFileStr.append(escapeQuote(formDispName));
				delugeFileStr.append("\"");
				StringBuffer actionsDef = new StringBuffer();
				actionsDef.append(" actions {");
				StringBuffer onAddDef = new StringBuffer();
				onAddDef.append(" on add {");
				StringBuffer onAddOnLoadDef = new StringBuffer();
				onAddOnLoadDef.append(" on load {");
				StringBuffer onAddOnValDef = new StringBuffer();
				onAddOnValDef.append(" Submit (");
				onAddOnValDef.append(" type = submit");
				onAddOnValDef.append(" displayname = \"Save Changes\"");
				onAddOnValDef.append(" on validate {");
				StringBuffer onEditOnValDef = new StringBuffer();
				onEditOnValDef.append(" on edit {");
				onEditOnValDef.append(" Update (");
				onEditOnValDef.append(" type = submit");
				onEditOnValDef.append(" displayname = \"Save Changes\"");
				onEditOnValDef.append(" on validate {");
				List fieldsList = (List)(detailsMap.get("FIELDS"));
				Map fieldDetails = null;
				Iterator fieldsItr = fieldsList.iterator();
				while(fieldsItr.hasNext())
				{
					fieldDetails = (Map)fieldsItr.next();
					Long fieldID = Long.parseLong((String)(fieldDetails.get("ID")));
					String delugeType = (String)(fieldDetails.get("TYPE"));
					String fieldType = (String)(fieldDetails.get("DABBLE_TYPE"));
					String fieldLabelName = (String)(fieldDetails.get("LINK_NAME"));
					String fieldDispName = (String)(fieldDetails.get("DISPLAY_NAME"));
					// Lookup fields open their clause further down, only when they are not
					// deferred, so a deferred one leaves no trace in the form.
					if(!"Link to entry".equals(fieldType) && !"List of entries".equals(fieldType))
					{
						delugeFileStr.append(" " + fieldLabelName);
						delugeFileStr.append(" (");
						delugeFileStr.append(" displayName = ");
						delugeFileStr.append("\"");
						delugeFileStr.append(escapeQuote(fieldDispName));
						delugeFileStr.append("\"");
						delugeFileStr.append(" type = ");
						delugeFileStr.append(delugeType);	
					}
					String defaultValue = (String)(fieldDetails.get("DEFAULT_VALUE"));
					// Defaults are written by type: checkboxes and positive numbers unquoted,
					// negative numbers as an on-load assignment, today on a date field as
					// zoho.currentdate on load, everything else quoted. Example: -5 on Qty gives
					// input.Qty = -5; in on load, and 15% gives defaultvalue = 15.
					if(defaultValue != null)
					{
						if("checkbox".equals(delugeType))
						{
							delugeFileStr.append(" defaultvalue = ");
							delugeFileStr.append(defaultValue);
						}
						else if("number".equals(delugeType) || "decimal".equals(delugeType) || "percentage".equals(delugeType) || "Money".equals(fieldType))
	                                        {
        	                                        if(defaultValue.startsWith("-"))
                	                                {
                        	                                onAddOnLoadDef.append(" input." + fieldLabelName + " = " + defaultValue + ";");	//No I18N
                                	                }
                                        	        else
                                                	{
                                                                if(defaultValue.endsWith("%"))
                                                                {
                                                                        defaultValue = defaultValue.substring(0, defaultValue.length()-1);
                                                                }
                                                        	delugeFileStr.append(" defaultvalue = ");
                                                                delugeFileStr.append(defaultValue);
	                                                }
						}
						else if("today".equals(defaultValue) && "date".equals(delugeType))
						{
							onAddOnLoadDef.append(" input." + fieldLabelName + " = zoho.currentdate" + ";");
						}
						else
						{
							delugeFileStr.append(" defaultvalue = ");
							delugeFileStr.append("\"");
							delugeFileStr.append(defaultValue);
							delugeFileStr.append("\"");
							delugeFileStr.append(" ");
						}
					}
					if("number".equals(delugeType) || "decimal".equals(delugeType) || "percentage".equals(delugeType) || "Money".equals(fieldType))
					{
						// Unboxing is safe because every numeric or Money field got DECIMAL_PLACES
						// and ALLOW_NEGATIVE when its map was built; zero decimal places writes no
						// decimalplace clause.
						int decimalPlace = (Integer)(fieldDetails.get("DECIMAL_PLACES"));
						if(decimalPlace > 0)
						{
							delugeFileStr.append(" decimalplace = ");
							delugeFileStr.append(decimalPlace);
						}
						boolean allowNegative = (Boolean)(fieldDetails.get("ALLOW_NEGATIVE"));
						// The same guard goes into both the submit and the update validation, e.g.
						// if((input.Qty != null) && (input.Qty < 0)) { alert ...; cancel submit;},
						// so negatives are refused on add and on edit.
						if(!allowNegative)
						{
							onAddOnValDef.append(" if((input." + fieldLabelName + " != null) && (input." + fieldLabelName + " < 0)) {");   
							onAddOnValDef.append(" alert \"Please provide a value greater than 0 for " + escapeQuote(fieldDispName) + "\";");
							onAddOnValDef.append(" cancel submit;");
							onAddOnValDef.append("}");
							onEditOnValDef.append(" if((input." + fieldLabelName + " != null) && (input." + fieldLabelName + " < 0)) {");	//No I18N
							onEditOnValDef.append(" alert \"Please provide a value greater than 0 for " + escapeQuote(fieldDispName) + "\";");
							onEditOnValDef.append(" cancel submit;");
							onEditOnValDef.append("}");
						}
					}
					else if("Choice".equals(fieldType) || "User".equals(fieldType))
					{
						// Null options are skipped and a comma precedes every option after the
						// first written one; with no usable option the list holds the single value
						// "NONE" so the clause is never empty.
						boolean hasValues = false;
						delugeFileStr.append(" values = {");
						String options[] = (String[])(fieldDetails.get("OPTIONS"));
						if(options != null)
						{
							int optionLen = options.length;
							for(int optionIDX = 0; optionIDX < optionLen; optionIDX++)
							{
								String optionVal = options[optionIDX];
								if(optionVal != null)
								{
									if(hasValues && optionIDX != 0)
									{
										delugeFileStr.append(", ");
									}
									delugeFileStr.append("\"");
									delugeFileStr.append(optionVal);
									delugeFileStr.append("\"");
									hasValues = true;
								}
							}
						}
						if(!hasValues)
						{
							delugeFileStr.append("\"NONE\"");
						}
						delugeFileStr.append(" }");
					}
					else if("Link to entry".equals(fieldType) || "List of entries".equals(fieldType))
					{
						Long refFormID = (Long)(fieldDetails.get("LOOKUP_FORM"));
						Long refFieldID = (Long)(fieldDetails.get("LOOKUP_FIELD"));
						// Resolves the referenced form and field by id, and looks in the
						// referenced form for a lookup pointing back at the current form.
						Map refFormDetails = getDetailsMap(formsList, refFormID);
						List refFormFields = (List)(refFormDetails.get("FIELDS"));
						Map refFieldDetails = getDetailsMap(refFormFields, refFieldID);
						Map refFormRefField = getRefFormRefField(refFormFields, formID);
						String refFormName = (String)(refFormDetails.get("LINK_NAME"));
						String refFieldName = (String)(refFieldDetails.get("LINK_NAME"));
						String refFieldType = (String)(refFieldDetails.get("DABBLE_TYPE"));
						// Lookups that would form a cycle are created after the app exists
						if("Link to entry".equals(refFieldType) || "List of entries".equals(refFieldType) || (refFormRefField != null && refFormRefField.containsKey("FIELD_CREATED")))
						{
							cyclicFields.add(fieldDetails);
							continue;
						}
						fieldDetails.put("FIELD_CREATED", true);
						delugeFileStr.append(" " + fieldLabelName);
						delugeFileStr.append(" (");
						delugeFileStr.append(" displayName = ");
						delugeFileStr.append("\"");
						delugeFileStr.append(escapeQuote(fieldDispName));
						delugeFileStr.append("\"");
						delugeFileStr.append(" type = ");
						delugeFileStr.append(delugeType);	
						delugeFileStr.append(" values = ");
						delugeFileStr.append(refFormDetails.get("LINK_NAME"));
						delugeFileStr.append(".");
						delugeFileStr.append(refFieldName);
						// Lets users add a record to the referenced form from the lookup, under a
						// label built from that form's display name.
						delugeFileStr.append(" allow new entries = true");
						delugeFileStr.append(" [ displayname = ");
						delugeFileStr.append("\"Add ");
						delugeFileStr.append(escapeQuote((String)(refFormDetails.get("DISPLAY_NAME"))));
						delugeFileStr.append("\"");
						delugeFileStr.append(" ]");
					}
					// Only the formula companions of Location, Phone number and percentage fields
					// carry FORMULA.
					String formulaValue = (String) (fieldDetails.get("FORMULA"));
					if(formulaValue != null)
					{
						delugeFileStr.append(" value = ");
						delugeFileStr.append(formulaValue);
					}
					delugeFileStr.append(" )");
					// Hidden base fields still close their clause above but stay out of the list
					// view; their formula companion is listed instead. Deferred lookups never
					// reach this point.
					if(fieldDetails.containsKey("SKIP_VIEW_DEFINITION") && (Boolean)(fieldDetails.get("SKIP_VIEW_DEFINITION")))
					{
						continue;
					}
					viewDefinition.append(" " + fieldLabelName);
					viewDefinition.append(" as ");
					viewDefinition.append("\"");
					viewDefinition.append(escapeQuote(fieldDispName));
					viewDefinition.append("\"");
				}
				// Closing order matters: edit validation and its Cancel button, then submit
				// validation with Reset, then on load; on add is assembled as on load followed by
				// the submit block.
				onEditOnValDef.append(" } )");
				onEditOnValDef.append(" Cancel (");
				onEditOnValDef.append(" type = cancel");
				onEditOnValDef.append(" displayname = \"Close Form\"");
				onEditOnValDef.append(" ) }");
				onAddOnValDef.append(" } )");
				onAddOnValDef.append(" Reset (");
				onAddOnValDef.append(" type = reset");
				onAddOnValDef.append(" displayname = \"Reset Form\"");
				onAddOnValDef.append(" )");
				onAddOnLoadDef.append(" }");
				onAddDef.append(onAddOnLoadDef);
				onAddDef.append(onAddOnValDef);
				onAddDef.append(" }");
				actionsDef.append(onAddDef);	
				actionsDef.append(onEditOnValDef);
				actionsDef.append(" }");
				delugeFileStr.append(actionsDef);
				delugeFileStr.append(" }");
				viewDefinition.append(" )");
				viewDefinition.append(" }");
				delugeFileStr.append(viewDefinition);
				delugeFileStr.append(" }");
			}
			delugeFileStr.append(" }");
			delugeScript = delugeFileStr.toString();
			// Creation throws on a bad script, leaving cyclicFields unused; element 0 of the
			// returned list is taken below as the new app's link name.
			List appCreationList = AppScriptUtil.populateApp(delugeScript, sharedBy, sharedBy, false, null, populateRequest);
			request.setAttribute("APP_DETAILS", appCreationList);
			request.setAttribute("DELUGE_SCRIPT",delugeScript);
			String appLinkName = (String)(appCreationList.get(0));
			// Runs only when lookups were deferred; it adds them by writing component rows for the
			// just-created app.
			if(!cyclicFields.isEmpty())
			{
				try
				{
					SelectQuery appDetailsQuery = new SelectQueryImpl(new Table("WebApplication"));	//No I18N
					appDetailsQuery.addSelectColumn(new Column(null, "*"));	//No I18N
					// Loads, for this app only, its page components and forms with the form
					// components that are lookups (types 12 and 13, as written below) or
					// record-link id columns, plus any select-option rows.
					appDetailsQuery.addJoin(new Join("WebApplication","Tab_Layout",new String[]{"LAYOUT_ID"},new String[]{"LAYOUT_ID"},2));
					appDetailsQuery.addJoin(new Join("Tab_Layout","Page_Component",new String[]{"PAGE_ID"},new String[]{"PAGE_ID"},2));
					appDetailsQuery.addJoin(new Join("Page_Component","Form",new String[]{"PAGE_COMPONENT_ID"},new String[]{"FORM_ID"},2));
					appDetailsQuery.addJoin(new Join("Form","Form_Component",new String[]{"FORM_ID"},new String[]{"FORM_ID"},2));
					appDetailsQuery.addJoin(new Join("Form_Component","Form_Select_Option", new String[]{"FORM_COMPONENT_ID"},new String[]{"FORM_COMPONENT_ID"},1));
	
					Criteria formCompCri = new Criteria(new Column("Form_Component","COMPONENT_TYPE"),new int[]{12,13},8);
					formCompCri = formCompCri.or(new Criteria(new Column("Form_Component","LABEL_NAME"), DataModelConstants.LABEL_RECORDLINKID, 0));
					Criteria appDetailsCri = new Criteria(new Column("WebApplication","LINK_NAME"),appLinkName,0);
					appDetailsCri = appDetailsCri.and(formCompCri);
					appDetailsQuery.setCriteria(appDetailsCri);
					DataObject appDetailsDO = AppCreatorUtil.getPersistence().get(appDetailsQuery);
					
					Map fieldDetails = null;
					Iterator cyclicFldItr = cyclicFields.iterator();
					while(cyclicFldItr.hasNext())
					{
						fieldDetails = (Map)cyclicFldItr.next();
						Long fieldID = Long.parseLong((String)(fieldDetails.get("ID")));
						Long formID = Long.parseLong((String)(fieldDetails.get("FORM_ID")));
						Long refFormID = (Long)(fieldDetails.get("LOOKUP_FORM"));
						Long refFieldID = (Long)(fieldDetails.get("LOOKUP_FIELD"));
						Map refFormDetails = getDetailsMap(formsList, refFormID);
						List refFormFields = (List)(refFormDetails.get("FIELDS"));
						Map refFieldDetails = getDetailsMap(refFormFields, refFieldID);
						String formName = (String)(fieldDetails.get("FORM_NAME"));
						String fieldName = (String)(fieldDetails.get("LINK_NAME"));
						String fieldType = (String)(fieldDetails.get("DABBLE_TYPE"));
						String refFormName = (String)(refFormDetails.get("LINK_NAME"));
						String refFieldName = (String)(refFieldDetails.get("LINK_NAME"));
						String fieldDispName = (String)(fieldDetails.get("DISPLAY_NAME"));
						String refFieldType = (String)(refFieldDetails.get("DABBLE_TYPE"));
						if("Link to entry".equals(fieldType) || "List of entries".equals(fieldType))
						{
							// The page component is matched by the form's link name, and the Form
							// row joined to it gives the numeric FORM_ID used for the new
							// component.
							Row pageCompRow = appDetailsDO.getRow("Page_Component",new Criteria(new Column("Page_Component","COMPONENT_NAME"),formName,0));
							Row formRow = appDetailsDO.getRow("Form",pageCompRow);
							Row refPageCompRow = appDetailsDO.getRow("Page_Component",new Criteria(new Column("Page_Component","COMPONENT_NAME"),refFormName,0));
							Row refFormRow = appDetailsDO.getRow("Form",refPageCompRow);
							Long baseFormID = (Long)(formRow.get("FORM_ID"));
							SelectQuery seqNoQuery = new SelectQueryImpl(new Table("Form_Component"));	//No I18N
							seqNoQuery.addSelectColumn(new Column(null, "*"));	//No I18N
							seqNoQuery.setCriteria(new Criteria(new Column("Form_Component","FORM_ID"),baseFormID,0));
							// Sorting on SEQUENCE_NUMBER with ascending off and a one-row range
							// returns the current maximum, so the new field lands after it: a
							// maximum of 7 gives 8. A form with no components starts from 1 and
							// gets 2.
							seqNoQuery.addSortColumn(new SortColumn(new Column("Form_Component","SEQUENCE_NUMBER"),false));
							seqNoQuery.setRange(new Range(0,1));
							DataObject seqNoDO = AppCreatorUtil.getPersistence().get(seqNoQuery);
							int seqNo = 1;
							if(seqNoDO.containsTable("Form_Component"))
							{
								seqNo = (Integer)(seqNoDO.getRow("Form_Component").get("SEQUENCE_NUMBER"));
							}
							Criteria refFormCompCri = new Criteria(new Column("Form_Component","FORM_ID"),(Long)refFormRow.get("FORM_ID"),0);
							Criteria refFieldCri = refFormCompCri.and(new Criteria(new Column("Form_Component","LABEL_NAME"),refFieldName,0));
							// The referenced form's record-link id component becomes the
							// REF_FORM_COMPONENT_ID, and the referenced field's select-option row
							// supplies the relation TABLE_NAME reused by the new field.
							Criteria refFormIDCri = refFormCompCri.and(new Criteria(new Column("Form_Component","LABEL_NAME"),DataModelConstants.LABEL_RECORDLINKID,0));
							Row refFormIDRow = appDetailsDO.getRow("Form_Component",refFormIDCri);
							Row refFieldRow = appDetailsDO.getRow("Form_Component",refFieldCri);
							Row refFormSelOptRow = appDetailsDO.getRow("Form_Select_Option",refFieldRow);
							Long refFormCompID = (Long)(refFormIDRow.get("FORM_COMPONENT_ID"));
							String relTableName = (String)(refFormSelOptRow.get("TABLE_NAME"));
							// All rows in this object share the new component's FORM_COMPONENT_ID;
							// the lookup kind decides both COMPONENT_TYPE and whether a single or
							// multi select row is added.
							DataObject refFieldDO = DataAccess.constructDataObject();
							Row formCompRow = new Row("Form_Component");
							formCompRow.set("FORM_ID",baseFormID);
							formCompRow.set("LABEL_NAME",fieldName);
							formCompRow.set("DISPLAY_NAME",fieldDispName);
							formCompRow.set("IS_HIDDEN",false);
							formCompRow.set("VISIBILITY_TYPE",1);
							formCompRow.set("IS_MANDATORY",false);
							formCompRow.set("IS_UNIQUE",false);
							formCompRow.set("DISPLAY_COLUMN",1);
							formCompRow.set("CREATION_TIME",new Timestamp(System.currentTimeMillis()));
							formCompRow.set("SEQUENCE_NUMBER",++seqNo);
							Row formSelectRow = new Row("Form_Select");
							formSelectRow.set("FORM_COMPONENT_ID", formCompRow.get("FORM_COMPONENT_ID"));
							formSelectRow.set("SORT_ENABLED",true);
							formSelectRow.set("SELECT_TYPE", 4);
							refFieldDO.addRow(formSelectRow);
							if("Link to entry".equals(fieldType))
							{
								formCompRow.set("COMPONENT_TYPE",12);
								Row formSingleSelRow = new Row("Form_Single_Select");
								formSingleSelRow.set("FORM_COMPONENT_ID",formCompRow.get("FORM_COMPONENT_ID"));
								formSingleSelRow.set("DISPLAY_TYPE",100);
								refFieldDO.addRow(formSingleSelRow);
							}
							else if("List of entries".equals(fieldType))
							{
								formCompRow.set("COMPONENT_TYPE",13);
								Row formMultiSelRow = new Row("Form_Multi_Select");
								formMultiSelRow.set("FORM_COMPONENT_ID",formCompRow.get("FORM_COMPONENT_ID"));
								formMultiSelRow.set("DISPLAY_TYPE",102);
								refFieldDO.addRow(formMultiSelRow);
							}
							Row formSelOptRow = new Row("Form_Select_Option");
							formSelOptRow.set("FORM_COMPONENT_ID",formCompRow.get("FORM_COMPONENT_ID"));	//No I18N
							formSelOptRow.set("REF_FORM_COMPONENT_ID",refFormCompID);
							formSelOptRow.set("TABLE_NAME",relTableName);
							refFieldDO.addRow(formSelOptRow);
							refFieldDO.addRow(formCompRow);
							// The object returned by the first write is read back and its
							// Form_Component row gets DESCRIPTION set to the referenced form's
							// link name before a second write.
							refFieldDO = AppCreatorUtil.getPersistenceLite().update(refFieldDO);

							formCompRow = refFieldDO.getRow("Form_Component");
							formCompRow.set("DESCRIPTION",refFormName);
							refFieldDO.updateRow(formCompRow);
							refFieldDO = AppCreatorUtil.getPersistence().update(refFieldDO);
						}
					}
				}
				catch(Exception excp)
				{
					request.setAttribute("ZCERRMSG","CYCLIC_ERROR");
					request.setAttribute("CYCLIC_FIELDS",cyclicFields);
				}
			}
			mailContent += "\n\nDELUGE SCRIPT = "+delugeScript;
		}
		catch(Exception excp)
		{
                         logger.log(Level.SEVERE, "[Migration] DABBLEDB MIGRATION FAILURE", excp);	//No I18N
		        request.setAttribute("ZCSTATUS","FAILURE");
			mailSubject = "DABBLEDB MIGRATION FAILURE";	//No I18N
			mailContent += "\n\nDELUGE SCRIPT = "+delugeScript;
			mailContent += "\n\nEXCEPTION TRACE \n\n "+AppCreatorUtil.getTrace(excp);
		}
		catch(Error err)
        	{
			request.setAttribute("ZCSTATUS","DELUGE_ERROR");
            		mailSubject = "DABBLEDB MIGRATION FAILURE";
            		mailContent = mailContent + "\n\nDELUGE SCRIPT = " + delugeScript;
                        logger.log(Level.SEVERE, CreatorExceptionTag.DABBLEDB_MIGRATION_FAILURE+" :: "+mailContent, err);
        	}

		return "appresult";
	}

	/**
	 * With their all-upper names these accessors expose zcAppName and filePath as the bean
	 * properties ZCAPPNAME and FILEPATH.
	 */
	public String getZCAPPNAME()
	{
		return zcAppName;
	}

	public void setZCAPPNAME(String zcAppName)
	{
		this.zcAppName = zcAppName;
	}

	public String getFILEPATH()
	{
		return filePath;
	}

	public void setFILEPATH(String filePath)
	{
		this.filePath = filePath;
	}

	public void setSharedBy(String sharedBy)
	{
		this.sharedBy = sharedBy;
	}

	public String getSharedBy()
	{
		return sharedBy;
	}

	public void setAppSchema(File[] appSchema)
	{
		this.appSchema = appSchema;
	}

	public File[] getAppSchema()
	{
		return appSchema;
	}

	public Map getWorkSpacesList()
	{
		return workSpaceMap;
	}

	public void setWsOwner(String wsOwner)
	{
		this.wsOwner = wsOwner;
	}

	/**
	 * Returns the value stored by setWsOwner, under the property name workspaceowner.
	 */
	public String getWorkspaceowner()
	{
		return wsOwner;
	}

	public boolean getIsWorkSpace()
	{
		return isWorkSpace;
	}

	/**
	 * Returns the shared unmodifiable template map, not a copy.
	 */
	public Map getFormTemplateNo()
	{
		return formTemplateNos;
	}

	/**
	 * Returns the defaultValue entry as text, or null when the key is absent. String.valueOf turns
	 * any JSON value into text, so true becomes "true" and 3 becomes "3".
	 */
	private String getDefaultValue(JSONObject fieldTypeJSONObj) throws Exception
	{
		if(fieldTypeJSONObj.has("defaultValue"))
		{
			String classType = String.valueOf(fieldTypeJSONObj.get("_class"));
			return String.valueOf(fieldTypeJSONObj.get("defaultValue"));
		}
		else
		{
			return null;	//No I18N
		}
	}
	
	/**
	 * Copies a JSON array into an Object array, leaving JSON nulls as Java null. An empty array
	 * gives a one-element array holding null rather than a zero-length one.
	 */
	private Object[] getArray(JSONArray jsonArray) throws Exception
	{
		int length = jsonArray.length();
		if(length < 1)
		{
			return new Object[1];
		}
		Object [] objArray = new Object[length];
		for (int arrIDX = 0; arrIDX < length; arrIDX++)
		{
			if (!jsonArray.isNull(arrIDX))
			{
				objArray[arrIDX] = jsonArray.get(arrIDX);
			}
		}
		return objArray;
	}

	/**
	 * Asks AppScriptUtil for a link name built from the display name and the names in use; if the
	 * result is still taken, appends how many times it already occurs, so a name present once gets
	 * the suffix 1. The caller must add the result to the list itself.
	 */
	private String getDelugeFieldName(String fieldLabelName, List fieldLabelNames) throws Exception
	{
		fieldLabelName = AppScriptUtil.generateDelugeFmNameWithAppid(null, fieldLabelName, fieldLabelNames, "field");	//No I18N
		if(fieldLabelNames.contains(fieldLabelName))
		{
			fieldLabelName = fieldLabelName + getItemCount(fieldLabelNames, fieldLabelName);
		}
		return fieldLabelName;
	}

	/**
	 * Backslashes are doubled before quotes are escaped; in the reverse order the backslash added
	 * before each quote would be doubled too. Example: a"b\ becomes a\"b\\.
	 */
	private String escapeQuote(String strToEsc)
    {
        if( strToEsc.indexOf('\\') != -1 )
        {
            strToEsc = strToEsc.replace("\\","\\\\");	//No I18N
        }
        if( strToEsc.indexOf('\"') != -1 )
        {
            strToEsc = strToEsc.replaceAll("\"","\\\\\"");	//No I18N
        }
        return strToEsc;
    }

	/**
	 * Linear search by numeric id: each map's ID string is parsed and compared with the unboxed
	 * componentID; returns the first match or null when nothing matches.
	 */
	private Map getDetailsMap(List listOfMap, Long componentID) throws Exception
	{
		Iterator mapItr = listOfMap.iterator();
		Map detailsMap = null;
		while(mapItr.hasNext())
		{
			detailsMap = (Map)mapItr.next();
			long confID = Long.parseLong((String)detailsMap.get("ID"));
			if(confID == componentID)
			{
				return detailsMap;
			}
		}
		return null;
	}

	/**
	 * Returns the first lookup field in the list whose LOOKUP_FORM equals formID, i.e. a field in
	 * the referenced form that points back at the current form, or null when there is none.
	 */
	private Map getRefFormRefField(List listOfMap, Long formID) throws Exception
	{
		Iterator mapItr = listOfMap.iterator();
		Map fieldDetails = null;
		while(mapItr.hasNext())
		{
			fieldDetails = (Map)mapItr.next();
			String dabbleType = (String)fieldDetails.get("DABBLE_TYPE");
			if("Link to entry".equals(dabbleType) || "List of entries".equals(dabbleType))
			{
				Long lookupFormID = (Long)fieldDetails.get("LOOKUP_FORM");
				if(lookupFormID.longValue() == formID.longValue())
				{
					return fieldDetails;
				}
			}
		}
		return null;
	}

	/**
	 * Counts entries equal to listItem by equals; the count is the numeric suffix
	 * getDelugeFieldName appends to a taken name.
	 */
	private int getItemCount(List arrayList, Object listItem)
	{
		int itemCount = 0;
		Iterator listItemItr = arrayList.iterator(); 
		while(listItemItr.hasNext())
		{
			if(listItem.equals(listItemItr.next()))
			{
				itemCount++;
			}
		}
		return itemCount;
	}
}
