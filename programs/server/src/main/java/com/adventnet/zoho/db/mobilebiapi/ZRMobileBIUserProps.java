/*
 * Reads, writes and deletes per-user mobile properties, keyed by property name and user ZUID,
 * through named SQL queries run in a chosen namespace. Reads always use the user's common
 * namespace. Writes and deletes depend on the space model. In the common-space model they go to
 * the user's org namespace, and also to the default space when there is one and it differs.
 * Otherwise they go to the default space alone.
 */
package com.adventnet.zoho.db.mobilebiapi;

import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZRDefaultOrgSpaceUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

public class ZRMobileBIUserProps implements ZDBSecurityConstants
{

  public static final String APP_CONFIG = "APP_CONFIG";

  public static String getMobileBIUserProp(String propName, Long zuId, String defaultValue) throws Exception
  {

    String propVal = null;
    String sql = SQLQueryAPI.getSQLString("ZRGetMobileBIUserPropValue", new Object[][]{{"USER", zuId}, {"PROPNAME", propName}});
              
    String nameSpace = ZDBGeneralUtil.getCommonNameSpaceForUser(zuId);

    propVal = (String) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(nameSpace));

    // A missing row yields defaultValue, which callers may pass as null.
    if (propVal == null)
      return defaultValue;

    return propVal;
  }

  public static void updateMobileBIUserProp(String propName, String propValue, Long zuId) throws Exception
  {
    String defaultSpace = ZRDefaultOrgSpaceUtil.getDefaultSpaceForUser(zuId);
    if(ZRDefaultOrgSpaceUtil.isCommonSpaceModel())
    {
      String qrySpace = null;
      Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
            // A zsoId of -9753 selects the SHAREINFONAMESPACEZSOID namespace; any other id is used
            // as its decimal string, so 42 gives "42".
            if(zsoId.longValue() == -9753L)
            {
                qrySpace = ZDBSecurityConstants.SHAREINFONAMESPACEZSOID;
            }
            else
            {
               qrySpace = zsoId.toString();
            }
      SQLQueryAPI.executeUpdate("ZRUpdateMobileBIUserProps", new Object[][]
        {
          {
            "PROPNAME", propName
          },
          {
            "PROPVALUE", propValue
          },
          {
            "USER_ZUID", zuId
          }
        },new RptSQLAdapter(qrySpace), true);
      
      // The second write keeps the default space in step. It is skipped when there is no default
      // space or when that space is the one just written, such as both being "42", so the same
      // space is not written twice.
      if (defaultSpace != null && !qrySpace.equals(defaultSpace))
      {
        SQLQueryAPI.executeUpdate("ZRUpdateMobileBIUserProps", new Object[][]
          {
            {
              "PROPNAME", propName
            },
            {
              "PROPVALUE", propValue
            },
            {
              "USER_ZUID", zuId
            }
          }, new RptSQLAdapter(defaultSpace), true);
      }
    }
    else
    {            
    SQLQueryAPI.executeUpdate("ZRUpdateMobileBIUserProps", new Object[][]
      {
        {
          "PROPNAME", propName
        },
        {
          "PROPVALUE", propValue
        },
        {
          "USER_ZUID", zuId
        }
      },new RptSQLAdapter(defaultSpace), true);
    }
  }

  public static void deleteMobileBIUserProps(String propName, Long zuId) throws Exception
  {
    String defaultSpace = ZRDefaultOrgSpaceUtil.getDefaultSpaceForUser(zuId);
    if (ZRDefaultOrgSpaceUtil.isCommonSpaceModel())
    {
      String qrySpace = null;
      Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
      if (zsoId.longValue() == -9753L)
      {
        qrySpace = ZDBSecurityConstants.SHAREINFONAMESPACEZSOID;
      } else
      {
        qrySpace = zsoId.toString();
      }
      SQLQueryAPI.executeUpdate("ZRDeleteMobileBIUserProps", new Object[][]
        {
          {"PROPNAME", propName}, {"USER_ZUID", zuId}
      }, new RptSQLAdapter(qrySpace));      
      // Same rule as in updateMobileBIUserProp: the default space is cleared as well only when it
      // exists and differs from the org namespace.
      if (defaultSpace != null && !qrySpace.equals(defaultSpace))
      {
        SQLQueryAPI.executeUpdate("ZRDeleteMobileBIUserProps", new Object[][]
          {
            {"PROPNAME", propName}, {"USER_ZUID", zuId}
        }, new RptSQLAdapter(defaultSpace));
      }
    } else
    {
      // Outside the common-space model, deletion uses the ZDBDeleteUserProps query in the default
      // space rather than ZRDeleteMobileBIUserProps.
      SQLQueryAPI.executeUpdate("ZDBDeleteUserProps", new Object[][]
        {
          {
            "PROPNAME", propName
          },
          {
            "USER_ZUID", zuId
          }
        },new RptSQLAdapter(defaultSpace));
    }
  }
  
}
