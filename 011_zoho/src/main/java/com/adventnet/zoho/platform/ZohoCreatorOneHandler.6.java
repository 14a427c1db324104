package com.adventnet.zoho.platform;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.zohoone.LoginUserWorkspaceContext;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.function.LuckyLambdas;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authz.context.OrgOwnerTransferContext;
import com.zoho.creator.authz.exception.OrgOwnerTransferException;
import com.zoho.creator.authz.functionbean.OrgOwnerFnBean;
import com.zoho.creator.authz.helper.OrgAppUserPermissionHelper;
import com.zoho.creator.authz.helper.OrgUserPermissionHelper;
import com.zoho.creator.authz.helper.PublicUserHelper;
import com.zoho.creator.authz.helper.WebApplicationHelper;
import com.zoho.creator.authz.internal.chain.core.context.OrgUserContext;
import com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl;
import com.zoho.creator.authz.internal.context.user.OrgAppUserPermissionContext;
import com.zoho.creator.authz.internal.context.user.OrgUserPermissionContext;
import com.zoho.creator.authz.internal.helper.OrgAppUserPermissionHelperImpl;
import com.zoho.creator.authz.internal.helper.OrgUserPermissionHelperImpl;
import com.zoho.creator.authz.internal.helper.PublicUserHelperImpl;
import com.zoho.creator.authz.internal.helper.WebApplicationHelperImpl;
import com.zoho.creator.authz.manager.AuthManager;
import com.zoho.creator.authz.user.OrgUser;
import com.zoho.creator.authz.workspace.Workspace;
import com.zoho.creator.metaobject.zcaccount.ZCAccountUsers;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneAccountMember;
import com.zoho.zohoone.vo.ZohoOneOrg;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ZohoCreatorOneHandler extends ZohoOneHandler
{

	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

	private final ZCAccountUsers zcAccountUsers = ZCAccountUsers.getInstance();
	private final PublicUserHelper publicUserHelper = PublicUserHelperImpl.getInstance();
	private final WebApplicationHelper webApplicationHelper = WebApplicationHelperImpl.getInstance();
	private final OrgUserPermissionHelper orgUserPermissionHelper = OrgUserPermissionHelperImpl.getInstance();
	private final OrgAppUserPermissionHelper orgAppUserPermissionHelper = OrgAppUserPermissionHelperImpl.getInstance();

	public List<JSONObject> getMembersInfo(ZohoOneURI requestURI, long accountId, String action, JSONObject requestJson, String[] emailIds) throws ZohoOneException
	{
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id IN. zid - {0} & action - {1} & emailIds - {2,e} & params - {3}", new Object[]{accountId, action, Arrays.toString(emailIds), requestJson});
		List<JSONObject> membersInfo = new ArrayList<>();
		switch(action)
		{
			case "general":
				try
				{
					if(!isValidWorkspace(accountId))
					{
						membersInfo.add(new JSONObject());
						break;
					}

					boolean includeDepartments = Objects.nonNull(requestJson) && requestJson.optBoolean("include_departments");
					Long permittedDepartmentsZuid = Objects.nonNull(requestJson) && requestJson.has("filter_currentuser") ? requestJson.getLong("filter_currentuser") : null;
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler#getMembersInfo | MemberAction.GENERAL | workSpaceId: {0}, includeDepartments: {1}, permittedDepartmentsZuid: {2}", new Object[]{accountId, includeDepartments, permittedDepartmentsZuid});

					MangoBean mangoBean = MangoBean.newBiter(String.valueOf(accountId));
					// Without a current-user filter the request comes from the Zoho One org admin
					boolean isZohoOneOrgAdmin = Objects.isNull(permittedDepartmentsZuid);
					Long loginUserId = isZohoOneOrgAdmin ? 0L : mangoBean.sourBite(zcAccountUsers::getUserIdFromZuid, permittedDepartmentsZuid);
					if(isZohoOneOrgAdmin || !Objects.isNull(loginUserId))
					{
						Workspace.CreatorVersion creatorVersion = publicUserHelper.getCreatorVersion(accountId);
						boolean isC6Version = creatorVersion == Workspace.CreatorVersion.CREATOR_6;

						ZohoOneOrg zohoOneOrg = ZohoOneUtil.getCurrentZohoOneOrg();
						boolean isZohoOneAssociatedWorkspace = Objects.nonNull(zohoOneOrg) && zohoOneOrg.isZohoOne();
						boolean isZohoOneUserManagementAllowed = isZohoOneAssociatedWorkspace && isC6Version && mangoBean.sourBite(ZohoOneCreatorUtil::isV6ZODevUserManagementAllowed, accountId);
						boolean isLoginUserAdmin = isZohoOneOrgAdmin || (isC6Version && (mangoBean.sourBite(() -> zcAccountUsers.isSuperAdmin(loginUserId)) || mangoBean.sourBite(zcAccountUsers::isAllPermissionsEnabled, loginUserId)));

						LoginUserWorkspaceContext.Builder loginUserWorkspaceContextBuilder = LoginUserWorkspaceContext.newBuilder(accountId).withLoginUserId(loginUserId)
										  .withIsLoginUserAdmin(isLoginUserAdmin).withCreatorVersion(creatorVersion)
										  .withIsZohoOneAssociatedWorkspace(isZohoOneAssociatedWorkspace)
										  .withIsZohoOneUserManagementAllowed(isZohoOneUserManagementAllowed).withIncludeDepartments(includeDepartments);

						if(includeDepartments && !isLoginUserAdmin)
						{
							List<Long> productionAppIds = mangoBean.sourBite(() -> webApplicationHelper.getAppMaintainerProductionAppIds(loginUserId, isZohoOneUserManagementAllowed, creatorVersion));
							loginUserWorkspaceContextBuilder.withAppMaintainerProductionAppIds(productionAppIds);
						}

						LoginUserWorkspaceContext loginUserWorkspaceContext = (LoginUserWorkspaceContext) loginUserWorkspaceContextBuilder.build();
						OrgUserPermissionContext defaultPermissionContext = (OrgUserPermissionContext) OrgUserPermissionContext.newBuilder(creatorVersion).build();

						for(String emailId : emailIds)
						{
							Optional<OrgUserContext> userContext = mangoBean.sourBite(() -> orgUserPermissionHelper.getOrgUserContext(emailId));
							if(!userContext.isEmpty())
							{
								OrgUserContext orgUserContext = userContext.get();
								OrgUser orgUser = orgUserContext.getOrgUser();
								long userId = orgUserContext.getUserId();

								boolean isSuperAdminOrAdministrator = orgUser.getRole() == OrgUser.Role.SUPER_ADMIN || ZohoOneCreatorUtil.hasPermission(orgUser.getAccountPermissions(), OrgUser.Permission.ADMINISTRATOR);
								List<OrgAppUserPermissionContext> orgAppUserPermissionContexts = !includeDepartments ? Collections.emptyList() : mangoBean.sourBite(() -> orgAppUserPermissionHelper.getUserAssociatedAppPermissionContexts(userId, loginUserWorkspaceContext.getAppMaintainerProductionAppIds(), creatorVersion));

								OrgUserPermissionContext orgUserPermissionContext;
								if(isSuperAdminOrAdministrator)
								{
									orgUserPermissionContext = defaultPermissionContext;
								}
								else
								{
									Optional<OrgUserPermissionContext> resolvedPermissionContext = !includeDepartments ? Optional.empty() : ZohoOneCreatorUtil.getOrgUserPermissionContext(orgAppUserPermissionContexts, creatorVersion);
									orgUserPermissionContext = resolvedPermissionContext.isPresent() ? resolvedPermissionContext.get() : (OrgUserPermissionContext) mangoBean.sourBite(() -> orgUserPermissionHelper.getOrgUserPermissionContext(userId, creatorVersion)).orElse(defaultPermissionContext);
								}

								JSONObject orgUserPermissionInfo = new JSONObject();
								ZohoOneCreatorUtil.buildOrgUserPermissionInfo(loginUserWorkspaceContext, orgUser, orgUserPermissionContext, emailId, orgUserPermissionInfo);

								if(includeDepartments)
								{
									orgUserPermissionInfo.put("departments", ZohoOneCreatorUtil.buildDepartmentPermissionInfo(loginUserWorkspaceContext, orgAppUserPermissionContexts, userId));
								}

								membersInfo.add(orgUserPermissionInfo);
							}
						}
					}
					else
					{
						return membersInfo;
					}
				}
				catch (Exception ex)
				{
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getMembersInfo by email id :: action - MemberAction.GENERAL :: zid - " + accountId + ". Exception - ", ex);
				}
				break;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id :: membersInfo - {0,e}", membersInfo.toString());
		return membersInfo;
	}

	public boolean changeOwner(ZohoOneURI requestURI, long accountId, ZohoOneAccountMember newOwnerInfo, JSONObject requestJson) throws ZohoOneException
	{
		LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : changeOwner - zohoOneUri :: {0}, workspaceId :: {1}, zohoOneAccountMember :: {2}, params :: {3}", new Object[]{requestURI, accountId, newOwnerInfo, requestJson});
		try
		{
			if(!Objects.nonNull(newOwnerInfo))
			{
				throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA);
			}

			Workspace.BundleOrgType bundleOrgType = SpaceUtil.isZohoOneAssociatedAccount(accountId) ? Workspace.BundleOrgType.ZOHO_ONE_BUNDLE : Workspace.BundleOrgType.CREATOR_BUNDLE;
			boolean isUserValidationRequired = (bundleOrgType != Workspace.BundleOrgType.ZOHO_ONE_BUNDLE);
			Workspace.CreatorVersion creatorVersion = SpaceUtil.isC6Account(accountId) ? Workspace.CreatorVersion.CREATOR_6 : Workspace.CreatorVersion.CREATOR_5;
			long initiatingOrgOwnerZohoUserId = CreatorIAMUtil.getCurrentZuid();
			long existingOrgOwnerZohoUserId = MangoBean.newBiter(String.valueOf(accountId)).bite(LuckyLambdas.rethrow(ZCAccountUsers.getInstance()::getSuperAdminZuid));
			long proposedOrgOwnerZohoUserId = newOwnerInfo.getZuid();

			OrgOwnerTransferContextImpl orgOwnerTransferContext = OrgOwnerTransferContextImpl.newBuilder(accountId).setUserValidationRequired(isUserValidationRequired)
														.withInitiatingOrgOwnerZohoUserId(initiatingOrgOwnerZohoUserId)
														.withExistingOrgOwnerZohoUserId(existingOrgOwnerZohoUserId)
														.withProposedOrgOwnerZohoUserId(proposedOrgOwnerZohoUserId)
														.withCreatorVersion(creatorVersion)
														.withBundleOrgType(bundleOrgType).build();

			MangoBean.newBiter(String.valueOf(accountId), TransactionType._SUPPORTS).bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingConsumer) given -> AuthManager.getOrgOwnerFnBean().validateOrg((OrgOwnerTransferContext) given)), orgOwnerTransferContext);
			MangoBean.newBiter(String.valueOf(accountId), TransactionType._REQUIRES).bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingConsumer) given -> AuthManager.getOrgOwnerFnBean().transferOrgOwnership((OrgOwnerTransferContext) given)), orgOwnerTransferContext);
		}
		catch(ZohoOneException exception)
		{
			LOGGER.log(Level.SEVERE, exception, () -> MessageFormat.format("[OrgOwnershipTransfer] : changeOwner - exception occurred for workspaceId :: {0}, proposedOrgOwnerZohoUserId :: {1}", accountId, Objects.nonNull(newOwnerInfo) ? newOwnerInfo.getZuid() : null));
			throw exception;
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.SEVERE, exception, () -> MessageFormat.format("[OrgOwnershipTransfer] : changeOwner - exception occurred for workspaceId :: {0}, proposedOrgOwnerZohoUserId :: {1}", accountId, newOwnerInfo.getZuid()));
			if((exception.getCause() instanceof OrgOwnerTransferException))
			{
				OrgOwnerTransferException.InternalErrorCode errorCode = ((OrgOwnerTransferException) exception.getCause()).getErrorCode();
				switch(errorCode)
				{
					case PROPOSED_ORG_OWNER_ALREADY_OWNS_A_DIFFERENT_WORKSPACE:
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR).setErrorMessage(ResourceBundle.getBundle("MessageResources", SecurityUtil.getCurrentRequest().getLocale()).getString("zc.accountsetup.users.superadmin.one.already"));
					case SELF_OWNERSHIP_TRANSFER_DENIED:
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR).setErrorMessage(ResourceBundle.getBundle("MessageResources", SecurityUtil.getCurrentRequest().getLocale()).getString("zc.accountsetup.users.superadmin.one.own"));
				}
			}
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
		}
		LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : changeOwner - workspaceId :: {0}, proposedOrgOwnerZohoUserId :: {1}, transferOrgOwnership :: {2}", new Object[]{accountId, newOwnerInfo.getZuid(), true});
		return true;
	}

}
