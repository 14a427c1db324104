package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SAML sign-in of organizations: an organization is created for the identity provider's users,
 * its SAML settings are given to IAM and recorded in SAMLINFO (with its product in PRODUCTINFO).
 * Request parameters: ORG_NAME, LOGIN_URL, LOGOUT_URL, CHANGE_PASSWORD_URL, ALGORITHM (default
 * RSA), ORGID, DELETE_USERS; the identity provider's certificate and the login button image come
 * as uploaded files.
 */
public class ZROPSamlHandler
{
    private static final Logger LOGGER = Logger.getLogger(ZROPSamlHandler.class.getName());

    private static final String DEFAULT_ALGORITHM = "RSA";

    /**
     * Configures SAML for a new organization and returns its id. A login URL already in use by an
     * active configuration is refused.
     */
    public static long configureSAML(ZDBRequestHttpImpl req) throws Exception
    {
        String orgName = req.getParameter("ORG_NAME");
        String loginUrl = req.getParameter("LOGIN_URL");
        if (orgName == null || orgName.trim().isEmpty() || loginUrl == null || loginUrl.trim().isEmpty())
        {
            throw new IllegalArgumentException("ORG_NAME and LOGIN_URL are required");
        }
        if (ZROPUtil.isSAMLAlreadyExists(loginUrl) != 0)
        {
            throw new IllegalStateException("SAML is already configured for " + loginUrl);
        }
        Properties prodProps = new Properties();
        prodProps.setProperty("productName", orgName.trim());
        prodProps.setProperty("loginUrl", loginUrl);
        prodProps.setProperty("logoutUrl", valueOf(req.getParameter("LOGOUT_URL")));
        prodProps.setProperty("changePasswordURL", valueOf(req.getParameter("CHANGE_PASSWORD_URL")));
        prodProps.setProperty("publicKey", valueOf(ZROPUtil.getSAMLPublicKeyFromUploadedFile(req.request)));

        Properties orgProps = ZROPUtil.createOrgForPartner(ZROPUtil.getPartnerOrgId(), prodProps);
        String algorithm = req.getParameter("ALGORITHM");
        orgProps.setProperty("algorithm", algorithm == null || algorithm.isEmpty() ? DEFAULT_ALGORITHM : algorithm);
        ZROPUtil.addOrgSAMLAuth(orgProps);

        long orgId = Long.parseLong(orgProps.getProperty("orgId"));
        DataObject dataObject = DataAccess.constructDataObject();
        Row samlRow = new Row("SAMLINFO");
        samlRow.set("PROD_ID", getOrAddProductId(orgName.trim()));
        samlRow.set("ENABLE_SSO", true);
        samlRow.set("LOGIN_URL", loginUrl);
        samlRow.set("LOGOUT_URL", orgProps.getProperty("logoutUrl"));
        samlRow.set("CHNG_PASSWORD_URL", orgProps.getProperty("changePasswordURL"));
        samlRow.set("ORG_ID", orgId);
        samlRow.set("ORG_NAME", orgProps.getProperty("orgName"));
        samlRow.set("DOMAIN_NAME", orgProps.getProperty("domainName"));
        samlRow.set("USER_EMAIL", orgProps.getProperty("orgUser"));
        samlRow.set("USER_PASSWORD", EARUtil.encrypt(orgProps.getProperty("orgUserPass")));
        samlRow.set("ALGORITHM", orgProps.getProperty("algorithm"));
        samlRow.set("IMAGE_PATH", ZROPUtil.savSAMLImage(req));
        samlRow.set("PKEY_NAME", orgProps.getProperty("keyName"));
        samlRow.set("INSTANCE_ID", Integer.parseInt(orgProps.getProperty("instanceCount")));
        samlRow.set("IS_ACTIVE", true);
        dataObject.addRow(samlRow);
        DataAccess.add(dataObject);
        LOGGER.log(Level.INFO, "SAML configured for org {0}", orgId);
        return orgId;
    }

    /** Removes the SAML settings of ORGID; its users are deleted when DELETE_USERS is true, else moved to the default organization. */
    public static void removeSAML(ZDBRequestHttpImpl req) throws Exception
    {
        long orgId = Long.parseLong(req.getParameter("ORGID"));
        boolean deleteUsers = Boolean.parseBoolean(req.getParameter("DELETE_USERS"));
        if (!ZROPUtil.deleteOrg(orgId, deleteUsers, req.request))
        {
            throw new IllegalStateException("Unable to remove the SAML configuration of org " + orgId);
        }
    }

    /**
     * Changes the URLs (and the certificate, when one is uploaded) of ORGID's SAML settings, in IAM
     * and in SAMLINFO. A parameter left out keeps its stored value.
     */
    public static void updateSAML(ZDBRequestHttpImpl req) throws Exception
    {
        long orgId = Long.parseLong(req.getParameter("ORGID"));
        DataObject dataObject = DataAccess.get("SAMLINFO", new Criteria(new Column("SAMLINFO", "ORG_ID"), orgId, 0).and(new Criteria(new Column("SAMLINFO", "IS_ACTIVE"), true, 0)));
        Row samlRow = dataObject.getFirstRow("SAMLINFO");
        if (samlRow == null)
        {
            throw new IllegalArgumentException("No SAML configuration for org " + orgId);
        }
        samlRow.set("LOGIN_URL", orElse(req.getParameter("LOGIN_URL"), (String) samlRow.get("LOGIN_URL")));
        samlRow.set("LOGOUT_URL", orElse(req.getParameter("LOGOUT_URL"), (String) samlRow.get("LOGOUT_URL")));
        samlRow.set("CHNG_PASSWORD_URL", orElse(req.getParameter("CHANGE_PASSWORD_URL"), (String) samlRow.get("CHNG_PASSWORD_URL")));
        samlRow.set("ALGORITHM", orElse(req.getParameter("ALGORITHM"), (String) samlRow.get("ALGORITHM")));
        String image = ZROPUtil.savSAMLImage(req);
        if (!image.isEmpty())
        {
            samlRow.set("IMAGE_PATH", image);
        }

        Properties orgProps = new Properties();
        orgProps.setProperty("orgId", String.valueOf(orgId));
        orgProps.setProperty("loginUrl", valueOf(samlRow.get("LOGIN_URL")));
        orgProps.setProperty("logoutUrl", valueOf(samlRow.get("LOGOUT_URL")));
        orgProps.setProperty("changePasswordURL", valueOf(samlRow.get("CHNG_PASSWORD_URL")));
        orgProps.setProperty("publicKey", valueOf(ZROPUtil.getSAMLPublicKeyFromUploadedFile(req.request)));
        orgProps.setProperty("algorithm", valueOf(samlRow.get("ALGORITHM")));
        if (!ZROPUtil.updateOrgSAMLAuth(orgProps))
        {
            throw new IllegalStateException("Unable to update the SAML configuration of org " + orgId);
        }
        dataObject.updateRow(samlRow);
        DataAccess.update(dataObject);
    }

    /**
     * The active SAML organizations: orgCount, orgList (a JSON array as text: orgId, orgName,
     * domainName, loginUrl, logoutUrl, changePasswordUrl, imagePath), userrole (the current user's
     * role) and addUserOrgId (the default organization, where new users go).
     */
    public static JsonObject listSAMLOrgs()
    {
        JsonObject result = new JsonObject();
        JSONArray orgList = new JSONArray();
        try
        {
            DataObject samlObj = ZROPUtil.getSamlDetails();
            if (samlObj != null)
            {
                Iterator<?> rows = samlObj.getRows("SAMLINFO");
                while (rows.hasNext())
                {
                    Row row = (Row) rows.next();
                    JSONObject org = new JSONObject();
                    org.put("orgId", row.get("ORG_ID"));
                    org.put("orgName", row.get("ORG_NAME"));
                    org.put("domainName", row.get("DOMAIN_NAME"));
                    org.put("loginUrl", row.get("LOGIN_URL"));
                    org.put("logoutUrl", row.get("LOGOUT_URL"));
                    org.put("changePasswordUrl", row.get("CHNG_PASSWORD_URL"));
                    org.put("imagePath", row.get("IMAGE_PATH"));
                    orgList.put(org);
                }
            }
            result.addProperty("userrole", ZAAccountsUtil.getCurrentUser() == null ? -1 : ZAAccountsUtil.getCurrentUser().getUserRole());
            result.addProperty("addUserOrgId", ZROPUtil.getDefaultOrgId());
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while listing SAML orgs", e);
            result.addProperty("userrole", -1);
            result.addProperty("addUserOrgId", -1L);
        }
        result.addProperty("orgCount", orgList.length());
        result.addProperty("orgList", orgList.toString());
        return result;
    }

    private static Long getOrAddProductId(String productName) throws Exception
    {
        DataObject products = DataAccess.get("PRODUCTINFO", new Criteria(new Column("PRODUCTINFO", "NAME"), productName, 0, false));
        Row product = products.getFirstRow("PRODUCTINFO");
        if (product == null)
        {
            DataObject dataObject = DataAccess.constructDataObject();
            product = new Row("PRODUCTINFO");
            product.set("NAME", productName);
            product.set("IS_ME", false);
            dataObject.addRow(product);
            product = DataAccess.add(dataObject).getFirstRow("PRODUCTINFO");
        }
        return (Long) product.get("ID");
    }

    private static String valueOf(Object value)
    {
        return value == null ? "" : value.toString();
    }

    private static String orElse(String value, String stored)
    {
        return value == null ? stored : value;
    }
}
