/*
 * Handles the admin flow for importing a custom SSL certificate and for reporting the one
 * currently configured. A GET with task=getCurrentInfo reads server.xml through ImportSSLUtil and
 * returns a JSON summary, or an error flag when the file cannot be read. A POST first backs up
 * server.xml and its keystore. It then parses the multipart upload, picks a
 * CertificateChainBuilder subclass from the end-reply file extension, builds the chain, bundles it
 * into a keystore and rewrites server.xml. Each step shares the temp folders under
 * ImportSSLConstants, which are deleted on success and on ZAOPSSLException failures. Failures are
 * turned into a JSON status with a localized reason by getResponseMessageFromException.
 */
package com.adventnet.zoho.db.onpremise.ssl;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.server.util.ZROPFileUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.util.ZDBFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Holds no per-request state in fields; everything a request needs lives in locals, so concurrent
 * requests share only the logger and the files on disk.
 */
public class ImportSSLServlet extends HttpServlet{
    private static final Logger LOGGER = Logger.getLogger(ImportSSLServlet.class.getName());
			
    /**
     * Returns the current certificate summary as plain-text JSON, and accepts only
     * task=getCurrentInfo; any other or missing task raises ServletException with the
     * unsupported-action message.
     */
    @Override
    @SuppressWarnings({"unchecked"})
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Starts as an empty map and is replaced by readServerXMLFile, which may return null; that
		// null drives the fallback branch below.
		HashMap<String, String> serverXMLProperties = new HashMap<String, String>();
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        I18NMap i18n = I18NAPI.get(req);
		// Stays empty when getSummaryInformation supplies the result; it is only filled by hand in
		// the null and exception paths.
		JSONObject summaryInformationJSON = new JSONObject();
		String task = req.getParam("task");
		// The null check comes first so that a request without the task parameter falls to the
		// else branch instead of throwing NullPointerException.
		if( task!=null && task.equals("getCurrentInfo")){
			try
			{
				serverXMLProperties = ImportSSLUtil.getInstance().readServerXMLFile();
				if (serverXMLProperties != null)
					summaryInformationJSON = ImportSSLUtil.getInstance().getSummaryInformation(serverXMLProperties);
				else
				{
					// A null read is treated as "nothing configured" by default, so error is false
					// and the message is a plain placeholder.
					summaryInformationJSON.put("error", false);
					summaryInformationJSON.put("errorMsg", "Error");
					
					// If a previous import was recorded as successful, an unreadable server.xml
					// means it changed after that import, so the flag is raised with the tampered
					// message.
					if (ImportSSLUtil.isHavingLastSuccessEntry())
					{
						summaryInformationJSON.put("error", true);
						summaryInformationJSON.put("errorMsg", i18n.g("zrop.sslimport.serverxml.tampered"));
					}
				}

				// The JSON is written as text/plain UTF-8, the same content type every response in
				// this servlet uses.
				response.setContentType("text/plain;charset=UTF-8");
				final PrintWriter out = response.getWriter();
				out.print(summaryInformationJSON);
			}
			catch(Exception e){
				
				// Mirrors the null branch: with a recorded successful import the exception is
				// reported as tampering, otherwise as an empty state with error false.
				if (ImportSSLUtil.isHavingLastSuccessEntry())
				{
					summaryInformationJSON.put("error", true);
                    summaryInformationJSON.put("errorMsg", i18n.g("zrop.sslimport.serverxml.tampered"));
				}
				else
				{
					summaryInformationJSON.put("error", false);
					summaryInformationJSON.put("errorMsg", "No Data to display");
				}
				LOGGER.log(Level.SEVERE,"Exception trace when retrieving certificate details is ",e);
	            LOGGER.log(Level.SEVERE,"Exception occurred when retrieving certificate details! : {0}",e.getMessage());
				response.setContentType("text/plain;charset=UTF-8");
				final PrintWriter out = response.getWriter();
				out.print(summaryInformationJSON);
			}
		}else{
			// Throwing here lets the container produce the error response; no JSON body is written
			// for this case.
			throw new ServletException(ZROPConstants.ZropCodeMessage.ZROP_USER_ACTION_NOT_SUPPORTED.getMessage());
		}

    }

    /**
     * Runs one certificate import end to end. Backups are taken before any upload is parsed, so
     * server.xml and the keystore in the backup folder always reflect the state just before this
     * attempt. Success is signalled only after updateServerXMLFile and addImporterDetails return.
     * ZAOPSSLException is mapped to a specific message; any other exception, including the
     * IllegalStateExceptions thrown below, gets the generic support message.
     */
    @Override
    protected void doPost( HttpServletRequest request , HttpServletResponse response ) throws ServletException, IOException 
    {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        I18NMap i18n = I18NAPI.get(req);
        // These defaults are what addImporterDetails receives if the failure happens before the
        // user id and email are read.
        long currentUserId =0L;
        String currentUser = null;

        CertificateChainBuilder certificateImportHandler = null;
        String certificateEndReply = null;
        Properties importConfigurationProperties = null;
        JSONObject importProgressJSON = new JSONObject();
        // Starts as an empty string rather than null, so the equalsIgnoreCase checks in the catch
        // block still work when the failure occurs before the extension is read.
        String certificateEndReplyFileExtension="";
        try
        { 
            currentUserId =  req.getZUID();
            currentUser =  req.getEmailId();

            // Reads the keystore name recorded in the backed-up server.xml, so the keystore from
            // the previous backup can be removed before the new backup overwrites that server.xml.
            String Backup_KEY_STORE_FILE = ZDBFileUtil.getPropValueFromXMLFile(ImportSSLConstants.BACKUP_PATH +"server.xml", "Connector","keystoreFile");
		    if( Backup_KEY_STORE_FILE!= null)
            {
                ZROPFileUtil.getInstance().deleteFile(ImportSSLConstants.BACKUP_PATH + Backup_KEY_STORE_FILE.substring(5));
			}

            //backuping current server file
            ZROPFileUtil.getInstance().copyFile(ImportSSLConstants.CONF_PATH + "server.xml", ImportSSLConstants.BACKUP_PATH + "server.xml");
            
            //backuping current keystore
            String KEY_STORE_FILE  = ZDBFileUtil.getPropValueFromXMLFile(ImportSSLConstants.CONF_PATH + "server.xml", "Connector","keystoreFile");
            if( KEY_STORE_FILE!= null)
            {
                // The attribute is taken relative to HOME_PATH for the source, while the copy goes
                // flat into the backup folder under the trimmed name.
                ZROPFileUtil.getInstance().copyFile(ImportSSLConstants.HOME_PATH + KEY_STORE_FILE, ImportSSLConstants.BACKUP_PATH + KEY_STORE_FILE.substring(5));
            }

            File selfSignedDirectory = new File(ImportSSLConstants.SSL_SELFSIGNED_BACKUP);
            // The self-signed snapshot is taken only the first time the directory is missing, so
            // later imports never overwrite the original server.xml and server.keystore kept
            // there.
            if (!selfSignedDirectory.exists())
            {
                selfSignedDirectory.mkdir();
                ZROPFileUtil.getInstance().copyFile(ImportSSLConstants.CONF_PATH + "server.xml", ImportSSLConstants.SSL_SELFSIGNED_BACKUP + "server.xml");
                ZROPFileUtil.getInstance().copyFile(ImportSSLConstants.CONF_PATH + "server.keystore", ImportSSLConstants.SSL_SELFSIGNED_BACKUP + "server.keystore");
            }
            // Both temp folders must exist before inputPreProcessing, which is expected to write
            // the uploaded files there; mkdir creates one level only, so the download folder
            // relies on the order here.
            File directory = new File(ImportSSLConstants.TEMP_FOLDER_PATH);
            if(!directory.exists())
            {
               directory.mkdir();	
            }
            directory = new File(ImportSSLConstants.TEMP_DOWNLOAD_PATH);
            if(!directory.exists())
            {
               directory.mkdir();	
            }

            // Returns form fields and saved upload paths keyed by field name; the keys read below,
            // plus any key containing intermediateCertificateFile, are the contract with the
            // upload form.
            HashMap<String, String> inputData = ImportSSLUtil.getInstance().inputPreProcessing(request);
            certificateEndReplyFileExtension = inputData.get("certificateEndReplyFileExtension");
            certificateEndReply = inputData.get("certificateEndReply"); 
            String originalKeystoreOrPrivateKey = inputData.get("originalKeystoreOrPrivateKey");
            String keystorePassword = inputData.get("keystorePassword");
            // Boolean.valueOf on a missing field yields false, so an absent option is treated as
            // manual intermediate upload.
            Boolean intermediateCertificateOption = Boolean.valueOf(inputData.get("intermediateCertificateOption"));
            importConfigurationProperties = new Properties();
            importConfigurationProperties.setProperty("uploadedCertificateFilePath",certificateEndReply);
            // .cer and .crt end replies need a separate private key or keystore, so both go to
            // CERorCRTCertificateChainBuilder along with originalKeystoreOrPrivateKey.
            if(".cer".equalsIgnoreCase(certificateEndReplyFileExtension) || ".crt".equalsIgnoreCase(certificateEndReplyFileExtension))
            {
                importConfigurationProperties.setProperty("isAutoDownloadIntermediateCerts", intermediateCertificateOption.toString());
                // With auto-download on, only the end reply is given and the builder is left to
                // fetch intermediates; otherwise the uploaded intermediates are passed explicitly.
                if(intermediateCertificateOption)
                {
                    certificateImportHandler = new CERorCRTCertificateChainBuilder(certificateEndReply, originalKeystoreOrPrivateKey, keystorePassword, importConfigurationProperties);
                }
                else
                {
                    //manual intermediate upload
                    ArrayList<String> intermediateCertificateFileList = new ArrayList<String>();
                    // Any key containing intermediateCertificateFile is collected, for example
                    // intermediateCertificateFile1 and intermediateCertificateFile2. The map is a
                    // HashMap, so the list order is not the upload order.
                    Iterator it = inputData.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry)it.next();
                        if(pair.getKey().toString().contains("intermediateCertificateFile"))
                        {
                            intermediateCertificateFileList.add(pair.getValue().toString());
                        }				
                    }
                    certificateImportHandler = new CERorCRTCertificateChainBuilder(certificateEndReply,originalKeystoreOrPrivateKey,keystorePassword, importConfigurationProperties, intermediateCertificateFileList);
                }
            }
            else if(".p7b".equalsIgnoreCase(certificateEndReplyFileExtension))
            {   
                // A PKCS#7 bundle already carries its chain, so auto-download is forced off
                // regardless of the user's choice.
                importConfigurationProperties.setProperty("isAutoDownloadIntermediateCerts", "false");
                String[] p7bExtractedCertificatesFilePaths = CertificateUtil.p7BToCrtConvertor(certificateEndReply);
                // The first extracted path is treated as the end-entity certificate and the rest
                // as intermediates; with three paths, index 0 is the leaf and indices 1 and 2 form
                // the intermediate list. At least one path is required for index 0 to exist.
                List<String> intermediateCertificatesFilePath = Arrays.asList(Arrays.copyOfRange(p7bExtractedCertificatesFilePaths,1,p7bExtractedCertificatesFilePaths.length));
                certificateImportHandler = new CERorCRTCertificateChainBuilder(p7bExtractedCertificatesFilePaths[0], originalKeystoreOrPrivateKey, keystorePassword, importConfigurationProperties, intermediateCertificatesFilePath);
            }
            else
            {
                // This branch covers container formats that hold the key themselves, so no
                // separate private key is passed to PFXorJKSCertificateChainBuilder.
                ArrayList<String> intermediateCertificateFileList = new ArrayList<String>();
                if(".jks".equalsIgnoreCase(certificateEndReplyFileExtension))
                {   
                    // JKS and .keystore uploads only set their flag and never collect
                    // intermediates, so the list stays empty for them.
                    importConfigurationProperties.setProperty("jksUpload", Boolean.toString(Boolean.TRUE));
                }
                else if (".keystore".equalsIgnoreCase(certificateEndReplyFileExtension))
                {
                    importConfigurationProperties.setProperty("keystoreUpload", Boolean.toString(Boolean.TRUE));
                }
                else
                {
                    // Any other extension, such as .pfx, may take intermediates manually in the
                    // same way as .cer and .crt when auto-download is off.
                    importConfigurationProperties.setProperty("isAutoDownloadIntermediateCerts",intermediateCertificateOption.toString());
                    if(intermediateCertificateOption==false)
                    {
                        Iterator it = inputData.entrySet().iterator();
                        while (it.hasNext()) 
                        {
                            Map.Entry pair = (Map.Entry)it.next();
                            if(pair.getKey().toString().contains("intermediateCertificateFile"))
                            {
                                intermediateCertificateFileList.add(pair.getValue().toString());
                            }				
                        }
                    }
                }
                // The choice between constructors depends only on whether manual intermediates
                // were collected, not on the extension.
                if(intermediateCertificateFileList.isEmpty())
                    certificateImportHandler = new PFXorJKSCertificateChainBuilder(certificateEndReply, keystorePassword, importConfigurationProperties);
                else
                    certificateImportHandler = new PFXorJKSCertificateChainBuilder(certificateEndReply, keystorePassword, importConfigurationProperties, intermediateCertificateFileList);
            }

            CertificateChainObject certificateResponseObject = null;
            // The builder is always set by one of the branches above; processRequest returns the
            // built chain, which is passed on to keystore bundling.
            if (certificateImportHandler != null) 
            {
                certificateResponseObject = certificateImportHandler.processRequest();
            }

            if (certificateResponseObject != null && certificateImportHandler != null)
            {
                Boolean keystoreCreationAndMovement = false;
                Boolean isKeystoreContainer = false;
                String storePassword = certificateImportHandler.getStorePassword();
                // isKeystoreContainer is false only for .pfx and true for every other extension.
                // The same value goes to bundling and to updateServerXMLFile, so the keystore type
                // written and the type configured in server.xml agree.
                if (".pfx".equalsIgnoreCase(certificateEndReplyFileExtension))
                {
                    keystoreCreationAndMovement = ImportSSLUtil.getInstance().bundleCertificatesIntoKeystore(certificateResponseObject,storePassword,isKeystoreContainer);
                }
                else
                {
                    isKeystoreContainer = true;
                    keystoreCreationAndMovement = ImportSSLUtil.getInstance().bundleCertificatesIntoKeystore(certificateResponseObject,storePassword,isKeystoreContainer);
                }

                // server.xml is rewritten only when the keystore was bundled. Otherwise the import
                // fails and is not recorded as successful.
                if( keystoreCreationAndMovement == true) 
                {
                    ImportSSLUtil.getInstance().updateServerXMLFile(storePassword,isKeystoreContainer);
                }
                else
                {
                    // IllegalStateException is not a ZAOPSSLException, so this and the next throw
                    // reach the generic catch and report the unknown-error message to the user.
                    throw new IllegalStateException("Keystore bundling did not complete");
                }
            }
            else
            {
                throw new IllegalStateException("No certificate chain was built");
            }

            // The stored format drops the dot, so ".pfx" is recorded as "pfx".
            ImportSSLUtil.getInstance().addImporterDetails(true,certificateEndReplyFileExtension.replace(".",""),currentUserId,currentUser);

            try
            {
                // restart.lock is created only if absent. Failing to create it is logged but does
                // not fail the import, since server.xml has already been rewritten.
                File file = new File(ImportSSLConstants.CONF_PATH + "restart.lock");
                if (!file.exists() ) 
                {
                    file.createNewFile();
                }

            }catch(Exception e){
                LOGGER.log(Level.SEVERE,"Exception trace when creating restart.lock",e);
            }

            LOGGER.log(Level.SEVERE,"SUCCESS","Certificate Imported Successfully!");

			// The temp folder is removed only after all import steps finish, because the builders
			// and bundling read the uploaded and downloaded files from it.
			ZROPFileUtil.deleteDirectory(ImportSSLConstants.TEMP_FOLDER_PATH);
            importProgressJSON = new JSONObject();
            importProgressJSON.put("status","SUCCESS");
            response.setContentType("text/plain;charset=UTF-8");
            final PrintWriter out = response.getWriter();
            out.print(importProgressJSON);

        }
        catch(ZAOPSSLException e)
        {
            // This inner try guards response building, so a failure while formatting the message
            // still yields a JSON reply through the catch below.
            try
            {
                LOGGER.log(Level.SEVERE,"Exception trace when importing certificate is ",e);
                LOGGER.log(Level.SEVERE,"Exception occurred when importing the SSL certificate! : {0}",e.getMessage());

                try
                {
                    // Cleanup errors are logged and swallowed so they do not replace the original
                    // import error in the response.
                    ZROPFileUtil.deleteDirectory(ImportSSLConstants.TEMP_FOLDER_PATH);
                }
                catch(Exception ex)
                {
                    LOGGER.log(Level.SEVERE,"Exception trace when Deleting temp folder is ",ex);
                    LOGGER.log(Level.SEVERE,"Exception occurred when Deleting temp folder! : {0}",ex.getMessage());
                }
                
                importProgressJSON = new JSONObject();
                importProgressJSON.put("status", "Failed");
                Properties messageParams = new Properties();
                // The key starts as "other" and is replaced when the exception names one.
                // getResponseMessageFromException echoes it to the client and may override it with
                // "support".
                messageParams.setProperty("key", "other");
                // Shows only the file name after the last separator; for a path ending in
                // "/uploads/site.crt" the name is "site.crt".
                messageParams.setProperty("certificateFileName", certificateEndReply.substring(certificateEndReply.lastIndexOf(File.separator)+1));
                if(e.getErrorKey() != null)
                {
                    messageParams.setProperty("key", e.getErrorKey());
                    // For .cer, .crt and .p7b the password belongs to the separately uploaded
                    // keystore, so the message names "Key Store"; for container formats the
                    // password is the certificate file's own, so it names "SSL Certificate".
                    if(e.getErrorKey().equals("keystorepassword")) {
                        if(".cer".equalsIgnoreCase(certificateEndReplyFileExtension) || ".crt".equalsIgnoreCase(certificateEndReplyFileExtension) || ".p7b".equalsIgnoreCase(certificateEndReplyFileExtension))
                        {
                        messageParams.setProperty("certificateFileName", "Key Store");
                        }
                           
                        else {
                            messageParams.setProperty("certificateFileName", "SSL Certificate");
                        }

                    }
                    else if(e.getErrorKey().equals("certificateEndReply"))
                    {
                        // An error on the end-reply field is reported under key SSL with a
                        // readable name instead of the form field name.
                        messageParams.setProperty("key", "SSL");
                        messageParams.setProperty("certificateFileName", "SSL Certificate");
                    }
                    else
                    {
                        // For other error keys, the key itself is used as the file name shown in
                        // the message.
                        messageParams.setProperty("certificateFileName", e.getErrorKey());
                    }
                           
                }
                // Returns a map with "key" and "error"; importConfigurationProperties is only read
                // for code 80021.
                HashMap mapMessage = getResponseMessageFromException(e.errorCode, e.getMessage(), messageParams, importConfigurationProperties, i18n);
                importProgressJSON.put("key", mapMessage.get("key"));
                // Field names that leaked into a message are replaced with readable labels. Only
                // one of these two replacements runs, because they are chained with else-if.
                if(mapMessage.get("error").toString().contains("certificateEndReply"))
                    mapMessage.put("error", mapMessage.get("error").toString().replaceAll("certificateEndReply", "SSL  "));
                else if(mapMessage.get("error").toString().contains("intermediateCertificateFile"))
                    mapMessage.put("error", mapMessage.get("error").toString().replaceAll("intermediateCertificateFile", "Intermediate Certificate "));
                // Collapses a doubled word left by the label substitution, for example "SSL
                // Certificate certificate" becomes "SSL Certificate ".
                if(mapMessage.get("error").toString().contains("Certificate certificate"))
                    mapMessage.put("error", mapMessage.get("error").toString().replaceAll("Certificate certificate", "Certificate "));

                importProgressJSON.put("reason", mapMessage.get("error"));
                response.setContentType("text/plain;charset=UTF-8");
                final PrintWriter out = response.getWriter();
                out.print(importProgressJSON);
                // The failure is recorded with the exception message only after the response has
                // been written.
                ImportSSLUtil.getInstance().addImporterDetails(false,e.getMessage(),currentUserId,currentUser);
            }
            catch(Exception ex)
            {
                // Logs both the formatting failure and the original import exception, then falls
                // back to the same generic support response as the outer catch.
                LOGGER.log(Level.SEVERE,"Exception trace when building the failure response is ",ex);
                LOGGER.log(Level.SEVERE,"Exception trace when Importing Certificate is ",e);
                LOGGER.log(Level.SEVERE,"Exception occurred when Importing Certificate! : {0}",e.getMessage());

                JSONObject summaryInformationJSON = new JSONObject();
                summaryInformationJSON.put("error",true);
                summaryInformationJSON.put("status", "Failed");
                summaryInformationJSON.put("key","support");
                summaryInformationJSON.put("reason",i18n.g("zrop.sslimport.error.unknownError"));
                response.setContentType("text/plain;charset=UTF-8");
                final PrintWriter out = response.getWriter();
                out.print(summaryInformationJSON);
            }
        }
        catch(Exception e)
        {
            // Any non-ZAOPSSLException ends here. The temp folder is not deleted and no importer
            // details are recorded on this path.
            LOGGER.log(Level.SEVERE,"Exception trace when Importing Certificate is ",e);
            LOGGER.log(Level.SEVERE,"Exception occurred when Importing Certificate! : {0}",e.getMessage());
            
            JSONObject summaryInformationJSON = new JSONObject();
            summaryInformationJSON.put("error",true);
            summaryInformationJSON.put("status", "Failed");
            summaryInformationJSON.put("key","support");
            summaryInformationJSON.put("reason",i18n.g("zrop.sslimport.error.unknownError"));
            response.setContentType("text/plain;charset=UTF-8");
            final PrintWriter out = response.getWriter();
            out.print(summaryInformationJSON);
        }
    }

    /**
     * Maps a ZAOPSSLException error code to a localized message. The result holds "key" copied
     * from messageParams, sometimes overridden with "support" to point the user to support, and
     * "error" with the text. Codes not listed fall to default. Any exception while formatting, for
     * example from a null argument, leaves a fixed English message under "error".
     */
    public HashMap getResponseMessageFromException(int errorCode, String errorMessage, final Properties messageParams, final Properties userConfigProperties, I18NMap i18n)
    {
        HashMap mapMessage = new HashMap();
        try
        {
            String ERROR = "error";
            // The key is set before the switch so that cases which do not override it keep the
            // caller's key.
            mapMessage.put("key",messageParams.get("key"));
            switch (errorCode)
            {
                case 80000:
                        mapMessage.put(ERROR, i18n.g("zrop.sslimport.error.pfx.certificate.failed"));
                        break;
                case 80001:
                        // A specific key other than "other" is inserted into the
                        // expired-certificate message; otherwise the general expired message is
                        // used.
                        mapMessage.put(ERROR, ((messageParams.get("key") != null) && (messageParams.get("key") != "other")) ? i18n.f("zrop.sslimport.error.certificate.expired", new Object[]{messageParams.getProperty("key")}) :  i18n.g("zrop.sslimport.error.certificate.failed_certificate_expired"));
                        break;
                case 80002:
                        mapMessage.put(ERROR, i18n.g("zrop.sslimport.error.certificate.failed_certificate_algorithm_notsupported"));
                        // These cases set key to support after the message, replacing the caller's
                        // key.
                        mapMessage.put("key", "support");
                        break;
                case 80003:
                        mapMessage.put(ERROR, i18n.f("zrop.sslimport.error.pfx.certificate.validate.error", new Object[]{messageParams.getProperty("certificateFileName")}));
                        mapMessage.put("key", "support");
                        break;
                case 80004:
                        mapMessage.put(ERROR, "Generic Error Message");
                        break;
                case 80008:
                        mapMessage.put(ERROR, i18n.g("zrop.sslimport.error.could_not_extract_server_crt"));
                        break;
                case 80009:
                        mapMessage.put(ERROR, i18n.g("zrop.sslimport.error.could_not_extract_server_key"));
                        break;
                case 80010:
                        mapMessage.put(ERROR, i18n.g("zrop.sslimport.error.intermediate_chain_missing"));
                        break;
                case 80011:
                        mapMessage.put(ERROR, i18n.g("zrop.sslimport.error.root_ca_mandatory_for_enterprise_ca"));
                        break;
                case 80012:
                        mapMessage.put(ERROR, i18n.f("zrop.sslimport.error.invalid", new Object[]{messageParams.getProperty("certificateFileName")}));
                        break;
                case 80013:
                        mapMessage.put(ERROR, i18n.f("zrop.sslimport.error.key.match.status", new Object[]{messageParams.getProperty("certificateFileName")}));
                        break;
                case 80014:
                        mapMessage.put(ERROR, i18n.g("zrop.sslimport.error.validate.error"));
                        break;
                case 80015:
                        mapMessage.put(ERROR, i18n.g("zrop.sslimport.error.key.validate.error"));
                        break;
                case 80021:
                        String subMessage = "zrop.sslimport.error.chain.tryAutoDownload";
                        // The suggestion is the opposite of what was tried: if auto-download was
                        // on, the message suggests manual upload, and if it was off or missing, it
                        // suggests auto-download.
                        if(Boolean.valueOf(userConfigProperties.getProperty("isAutoDownloadIntermediateCerts")))
                        subMessage = "zrop.sslimport.error.chain.tryManualUpload";
						subMessage = i18n.g(subMessage);
                        mapMessage.put(ERROR,i18n.f("zrop.sslimport.error.chain_could_not_be_built", new Object[]{subMessage}));
                        break;
                case 80022:
                        mapMessage.put(ERROR,i18n.f("zrop.sslimport.error.pfx.certificate.password.error", new Object[]{messageParams.getProperty("certificateFileName")}));
                        break;
                case 80023:
                        mapMessage.put(ERROR,i18n.f("zrop.sslimport.error.pfx.certificate.validate.error", new Object[]{messageParams.getProperty("certificateFileName")}));
                        break;
                case 80024:
                        // The exception's own message is passed through unchanged for this code.
                        mapMessage.put(ERROR, errorMessage);
                        break;
                case 80027:
                        mapMessage.put(ERROR, i18n.g("zrop.sslimport.error.key.encrypted.error"));
                        break;
                case 80029:
                        mapMessage.put(ERROR, i18n.g("zrop.sslimport.error.keystore_password_mismatch"));
                        break;
                case 80030:
                        mapMessage.put(ERROR,i18n.f("zrop.sslimport.error.pfx.certificate.password.algorithm.not.supported", new Object[]{messageParams.getProperty("certificateFileName")}));
                        break;
                case 80031: 
                        mapMessage.put(ERROR,i18n.f("zrop.sslimport.error.INTERMEDIATE_FILE_INVALID", new Object[]{messageParams.getProperty("certificateFileName")}));
                        break;
                case 80032: 
                        mapMessage.put(ERROR, i18n.g("zrop.sslimport.error.one_file_invalid"));
                        break;
                case 80033: 
                        mapMessage.put(ERROR, i18n.g("zrop.sslimport.error.PRIVATE_KEY_MISSING"));
                        break;
                case 81001:
                        mapMessage.put(ERROR,i18n.g("zrop.sslimport.error.input_form_parse_failed"));
                        mapMessage.put("key", "support");
                        break;
                case 81002:
                        mapMessage.put(ERROR,i18n.g("zrop.sslimport.error.keystore_bundling_failed"));
                        break;
                case 81003:
                        mapMessage.put(ERROR,i18n.g("zrop.sslimport.error.extracting_p7b_failed"));
                        break;
                case 81004:
                        mapMessage.put(ERROR, i18n.g("zrop.sslimport.error.writing_p7b_certs_failed"));
                        break;
                case 81005:
                        mapMessage.put(ERROR, i18n.g("zrop.sslimport.error.updating_server_xml_failed"));
                        break;
                case 81006:
                        mapMessage.put(ERROR,i18n.g("zrop.sslimport.error.updating_import_status_failed"));
                        break;
                case 81007:
                        mapMessage.put(ERROR,i18n.g("zrop.sslimport.error.updating_importer_details_failed"));
                        break;
                case 81009:
                        mapMessage.put(ERROR,i18n.g("zrop.sslimport.error.intermediate_link_not_reachable"));
                        break;
                case 81010:
                        mapMessage.put(ERROR,i18n.g("zrop.sslimport.error.proxy_config_required"));
                        break;
                case 81011:
                        mapMessage.put(ERROR,i18n.g("zrop.sslimport.error.no_internet"));
                        break;
                case 81012:
                        mapMessage.put(ERROR,i18n.g("zrop.sslimport.error.intermediate_download_failed"));
                        break;

                // Unknown codes report the generic message and route the user to support.
                default:
                        mapMessage.put(ERROR,i18n.g("zrop.sslimport.error.unknownError"));
                        mapMessage.put("key", "support");
                        break;
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE,"Exception occurred when determining the error that occurred during the import of SSL certificate! : {0}",ex.getMessage());
            // Only "error" is replaced here; "key" keeps whatever was set before the exception.
            mapMessage.put("error","Unknown error occurred while processing certificates. Contact support with the certificate and server logs.");
        }
        
        return mapMessage;
    }
}
