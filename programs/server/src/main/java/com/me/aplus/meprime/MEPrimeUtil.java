/*
 * Reports whether the installed license is an MEPrime license and builds the JSON the client
 * needs. That JSON holds bundle metadata from ZBundleInit, a hashed URL for the banner image and a
 * contact address read from server configuration.
 */
package com.me.aplus.meprime;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.util.FilesListUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.zbsm.onpremise.core.ZBundleInit;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MEPrimeUtil implements MEPrimeConstants
{

    private static final Logger LOGGER = Logger.getLogger(MEPrimeUtil.class.getName());

    public static boolean isMEPrimeEnabled()
    {
        return ZROPLicenseUtil.isMEPrimeLicense();   //Currently a wrapper around another class.

    }

    /**
     * Any checked failure from the three lookups is wrapped in a RuntimeException, so a caller
     * gets either all three keys or an exception, never a partly filled object.
     */
    public static JSONObject getMEPrimeMetaJSONForClient(HttpServletRequest request){
        JSONObject metaInfo = new JSONObject();
        try{
            metaInfo.put("meta", ZBundleInit.getMetaJsonForClient(request));
            metaInfo.put("bannerImg",FilesListUtil.getHashedURL(MEPRIME_CAP_BANNER_IMG, new ZDBRequestHttpImpl(request), "CSS"));
            metaInfo.put("contactEmail",ZDBGeneralUtil.getPropFromConfiguration("aplus.meprime.contact.email"));
            return metaInfo;
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
