/*
 * Supplies METrack with the data to upload and records each upload's outcome. uploadData fills an
 * ApplicationData only when a non-empty customer ID is set and METrack is enabled. It then adds
 * the daily usage form record plus workspace, connector, app performance and license usage
 * records, and each of these four blocks has its own configuration flag that defaults to true.
 * setResponse keeps the latest response in a static field and persists the sync time and response
 * text. It also sets the push-all flag to false, so later METrackSchedulerTask runs pass false to
 * the scheduler.
 */
package com.adventnet.zoho.db.onpremise.metrack;

import com.adventnet.zoho.db.onpremise.metrack.appPerm.AppPerfmCollectorResult;
import com.adventnet.zoho.db.onpremise.metrack.integdata.CollectorResult;
import com.adventnet.zoho.db.onpremise.metrack.interfaces.FormRecord;
import com.adventnet.zoho.db.onpremise.metrack.util.METrackUtil;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.me.tools.upload.Response;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCDataHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZROPDataHandler implements ZCDataHandler
{
  /**
   * Static, so getRecentResponse returns the last response set through any instance; null until
   * setResponse is first called.
   */
  private static Response recentResponse=null;
  private static Logger logger = Logger.getLogger(ZROPDataHandler.class.getName());
  
  private HashMap<String, Properties> getHourlyFormRecord()
  {
    return new HashMap<String,Properties>();
  }
  
  private HashMap<String, Properties> getDailyFormRecord()
  {
    HashMap<String, Properties> trackData = new HashMap<String,Properties>();
    // The map key is the form name, and uploadData adds the properties under that name.
    trackData.put("input_Usage", getPropsFromRecord(METrackUtil.getUsageFormRecord()));
    
    return trackData ;
  }
  
  /**
   * Yields an empty Properties when the record is null or reading its entries throws, so one bad
   * record still gives a blank entry instead of stopping the upload.
   */
  private Properties getPropsFromRecord(FormRecord record)
  {
    try
    {
      if (record!=null)
      {
        return record.getFormRecordEntries();
      }
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE,"Failed to convert props due to Exception - {0}",new Object[]{e});
    }
    return new Properties();
  }
  
  @Override
  public ApplicationData uploadData()
  {
    ApplicationData data = new ApplicationData();
    // When this check fails, an empty ApplicationData is returned, yet the log line below still
    // runs.
    if((METrack.getCustomerID() != null) && !(METrack.getCustomerID().isEmpty()) && METrack.isEnable()) {
			Map<String, Properties> dailyData = getDailyFormRecord();
			for (Map.Entry<String, Properties> entry : dailyData.entrySet()) {
				data.addRecord(entry.getKey(), entry.getValue());
			}
			// Boolean.parseBoolean treats any value other than "true" (ignoring case) as false, so
			// a misspelt value disables the block.
			boolean pushWorkspaceInfo = Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zrop.metrack.workspace.data.enable", "true"));
			if (pushWorkspaceInfo) {
				CollectorResult result = METrackUtil.getAllWorkspacesAndDataSources();
				data.addRecords(result.getWorkspaceFormName(), result.getWorkspacesJSON());
				data.addRecords(result.getConnectorFormName(), result.getConnectorsJSON());
			}
			boolean pushAppPerfmData = Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zrop.metrack.app.perf.data.enable", "true"));
			if (pushAppPerfmData) {
				AppPerfmCollectorResult appPerfResult = METrackUtil.getAppPerformanceMetrics();
				data.addRecords(appPerfResult.getAppWisePerfMetricsFormName(), appPerfResult.getAppWisePerfMetricsJSON());
			}
			boolean pushUsageConsumpData = Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zrop.metrack.usage.consumption.data.enable", "true"));
			if (pushUsageConsumpData) {
				data.addRecord("input_license_usage_metrics", METrackUtil.getUsageConsumptionMetrics());
			}
		}
		logger.log(Level.INFO, "METrack upload started");
    return data;
  }
  
  @Override
  public void uploadODData(long tagid)
  {
    
  }
  
  @Override
  public void setResponse(Response response)
  {
    recentResponse = response;
    try
    {
      // The three writes share one try, so if one throws, the later writes are skipped and only
      // the error is logged; recentResponse is already set by then.
      ZDBUtil.updateOrInsertSysPropValue("zrop.metrack.push.all.base.data", "false");
      ZDBUtil.updateOrInsertSysPropValue("zrop.metrack.latsync.time",String.valueOf(System.currentTimeMillis()));
      ZDBUtil.updateOrInsertSysPropValue("zrop.metrack.latest.response", recentResponse.getResponseString());
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE,"Failed to add Property due to Exception - {0}",new Object[]{e});
    }
  }
  
  @Override
  public Response getRecentResponse()
  {
    return recentResponse;
  }
  
  @Override
  public int getProductVersion()
  {
    // Integer.parseInt throws NumberFormatException if BUILDNUMBER is absent or not a whole
    // number.
    return Integer.parseInt(ZROPSupportUtil.getProductInfo().getProperty("BUILDNUMBER"));
  }
  
  @Override
  public Properties getInstallationDetails()
  {
    return null;
  }                                                                                  
  
  @Override
  public String getMultiQueryFile()
  {
	 
    return "";
  }
}
