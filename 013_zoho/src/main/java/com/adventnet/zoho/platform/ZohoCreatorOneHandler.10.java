package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.accounts.AccountsConstants;
import com.zoho.creator.authorization.bean.UserPermissionBean;
import com.zoho.creator.authorization.bean.UserPermissionBeanImpl;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.dmo.delete.DeleteAppParams;
import com.zoho.creator.dmo.manager.CleanupManager;
import com.zoho.creator.packages.v2.bean.SandboxBean;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;
import com.zoho.creator.scheduler.system.SystemScheduler;
import com.zoho.zohoone.ZohoOneAPIUtil;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneOrg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Handles account updates for Creator workspaces; only the delete, edit and create custom app
 * actions do any work.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler
{
	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

	@Override
	public boolean updateAccountInfo(ZohoOneURI zohoOneURI, long zsoId, String action, JSONObject dataJSONObject) throws ZohoOneException
	{
		LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateAccountInfo IN. ZSOID - {0} & action - {1} & dataJSON - {2}",new Object[]{String.valueOf(zsoId),action,dataJSONObject.toString()});
		try
		{
			// Stays false for unknown actions, for a workspace that fails isValidWorkSpace, and
			// for any failure caught inside a case.
			boolean flag = Boolean.FALSE;
			switch (action)
			{
				case "delete_custom_app" :
					try
					{
						Long appId = dataJSONObject.getLong("customapp_id");
						Long loginZuid = CreatorIAMUtil.getCurrentUser().getZuid();
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: loginZuid - {0}", new Object[]{loginZuid});
						boolean deleteAppSuccess = Boolean.FALSE;
						if (ZohoOneCreatorUtil.isValidWorkSpace(zsoId))
						{
							ZohoCreatorBean bean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zsoId));

							// With no current user zuid, a null user id goes to the administrator
							// check.
							Long loginUserId = loginZuid != null ? bean.getUserIdFromZuid(loginZuid) : null;
							String linkName = bean.getApplication(appId).getApplicationLinkName();
							if( bean.isAdministrator( appId, loginUserId ) )
							{
								if(SpaceUtil.isC6Account( zsoId ) && bean.isEnvironmentEnabledForApp( appId ))
								{
									SandboxBean stSandboxBean = (SandboxBean) BeanUtil.lookup("SandboxBean",Long.toString(zsoId));
									deleteAppSuccess = stSandboxBean.deleteEnvApps( linkName );
								}
								else 
								{
									DeleteAppParams deleteAppParams = new DeleteAppParams();
									deleteAppParams.setAppId( appId );
									deleteAppParams.setLinkName( linkName );
									deleteAppParams.setAppOwnerZuid( String.valueOf( zsoId ) );
									deleteAppParams.setLoginZuid( String.valueOf( loginZuid ) );
									deleteAppParams.setUpdateRecordCount(Boolean.TRUE);
									CleanupManager.doAppDeletion(deleteAppParams);
								}

								// Reached on both delete branches once the chosen delete call
								// returns without throwing.
								deleteAppSuccess = Boolean.TRUE;
							}
							else
							{
								throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED).setErrorMessage("You do not have permission to delete application, kindly contact your administrator");
							}
							flag = deleteAppSuccess;
						}
					}
					catch(Exception e)
					{
						// Only a ZohoOneException is passed on from here; any other delete failure
						// just yields false.
						LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: zid - "+zsoId+". Exception - " + e.getMessage(),e);
						flag = false;
						if(e instanceof ZohoOneException)
						{
							throw (ZohoOneException) e;
						}
					}
					break;
				case "edit_custom_app" :
					try
					{
						// Every exception in this case is swallowed, including the UNAUTHORIZED
						// one below, so the caller only sees false.
						boolean editAppSuccess = Boolean.FALSE;
						if (ZohoOneCreatorUtil.isValidWorkSpace(zsoId))
						{
							ZohoCreatorBean bean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zsoId));

							Long appId = dataJSONObject.getLong("customapp_id");
							String appName = dataJSONObject.getString("customapp_name");
							Long loginZuid = CreatorIAMUtil.getCurrentUser().getZuid();
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - Edit_Custom_App_Name :: loginZuid - {0}", new Object[]{loginZuid});
							UserPermissionBean permissionBean = UserPermissionBeanImpl.getInstance(String.valueOf( zsoId ));
							boolean isEnvEnabled = SpaceUtil.isC6Account( zsoId ) && bean.isEnvironmentEnabledForApp( appId );
							// For environment-enabled apps, edit access is checked on the
							// development app id, while the rename below still uses the given app
							// id.
							if(permissionBean.isApplicationEditModeAcccessible( isEnvEnabled ? bean.getDevelopmentAppId( appId ) : appId, loginZuid ))
							{
								if(isEnvEnabled)
								{
									bean.renameEnvironmentApplication(appId, appName, Long.toString(zsoId));
								}
								else
								{
									String linkName = "";
									bean.renameApplication(appId, appName, linkName, String.valueOf(loginZuid));
								}
								editAppSuccess = Boolean.TRUE;
							}
							else
							{
								throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED).setErrorMessage("You do not have permission to edit this application, kindly contact your administrator");
							}

							flag = editAppSuccess;
						}
					}
					catch(Exception e)
					{
						LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: zid - "+zsoId+". Exception - " + e.getMessage(),e);
						flag = false;
					}
					
					break;
				case "create_custom_app" :
					boolean doInstallSuccess = Boolean.FALSE;
					if (ZohoOneCreatorUtil.isValidWorkSpace(zsoId))
					{
						ZohoCreatorBean zcZohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zsoId));
						String sharedBy = dataJSONObject.getString("sharedBy");
						ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", sharedBy);
						// The app limit is read from, and counted against, the sharedBy account,
						// not the target workspace; a limit of -1 means no cap.
						long planLimit = UpdatePlanImpl.getInstance(sharedBy).getMaxLimit(Limit.APPS);
						long noOfApplications = AppCreatorUtil.getTotalAppCount(sharedBy);
						if( ( planLimit != -1 ) && (noOfApplications >= planLimit) )
						{
							LOGGER.log(Level.SEVERE, "ZohoOneHandler App Installation Schedule Limit Reached");
							// This sits outside any inner try, so the outer catch turns it into
							// UNKNOWN_ERROR.
							throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
						}

						Long packageID = dataJSONObject.getLong("packageId");
						Long zuid = Long.parseLong(AppCreatorUtil.getLoginUserZuid());
						ZohoOneOrg zohoOneOrg = ZohoOneAPIUtil.getZohoOneOrg( AccountsConstants.ServiceOrgType.CREATOR.getType(), zsoId );
						// With no Zoho One org, or no create permission for the login email,
						// nothing is scheduled and false is returned.
						if(zohoOneOrg != null)
						{
							if(zcZohoCreatorBean.isCreateAppPermitted(AppCreatorUtil.getLoginUserEmail()))
							{
								Long versionId = zohoCreatorBean.getLatestPublishedVersionId(packageID);
								// The patch is created here, before scheduling, so its id can be
								// passed as PATCHID to the install task.
								Long patchId = zohoCreatorBean.createPatch(zohoCreatorBean.getUserIdFromZuid(zohoCreatorBean.getOwnerZuid()), 0L, "", versionId, zohoCreatorBean.getPackage(packageID).getPackageVersionEntity(versionId).getDescription(), zsoId);
								// The install runs as a scheduled task about 500 ms from now, so
								// this call returns before the install finishes.
								long executionTime = System.currentTimeMillis() + 500;
								SystemScheduler zcSystemSchedule=SystemScheduler.getInstance(); 
								zcSystemSchedule.addScheduleInput("SHAREDBY", "STRING", sharedBy);
								zcSystemSchedule.addScheduleInput("PACKAGEID", "LONG", String.valueOf(packageID));
								zcSystemSchedule.addScheduleInput("CLIENTSPACEID", "LONG", String.valueOf(zsoId));
								zcSystemSchedule.addScheduleInput("IPADDRESS", "STRING", null);
								zcSystemSchedule.addScheduleInput("ISTRIAL", "BOOLEAN", String.valueOf(false));
								zcSystemSchedule.addScheduleInput("LOGINUSERZUID", "LONG", String.valueOf(zuid));
								zcSystemSchedule.addScheduleInput("INSTALLATION_SOURCE","INT", String.valueOf(3));
								zcSystemSchedule.addScheduleInput("CANCELREDIRECTURL","STRING", null);
								zcSystemSchedule.addScheduleInput("PATCHID", "LONG", String.valueOf(patchId));
								zcSystemSchedule.addScheduleInput("ZOHO_ONE_USER","BOOLEAN", String.valueOf(true));
								zcSystemSchedule.addScheduleInput("BUNDLE_ID", "LONG", String.valueOf(zohoOneOrg.getOrgId()));
								zcSystemSchedule.addScheduleInput("BUNDLE_NAME", "STRING", String.valueOf(zohoOneOrg.getAccountType()));
								// 60 * 30 = 1800.
								zcSystemSchedule.setTxnTimeOut(60 * 30);
								Long scheduleId = zcSystemSchedule.create("MarketPlaceInstallTask", "com.zoho.creator.api.marketplace.MarketPlaceInstall", executionTime);
								LOGGER.log(Level.SEVERE, "ZohoOneHandler :: Schedule created for app installation :: scheduleId :: {0} orgId :: {1}", new String[]{scheduleId.toString(),String.valueOf(zohoOneOrg.getOrgId())});
								// True only means the task was scheduled, not that the install
								// succeeded.
								doInstallSuccess = Boolean.TRUE;
							}
						}
					}
					flag = doInstallSuccess;
					break;
				default:
					break;
			}
			return flag;
		}
		catch (Exception e)
		{
			// Any exception escaping the switch, a ZohoOneException included, is logged and
			// replaced by UNKNOWN_ERROR.
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: updateAccountInfo - ", e);
		}
		throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
	}

	@Override
	public Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> getUnauthCallActions() throws ZohoOneException
	{
		// Only READ on ACCOUNT_INFO is listed as callable without auth; every other action and
		// operation is absent from the map.
		Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> listofActions = new HashMap<>();

		List<ZohoOneUtil.Operation> list = new ArrayList<>();

		list.add(ZohoOneUtil.Operation.READ);
		listofActions.put(ZohoOneUtil.Action.ACCOUNT_INFO, list);

		return listofActions;
	}

	@Override
	public AccountsConstants.OrgType getOrgType() throws ZohoOneException
	{
		// Always throws, so callers cannot get an org type from this handler.
		throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
	}

}
