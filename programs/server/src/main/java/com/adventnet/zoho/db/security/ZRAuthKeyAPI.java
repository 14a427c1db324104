/*
 * Manages one stored auth key per user, which is kept encrypted with EARUtil in the shared
 * service-org namespace. Generating, reading and removing a key all require a request from the
 * iPad app; the reverse lookup from a key to a user does not check the request. generateZRAuthKey
 * returns the stored key unless asked to regenerate, in which case it removes the old key and
 * stores a new one built from the user id and the current time.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

public class ZRAuthKeyAPI
{
    public static String generateZRAuthKey(Long zuId, Boolean regenerate, ZDBRequest req) throws Exception
    {
        if( ! req.fromIPadApp())
        {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, null, null);
        }
        String key = null;
        // When regenerating, the existing key is removed and key stays null, so a new key is
        // always created; otherwise a new key is created only when none is stored.
        if(regenerate)
        {
            removeZRAuthKey(zuId, req);
        }
        else
        {
            key = getZRAuthKey(zuId, req);
        }
        if(key != null)
        {
            return key;
        }
        long time = System.currentTimeMillis();
        // The new key is derived from the user id and the current time in milliseconds, so two
        // keys generated for one user at different times differ.
        final String newKey = EmbedCodeController.encrypt(zuId.toString(), String.valueOf(time));
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
                @Override
                public boolean executeCode(Object callBackData) throws Exception
                {
                    // The database holds EARUtil.encrypt(newKey), while the caller gets the plain
                    // key.
                    String sql = SQLQueryAPI.getSQLString("ZDBAddZRAuthKey", new Object[][]{
                        {"ZUID",zuId},{"ENCRYPTED_AUTHKEY",EARUtil.encrypt(newKey)}
                    });
                    SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
                    return true;
                }
        }, null); 
        return newKey;
    }

    public static String getZRAuthKey(Long zuId, ZDBRequest req) throws Exception
    {
        if( ! req.fromIPadApp())
        {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, null, null);
        }
        String sql = SQLQueryAPI.getSQLString("ZDBGetZRAuthKey", new Object[][]{
            {"ZUID",zuId}
        });
        Object val = SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        if(val != null)
        {
            // The stored value is decrypted, so callers receive the same plain key that
            // generateZRAuthKey returned.
            return EARUtil.decrypt(val);
        }
        return null;
    }
    /**
     * A null key returns null without a query. Otherwise the user is found by encrypting the
     * presented key and querying for that stored value.
     */
    public static Long getUserFromZRAuthKey(String zrAuthKey, ZDBRequest req) throws Exception
    {
        if(zrAuthKey == null)
        {
            return null;
        }
        String sql = SQLQueryAPI.getSQLString("ZDBGetUserFromZRAuthKey", new Object[][]{
            {"ENCRYPTED_AUTHKEY",EARUtil.encrypt(zrAuthKey)}
        });
        Object val = SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        if(val != null)
        {
            return (Long)val;
        }
        return null;
    }
    /**
     * Removal runs in its own transaction.
     */
    public static void removeZRAuthKey(final Long zuId, ZDBRequest req) throws Exception
    {
        if( ! req.fromIPadApp())
        {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, null, null);
        }
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
                @Override
                public boolean executeCode(Object callBackData) throws Exception
                {
                    String sql = SQLQueryAPI.getSQLString("ZDBRemoveZRAuthKey", new Object[][]{
                        {"ZUID",zuId}
                        });
                    SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
                    return true;
                }
        }, null);
    }
}
