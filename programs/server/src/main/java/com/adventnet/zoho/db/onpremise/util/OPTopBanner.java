package com.adventnet.zoho.db.onpremise.util;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.server.util.OPAnnouncementUtill;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The banners at the top of the product's pages: the license expiry banner while the license
 * nears its end, then the announcements that apply to this installation.
 */
public class OPTopBanner {

    private final ZDBRequest req;

    public OPTopBanner(ZDBRequest req) {
        this.req = req;
    }

    /**
     * A JSON array of banners, each with content, cssclass, canRoll, canClose and interval.
     */
    public String getAllBannerInfo() throws Exception {
        JSONArray banners = new JSONArray();
        I18NMap i18n = I18NAPI.get(req);
        ZROPLicense.ZROPLicenseExpiryState stateObj = ZROPLicense.getInstance().getLicenseExpiryState();
        ZROPLicenseConstants.ExpiryState expiryState = stateObj.getState();
        if (expiryState != ZROPLicenseConstants.ExpiryState.Clear) {
            // Same message as the license notification: the renewal link text for the very-critical
            // key, else the days left, then the license tab link.
            String key = expiryState.getMsgI18NKey();
            JSONObject banner = new JSONObject();
            banner.put("content", i18n.f(key, key.equals(ZROPLicenseConstants.AMSVERYCRITICALMSG) ? i18n.g("zrop.links.js.license_renewal") : stateObj.getDaysLeft(), "/ZROPSettingsNew.cc#licencetab"));
            banner.put("cssclass", expiryState.getCssClassName());
            banner.put("canRoll", false);
            banner.put("canClose", false);
            banner.put("interval", "");
            banners.put(banner);
        }
        for (List<?> info : new OPAnnouncementUtill().getAllAnnouncement()) {
            JSONObject banner = new JSONObject();
            banner.put("content", info.get(0));
            banner.put("cssclass", "zrop-announcement");
            banner.put("canRoll", Boolean.parseBoolean(String.valueOf(info.get(1))));
            banner.put("canClose", Boolean.parseBoolean(String.valueOf(info.get(2))));
            banner.put("interval", info.get(3));
            banners.put(banner);
        }
        return banners.toString();
    }
}
