/*
 * Imports an uploaded SSL certificate into the server's HTTPS setup and reports on the certificate
 * currently in use. inputPreProcessing copies the multipart uploads into a workspace folder and
 * returns a map of file paths and options; bundleCertificatesIntoKeystore writes the key and chain
 * to a JKS or PKCS12 keystore, and updateServerXMLFile points the https Connectors of server.xml
 * at it. If either of those two fails, it restores server.xml and its keystore from the backup
 * folder before rethrowing. readServerXMLFile, getSummaryInformation and
 * getNoOfDaysRemainingToExpire read the https connector back, load its keystore and produce a JSON
 * summary or a day count. addImporterDetails and getRecentImporterDetails write and read
 * import-history rows.
 */
package com.adventnet.zoho.db.onpremise.ssl;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPFileUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImportSSLUtil
{
	private static final Logger LOGGER = Logger.getLogger(ImportSSLUtil.class.getName());
	/**
	 * Created lazily by getInstance; the class has no other instance fields, so every caller
	 * shares one object that holds no state of its own.
	 */
	private static ImportSSLUtil importSSLUtil = null;

	public static ImportSSLUtil getInstance()
	{
		importSSLUtil = importSSLUtil == null ? new ImportSSLUtil() : importSSLUtil;
		return importSSLUtil;
	}

	/**
	 * Reads the text parameters and the upload list that the request carries under the
	 * MULTIPART_FORM_REQUEST attribute. It returns the option values and, for each accepted file
	 * field, the path the file was copied to. An upload error, a copy error or an unknown field
	 * name ends the call with IAMSecurityException. Any other failure is wrapped as
	 * ZAOPSSLException 81001.
	 */
	public HashMap<String, String> inputPreProcessing(HttpServletRequest request) throws Exception
	{
		HashMap<String,String> inputData = null;
		
		try
		{
			inputData = new HashMap<String, String>();
			String certificateEndReplyFileExtension = null, originalKeyorKeystoreExtension = null;
			
			// This client value can be replaced further down, after the uploads are inspected.
			inputData.put("keystorePassword", request.getParameter("keystorePassword"));
			// Acts only as a default; an uploaded certificateEndReply file overwrites this entry
			// with its own extension.
			inputData.put("certificateEndReplyFileExtension", request.getParameter("certificateEndReplyFileExtension"));
			
			String intermediateCertificateOption = request.getParameter("intermediateCertificateOption");
			// Any other value, including a missing parameter, leaves the key out of the map, so
			// callers reading it get null.
			if("Automatic".equalsIgnoreCase(intermediateCertificateOption))
			{
				inputData.put("intermediateCertificateOption", "true");
			}
			else if("Manual".equalsIgnoreCase(intermediateCertificateOption))
			{
				inputData.put("intermediateCertificateOption", "false");
			}
			
			if(request.getAttribute("MULTIPART_FORM_REQUEST")!=null)
			{
				// Acts as a whitelist: a file item under any other field name fails the whole
				// request.
				ArrayList fieldNames = new ArrayList();
				fieldNames.add("certificateEndReply");
				fieldNames.add("originalKeystoreOrPrivateKey");
				fieldNames.add("intermediateCertificateFile1");
				fieldNames.add("intermediateCertificateFile2");
				fieldNames.add("intermediateCertificateFile3");
				fieldNames.add("intermediateCertificateFile4");
				
				ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
				for(UploadedFileItem importSSLCertificateFormItem : fileList)
				{
					//Check whether there are exceptions
					if(importSSLCertificateFormItem.getException()!=null)
					{
						String str = importSSLCertificateFormItem.getException().getMessage();
						str = importSSLCertificateFormItem.getFileName()+" - "+str;
						throw new IAMSecurityException(str);
					}
					String importSSLCertificateFormFieldName = importSSLCertificateFormItem.getFieldName();
					String importSSLCertificateFormFileName = importSSLCertificateFormItem.getFileName();
					if(fieldNames.contains(importSSLCertificateFormFieldName))
					{
						// A file field left blank has an empty name and is skipped, so that field
						// gets no map entry.
						if(importSSLCertificateFormFileName!=null && !"".equals(importSSLCertificateFormFileName))
						{
							LOGGER.log(Level.INFO, "---###--- Import SSL Process Inputs : {0}, {1} ---###---", new Object[]{importSSLCertificateFormFieldName, importSSLCertificateFormFileName});
							// Lowercased so that the stored file name and the case-insensitive
							// extension checks agree, however the user typed the name.
							String importSSLCertificateFormFileExtension = CertificateUtil.getInstance().getExtension(importSSLCertificateFormFileName).toLowerCase();
							if("certificateEndReply".equalsIgnoreCase(importSSLCertificateFormFieldName))
							{
								certificateEndReplyFileExtension = importSSLCertificateFormFileExtension;
								inputData.put("certificateEndReplyFileExtension", certificateEndReplyFileExtension);
							}
							if("originalKeystoreOrPrivateKey".equalsIgnoreCase(importSSLCertificateFormFieldName))
							{
								originalKeyorKeystoreExtension = importSSLCertificateFormFileExtension;
							}
							// The name is fixed per field (workspace folder + field name +
							// extension), so a new upload for the same field replaces the earlier
							// file, which is deleted first.
							String importSSLCertificateFormFileDestinationPath = getSSLWorkSpaceFolderPathForCurrentUser()+importSSLCertificateFormFieldName+importSSLCertificateFormFileExtension;
							inputData.put(importSSLCertificateFormFieldName, importSSLCertificateFormFileDestinationPath);
							new File(importSSLCertificateFormFileDestinationPath);
							ZROPFileUtil.getInstance().deleteFile(importSSLCertificateFormFileDestinationPath);
							try
							{
								// A copy failure is rethrown as IAMSecurityException so that the
								// outer catch passes it on unchanged instead of wrapping it as
								// 81001.
								ZROPFileUtil.getInstance().copyFile(importSSLCertificateFormItem.getUploadedFile().toString(),importSSLCertificateFormFileDestinationPath);
							}
							catch(Exception e)
							{
								String str = e.getMessage();
								throw new IAMSecurityException(str);
							}
						}
					}
					else
					{
						throw new IAMSecurityException("Improper file upload");
					}
				}
			}
			/* If a ".cer", ".crt" or ".p7b" certificate is uploaded with a ".key" file, set the default keystore password */
			if(
				(".cer".equalsIgnoreCase(certificateEndReplyFileExtension) || ".crt".equalsIgnoreCase(certificateEndReplyFileExtension) || ".p7b".equalsIgnoreCase(certificateEndReplyFileExtension)) 
				&& 
				".key".equalsIgnoreCase(originalKeyorKeystoreExtension))
			{
				// The two extensions tested here are set only from actually uploaded files, so an
				// extension parameter sent without a file never triggers this override of the
				// client password.
				inputData.put("keystorePassword", "zaopsecured");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when parsing the inputs received from the client! : {0}", e.getMessage());
			// Security errors keep their type for the caller; everything else is reported with
			// code 81002's sibling code 81001.
			if(e instanceof IAMSecurityException)
			{
				throw (IAMSecurityException) e;
			}
			throw new ZAOPSSLException(81001, e);
		}

		return inputData;
	}

	/**
	 * Builds an empty keystore, stores the server key and its chain under the chain object's
	 * alias, writes the store to the temporary download folder and then copies it into conf. A
	 * true isKeystoreContainer gives JKS as ZAOP.keystore; false gives PKCS12 through BouncyCastle
	 * as ZAOP.pfx. The result is copyFile's return value. Call it before updateServerXMLFile with
	 * the same password and flag, because the connector is pointed at the same file name.
	 */
	public Boolean bundleCertificatesIntoKeystore(CertificateChainObject certificateResponseObject, String uploadedServerKeystorePassword, Boolean isKeystoreContainer) throws ZAOPSSLException
	{
		FileOutputStream outputStream = null;
		Boolean keystoreCreationAndMovement = false;
		try
		{
			KeyStore keyStore;
			String temporaryDestinationPath, finalDestinationPath;
			if(isKeystoreContainer)
			{
				keyStore = KeyStore.getInstance("JKS");
				temporaryDestinationPath = ImportSSLConstants.TEMP_DOWNLOAD_PATH+"ZAOP.keystore";
				finalDestinationPath = ImportSSLConstants.CONF_PATH+"ZAOP.keystore";
			}
			else
			{
				// The BouncyCastle provider that the keystore is asked of is registered once, where nothing else has.
				if (java.security.Security.getProvider("BC") == null)
					java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
				keyStore = KeyStore.getInstance("PKCS12", "BC");
				temporaryDestinationPath = ImportSSLConstants.TEMP_DOWNLOAD_PATH+"ZAOP.pfx";
				finalDestinationPath = ImportSSLConstants.CONF_PATH+"ZAOP.pfx";
			}
			// load(null, null) initialises an empty store; setKeyEntry and store throw
			// KeyStoreException on a keystore that was never loaded.
			keyStore.load(null, null);
			File directory = new File(ImportSSLConstants.TEMP_DOWNLOAD_PATH);
			if (!directory.exists())
			{
				// mkdir creates only the last path level, so the parent of the download folder
				// must already exist.
				directory.mkdir();
			}
			// Chain order is server, intermediates, root. The root is appended only when equals
			// finds it nowhere in the list: intermediates [A, Root] give [server, A, Root], not a
			// duplicate root.
			List<Certificate> certificateChainList = new ArrayList<>();
			certificateChainList.add(certificateResponseObject.serverCertificate);
			// Arrays.asList throws NullPointerException for a null array, so
			// intermediateCertificate must be non-null; an empty array is fine.
			certificateChainList.addAll(Arrays.asList(certificateResponseObject.intermediateCertificate));
			if(!certificateChainList.contains(certificateResponseObject.rootCACertificate))
			{
				certificateChainList.add(certificateResponseObject.rootCACertificate);
			}
			Certificate[] certificateChainArray = new Certificate[certificateChainList.size()];
			certificateChainArray = certificateChainList.toArray(certificateChainArray);
			// One password protects both the key entry and the whole store, so the single
			// keystorePass in server.xml opens both.
			keyStore.setKeyEntry(certificateResponseObject.certificateAlias,certificateResponseObject.serverKey, uploadedServerKeystorePassword.toCharArray(),certificateChainArray);
			outputStream = new FileOutputStream(temporaryDestinationPath);
			keyStore.store(outputStream,uploadedServerKeystorePassword.toCharArray());
			// Writing to the temporary folder first means the conf copy is replaced only after
			// store has succeeded.
			keystoreCreationAndMovement = ZROPFileUtil.getInstance().copyFile(temporaryDestinationPath, finalDestinationPath);
		}
		catch (Exception e)
		{
			try
			{
				// Rollback: restores server.xml from backup and reads keystoreFile from the
				// restored copy. The backup file with that base name is copied to HOME_PATH plus
				// the relative path, e.g. "conf/old.pfx" becomes BACKUP_PATH+"old.pfx" copied to
				// HOME_PATH+"conf/old.pfx".
				ZROPFileUtil.getInstance().copyFile(ImportSSLConstants.BACKUP_PATH+"server.xml", ImportSSLConstants.CONF_PATH+"server.xml");
				String Backup_KEY_STORE_FILE=ZDBFileUtil.getPropValueFromXMLFile(ImportSSLConstants.BACKUP_PATH+"server.xml", "Connector", "keystoreFile");
				ZROPFileUtil.getInstance().copyFile(ImportSSLConstants.BACKUP_PATH+Backup_KEY_STORE_FILE.substring(Backup_KEY_STORE_FILE.lastIndexOf(File.separator)+1), ImportSSLConstants.HOME_PATH+Backup_KEY_STORE_FILE);
			}
			catch(Exception copyException)
			{
				// A failed restore is only logged; the original exception is still rethrown below.
				LOGGER.log(Level.SEVERE, "Exception occurred when restoring the back up certificates! : {0}", e.getMessage());
			}
			LOGGER.log(Level.SEVERE, "Exception occurred when bundling certificates into a keystore! : {0}", e.getMessage());
			// ZAOPSSLException keeps its code; anything else is wrapped with 81002.
			if(e instanceof ZAOPSSLException)
			{
				throw (ZAOPSSLException) e;
			}
			throw new ZAOPSSLException(81002, e);
		} 
		finally
		{
			try
			{
				if (outputStream != null)
				{
					outputStream.close();
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception occurred when bundling certificates into a keystore! : {0}", e.getMessage());
			}
		}
		return keystoreCreationAndMovement;
	}

	/**
	 * Returns ImportSSLConstants.TEMP_FOLDER_PATH unchanged; no user-specific part is added, so
	 * every caller gets the same folder.
	 */
	public String getSSLWorkSpaceFolderPathForCurrentUser() throws Exception
	{
		String importSSLWorkspaceFolderPathForCurrentUser =ImportSSLConstants.TEMP_FOLDER_PATH;
		return importSSLWorkspaceFolderPathForCurrentUser;
	}
	/**
	 * Rewrites conf/server.xml so that each Connector whose scheme is "https" uses the keystore
	 * written by bundleCertificatesIntoKeystore, with the password stored encrypted by EARUtil.
	 * The path is relative ("conf/ZAOP.pfx" or "conf/ZAOP.keystore"), and the readers prepend
	 * HOME_PATH to it. Any failure restores the backups as in bundleCertificatesIntoKeystore and
	 * is reported as 81005.
	 */
	public void updateServerXMLFile(String keystorePassword, Boolean isKeystoreContainer) throws ZAOPSSLException
	{
		try
		{
			String keystorePath, serverXMLPath;
			if(isKeystoreContainer)
			{
				keystorePath = "conf"+File.separator+"ZAOP.keystore";
			}
			else
			{
				keystorePath = "conf"+File.separator+"ZAOP.pfx";
			}
			serverXMLPath = ImportSSLConstants.CONF_PATH+"server.xml";
			File f = new File(serverXMLPath);
			DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
			Document document = docBuilder.parse(f);
			Element rootElement = document.getDocumentElement();
			NodeList connectorList = rootElement.getElementsByTagName("Connector");
			for (int i = 0; i < connectorList.getLength(); i++)
			{
				Element connectorElement = (Element) connectorList.item(i);
				// getAttribute returns "" for a missing attribute, so connectors without a scheme
				// are skipped without error. The match is case-sensitive: "HTTPS" is not updated.
				if (connectorElement.getAttribute("scheme").equals("https"))
				{
					connectorElement.setAttribute("keystoreFile", keystorePath);
					connectorElement.setAttribute("keystorePass", EARUtil.encrypt(keystorePassword));
					if(!isKeystoreContainer)
					{
						// The type is removed for JKS so that a "pkcs12" type left by an earlier
						// PFX import does not stay on the connector.
						connectorElement.setAttribute("keystoreType", "pkcs12");
					}
					else
					{
						connectorElement.removeAttribute("keystoreType");
					}
				}
			}
			// The whole parsed document is written back, replacing the file's previous content.
			writeToFile(rootElement, serverXMLPath);
		}
		catch (Exception e)
		{
			try
			{
				ZROPFileUtil.getInstance().copyFile(ImportSSLConstants.BACKUP_PATH+"server.xml", ImportSSLConstants.CONF_PATH+"server.xml");
				String Backup_KEY_STORE_FILE=ZDBFileUtil.getPropValueFromXMLFile(ImportSSLConstants.BACKUP_PATH+"server.xml", "Connector", "keystoreFile");
				ZROPFileUtil.getInstance().copyFile(ImportSSLConstants.BACKUP_PATH+Backup_KEY_STORE_FILE.substring(Backup_KEY_STORE_FILE.lastIndexOf(File.separator)+1), ImportSSLConstants.HOME_PATH+Backup_KEY_STORE_FILE);
			}
			catch(Exception copyException)
			{
				LOGGER.log(Level.SEVERE, "Exception occurred when restoring the back up certificates! : {0}", e.getMessage());
			}
			LOGGER.log(Level.SEVERE, "Exception occurred when updating server.xml file with imported SSL certificate entries! : {0}", e.getMessage());
			if(e instanceof ZAOPSSLException)
			{
				throw (ZAOPSSLException) e;
			}
			throw new ZAOPSSLException(81005, e);
		}
	}

	/**
	 * Serialises the element with indentation through a default Transformer. FileWriter truncates
	 * the file and uses the platform's default charset, not any encoding declared in the XML.
	 */
	private void writeToFile(Element rootElement, String fileName) throws Exception
	{
		TransformerFactory fac = TransformerFactory.newInstance();
		Transformer trans = fac.newTransformer();
		trans.setOutputProperty(OutputKeys.INDENT, "yes");
		File file = new File(fileName);
		if (!file.exists())
		{
			file.createNewFile();
		}
		DOMSource domSource = new DOMSource(rootElement);
		FileWriter writer = new FileWriter(file);
		StreamResult streamResult = new StreamResult(writer);
		trans.transform(domSource, streamResult);
		if (writer != null)
		{
			writer.flush();
			writer.close();
		}
	}

	/**
	 * Returns keystoreFile, the decrypted keystorePass and keystoreType from the first https
	 * Connector only, plus isHTTPS as "true" or "false". Missing attributes come back as "". Any
	 * failure, including parse or decrypt errors, returns null rather than throwing.
	 */
	public HashMap<String, String> readServerXMLFile()
	{
		HashMap<String, String> serverXMLProperties = new HashMap<>();
		try
		{
			Boolean isHTTPS = false;
			String serverXMLPath = ImportSSLConstants.CONF_PATH+"server.xml";
			File f = new File(serverXMLPath);
			DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
			Document document = docBuilder.parse(f);
			Element rootElement = document.getDocumentElement();
			NodeList connectorList = rootElement.getElementsByTagName("Connector");
			for (int i = 0; i < connectorList.getLength(); i++)
			{
				Element connectorElement = (Element) connectorList.item(i);
				if (connectorElement.getAttribute("scheme").equals("https"))
				{
					isHTTPS = true;
					serverXMLProperties.put("keystoreFile", connectorElement.getAttribute("keystoreFile"));
					serverXMLProperties.put("keystorePass", EARUtil.decrypt(connectorElement.getAttribute("keystorePass")));
					serverXMLProperties.put("keystoreType", connectorElement.getAttribute("keystoreType"));
					break;
				}
			}
			// Always set on success. When no connector is https, the map holds only
			// isHTTPS="false" and no keystore keys.
			serverXMLProperties.put("isHTTPS", String.valueOf(isHTTPS));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when reading server.xml file for SSL certificate entries! : {0}", e.getMessage());
			return null;
		}
		return serverXMLProperties;
	}

	/**
	 * Expects the map from readServerXMLFile. For HTTPS it loads the configured keystore from
	 * HOME_PATH plus the relative path and checks whether the server certificate is self-signed.
	 * The full summary is added under "summaryInformationJSON" only for certificates that are not
	 * self-signed.
	 */
	public JSONObject getSummaryInformation(HashMap<String, String> serverXMLProperties) throws Exception
	{
		JSONObject summaryInformationJSON = new JSONObject();
		Boolean isHTTPS = Boolean.valueOf(serverXMLProperties.get("isHTTPS"));
		if(isHTTPS)
		{
			summaryInformationJSON.put("isHTTPS", true);
			Properties importConfigurationProperties = new Properties();
			String keystoreExtension = CertificateUtil.getInstance().getExtension(serverXMLProperties.get("keystoreFile"));
			// ".jks" sets jksUpload and ".keystore" sets keystoreUpload. Any other extension, such
			// as ".pfx", leaves the properties empty.
			if(keystoreExtension.equalsIgnoreCase(".jks"))
			{
				importConfigurationProperties.setProperty("jksUpload", Boolean.toString(Boolean.TRUE));
			}
			else if(keystoreExtension.equalsIgnoreCase(".keystore"))
			{
				importConfigurationProperties.setProperty("keystoreUpload", Boolean.toString(Boolean.TRUE));
			}
			String certificateEndReply = ImportSSLConstants.HOME_PATH+(String) serverXMLProperties.get("keystoreFile");
			CertificateChainBuilder certificateImportHandler = new PFXorJKSCertificateChainBuilder(certificateEndReply, serverXMLProperties.get("keystorePass"), importConfigurationProperties);
			CertificateChainObject certificateResponseObject = certificateImportHandler.loadRequest();
			if (CertificateUtil.isCertificateSelfSigned((X509Certificate)certificateResponseObject.serverCertificate))
			{
				summaryInformationJSON.put("isSelfSigned", true);
			}
			else
			{
				summaryInformationJSON.put("isSelfSigned", false);
				summaryInformationJSON.put("summaryInformationJSON",getInstance().constructSummaryJSON(certificateResponseObject));
			}
		}
		else
		{
			summaryInformationJSON.put("isHTTPS", false);
		}
		return summaryInformationJSON;
	}

	/**
	 * Builds end_certificate, certificate_chain (intermediates only, without the root) and
	 * import_details. On an exception it logs and returns the object with whatever keys were put
	 * before the failure, not null.
	 */
	public JSONObject constructSummaryJSON(CertificateChainObject certificateResponseObject)
	{
		JSONObject summaryInformationJSON=null;
		try
		{
			summaryInformationJSON = new JSONObject();
			JSONObject endCertificateJSON = new JSONObject();
			X509Certificate endCertificate = (X509Certificate)certificateResponseObject.serverCertificate;
			JSONObject endCertificateSubjectJSON = getCertificateSubjectJSON(endCertificate);
			endCertificateJSON.put("Subject", endCertificateSubjectJSON);
			endCertificateJSON.put("Issuer_Name", getIssuerName(endCertificate));
			endCertificateJSON.put("Valid_From",getTimeAsString(endCertificate.getNotBefore().getTime(), "",null));
			endCertificateJSON.put("Valid_To",getTimeAsString(endCertificate.getNotAfter().getTime(), "",null));
			Long expiryInMillis = endCertificate.getNotAfter().getTime();
			// 86,400,000 ms per day fits in int. Long division truncates toward zero: 36 hours
			// left gives 1, 12 hours gives 0, and 36 hours past expiry gives -1.
			int noOfDaysRemaining = (int) ((expiryInMillis - (System.currentTimeMillis())) / (1000 * 60 * 60 * 24));
			endCertificateJSON.put("No_of_Days_Remaining", noOfDaysRemaining);
			// A fixed 30 is sent with every summary; it is not read from any setting.
			endCertificateJSON.put("SSL_Renewal_Threshold_in_Days", 30);
			endCertificateJSON.put("Signature_Algorithm", endCertificate.getSigAlgName());
			// Key_Algorithm and Key_Size are present only for RSA keys; for other key types both
			// are left out.
			if(endCertificate.getPublicKey() instanceof RSAPublicKey)
			{
				endCertificateJSON.put("Key_Algorithm", "RSA");
				RSAPublicKey publicKey = (RSAPublicKey)endCertificate.getPublicKey();
				// For example, a 2048-bit modulus gives "2048 Bits".
				endCertificateJSON.put("Key_Size", publicKey.getModulus().bitLength()+" Bits");
			}
			String subjectiveAlternativeNames[] = getDNSSubjectAlts(endCertificate);
			if(subjectiveAlternativeNames==null)
			{
				endCertificateJSON.put("Subject_Alternative_Name", "");
			}
			else
			{
				StringBuilder sanBuilder = new StringBuilder();
				for(String sanItem:subjectiveAlternativeNames)
				{
					sanBuilder.append(sanItem).append(",").append(" ");
				}
				// Each name gets ", " appended and the last two characters are cut:
				// ["a.com","b.com"] gives "a.com, b.com". A non-null array is never empty, so the
				// cut is always valid.
				endCertificateJSON.put("Subject_Alternative_Name", sanBuilder.toString().substring(0, sanBuilder.length()-2));
			}
			summaryInformationJSON.put("end_certificate", endCertificateJSON);
			JSONArray intermediateCertificatesJSON = new JSONArray();
			for(int i=0;i<certificateResponseObject.intermediateCertificate.length;i++)
			{
				JSONObject intermediateCertificateJSON = new JSONObject();
				X509Certificate intermediateCertificate = (X509Certificate)certificateResponseObject.intermediateCertificate[i];
				JSONObject intermediateCertificateSubjectJSON = getCertificateSubjectJSON(intermediateCertificate);
				intermediateCertificateJSON.put("Subject", intermediateCertificateSubjectJSON);
				intermediateCertificateJSON.put("Issuer_Name", getIssuerName(intermediateCertificate));
				intermediateCertificateJSON.put("Valid_To",getTimeAsString(intermediateCertificate.getNotAfter().getTime(), "",null));
				intermediateCertificatesJSON.put(intermediateCertificateJSON);
			}
			summaryInformationJSON.put("certificate_chain", intermediateCertificatesJSON);
			// If this returns null (no history rows or a query failure), the put below throws, and
			// the outer catch returns the summary without import_details.
			JSONObject recentImporterData=getRecentImporterDetails();
			recentImporterData.put("IS_Restarted","false");
			try
			{
				// IS_Restarted becomes "true" only when conf holds no restart.lock file.
				File file = new File(ImportSSLConstants.CONF_PATH+"restart.lock");
				if(!file.exists())
				{
					recentImporterData.put("IS_Restarted","true");
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception occurred when verifying restart.lock! : {0}", e.getMessage());
			}
			summaryInformationJSON.put("import_details",recentImporterData);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when constructing certificate details JSON of imported SSL certificate! : {0}", e.getMessage());
		}
		return summaryInformationJSON;
	}

	/**
	 * Puts the first value of the first RDN for CN, OU, O, L, ST and C into the JSON, with "" for
	 * any that are missing. On an encoding error it returns the fields set so far.
	 */
	public JSONObject getCertificateSubjectJSON(X509Certificate certificate)
	{
		JSONObject certificateSubjectJSON = null;
		try
		{
			certificateSubjectJSON = new JSONObject();
			X500Name x500name = new JcaX509CertificateHolder(certificate).getSubject();
			RDN commonName = x500name.getRDNs(BCStyle.CN)!=null && x500name.getRDNs(BCStyle.CN).length > 0 ? x500name.getRDNs(BCStyle.CN)[0] : null;
			RDN organizationalUnit =  x500name.getRDNs(BCStyle.OU)!=null &&  x500name.getRDNs(BCStyle.OU).length > 0 ? x500name.getRDNs(BCStyle.OU)[0] : null;
			RDN organization =  x500name.getRDNs(BCStyle.O)!=null && x500name.getRDNs(BCStyle.O).length > 0 ? x500name.getRDNs(BCStyle.O)[0] : null;
			RDN localityOrCity =  x500name.getRDNs(BCStyle.L)!=null && x500name.getRDNs(BCStyle.L).length > 0 ? x500name.getRDNs(BCStyle.L)[0] : null;
			RDN stateOrProvince =  x500name.getRDNs(BCStyle.ST)!=null && x500name.getRDNs(BCStyle.ST).length > 0 ? x500name.getRDNs(BCStyle.ST)[0] : null;
			RDN countryCode =  x500name.getRDNs(BCStyle.C)!=null && x500name.getRDNs(BCStyle.C).length > 0 ? x500name.getRDNs(BCStyle.C)[0] : null;
			certificateSubjectJSON.put("Subject_Name", commonName!=null ? IETFUtils.valueToString(commonName.getFirst().getValue()) : "");
			certificateSubjectJSON.put("Organizational_Unit", organizationalUnit!=null ? IETFUtils.valueToString(organizationalUnit.getFirst().getValue()) : "");
			certificateSubjectJSON.put("Organization_Name", organization!=null ? IETFUtils.valueToString(organization.getFirst().getValue()) : "");
			certificateSubjectJSON.put("Locality_City", localityOrCity!=null ? IETFUtils.valueToString(localityOrCity.getFirst().getValue()) : "");
			certificateSubjectJSON.put("State_Province", stateOrProvince!=null ? IETFUtils.valueToString(stateOrProvince.getFirst().getValue()) : "");
			certificateSubjectJSON.put("Country_Code", countryCode!=null ? IETFUtils.valueToString(countryCode.getFirst().getValue()) : "");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when reading certificate details from the certificate file! : {0}", e.getMessage());
		}
		return certificateSubjectJSON;
	}

	/**
	 * Returns the issuer's first CN, "" when the issuer has no CN, and null when the certificate
	 * cannot be parsed, so callers can tell the two cases apart.
	 */
	public String getIssuerName(X509Certificate certificate)
	{
		try
		{
			X500Name x500name = new JcaX509CertificateHolder(certificate).getIssuer();
			RDN commonName = x500name.getRDNs(BCStyle.CN)!=null && x500name.getRDNs(BCStyle.CN).length > 0 ? x500name.getRDNs(BCStyle.CN)[0] : null;
			return commonName!=null ? IETFUtils.valueToString(commonName.getFirst().getValue()) : "";
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when reading certificate details from the certificate file! : {0}", e.getMessage());
		}
		return null;
	}

	/**
	 * Collects DNS-name and IP-address SAN entries as strings; other types such as e-mail or URI
	 * are skipped. Returns null rather than an empty array when there are none or parsing fails.
	 */
	public String[] getDNSSubjectAlts(X509Certificate cert)
	{
		LinkedList subjectAltList = new LinkedList();
		Collection c = null;
		try
		{
			// Returns null when the certificate has no SAN extension; a parse error also leaves c
			// null.
			c = cert.getSubjectAlternativeNames();
		}
		catch(CertificateParsingException cpe)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when reading Subject Alternative Name (SAN) from the certificate file! : {0}", cpe.getMessage());
		}
		if(c != null)
		{   
			Iterator it = c.iterator();
			while (it.hasNext())
			{
				List list = (List) it.next();
				int type = ((Integer)list.get(0)).intValue();
				// 2 = dNSName, 7 = iPAddress
				if (2 == type || 7 == type)
				{
					String s = (String)list.get(1);
					subjectAltList.add(s);
				}
			}   
		}   
		if (!subjectAltList.isEmpty())
		{
			String[] subjectAlts = new String[subjectAltList.size()];
			subjectAltList.toArray(subjectAlts);
			return subjectAlts;
		}
		return null;
	}

	/**
	 * Inserts one ImportSSL_History row with an ID from the ImportSSL_History.ID sequence and the
	 * current epoch milliseconds as the import time. Errors are logged and swallowed, so recording
	 * history never fails the import itself.
	 */
	public void addImporterDetails(Boolean isImportSuccess,String description,long userId,String import_by)
	{
		try
		{
			DataObject dao = new WritableDataObject();
			Row ssl_import = new Row("ImportSSL_History");
			long ID = ZDBMetaDataUtil.getNextSeqGenValue("ImportSSL_History.ID");
			ssl_import.set("ID",ID);
			ssl_import.set("IMPORT_TIME",new Date().getTime());
			ssl_import.set("IMPORT_DESCRIPTION",description);
			ssl_import.set("IS_IMPORT_SUCCESS",(isImportSuccess));
			ssl_import.set("IMPORT_BY",import_by);
			dao.addRow(ssl_import);
			ZROPUtil.persistence.add(dao);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when updating importer details into database! : {0}", e.getMessage());
		}
	}

	/**
	 * Runs the named query SSLLastImport and reads columns in the order status, importer, time in
	 * epoch milliseconds, format. Each row replaces the previous object, so only the last row
	 * returned counts. Returns null when there are no rows or the query fails.
	 */
	public JSONObject getRecentImporterDetails()
	{
		JSONObject recentImporterData=null;
		try
		{
			String sql = SQLQueryAPI.getSQLString("SSLLastImport");
			ArrayList<Object[]> resultSet=SQLQueryAPI.getAsListOfArray(sql, null);
			for(Object[] row: resultSet)
			{
				recentImporterData=new JSONObject();
				recentImporterData.put("imported_status",(row[0]).toString());
				recentImporterData.put("imported_by",(row[1]).toString());
				recentImporterData.put("imported_on",getTimeAsString(Long.valueOf(row[2].toString()),"N/A",null));
				recentImporterData.put("imported_format",(row[3]).toString());
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when reading importer details from database! : {0}", e.getMessage());
		}
		return recentImporterData;
	}
	
	/**
	 * True when SSLLastImport returns at least one row; false both for no rows and for a query
	 * failure.
	 */
	public static boolean isHavingLastSuccessEntry(){
		boolean isHaving=false;
		try
		{
			String sql = SQLQueryAPI.getSQLString("SSLLastImport");
			ArrayList<Object[]> resultSet=SQLQueryAPI.getAsListOfArray(sql, null);
			if(!resultSet.isEmpty()){
				isHaving=true;
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when reading importer details from database! : {0}", e.getMessage());
		}
		
		return isHaving;

	}

	/**
	 * Formats epoch milliseconds in the JVM's default time zone with US month names. A null or
	 * non-positive time, including 0, returns defaultValue.
	 */
	public static String getTimeAsString(Long time, String defaultValue,String timeFormat) throws Exception{
		if (time != null && time > 0) {

		Calendar cal = Calendar.getInstance();
		// Picks the first zone ID, in getAvailableIDs order, whose raw offset equals the default
		// zone's standard offset. Formatting itself uses the default zone, so daylight saving
		// follows the default zone's own rules.
		long milliDiff = cal.get(Calendar.ZONE_OFFSET);
		String name = null;
		String[] ids = TimeZone.getAvailableIDs();
		for (String id : ids) {
		
			TimeZone tz = TimeZone.getTimeZone(id);
			if (tz.getRawOffset() == milliDiff) {
				name = id;
				break;
			}
		}
		String timeZoneCode = name;
			TimeZone stm = TimeZone.getDefault();
			GregorianCalendar gC = new GregorianCalendar(stm);
			gC.setTime(new Date(time.longValue()));
			// The default pattern uses 12-hour "hh" with an AM/PM marker, e.g. a value like "Mar
			// 5, 2024 02:07 PM".
			if( timeFormat == null || timeFormat.trim().equals("") ){
				timeFormat = "MMM d, yyyy hh:mm a";
			}
			SimpleDateFormat format = new SimpleDateFormat(timeFormat, Locale.US);
			format.setTimeZone(stm);
			return format.format(gC.getTime());
		}
		return defaultValue;
	}

	/**
	 * Loads the keystore named in server.xml in the same way as getSummaryInformation and returns
	 * whole days to expiry, truncated as in constructSummaryJSON. isHTTPS is not checked. A null
	 * map from readServerXMLFile or any loading error ends in the fallback value.
	 */
	public static int getNoOfDaysRemainingToExpire() {

		try {
			HashMap<String, String> serverXMLProperties = ImportSSLUtil.getInstance().readServerXMLFile();
			Properties importConfigurationProperties = new Properties();
			String keystoreExtension = CertificateUtil.getInstance()
					.getExtension(serverXMLProperties.get("keystoreFile"));
			if (keystoreExtension.equalsIgnoreCase(".jks")) {
				importConfigurationProperties.setProperty("jksUpload", Boolean.toString(Boolean.TRUE));
			} else if (keystoreExtension.equalsIgnoreCase(".keystore")) {
				importConfigurationProperties.setProperty("keystoreUpload", Boolean.toString(Boolean.TRUE));
			}
			String certificateEndReply = ImportSSLConstants.HOME_PATH + (String) serverXMLProperties.get("keystoreFile");
			CertificateChainBuilder certificateImportHandler = new PFXorJKSCertificateChainBuilder(certificateEndReply,
					serverXMLProperties.get("keystorePass"), importConfigurationProperties);
			CertificateChainObject certificateResponseObject = certificateImportHandler.loadRequest();
			X509Certificate endCertificate = (X509Certificate) certificateResponseObject.serverCertificate;
			Long expiryInMillis = endCertificate.getNotAfter().getTime();
			int noOfDaysRemaining = (int) ((expiryInMillis - (System.currentTimeMillis())) / (1000 * 60 * 60 * 24));
			return noOfDaysRemaining;

		} catch (ZAOPSSLException ze) {
			LOGGER.log(Level.SEVERE,
					"Exception trace when reading server.xml file and keystore/pfx file and get no of days remaining to expiry details! : {0}",
					ze);
			LOGGER.log(Level.SEVERE,
					"Exception occurred when reading server.xml file and keystore/pfx file and get no of days remaining to expiry details! : {0}",
					ze.getMessage());
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Exception occurred when reading server.xml file and keystore/pfx file and get no of days remaining to expiry details! : {0}",
					e.getMessage());
		}

		// Returned on any failure; this is one more than the 30-day renewal threshold that
		// constructSummaryJSON reports.
		return 31;
	}
}
