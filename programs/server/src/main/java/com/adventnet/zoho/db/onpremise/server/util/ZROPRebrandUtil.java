/*
 * Handles product rebranding for the on-premise server by writing uploaded logo, favicon and
 * loader images to fixed paths under the web root and brand directories, and by recording flags
 * and texts in zadomain.properties. A settings request enters through updateRebrandSettings, which
 * collects changed name, description and mail values, dispatches any upload, writes the
 * properties, adds a rebrand table entry and reinitialises the domain map caches.
 * performRestoreofRebrandimages copies one source image to every logo location; given a backup
 * image it also resets the favicon, loader and their flags. handleRebrandViolation compares the
 * live images with the backups and the edition, and restores defaults when they disagree with the
 * recorded rebrand state. All paths are computed once at class load, so they reflect the static
 * version and properties read at that moment.
 */
package com.adventnet.zoho.db.onpremise.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.domainmap.ZADomainMapUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.rebrand.ZDBRebrandUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.google.gson.JsonObject;
import com.zoho.sas.container.AppResources;
import com.zoho.servicelauncher.util.EditionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no per-instance state; every effect is a file copy, a property file write or a database
 * entry, so calls from different requests act on the same shared files.
 */
public class ZROPRebrandUtil {

    private static final Logger LOGGER = Logger.getLogger(ZROPRebrandUtil.class.getName());

    /**
     * The environment variable wins over the system property; if neither is set this stays null
     * and deleteFromLocalDFS fails inside its own try block, so only a log line results.
     */
    public static final String SERVER_HOME = (System.getenv("SERVER_HOME") != null) ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    private static final String PC_LOCAL_DFS_DIRECTORY = "pclocaldfs";

    private static final ZROPRebrandUtilCache REBRAND_CACHE_INSTANCE = ZROPRebrandUtilCache.getInstance();
    private static String jsStaticVersion=ZROPUtil.getJSStaticVersion();
    /**
     * Web root images are the live copies the product serves; the brand directory paths below hold
     * a second set used for restore and comparison.
     */
    private static String rootDir = ZDBUtil.IAM_OPHOME + File.separator + "webapps" + File.separator + "ROOT" + File.separator + jsStaticVersion;
    private static String brandRootDir = AppResources.getProperty("server.dir") + File.separator + "brand" + File.separator + "webapps" + File.separator + "ROOT" + File.separator + jsStaticVersion;
    /**
     * The backup images are the reference set, both for detecting changed logos in
     * handleRebrandViolation and for copying defaults back during a reset.
     */
    private static String backup = brandRootDir + "themes" + File.separator + "common" + File.separator + "images" + File.separator + "backup" + File.separator + "backup.png";
    private static String backupIntegLogo = brandRootDir + "themes" + File.separator + "common" + File.separator + "images" + File.separator + "backup" + File.separator + "backupinteglogo.png";
    private static String backupWhiteLogo = brandRootDir + "themes" + File.separator + "common" + File.separator + "images" + File.separator + "backup" + File.separator + "backupWhiteLogo.png";
    private static String integLogo = rootDir + "themes" + File.separator + "common" + File.separator + "images" + File.separator + "prodlogo.png";
    private static Boolean showPoweredByLogo = AppResources.getBoolean("show.custom.poweredby.logo");
    private static String poweredByLogo = EditionHandler.ZDB_HOME + "webapps" + File.separator + "ROOT" + File.separator + "serverimages" + File.separator + "poweredbylogoforOP.gif";

    private static String loader_svg =rootDir + "themes" + File.separator + "common" + File.separator + "images" + File.separator + "rebrandloader.svg";
    private static String loader_gif = rootDir + "themes" + File.separator + "common" + File.separator + "images" + File.separator + "rebrandloader.gif";
    private static String favicon = EditionHandler.ZDB_HOME + "webapps" + File.separator + "ROOT" + File.separator + "favicon.ico";
    private static String backupfavicon = rootDir + "themes" + File.separator + "common" + File.separator + "images" + File.separator + "favicon.ico";
    /**
     * Maps the uploaded loader type to the IS_REBRANDEDLOADER code that uploadLoader writes; a
     * reset writes "0" for no custom loader.
     */
    private static final Map<String, String> REBRAND_LOADER = new HashMap<String, String>() {{
        put("svg", "2");
        put("gif", "1");
    }};
    private static String logo = rootDir + "themes" + File.separator + "common" + File.separator + "images" + File.separator + "Rebrandzdblogo.png";
    private static String whiteLogo = rootDir + "themes" + File.separator + "common" + File.separator + "images" + File.separator + "zdblogoWhite.png";
    private static String brandLogo = brandRootDir + "themes" + File.separator + "common" + File.separator + "images" + File.separator + "Rebrandzdblogo.png";
    /**
     * Logo copies used by the accounts pages, one in the brand tree and one in the live tree; both
     * receive the same source image in performRestoreofRebrandimages.
     */
    private static String accountsBrandLogo = ZDBUtil.IAM_OPHOME + File.separator + "brand" + File.separator + "webapps" + File.separator + "iam" + File.separator + "images" + File.separator + "zlogo.png";
    private static String accountsLogo = ZDBUtil.IAM_OPHOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "images" + File.separator + "zlogo.png";
    private static String brandLogodir = brandRootDir + "themes" + File.separator + "common" + File.separator + "images" + File.separator;
    private static String accountsBrandLogodir = ZDBUtil.IAM_OPHOME + File.separator + "brand" + File.separator + "webapps" + File.separator + "iam" + File.separator + "images" + File.separator;
    private static String errorMessageLogo = ZDBUtil.IAM_OPHOME + File.separator + "webapps" + File.separator + "iam" + File.separator + "v2" + File.separator + "components" + File.separator + "images" + File.separator + "zoho.png";
    /**
     * Property file that receives every rebrand flag and text value written by this class.
     */
    private static String zadomainPropPath = AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator + "domain" + File.separator + "zadomain.properties";


    /**
     * Writes the request's file over the live logo and then restores from that same path, so the
     * restore takes its upload branch: the image spreads to all logo targets and any failure is
     * rethrown.
     */
    public static void uploadLogo(HttpServletRequest request,Long zuId) throws Exception {

        ZDBFileUtil.writeFileFromReq(request, logo);
        performRestoreofRebrandimages(logo);
    }

    public static void uploadFavicon(HttpServletRequest request , Long zuId) throws Exception {

        // The favicon goes straight to the served location; no brand copy is made, so a later
        // reset restores it from backupfavicon instead.
        ZDBFileUtil.writeFileFromReq(request,favicon);
        ZDBFileUtil.writeIntoPropertyFile(zadomainPropPath, "IS_FAVICONREBRANDED", "true");
    }

    public static void uploadLoader(HttpServletRequest request , Long zuId) throws Exception {

        // Relies on the multipart handling having stored an ArrayList under this attribute; an
        // empty list makes get(0) throw, which updateRebrandSettings catches and turns into an
        // error response.
        ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
        String fileExtension = fileList.get(0).getExtension();
        // Any extension other than svg, in any letter case, is treated as a gif; for example a PNG
        // upload is written to rebrandloader.gif and recorded with code "1".
        boolean isSvg = fileExtension.equalsIgnoreCase("svg");
        File loaderFile = isSvg? new File(loader_svg) : new File(loader_gif);
        File otherLoaderFile = isSvg? new File(loader_gif) : new File(loader_svg);
        // Keeps at most one loader file on disk so rebrandedLoader reports the newest type; the
        // local DFS mirror copy is removed too.
        if(otherLoaderFile.exists()){
            otherLoaderFile.delete();    //Remove any existing loader of the other type
            deleteFromLocalDFS(otherLoaderFile.toPath());
        }

        loaderFile.delete();    //Remove any existing loader of the same type before writing the new one
        ZDBFileUtil.writeFile(fileList.get(0).getUploadedFile(), loaderFile);
        ZDBFileUtil.writeIntoPropertyFile(zadomainPropPath, "IS_REBRANDEDLOADER", REBRAND_LOADER.get(isSvg ? "svg" : "gif"));
        ZDBFileUtil.writeIntoPropertyFile(zadomainPropPath, "IS_LOADERREBRANDED", "true");
    }

    public static String rebrandedLoader(){
        File svgloader = new File(loader_svg);
        File gifloader = new File(loader_gif);
        // If both files exist, svg is reported; null means no custom loader is present.
        return svgloader.exists() ? "svg" : gifloader.exists() ? "gif" : null;
    }

    /**
     * Either the configuration switch or an OEM build turns the rebrand settings on.
     */
    public static Boolean enableRebrand(){
        return AppResources.getBoolean("enable.setting.rebrand") || ZDBUtil.IS_OP_OEM ;
    }

    /**
     * The source is either the freshly uploaded live logo or a backup image; which one is decided
     * by a case-insensitive comparison with the logo path further down.
     */
    public static void performRestoreofRebrandimages(String source) throws IOException {

        try{
            File logoFile = new File(source);
            File brandLogoFile = new File(brandLogodir);
            // Creates the brand and accounts image folders first, because the copies below target
            // files inside them.
            if(!brandLogoFile.exists()){
                brandLogoFile.mkdirs();                                          //To restore logo in brand/images directory if directory doesn't already exists
            }
            File accountsBrandLogoFile = new File(accountsBrandLogodir);  //Restoring the account logo during restore of logos.
            if(!accountsBrandLogoFile.exists()){
                accountsBrandLogoFile.mkdirs();                                   //To restore logo in brand/images directory in accounts if directory doesn't already exists
            }

            // createNewFile makes sure the target exists before copying and just returns false
            // when it is already there.
            File brandOriginalLogoFile = new File(brandLogo);
            brandOriginalLogoFile.createNewFile();
            ZDBFileUtil.copyFiles(logoFile, brandOriginalLogoFile);
            File accountsBrandOriginalLogoFile = new File(accountsBrandLogo);
            accountsBrandOriginalLogoFile.createNewFile();
            ZDBFileUtil.copyFiles(logoFile, accountsBrandOriginalLogoFile);

            File accountsOriginalLogoFile = new File(accountsLogo);
            ZDBFileUtil.copyFiles(logoFile, accountsOriginalLogoFile);
            File errorMessageLogoFile = new File(errorMessageLogo);
            ZDBFileUtil.copyFiles(logoFile, errorMessageLogoFile);

            // The powered-by image is only overwritten when the custom powered-by logo feature is
            // on, matching the check handleRebrandViolation applies to the same file.
            if(showPoweredByLogo) {
                File poweredByOriginalLogoFile = new File(poweredByLogo);
                ZDBFileUtil.copyFiles(logoFile, poweredByOriginalLogoFile);
            }

            // Reset branch: handleRebrandViolation passes the backup image, so it is copied over
            // the live logo, the integ and white logos come from their own backups, all three
            // loader and favicon flags go back to defaults, both loader files are deleted and the
            // favicon is restored.
            if(!source.equalsIgnoreCase(logo)) {
                File logoRebrand = new File(logo);
                ZDBFileUtil.copyFiles(logoFile,logoRebrand);
                File backupInteglogoFile = new File(backupIntegLogo);
                File integLogoFile = new File(integLogo);
                ZDBFileUtil.copyFiles(backupInteglogoFile, integLogoFile);
                ZDBFileUtil.copyFiles(new File(backupWhiteLogo), new File(whiteLogo));
                ZDBFileUtil.writeIntoPropertyFile(zadomainPropPath, "IS_REBRANDEDLOADER", "0");
                ZDBFileUtil.writeIntoPropertyFile(zadomainPropPath, "IS_FAVICONREBRANDED", "false");
                ZDBFileUtil.writeIntoPropertyFile(zadomainPropPath, "IS_LOADERREBRANDED", "false");
                File loadersvg = new File(loader_svg);
                if(loadersvg.exists()){
                    loadersvg.delete();
                    deleteFromLocalDFS(loadersvg.toPath());
                }
                File loadergif = new File(loader_gif);
                if(loadergif.exists()){
                    loadergif.delete();
                    deleteFromLocalDFS(loadergif.toPath());
                }
                File backupfaviconFile = new File(backupfavicon);
                File faviconFile = new File(favicon);
                ZDBFileUtil.copyFiles(backupfaviconFile, faviconFile);

            }else {
                // Upload branch: the new logo also replaces the integ logo, while the white logo,
                // favicon and loader are left as they are.
                File integLogoFile = new File(integLogo);
                ZDBFileUtil.copyFiles(logoFile, integLogoFile);
            }
            LOGGER.log(Level.INFO, "-----------REBRANDING  - RESTORE OF FILES COMPLETED");
        }
        catch(Exception exp){
            // A failed upload is rethrown; a failed reset is only logged. Copies already made stay
            // in place, so the restore may be partial.
            LOGGER.log(Level.SEVERE, "-----------REBRANDING  - RESTORE OF FILES FAILED "+exp.getMessage()+"------------");
            if(source.equalsIgnoreCase(logo)) {
                throw new IOException(exp);
            }
        }
    }

    private static void deleteFromLocalDFS(Path fullPath) throws IOException {
        try {
        // Maps the file into the local DFS tree by its path relative to the server home; for
        // example /srv/webapps/ROOT/x.gif under /srv becomes /srv/pclocaldfs/webapps/ROOT/x.gif.
        Path relativePath = Paths.get(SERVER_HOME).toAbsolutePath().normalize().relativize(fullPath.toAbsolutePath().normalize());
            Path localDfsPath = Paths.get(SERVER_HOME, PC_LOCAL_DFS_DIRECTORY, relativePath.toString());
            localDfsPath.toFile().delete();}
        catch (Exception e) {
            LOGGER.log(Level.INFO, "----------- DELETING files OF FILES FAILED ");
           }
    }

    /**
     * Any failure in these checks is logged and swallowed, so the caller always continues.
     */
    public static void handleRebrandViolation(){
        try{

            boolean isRebranded ;
            InstallTxt.Edition EDITION = InstallTxt.getEdition();
            isRebranded=ZADomainAPI.isRebranded();
            // Checking for isFaviconRebranded and isLoaderRebranded and resetting it
            boolean isFaviconRebranded = ZADomainAPI.isFaviconRebranded();
            boolean isLoaderRebranded = ZADomainAPI.isLoaderRebranded();
            // The personal edition cannot keep a rebrand, so both flags are cleared on disk and
            // the local value is set to false, which makes every check below treat it as not
            // rebranded.
            if(EDITION == InstallTxt.Edition.personal && isRebranded){
                // Removing the rebrand
                ZDBFileUtil.writeIntoPropertyFile(zadomainPropPath, "IS_REBRANDED", "false");
                ZDBFileUtil.writeIntoPropertyFile(zadomainPropPath, "IS_LOGO_REBRANDED", "false");
                isRebranded = false;
            }
            // Restores when any live image differs from its backup while the rebrand flag is off,
            // or when a personal edition still has favicon or loader flags set; for example a
            // changed logo with IS_REBRANDED false triggers it, while the same change with the
            // flag on does not.
            if((!ZDBFileUtil.isSameFile(backup, brandLogo) || !ZDBFileUtil.isSameFile(backup, accountsLogo) || !ZDBFileUtil.isSameFile(backup, accountsBrandLogo) ||
                    !ZDBFileUtil.isSameFile(backup, logo) || !ZDBFileUtil.isSameFile(backupWhiteLogo, whiteLogo) || (showPoweredByLogo && !ZDBFileUtil.isSameFile(backup, poweredByLogo)) || !ZDBFileUtil.isSameFile(backupIntegLogo, integLogo)) && (!isRebranded)
                    || (EDITION == InstallTxt.Edition.personal && (isFaviconRebranded || isLoaderRebranded))) {
                //On a rebrand violation, the backup logo is copied to all the logo locations
                performRestoreofRebrandimages(backup);
                LOGGER.log(Level.INFO, "--------------HANDLE REBRAND VIOLATION- TRUE-- IMAGE FILES RESTORED! ------------");
            }
            // A product name that differs from the real one without a recorded rebrand means stale
            // branding text, so the default name and mail addresses are written back.
            if(!ZADomainAPI.getProductName().equals(ZADomainAPI.getRealProductName()) && !isRebranded){
                ZROPRebrandUtil.restoreDefaultBrandValues();
            }
            // Only reinitialises the caches when not rebranded, so restored files and values are
            // picked up.
            if(!isRebranded) {
                resetZADomainProperties(); //Reset cache
            }

            LOGGER.log(Level.INFO, "--------------- END OF HANDLE REBRAND VIOLATION FUNCTION----------------");
        }catch (Exception e){
            LOGGER.log(Level.INFO, "handleRebrandViolation failed in warmstartSetUp -- Reason -->> " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Writes the real product name and the install's support mail into the properties and IAM
     * configuration, sets the abuse address to the admin user's email, and records a table entry
     * with powered-by option 2; errors are only logged, so writes made before a failure stay.
     */
    public static void restoreDefaultBrandValues(){
        long zuId = ZDBSecurityAPI.getZUID();
        int showPoweredBy = 2 ;
        String productName = "";
        String supportmailid = InstallTxt.getProp("support.emailid");
        try {
            productName= ZADomainAPI.getRealProductName();
            ZDBFileUtil.writeIntoPropertyFile( zadomainPropPath,"REBRANDED_PRODUCT_NAME", productName);
            ZDBFileUtil.writeIntoPropertyFile(  zadomainPropPath,"BROWSER_TXT", productName);
            ZDBFileUtil.writeIntoPropertyFile(zadomainPropPath,"SUPPORT_MAIL_ID", supportmailid);
            ZDBFileUtil.writeIntoPropertyFile(zadomainPropPath,"INTEG_AUDIT_MAIL_ID", supportmailid);
            ZDBFileUtil.writeIntoPropertyFile(zadomainPropPath,"SHARETO_SUPPORT_MAILID", supportmailid);
            ZDBFileUtil.setSysConfInIAMYml("support.emailid", supportmailid);
            ZDBFileUtil.setSysConfInIAMYml("abuse.emailid", ZROPUtil.getAdminUserEmail());

            ZDBUtil.updateProductNameInIAM(productName);
            //Adding entry in rebranding table after resetting
            ZDBRebrandUtil.addRebrandEntryForUser(-1L,"",showPoweredBy,zuId, ZDBServiceOrgAPI.getServiceZSOID(Long.valueOf(zuId)),null);
            ZADomainMapUtil.initializeReportsDomainMap();
        }catch (Exception e){
            LOGGER.severe("error while saving rebranding settings: "+e.toString());
        }
    }

    /**
     * Returns a JSON result instead of throwing for most failures; only a failure reading the
     * current domain values escapes, wrapped in a RuntimeException.
     */
    public static JsonObject updateRebrandSettings(HttpServletRequest req, HttpServletResponse response) throws IOException {

        long zuId = ZDBSecurityAPI.getZUID();
        // Option 0 only when the custom powered-by logo is enabled and pwdByOptEl is not "true";
        // for example an absent parameter parses to false and gives 0, "true" gives 2, and with
        // the feature off the result is always 2.
        int showPoweredBy = showPoweredByLogo && !Boolean.parseBoolean(req.getParameter("pwdByOptEl")) ? 0 : 2;
        String isUploadLogo= req.getParameter("uploadlogo");

        String prodname;
        String supportmail ;
        String desc ;
        try {
            prodname = ZADomainAPI.getProductName();
            supportmail = ZADomainAPI.getSupportMailId();
            desc = ZADomainAPI.getLoginDescription();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
// only OP_OEM should be able to change the product name and logindescription and support mail
        String rebrandedProductName = ZDBUtil.IS_OP_OEM ?  req.getParameter("productname") : prodname ;
        String logindescription = ZDBUtil.IS_OP_OEM ? req.getParameter("logindescription") : desc ;
        String supportmailid = ZDBUtil.IS_OP_OEM ? req.getParameter("supportmailid") : supportmail;
        JsonObject json = new JsonObject();
        try {

            // A missing uploadlogo parameter throws a NullPointerException here, which the catch
            // turns into the error response.
            if (isUploadLogo.equalsIgnoreCase("true") || (rebrandedProductName != null && !rebrandedProductName.isEmpty() && !rebrandedProductName.equals(ZADomainAPI.getProductName())) || (logindescription!= null && !logindescription.isEmpty() && !logindescription.equals(ZADomainAPI.getLoginDescription())) || (supportmailid != null && !supportmailid.isEmpty() && !supportmailid.equals(ZADomainAPI.getSupportMailId()))) {
                Properties newProps = new Properties();
                newProps.put("IS_REBRANDED", "true");
                // Uses the class-level feature flag rather than the request's option, and writes
                // its own property immediately, before the rest of newProps.
                ZROPRebrandUtil.updatePoweredByLogo(showPoweredByLogo);


                if (rebrandedProductName != null && !rebrandedProductName.isEmpty() && !rebrandedProductName.equals(ZADomainAPI.getProductName())) {
                    // Names of 50 or more characters keep their first 50; a 60-character name
                    // becomes 50, and one of exactly 50 is unchanged.
                    if (rebrandedProductName!=null && rebrandedProductName.length() >= 50){
                        rebrandedProductName = rebrandedProductName.substring(0, 50);
                    }
                    newProps.put("REBRANDED_PRODUCT_NAME", rebrandedProductName);
                    newProps.put("BROWSER_TXT", rebrandedProductName);
                    ZDBUtil.updateProductNameInIAM(rebrandedProductName);
                }

                if (logindescription != null && !logindescription.isEmpty() && !logindescription.equals(ZADomainAPI.getLoginDescription())) {
                    // Same cut for the description at 250 characters before it is stored and
                    // written into the IAM language file.
                    if(logindescription!=null && logindescription.length()>=250)
                        logindescription = logindescription.substring(0, 250);
                    newProps.put("LOGIN_DESCRIPTION", logindescription);
                    ZDBFileUtil.modifyTextInIAMLangFile("IAM.HOME.WELCOMEPAGE.TITLE1", logindescription);
                }
                if (supportmailid != null && !supportmailid.isEmpty() && !supportmailid.equals(ZADomainAPI.getSupportMailId())) {  //Check if same set of values are not rewritten in property file
                    newProps.put("SUPPORT_MAIL_ID",supportmailid);
                    newProps.put("INTEG_AUDIT_MAIL_ID", supportmailid);
                    newProps.put("SHARETO_SUPPORT_MAILID", supportmailid);
                    ZDBFileUtil.setSysConfInIAMYml("support.emailid", supportmailid);
                    ZDBFileUtil.setSysConfInIAMYml("abuse.emailid", supportmailid);
                }

                /*-----------------Logo , favicon , loader Upload Block------------------------*/
                if (isUploadLogo.equalsIgnoreCase("true")) {
                    // A non-OEM request for a favicon or loader falls to the else branch and
                    // throws; the IAM name, description and mail updates above have already been
                    // applied, but newProps is never written.
                    if (req.getParameter("changed").equalsIgnoreCase("changelogo")) {
                        newProps.put("IS_LOGO_REBRANDED", "true");  // this refers to logo rebrand
                        ZROPRebrandUtil.uploadLogo(req, zuId);
                    }
                    else if(req.getParameter("changed").equalsIgnoreCase("changefavicon") && ZDBUtil.IS_OP_OEM) {
                        ZROPRebrandUtil.uploadFavicon(req, zuId);
                    }
                    else if(req.getParameter("changed").equalsIgnoreCase("changeloader") && ZDBUtil.IS_OP_OEM) {
                        ZROPRebrandUtil.uploadLoader(req, zuId);
                    }
                    else{
                        ZDBRequestHttpImpl request = new ZDBRequestHttpImpl(req);
                        throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[]{
                                ZDBSecurityAPI.getFullName(),
                                I18NAPI.getValForRequest(request,"zrpt.metadata.throw_exception.to_do_operation"),
                                ""
                        }
                                ,null,new Object[0]);
                    }
                }
                // All collected properties are written in one call, only after any upload has
                // succeeded.
                ZDBFileUtil.writeIntoPropertyFile( zadomainPropPath, newProps);
            }
// Adding  logo / rebrand / loader status to the table.
            ZDBRequest request = new ZDBRequestHttpImpl(req);
            // A table entry is added on every successful call, even when nothing changed and the
            // update block was skipped.
            ZDBRebrandUtil.addRebrandEntryForUser(-1L,"",showPoweredBy,zuId, request.getZSOID(),request);

            resetZADomainProperties();      //It makes sure cache is reset so all the changes are reflected in product Immediately after change
            // Tells the rebrand cache about the change after the domain caches have been reset.
            ZROPRebrandUtilCache.getInstance().updateRebrandChange();
            json.addProperty("status", "success");
            json.addProperty("message", "zrop.rebrand.logo.js.upload.successfully");
            json.addProperty("SHOW_PWDBY", showPoweredBy);
        } catch (Exception e) {
            LOGGER.severe("error while saving rebranding settings: " + e.toString());
            json.addProperty("status", "error");
            json.addProperty("message", "zrop.rebrand.logo.js.error.while.uploading.logo");
        }
        return json;
    }

    /**
     * Reinitialises the domain map and passes 0 to the cache version update and invalidation;
     * failures are logged only, so callers never see them.
     */
    public static void resetZADomainProperties() {
        try {
            ZADomainMapUtil.initializeReportsDomainMap();
            ZADomainMapUtil.update_DM_app_cache_version(0);
            ZADomainMapUtil.checkAndInvalidateAppCache(0);

        }catch (Exception e) {
            LOGGER.severe("error while resetting ZADomain Properties: " + e.toString());
        }
    }
    /**
     * Return the retained Value of showpowered by option.
     * @return JsonObject
     * @throws DataAccessException
     */
    public static JsonObject getPoweredBYOption() throws DataAccessException {
        JsonObject json = new JsonObject();
        DataObject data = DataAccess.get("ZDBRebrandInfo", (Criteria) null);
        // Sorts with ascending set to false, so the first row is the most recently modified entry
        // and its option is returned.
        SortColumn sortCol = new SortColumn("ZDBRebrandInfo","LAST_MODIFIED_TIME",false);
        data.sortRows("ZDBRebrandInfo",new SortColumn[]{sortCol});
        if(!data.isEmpty()) {
            Row r = data.getFirstRow("ZDBRebrandInfo");
            json.addProperty("poweredby", String.valueOf((Integer) r.get("POWEREDBYOPT")));
        }else{
            // With no rows the default option 2 is returned, the same value used when the
            // powered-by image is not hidden.
            json.addProperty("poweredby", String.valueOf(2));
        }
        return json;
    }
    /**
     * Chooses the powered-by image path from the flag and the build type, writes it at once, and
     * reinitialises the domain map so the new path is used; a failed reinitialisation is only
     * printed.
     */
    public static void updatePoweredByLogo(Boolean isCustomLogo){
        Properties newProps = new Properties();
        if(isCustomLogo){
            newProps.put("PWD_BY_LOGO", "/images/Rebrandzdblogo.png");
        } else if (ZDBUtil.IS_APLUS_BUILD) {
            newProps.put("PWD_BY_LOGO", "/images/apluslogo.png");
        } else {
            newProps.put("PWD_BY_LOGO", "/images/zdblogo.png");
        }
        ZDBFileUtil.writeIntoPropertyFile( zadomainPropPath, newProps );
        try {
            ZADomainMapUtil.initializeReportsDomainMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the support, abuse and reply-to addresses in the IAM configuration to the same value.
     */
    public static void updateSupportEmailInYMLFile(String emailId){
        ZDBFileUtil.setSysConfInIAMYml("support.emailid", emailId);
        ZDBFileUtil.setSysConfInIAMYml("abuse.emailid", emailId);
        ZDBFileUtil.setSysConfInIAMYml("replyto.emailid", emailId);
    }

    public static void resetGSImage() {
        String gsImageBrand = brandRootDir + "themes" + File.separator + "common" + File.separator
                + "images" + File.separator + "getting-started.png";
        String gsImage = rootDir + "themes" + File.separator + "common" + File.separator
                + "images" + File.separator + "getting-started.png";

        File gsImageFile = new File(gsImageBrand);
        // Copies the brand copy over the live image only when the brand copy exists; otherwise
        // nothing changes.
        if (gsImageFile.exists()) {
            ZDBFileUtil.copyFiles(gsImageBrand, gsImage);
            LOGGER.info("Successfully restored getting-started.png");
        }
    }
}
