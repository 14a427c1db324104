/*
 * Adapts the reports domain map to an on-premise install. It decides when the customized dashboard
 * shows, resolves the product name, and picks logo URLs for the user, PDF exports and the
 * powered-by area from flags in the inherited holder.
 */
package com.adventnet.zoho.db.domainmap;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.rebrand.ZDBRebrandUtil;
import com.adventnet.zoho.db.util.FilesListUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.sas.container.AppResources;

public class OnPremiseReportsDomainMap extends ReportsDomainMap {

	public OnPremiseReportsDomainMap() {
	    super();
	}

	public boolean showCustomizedDashboard(){
	    // Org admins never get the customized dashboard, and neither does any dashboard that is
	    // not the home one, so only a non-admin on the home dashboard gets true.
	    if(ZDBUtil.isOrgAdminUser() || !this.isHomeDashboard())
		return false;

	    return true;
	}

	public String getProductName(ZDBRequest currentRequest) {
	    try {
		return ZADomainAPI.getProductName(currentRequest);
	    } catch (Exception e) {
		// Checked failures are wrapped so callers need not declare them.
		throw new RuntimeException(e);
	    }
	}

	@Override
	public boolean isRebrandLogoPresent() throws Exception {
	    // A logo counts as rebranded if either the parent's check or isLogoRebranded reports it.
	    return super.isRebrandLogoPresent() || this.isLogoRebranded();
	}

	public String getUserLogo(ZDBRequest currentRequest) throws Exception {
	    return getProductLogo(currentRequest);
	}

	public boolean isCustomizeLoadingIcon() {
	    return holder.getBooleanValue("IS_CUSTOMIZED_LOADINGICON", false);
	}

	public String getPDFLogoURL(ZDBRequest currentRequest) throws Exception {
	    if (isRebrandLogoPresent()) {
		return ZDBRebrandUtil.getLogoURL(currentRequest, -1L, -1L);
	    }
	    return null;
	}

	/* Logo option 1 uses the default powered-by logo, option 2 the user's product logo */
	public String getPwdByLogoURL(ZDBRequest currentRequest) throws Exception {
	    String url = "";
	    int logoOpt = showPwdLogoOpt();

	    // Option 1, or a false show.custom.poweredby.logo resource, uses the holder's PWD_BY_LOGO
	    // path under themes/common. Option 2 reuses the user's product logo, and any other option
	    // returns the empty string.
	    if (logoOpt == 1 || !AppResources.getBoolean("show.custom.poweredby.logo")) {
		String logo = holder.getValue("PWD_BY_LOGO");
		url = FilesListUtil.getHashedURL("themes/common" + logo, currentRequest, "CSS");
	    } else if (logoOpt == 2) {
		url = getUserLogo(currentRequest);
	    }

	    return url;
	}
}
