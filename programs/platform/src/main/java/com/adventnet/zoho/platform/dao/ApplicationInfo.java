/*
 * Holds one application's listing and publishing details as a mutable bean: identifiers, owner and
 * developer owner, status and license codes, review and rating data, logo, icon and help document
 * files, and portal settings. Most members are plain field accessors with defaults set at
 * declaration. A few getters compute on read. The owner and developer-owner name and zuid getters
 * fill a missing value from its counterpart through Util and keep it once found. getCategoryName
 * asks ApplicationDao, and getSimpleDescription strips markup from the about page. getOrigUserId
 * and setIsOrg(String) query the public user meta manager to tell organisation accounts apart.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.zoho.platform.util.Util;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCUsers;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationInfo {
  /**
   * Codes for the status field, whose default is 1 (PUBLIC); licenseType uses the same scale and
   * also defaults to PUBLIC.
   */
  public static final int PUBLIC = 1;
  public static final int PRIVATE = 2;
  public static final int DISABLE = 3;
  public static final int UNDER_CONSTRUCTION = 4;
  public static final int DELETED = 5;
  public static final int UNAPPROVED = 7;
  public static final int REJECTED = 8;
  /**
   * A separate scale from the status codes above, starting at zero, so a version state of 1 is
   * VERSION_UNAPPROVED, not PUBLIC.
   */
  public static final int VERSION_APPROVED = 0;
  public static final int VERSION_UNAPPROVED = 1;
  public static final int VERSION_REJECTED = 2;
  public static final int VERSION_PRIVATE = 3;
  /**
   * Property key strings; nothing in this class reads or writes them, they only give callers
   * shared names.
   */
  public static final String PROP_IS_DATA_COPIED = "IS_DATA_COPIED_FROM_OLDAPP";
  public static final String PROP_WITHOUT_SOURCE_OPTION = "WITHOUT_SOURCE_OPTION";
  public static final String PROP_PROFILE_ID = "PROFILE_ID";
  public static final String PROP_PAYMENT_DURATION = "PAYMENT_DURATION";
  public static final String PROP_NEXT_PAYMENT_DATE = "NEXT_PAYMENT_DATE";
  
  /**
   * Install request states, numbered from 1.
   */
  public static final int INSTALL_REQUEST_WAITING = 1;
  public static final int INSTALL_REQUEST_APPROVED = 2;
  public static final int INSTALL_REQUEST_COMPLETED = 3;
  public static final int INSTALL_REQUEST_REJECTED = 4;
  
  /**
   * Evaluation states, numbered from 0, with 0 meaning an ordinary application.
   */
  public static final int NORMAL_APP = 0;
  public static final int APP_IN_EVAL_PERIOD =1;
  public static final int APP_EVAL_PERIOD_EXPIRED = 2;
  
  /**
   * Source options, where WITH_SOURCE is -1, so 0 already means without source.
   */
  public static final int WITH_SOURCE = -1;
  public static final int WITHOUT_SOURCE = 0;
  public static final int WITHOUT_SOURCE_ONLY_SCRIPT = 1;
  
  /**
   * EXTERNAL_PRODUCTS and CATEGORY_PRODUCTS share the value 1 with other constants here, so an int
   * alone does not tell which scale it came from.
   */
  public static final int EXTERNAL_SERVICES = 0;
  public static final int EXTERNAL_PRODUCTS = 1;
  public static final int CREATOR_APPS      = 2;
  public static final int PRODUCTS   = 1000;
  
  public static final int CATEGORY_SERVICES = 0;
  public static final int CATEGORY_PRODUCTS = 1;
  
    /**
     * Both ids stay at -1 until their setters are called.
     */
    private long appId = -1;
    private long webAppId = -1;
    private String appName = null;
    private String supportEmail = null;
    private String callbackUrl = null;
    /**
     * Defaults to 2, which is the value of PRIVATE and also of CREATOR_APPS among the constants
     * above.
     */
    private int type = 2;
    private String websiteUrl = null;
    
    private String usermailid = null;
    
    private String canvasurl = null;
    private String zml = "Z"; //NO I18N
    private String tosurl = null;
    private String helpurl = null;
    private boolean global = false;
    private String ownername = null;
    /**
     * Each name/zuid pair is filled lazily: whichever of the two is set is used by the other
     * getter to look up the missing one.
     */
    private Long ownerzuid = null;
    private String developerOwnername = null;
    private Long developerOwnerzuid = null;
    private int status = 1;
    private boolean added = false;
    private java.io.File icon = null;
    private java.io.File logo = null;
    private java.io.File appPage = null;
    private File[] helpDoc = null;
    private String[] helpDocFileName = null;
    private String[] helpDocContentType = null;
    
    /**
     * A boxed Boolean so that "never set" (null) can be told apart from false; isInternal treats
     * null as false.
     */
    private Boolean internal = null;
    private String creatorAppName = null;
    
    private boolean privatePublish = false;
    private boolean patchAvailable = false;
    private boolean liveRedirection = false;
    /**
     * Starts as an empty string rather than null, so getSimpleDescription returns "" until
     * setAboutPage changes it.
     */
    private String aboutPage = "";
    
    private int count = 0;
    private int usage = 0;
    private String tags = null;
    private long category  = -1;
    
    /**
     * -1 until setVersion is called.
     */
    private float version = -1;
    private String indexPage = null;
    
    /**
     * Declared as Object and initialised to the current time boxed as a Long. setCreatedTime
     * accepts any object, so getCreatedDate checks the type before converting.
     */
    private Object createdtime = System.currentTimeMillis();
    /**
     * -1 until setPublishedTime is called.
     */
    private long publishedtime = -1;
    
    private String reviewer = null;
    private String reviewtitle = null;
    private String reviewcomment = null;
    private java.util.List reviews = null;
    private float rating = 0;
    
    private String logoFilePath = null;
    private String iconFilePath = null;
    
    private boolean withData = false;
    private boolean withSource = true;
    private boolean hideScriptOnly = false;
    
    private int licenseType = ApplicationInfo.PUBLIC;
    
    private java.util.List forms = null;
    private java.util.List views = null;
    
    private String price = null;
    
    private List installedUsers = null;
    private int evaluationPeriod = 0;
    
    private String gappDomain = null;
    private String portalName = null;
    private String portalId = null;
    private String intranetAuthtoken = null;
    
    /**
     * Used only by getOrigUserId to record failed lookups.
     */
    private static Logger logger = Logger.getLogger(ApplicationInfo.class.getName());
    
    public ApplicationInfo() {
    }
    
    public String getAppName() {
        return appName;
    }
    public void setAppName(String appName) {
        this.appName = appName;
    }
    public String getCallbackUrl() {
        return callbackUrl;
    }
    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    
    public String getUsermailID() {
        return usermailid;
    }
    public void setUsermailID(String usermailid) {
        this.usermailid = usermailid;
    }
    
    public String getCanvasurl() {
        return canvasurl;
    }
    public void setCanvasurl(String canvasurl) {
        this.canvasurl = canvasurl;
    }
    public String getZml() {
        return zml;
    }
    public void setZml(String zml) {
        this.zml = zml;
    }
    public boolean isGlobal() {
        return global;
    }
    public void setGlobal(boolean global) {
        this.global = global;
    }
    public String getSupportEmail() {
        return supportEmail;
    }
    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }
    public String getTosUrl() {
        return tosurl;
    }
    public void setTosUrl(String tosurl) {
        this.tosurl = tosurl;
    }
    public String getHelpUrl() {
        return helpurl;
    }
    public void setHelpUrl(String helpurl) {
        this.helpurl = helpurl;
    }
    public boolean isPrivatePublish(){
        return privatePublish;
    }
    public void setPrivatePublish(boolean privatePublish){
        this.privatePublish=privatePublish;
    }
   
    public boolean isPatchAvailable(){
        return patchAvailable;
    }
    public void setPatchAvailable(boolean patchAvailable){
        this.patchAvailable=patchAvailable;
    }
    
    public void setLiveRedirection(boolean liveRedirection){
        this.liveRedirection=liveRedirection;
    }
    
    public boolean getLiveRedirection(){
        return this.liveRedirection;
    }
    
    public String getAboutPage() {
        return aboutPage;
    }
    public void setAboutPage(String aboutPage) {
        this.aboutPage = aboutPage;
    }
    
    /**
     * Runs three regex passes in order. The first removes style blocks, the second removes script
     * blocks, and the third removes every remaining tag. Blocks must go before the generic tag
     * pass, or their inner text would survive once their tags were gone. Example: "<p>Hi
     * <b>there</b></p>" becomes "Hi there". A null about page returns null, not an empty string.
     */
    public String getSimpleDescription(){
        String simpleDescription = "";
        if(aboutPage!=null)
        {
            simpleDescription = aboutPage.replaceAll("<style[^>]*>[^>]*</style>", ""); //NO I18N
            simpleDescription = simpleDescription.replaceAll("<script[^>]*>[^>]*</script>", ""); //NO I18N
            simpleDescription = simpleDescription.replaceAll("<[^>]*>", ""); //NO I18N
            return simpleDescription;
        }
        else
            return aboutPage;
    }
    
    /**
     * Looks up the screen name from ownerzuid only when the name is unset and the zuid is known.
     * The result is stored, so later calls skip the lookup. Any exception is swallowed, so a
     * failed lookup returns null and is tried again on the next call.
     */
    public String getOwnername() {
        if(ownername==null && ownerzuid != null){
            try{
                ownername = Util.getScreenName(ownerzuid);
            }catch(Exception e){}
        }
        return ownername;
    }
    public void setOwnername(String ownername) {
        this.ownername = ownername;
    }
    /**
     * Mirror of getOwnername: resolves the zuid from the stored name when only the name is known.
     * Failures are silent and leave the field null for a retry on the next call.
     */
    public Long getOwnerzuid() {
        if(ownerzuid==null && ownername != null){
            try{
                ownerzuid = Util.getZUID(ownername);
            }catch(Exception e){}
        }
        return ownerzuid;
    }
    public void setOwnerzuid(Long ownerzuid) {
        this.ownerzuid = ownerzuid;
    }

    /**
     * Same lazy lookup as getOwnername, applied to the developer owner fields.
     */
    public String getDeveloperOwnername() {
        if(developerOwnername==null && developerOwnerzuid != null){
            try{
                developerOwnername = Util.getScreenName(developerOwnerzuid);
            }catch(Exception e){}
        }
        return developerOwnername;
    }
    
    public void setDeveloperOwnername(String developerOwnername) {
        this.developerOwnername = developerOwnername;
    }
    
    /**
     * Same lazy lookup as getOwnerzuid, applied to the developer owner fields. A null name and
     * null zuid both stay null.
     */
    public Long getDeveloperOwnerzuid() {
        if(developerOwnerzuid==null && developerOwnername != null){
            try{
                developerOwnerzuid = Util.getZUID(developerOwnername);
            }catch(Exception e){}
        }
        return developerOwnerzuid;
    }
    
    public void setDeveloperOwnerzuid(Long ownerzuid) {
        this.developerOwnerzuid = ownerzuid;
    }

    
    /**
     * Uses no instance state. It maps a zuid to its default workspace id only when the user record
     * exists and is not an organisation, and that workspace is non-null. In every other case it
     * returns the input unchanged. Example: for an organisation zuid, or any zuid whose lookup
     * throws, the result equals remoteUserId, and a thrown exception is logged at SEVERE.
     */
    public Long getOrigUserId(Long remoteUserId){
        try{
            PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
            ZCUsers pUser = pMmbi.getZCUsersByZuid(remoteUserId);
            if(pUser==null || pUser.getIsOrg()){
                return remoteUserId;
            }
            else{
                Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(remoteUserId);
                return (defaultWorkspace!=null)?defaultWorkspace:remoteUserId;
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Problem while getting userid", e); //NO I18N
        }
        return remoteUserId;
    }
    
    /**
     * Calls getOwnername rather than reading the field, so printing the object may trigger a
     * screen name lookup. An unset name prints as "null".
     */
    public String toString()
    {
        return getAppName() + " _ " + getOwnername();
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }
    
    public long getWebAppId() {
        return webAppId;
    }

    public void setWebAppId(long webAppId) {
        this.webAppId = webAppId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
    public boolean isAdded() {
        return this.added;
    }
    public void setIsAdded(boolean added) {
        this.added = added;
    }
    public void setAppPage(java.io.File appPage)
    {
        this.appPage = appPage;
    }
    
    public java.io.File getAppPage()
    {
        return this.appPage;
    }

    public java.io.File getLogo() {
        return logo;
    }
    public void setLogo(java.io.File logo) {
        this.logo = logo;
    }
    public java.io.File getIcon() {
        return icon;
    }
    public void setIcon(java.io.File icon) {
        this.icon = icon;
    }
    public File[] getHelpDoc() {
        return this.helpDoc;
    }
    
    public void setHelpDoc(File[] helpDoc) {
        this.helpDoc = helpDoc;
    }
    public String[] getHelpDocFileName() {
        return this.helpDocFileName;
    }
    
    public void setHelpDocFileName(String[] helpDocFileName) {
        this.helpDocFileName = helpDocFileName;
    }
    
    public String[] getHelpDocContentType() {
        return this.helpDocContentType;
    }
    
    public void setHelpDocContentType(String[] helpDocContentType) {
        this.helpDocContentType = helpDocContentType;
    }   
     
    
    /**
     * The primitive argument is autoboxed, so after any call here the field is never null again.
     */
    public void setInternal(boolean internal){
        this.internal = internal;
    }
    
    /**
     * The field is a Boolean that starts as null; before setInternal this returns false.
     */
    public boolean isInternal() {
        return this.internal != null && this.internal;
    }
    
    public void setCreatorAppName(String creatorAppName){
        this.creatorAppName = creatorAppName;
    }

    public String getCreatorAppName() {
        return this.creatorAppName;
    }
    
    public void setCount(int count) {
        this.count = count;
    }
    public int getCount() {
        return this.count;
    }
    
    public void setUsage(int usage) {
        this.usage = usage;    
    }
    public int getUsage() {
        return this.usage;
    }
    
    public void setTags(String tags) {
        this.tags = tags;
    }
    public String getTags() {
        return this.tags;
    }
    public void setCategory(long category) {
        this.category = category;
    }
    
    public long getCategory() {
        return this.category;
    }
    
    /**
     * Queries ApplicationDao on every call with no caching. With the default category of -1 the
     * result depends entirely on how the DAO handles that id.
     */
    public String getCategoryName(){
        return ApplicationDao.getInstance().getCategory(category);
    }
    
    public void setCreatedTime(Object date) {
        this.createdtime = date;
    }
    public Object getCreatedTime() {
        return this.createdtime;
    }
    
    /**
     * Returns null whenever createdtime is not a Long, for example after setCreatedTime was given
     * a Date, a String or null. The default value set at construction always converts.
     */
    public Date getCreatedDate(){
        if(!(createdtime instanceof Long)){
            return null;
        }
        return new Date(((Long)createdtime).longValue());
    }
      
    public void setPublishedTime(long date) {
        this.publishedtime = date;
    }
    public long getPublishedTime() {
        return this.publishedtime;
    }
    
    /**
     * No guard for the default -1, which yields a Date one millisecond before the epoch.
     */
    public Date getPublishedDate(){
        return new Date(publishedtime);
    }
    
    public void setIndexPage(String page) {
        this.indexPage = page;
    }
    /**
     * Returns the constant "index"; the value stored by setIndexPage is not read here.
     */
    public String getIndexPage() {
                return "index";
    }
 
    public void setReviews(java.util.List reviews) {
        this.reviews = reviews;
    }
    
    public java.util.List getReviews() {
        return this.reviews;
    }
    
    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }
    
    public String getReviewer() {
        return this.reviewer;
    }
    public void setReviewTitle(String reviewtitle) {
        this.reviewtitle = reviewtitle;
    }
    public String getReviewTitle() {
        return this.reviewtitle;
    }
    public void setReviewComment(String reviewcomment) {
        this.reviewcomment = reviewcomment;
    }
    public String getReviewComment() {
        return this.reviewcomment;
    }
    public void setRating(float rating) {
        this.rating = rating;
    }
    public float getRating() {
        return this.rating;
    }
    /**
     * Math.round on a float rounds halves upward and returns an int. For example, 3.5 gives 4,
     * 2.49 gives 2 and -0.5 gives 0.
     */
    public int getRoundOfRating() {
        return Math.round(this.rating);
    }
    
    public String getLogoFilePath() {
        return this.logoFilePath;
    }
    public void setLogoFilePath(String logoFilePath) {
        this.logoFilePath = logoFilePath;
    }
    public String getIconFilePath() {
        return this.iconFilePath;
    }
    public void setIconFilePath(String iconFilePath) {
        this.iconFilePath = iconFilePath;
    }
    
    public void setVersion(float version){
        this.version = version;
    }
    
    public float getVersion(){
        return this.version;
    }
    
    public void setWithData(boolean withData) {
        this.withData = withData;
    }
    public boolean isWithData() {
        return this.withData;
    }
    
    public void setWithSource(boolean withSource) {
        this.withSource = withSource;
    }
    public boolean isWithSource() {
        return this.withSource;
    }
    
    public void setHideScriptOnly(boolean hideScriptOnly) {
        this.hideScriptOnly = hideScriptOnly;
    }
    public boolean isHideScriptOnly() {
        return this.hideScriptOnly;
    }
    
    public int getLicenseType() {
        return this.licenseType;
    }
    
    public void setLicenseType(int licenseType) {
        this.licenseType = licenseType;
    }
    
    public void setForms(java.util.List forms) {
        this.forms = forms;
    }
    public java.util.List getForms() {
        return this.forms;
    }
    public void setViews(java.util.List views) {
        this.views = views;
    }
    public java.util.List getViews() {
        return this.views;
    }
    public List getInstalledUsers(){
       return this.installedUsers;
    }
    public void setInstalledUsers(List installedUsers){
        this.installedUsers = installedUsers;
    }
    
    public String getPrice(){
        return price;
    }
    public void setPrice(String price){
        this.price = price;
    }

    public int getEvaluationPeriod() {
        return evaluationPeriod;
    }

    public void setEvaluationPeriod(int evaluationPeriod) {
        this.evaluationPeriod = evaluationPeriod;
    }
    
    public String getWebsiteUrl(){
        return websiteUrl;
    }
    public void setWebsiteUrl(String websiteUrl){
        this.websiteUrl = websiteUrl;
    }
    
    public String getGAppDomain(){
        return this.gappDomain;
    }
    public void setGAppDomain(String gappDomain){
        this.gappDomain = gappDomain;
    }
     public String getPortalName(){
        return this.portalName;
    }
    public void setPortalName(String portalName){
        this.portalName = portalName;
    }
     public String getPortalId(){
        return this.portalId;
    }
    public void setPortalId(String portalId){
        this.portalId = portalId;
    }
    public String getIntranetAuthtoken(){
        return this.intranetAuthtoken;
    }
    public void setIntranetAuthtoken(String intranetAuthtoken){
        this.intranetAuthtoken = intranetAuthtoken;
    }
    //zuid of the user who is logged in to the app
    private Long loginZuid = null;
    public void setLoginZuid(Long loginZuid){
        this.loginZuid = loginZuid;
    }
    public Long getLoginZuid(){
        return this.loginZuid;
    }
    
    /**
     * Defaults to false and can be set directly or derived from a zuid string through the overload
     * below.
     */
    private boolean isOrg = false;
    public void setIsOrg(boolean isOrg){
        this.isOrg = isOrg;
    }
    /**
     * Parses the zuid string with Long.parseLong, so non-numeric input throws
     * NumberFormatException. The user record is dereferenced without a null check, so the zuid
     * must have a record or the call throws. On any exception the flag keeps its previous value.
     */
    public void setIsOrg(String loginUserZUID) throws Exception{
        PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
        ZCUsers pUser = pMmbi.getZCUsersByZuid(Long.parseLong(loginUserZUID));
        this.isOrg = pUser.getIsOrg();
    }
    public boolean getIsOrg(){
        return this.isOrg;
    }
}
