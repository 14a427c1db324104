/*
 * Wraps a custom domain's settings map and answers branding, login and URL questions from it. The
 * static compile method rewrites a raw settings map in place: it fills in default page and logo
 * file names, turns each name into a DFS file id through the DFSFILES map (INVALID_DFS_ID when
 * there is no entry), and converts HEADER_OPTION and two flags from strings to Integer and
 * Boolean. The instance getters read those derived keys from domainMap and cast them, so they
 * expect a map that compile has already processed. Many answers are fixed for every custom domain,
 * such as isCustomDomain returning true and each region check returning false.
 */
package com.adventnet.zoho.db.domain;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.DBConfig;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CustomDomainMap extends ZDBDomainMap
{

	protected CustomDomainMap(Map<String, Object> dMap)
	{
		super(dMap);
	}
	
	/**
	 * compile stores INVALID_DFS_ID rather than null for a missing favicon, so the empty string is
	 * returned only when FAVICON_FILE_ID is absent from the map altogether.
	 */
	public String getFavIcon(ZDBRequest req)throws Exception
	{
		Long dfsId = (Long) domainMap.get("FAVICON_FILE_ID");
		if(dfsId == null)
		{
			return "";
		}
		return DomainUtils.getDFSFilePath(req,dfsId);
	}

	public String getProductIcon(ZDBRequest req) throws Exception
	{
		return "";
	}

	public String getUserLogo(ZDBRequest req) throws Exception
	{
		return super.getUserLogo(req);
	}

	/**
	 * The white logo and the product logo both resolve through getUserLogo, so overriding
	 * getUserLogo changes all three results.
	 */
	public String getWhiteProductLogo(ZDBRequest req) throws Exception
	{
		return getUserLogo(req);
	}

	public String getProductLogo(ZDBRequest req) throws Exception
	{
		return getUserLogo(req);
	}

	/**
	 * dbConf and req are not read. Example: showPwdLogoOpt 0 gives false whatever standAlone is; a
	 * non-zero option with standAlone true gives true.
	 */
	public boolean showPwdLogo(boolean standAlone,DBConfig dbConf,ZDBRequest req) throws Exception
	{
 		boolean showLogo = super.showPwdLogoOpt() == 0 ? Boolean.FALSE : Boolean.TRUE;
		return  showLogo && standAlone;
	}

	public String getPDFLogoURL(ZDBRequest req) throws Exception
	{
		return DomainUtils.getDFSFilePath((Long)domainMap.get("PDF_LOGO_ID"),(Long)domainMap.get("DMID"),req);
	}
	public String getPDFLogoURL() throws Exception
	{
		return DomainUtils.getDFSFilePath((Long)domainMap.get("PDF_LOGO_ID"),(Long)domainMap.get("DMID"));
	}

    /**
     * Splits the comma-separated list, trims each entry and compares it case-insensitively with
     * origin as given. For "a.com, B.com" and origin "b.com" the result is true. A missing list or
     * a null origin gives false.
     */
    public boolean isTrustedDomainForIframeEmbed(String origin) {
        Object iframeTrustDomainList = domainMap.get("TRUSTEDDOMAIN_LIST");
        if(iframeTrustDomainList!= null)
        {
            String[] iframeTrustedDomains = iframeTrustDomainList.toString().split(",");
            for(String trustedDomain:iframeTrustedDomains)
            {
                if(trustedDomain.trim().equalsIgnoreCase(origin)) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Unlike the check above, entries are not trimmed, so " B.com" keeps its leading space. The
     * result is a fixed-size list from Arrays.asList, or null when no list is stored.
     */
    public List<String> getTrustedDomainListForIframeEmbed() {
        Object iframeTrustDomainList = domainMap.get("TRUSTEDDOMAIN_LIST");
        if(iframeTrustDomainList!= null)
        {
            String[] iframeTrustedDomains = iframeTrustDomainList.toString().split(",");
            return Arrays.asList(iframeTrustedDomains);
        }

        return null;
    }
    
	/**
	 * Falls back to the main LOGO_ID when no powered-by logo was resolved. Requires PWD_BY_LOGO_ID
	 * to be present, which compile guarantees; a null there throws at equals.
	 */
	public String getPwdByLogoURL(ZDBRequest req) throws Exception
	{
		Long dfsId = (Long)domainMap.get("PWD_BY_LOGO_ID");
		if(dfsId.equals(INVALID_DFS_ID))
		{
			dfsId =  (Long)domainMap.get("LOGO_ID");
			
		}
		return DomainUtils.getDFSFilePath(req,dfsId);
	}


	/**
	 * Only opt 2 loads an image; every other value returns null. The logo is scaled to 170 by 25
	 * pixels. The call blocks, polling every 100 ms, until all bits are loaded; if the load fails,
	 * null is returned.
	 */
	public Image getPwdLogoAsImg(int opt,ZDBRequest req) throws Exception
	{
		Long dfsId = (Long)domainMap.get("LOGO_ID");
		String logoURL = DomainUtils.getDFSFilePath(dfsId,super.getDomainId(),req);
		Image img  = null;
		if ( opt == 2 )
		{
			// An empty path means no logo file, so null is returned before any URL is built.
			if( logoURL.equals("")) return null;
			URL url = new URL( logoURL );
			img = Toolkit.getDefaultToolkit().getImage( url );
			img = img.getScaledInstance( 170, 25,java.awt.Image.SCALE_SMOOTH );
			// checkImage only reports status and does not start a load, so this prepareImage call
			// is what begins loading the scaled image; without it the polling loop below would
			// never see a finished flag.
			Toolkit.getDefaultToolkit().prepareImage( img, -1, -1, null );
			int status;
			while( ((status = Toolkit.getDefaultToolkit().checkImage( img, -1, -1, null )) & (java.awt.image.ImageObserver.ALLBITS | java.awt.image.ImageObserver.ERROR | java.awt.image.ImageObserver.ABORT)) == 0 ) {
				Thread.sleep(100);
			}
			// The loop also stops on ERROR or ABORT, so this check keeps a partly loaded or failed
			// image from being returned.
			if( (status & java.awt.image.ImageObserver.ALLBITS) == 0 ) return null;
		}
		return img;
	}

	/**
	 * Unlike getPwdByLogoURL(req), this reads LOGO_ID directly, without consulting PWD_BY_LOGO_ID,
	 * and maps an empty path to null; opt does not affect the result.
	 */
	public String getPwdByLogoURL(int opt,ZDBRequest req) throws Exception
	{
		Long dfsId = (Long)domainMap.get("LOGO_ID");
		String logoURL = DomainUtils.getDFSFilePath(dfsId,super.getDomainId(),req);
		return  logoURL.equals("")? null : logoURL;
	}

	public String getServerURL(ZDBRequest req) throws Exception
	{
		String urlString = req.getScheme()+"://"+getDomainName();
		int port = req.getServerPort();
		if(port != 80 &&  port != 443 )
		{
			urlString +=":"+port;
		}

		return urlString;
	}

    public boolean showZRLinks() {
        return  Boolean.FALSE;
    }

	public boolean isCustomDomain() throws Exception
	{
		return Boolean.TRUE;
	}
	
	public boolean showZRinPDF(Long dbId,ZDBRequest req) throws Exception
	{
		return  Boolean.FALSE;
	}
	public boolean isLogoOptAllowed(long zuId,ZDBRequest req)throws Exception
	{
		return Boolean.TRUE;
	}
	/**
	 * Unboxes the stored Boolean, which compile defaults to FALSE when the raw value is missing.
	 */
	public boolean isMultiUserSignUpAllowed()
	{
		return (Boolean)domainMap.get("ENABLE_MULTIUSER_SIGNUP");
	}
	public boolean enableForgotPwdLink() throws Exception
	{
		// compile defaults this flag to TRUE, so the link is shown unless the raw setting parses
		// as false.
		return (Boolean)domainMap.get("ENABLE_FORGOT_PWD_UI");
	}
	public String getRedirectURL(HttpServletRequest req)
	{
		return "";
	}
	
	/**
	 * The region checks all return false for a custom domain, independent of the settings map.
	 */
	public boolean isZoho()
	{
		return Boolean.FALSE;
	}

	public boolean isZohoUS()
	{
		return Boolean.FALSE;
	}
	
	public boolean isFuji()
	{
		return Boolean.FALSE;
	}
	
	public boolean isZohoCN()
	{
		return Boolean.FALSE;
	}
	public boolean isZohoEU()
	{
		return Boolean.FALSE;
	}
	public boolean isZohoIN()
	{
		return Boolean.FALSE;
	}
	@Override
	public String getDomainConstant() {
		return "CUSTOM";
	}
	@Override
	public boolean isShowNewUI()
	{
		// Unboxes the stored value, so ENABLE_NEW_UI must be present as a Boolean; compile in this
		// class does not set it.
		return (Boolean)domainMap.get("ENABLE_NEW_UI");
	} 
	@Override
	public boolean useCustomStaticDomain()
	{
		return (Boolean)domainMap.get("USE_CUSTOMSTATIC_DOMAIN");
	} 
	@Override
	public boolean isDomainAvailable()
	{
		return (Boolean)domainMap.get("STATUS");
	}
    @Override
	public int getHeaderOpt(ZDBRequest req)
	{
    	// A true REMOVEHEADER request parameter forces option 0. Otherwise the stored Integer is
    	// used, which compile defaults to 2 when HEADER_OPTION was missing.
    	boolean opt = req.getBooleanParam("REMOVEHEADER",false);
    	return opt ? 0 : ((Integer)domainMap.get("HEADER_OPTION")).intValue();
	}
    @Override
	public boolean isRebrandedSamlRequest()
	{
		return (Boolean)domainMap.get("IS_REBRANDED_SAML_REQ");
	} 
    
    public boolean isShowTopBanner() {
        return false;
    }
	/**
	 * Returns def when orig is null; compile uses it to supply default file names and the
	 * INVALID_DFS_ID fallback.
	 */
	private static Object nullCheck(Object orig,Object def)
	{
		if(orig == null)
		{
			return def;
		}
		return orig;
	}
	@Override
	public String getRedirectSignUpURL() {
		return (String)domainMap.get("SIGNUPURL");
	}
	@Override
	public boolean isTrialCustomDomain(){
		// Any non-null value counts as a trial, including a stored string such as "false".
		Object trialStatus = domainMap.get("CD_TRIAL_STATUS");
		if(trialStatus !=null) {
			return true;
		}
		return false;
	}
	/**
	 * Must run once per raw map before it is used. A second run would fail, because HEADER_OPTION
	 * would already be an Integer and the String cast on it would throw.
	 */
	public static void compile(Map<String, Object> hm) throws Exception
	{
		ZDBDomainMap.compile(hm);
		
		// DFSFILES maps uploaded file names to DFS ids and must be present, since every lookup
		// below reads from it.
		Map dmFiles = (Map)hm.get("DFSFILES");
		// Each page follows the same steps: take the stored name or a default, write it back, then
		// look up its id, with INVALID_DFS_ID when missing. Example: with no HEADER_FILE_NAME and
		// DFSFILES holding "Header.html" mapped to 42, HEADER_FILE_ID becomes 42.
		String headerFileName = (String)nullCheck(hm.get("HEADER_FILE_NAME"),"Header.html");
		hm.put("HEADER_FILE_NAME",headerFileName);
		Long headerPkId = (Long) dmFiles.get(headerFileName);
		hm.put("HEADER_FILE_ID", headerPkId != null?  headerPkId : INVALID_DFS_ID);

		String loginFileName = (String) nullCheck(hm.get("LOGIN_FILE_NAME"),"Login.html");
		hm.put("LOGIN_FILE_NAME",loginFileName);
		Long loginPkId = (Long) dmFiles.get(loginFileName);
		hm.put("LOGIN_FILE_ID", loginPkId != null?  loginPkId : INVALID_DFS_ID);

		String signupPrefixFileName = (String) nullCheck(hm.get("SIGNUP_PREFIX_NAME"),"SignUpPrefix.html");
		hm.put("SIGNUP_PREFIX_NAME",signupPrefixFileName);
		Long signupPrefixPkId = (Long) dmFiles.get(signupPrefixFileName);
		hm.put("SIGNUP_PREFIX_FILE_ID", signupPrefixPkId != null?  signupPrefixPkId : INVALID_DFS_ID);
		
		String customErrorPageFileName = (String) nullCheck(hm.get("CUSTOM_ERROR_PAGE_NAME"),"CustomErrorPage.html");
		hm.put("CUSTOM_ERROR_PAGE_NAME",customErrorPageFileName);
		Long customErrorPageFilePKId = (Long) dmFiles.get(customErrorPageFileName);
		hm.put("CUSTOM_ERROR_PAGE_FILE_ID", customErrorPageFilePKId != null?  customErrorPageFilePKId : INVALID_DFS_ID);
		
		String signupSuffixFileName = (String) nullCheck(hm.get("SIGNUP_SUFFIX_NAME"),"SignUpSuffix.html");
		hm.put("SIGNUP_SUFFIX_NAME",signupSuffixFileName);
		Long signupSuffixPkId = (Long) dmFiles.get(signupSuffixFileName);
		hm.put("SIGNUP_SUFFIX_FILE_ID", signupSuffixPkId != null?  signupSuffixPkId : INVALID_DFS_ID);

		String signupFileName = (String) nullCheck(hm.get("SIGNUP_FILE_NAME"),"SignUp.html");
		hm.put("SIGNUP_FILE_NAME",signupFileName);
		Long signupPkId = (Long) dmFiles.get(signupFileName);
		hm.put("SIGNUP_FILE_ID",signupPkId != null ?  signupPkId: INVALID_DFS_ID);

		String resetPwdFileName = (String) nullCheck(hm.get("RESETPWD_FILE_NAME"),"ResetPassword.html");
		hm.put("RESETPWD_FILE_NAME",resetPwdFileName);
		Long resetPwdPkId = (Long) dmFiles.get(resetPwdFileName);
		hm.put("RESETPWD_FILE_ID", resetPwdPkId != null?  resetPwdPkId : INVALID_DFS_ID);

		String forgotPwdFileName = (String) nullCheck(hm.get("FORGOTPWD_FILE_NAME"),"ForgotPassword.html");
		hm.put("FORGOTPWD_FILE_NAME",forgotPwdFileName);
		Long forgotPwdPkId = (Long) dmFiles.get(forgotPwdFileName);
		hm.put("FORGOTPWD_FILE_ID", forgotPwdPkId != null?  forgotPwdPkId : INVALID_DFS_ID);

		String faviconFileName = (String) nullCheck(hm.get("FAVICON_FILE_NAME"),"favicon.ico");
		hm.put("FAVICON_FILE_NAME",faviconFileName);
		Long favIcPkId = (Long) dmFiles.get(faviconFileName);
		hm.put("FAVICON_FILE_ID",favIcPkId != null ?  favIcPkId: INVALID_DFS_ID);

		// Logo names default to an empty name rather than a file name, so their id stays
		// INVALID_DFS_ID unless DFSFILES has an entry under that name.
		String pdfLogoFileName = (String) nullCheck(hm.get("PDF_LOGO"),"");
		hm.put("PDF_LOGO",pdfLogoFileName);
		Long pdfPkId = (Long)nullCheck(dmFiles.get(pdfLogoFileName),INVALID_DFS_ID);
		hm.put("PDF_LOGO_ID", pdfPkId);

		String pwdLogoFileName = (String) nullCheck(hm.get("PWD_BY_LOGO"),"");
		hm.put("PWD_BY_LOGO",pwdLogoFileName);
		Long pwdPkId = (Long)nullCheck(dmFiles.get(pwdLogoFileName),INVALID_DFS_ID);
		hm.put("PWD_BY_LOGO_ID", pwdPkId);

		String prdLogoFileName = (String) nullCheck(hm.get("LOGO"),"");
		hm.put("LOGO",prdLogoFileName);
		Long prdLogoPkId = (Long)nullCheck(dmFiles.get(prdLogoFileName),INVALID_DFS_ID);
		hm.put("LOGO_ID", prdLogoPkId);

		String ipadLogoFileName = (String) nullCheck(hm.get("IPAD_LOGO"),"");
		hm.put("IPAD_LOGO",ipadLogoFileName);
		Long ipadLogoPkId = (Long)nullCheck(dmFiles.get(ipadLogoFileName),INVALID_DFS_ID);
		hm.put("IPAD_LOGO_ID", ipadLogoPkId);

		String headerOpt = (String) hm.get("HEADER_OPTION");
		// A missing value becomes 2; a value that is not an integer makes parseInt throw
		// NumberFormatException.
		hm.put("HEADER_OPTION",headerOpt != null ? Integer.parseInt(headerOpt):2);

		String enableFPwdLink = (String) hm.get("ENABLE_FORGOT_PWD_UI");
		// parseBoolean yields true only for "true" in any letter case; any other present value
		// becomes false, while a missing value becomes TRUE here and FALSE for multi-user sign-up
		// below.
		hm.put("ENABLE_FORGOT_PWD_UI",enableFPwdLink != null ? Boolean.parseBoolean(enableFPwdLink) :Boolean.TRUE);

		String multiSignUp = (String) hm.get("ENABLE_MULTIUSER_SIGNUP");
		hm.put("ENABLE_MULTIUSER_SIGNUP",multiSignUp == null ? Boolean.FALSE : Boolean.parseBoolean(multiSignUp));
	}

}
