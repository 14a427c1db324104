/*
 * Grants and withdraws time-limited trials of the AutoML (144) and Code Studio (145) features.
 * enableTrialForFeature compares a per-feature trial counter with a configured maximum. It then,
 * in one transaction, registers the component, maps the feature to the latest license, bumps the
 * counter and switches the feature on for each org user's service org. removeTrailForFeatures is
 * the expiry pass: it switches off and deletes custom mappings at least 30 days old, or all of
 * them on the Personal edition, and may send one-time AutoML reminders on day 15. Counters and
 * reminder flags are kept as system properties.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.iam.User;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.onpremise.distributedserver.license.scheduler.LicenseValidatorTask;
import com.adventnet.zoho.db.onpremise.microservices.MicroService;
import com.adventnet.zoho.db.onpremise.microservices.MicroServiceFactory;
import com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.license.AutoMLLicenseManager;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.analytics.store.ZAOrgPlanAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZAOPFeatureTrialUtil {

    /**
     * Maps a feature id to the component name passed to addComponent; only ids 144 and 145 have
     * entries.
     */
    public static final Map<Integer, String> FEATURE_TRAIL_MAP=new HashMap<>();

    static {
        FEATURE_TRAIL_MAP.put(144, "AUTOML");
        FEATURE_TRAIL_MAP.put(145, "CODE_STUDIO");
    }

    private static final Logger LOGGER = Logger.getLogger(ZAOPFeatureTrialUtil.class.getName());

    public static boolean isTrialAvailableForFeature(int featureId, ZDBRequest req) throws Exception {
        User user = ZAAccountsUtil.getCurrentUser();
        boolean isAllowedUserRole = user != null && user.getUserRole() == 5 && user.getUserRole() == 1;
        if (isAllowedUserRole || ZROPLicenseConstants.Edition.Personal.equals(ZROPLicense.getInstance().getEdition())) {
            return false;
        }

        // With the defaults, max is 1 and the count is 0, so 0 < 1 allows one trial; after one
        // enable writes count 1, 1 < 1 refuses further trials.
        int maxTrialCount = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("zaop.feature.trial.max.count", "1"));
        String propName = "za.feature.trial." + featureId;
        int trialCount = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration(propName, "0"));
        return trialCount < maxTrialCount;
    }

    public static void enableTrialForFeature(int featureId, String value, ZDBRequest req) throws Exception {
        if (isTrialAvailableForFeature(featureId, req)) {
            // Component, mapping, counter and per-user activation all run inside this one
            // transaction callback.
            TransactionUtil.invokeInTransaction(callBack -> {
                LicenseMappingManager licManager = LicenseMappingManager.getInstance();
                licManager.addComponent(FEATURE_TRAIL_MAP.get(featureId));

                Long licenseId = ZROPLicense.getInstance().getLatestLicenseId(true);
                Collection<LicenseMapping> mappings = licManager.getMappingsByFeatureId((long) featureId);
                // A mapping that already exists for the feature leaves the rest untouched, so the
                // counter is not bumped and no user is re-enabled.
                if (mappings == null || mappings.isEmpty()) {
                    licManager.addMapping(licenseId, Long.valueOf(featureId), value, Long.valueOf(System.currentTimeMillis()), Boolean.valueOf(true));

                    // Invalidated right after the new mapping is written and before users are
                    // switched on.
                    ZROPLicense.invalidate();

                    String propName = "za.feature.trial." + featureId;
                    int trialCount = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration(propName, "0"));
                    // Counter is read again here rather than reused from the availability check,
                    // then stored as count + 1.
                    ZDBUtil.updateOrInsertSysPropValue(propName, String.valueOf(trialCount + 1));

                    // disable = false, so this enables the feature for every user in the partner
                    // org.
                    updateAutoMLAndCodeStudio(req, (long) featureId, ZROPIAMHandler.getInstance().getAllOrgUsers(ZROPUtil.getPartnerOrgId()), false);

                }
                return true;
            }, null);
        } else {
            LOGGER.log(Level.INFO, "Feature trial not allowed");
        }
    }

    public static void removeTrailForFeatures() {
        try {
            // The expiry pass runs without a caller, so it builds an internal request acting as
            // the "admin" user.
            long zuid = ZDBZIDUtil.getZUIDFromUserName("admin", true);
            String emailId = ZDBZIDUtil.getEmailIdFromZUID(zuid);
            String fullName = ZDBZIDUtil.getFullName(zuid);
            long zsoId = ZDBServiceOrgAPI.getServiceZSOID(zuid);
            ZDBRequest req = new ZDBRequestInternalThreadImpl(fullName, emailId, "RESOURCE_REFRESH_SCHEDULER", zuid, zsoId);

            LicenseMappingManager licManager = LicenseMappingManager.getInstance();
            Collection<LicenseMapping> customMappings = licManager.getCustomMappings();
            boolean isLicenseCompDeleted = false;
            // Users are fetched once and reused for every expired mapping in the loop.
            Collection<User> iamUsers = ZROPIAMHandler.getInstance().getAllOrgUsers(ZROPUtil.getPartnerOrgId());
            for (LicenseMapping licComp : customMappings) {
                Long featureId = licComp.getComponentId();
                Long startDate = licComp.getCreatedTime();
                Long currTime = System.currentTimeMillis();
                // Integer division floors to whole days: 2,592,000,000 ms elapsed gives exactly 30
                // and expires; 29.9 days gives 29 and is kept.
                long daysEnabled = (currTime - startDate) / (1000 * 60 * 60 * 24);
                // On the Personal edition every custom mapping is removed regardless of its age.
                if (daysEnabled >= 30 || ZROPLicenseConstants.Edition.Personal.equals(ZROPLicense.getInstance().getEdition())) {
                    // Per-user switch-off happens before the mapping is deleted.
                    updateAutoMLAndCodeStudio(req, featureId, iamUsers, true);
                    licManager.deleteCustomMapping(licComp.getId());
                    isLicenseCompDeleted = true;
                }

                // The flag is not reset per mapping, so once any mapping has been deleted in this
                // pass, later mappings skip the reminder check.
                if (!isLicenseCompDeleted) {
                    if (featureId.equals(144L)) {
                        notifyAdminsForAutoMLTrialExpiry(req, daysEnabled);
                    }
                }
            }
            // Invalidated once after the loop rather than per deleted mapping.
            if (isLicenseCompDeleted) {
                ZROPLicense.invalidate();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while removing feature trial mappings", e);
        }
    }

    /**
     * Sends at most one reminder of each kind, chosen by whether the "dsml" add-on is downloaded,
     * and only on a pass where the whole-day count is exactly 15.
     */
    private static void notifyAdminsForAutoMLTrialExpiry(ZDBRequest req, long daysEnabled) {
        try {
            boolean isAutoMLDownloaded = APIFactoryProvider.getZRGeneralUtil().isAddOnDownloaded("dsml");
            boolean isExpiryNotificationSent = Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zaop.automl.expiry.notification.sent", "false"));
            boolean isNotInstalledNotificationSent = Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zaop.automl.notinstalled.notification.sent", "false"));
            if (isAutoMLDownloaded && daysEnabled==15 && !isExpiryNotificationSent) {
                ZROPUserMgmtHandler.getInstance().pushInProductNotification(req, I18NAPI.get(req).g("zaop.automl.trial.expiry.notification"), false);
                // The sent-flag stops the same reminder from repeating on later passes that also
                // compute 15 days.
                ZDBUtil.updateOrInsertSysPropValue("zaop.automl.expiry.notification.sent", "true");
            }

            if (!isAutoMLDownloaded && daysEnabled==15 && !isNotInstalledNotificationSent) {
                ZROPUserMgmtHandler.getInstance().pushInProductNotification(req, I18NAPI.get(req).g("zaop.automl.trial.notinstalled.notification"), false);
                ZDBUtil.updateOrInsertSysPropValue("zaop.automl.notinstalled.notification.sent", "true");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while sending notification for AutoML trial expiry", e);
        }
    }

    /**
     * disable = true switches the feature off, false switches it on; for ids other than 144 and
     * 145 nothing happens.
     */
    private static void updateAutoMLAndCodeStudio(ZDBRequest req, Long featureId, Collection<User> iamUsers, boolean disable) {
        if (Long.valueOf(144).equals(featureId) || Long.valueOf(145).equals(featureId)) {
            for (User user : iamUsers) {
                try {
                    Long zsoId = ZDBServiceOrgAPI.getServiceZSOID(user.getZUID());
                    // Users with no service org id, or with id -9753, are skipped.
                    if (zsoId != null && zsoId != -9753) {
                        if (Long.valueOf(145).equals(featureId)) {
                            ZAOrgPlanAPI.deActivateDXEngineForPlanChange(req, zsoId, disable);
                        }
                        if (Long.valueOf(144).equals(featureId)) {
                            ZAOrgPlanAPI.activateOrDeactivateForAutoML(req, zsoId, disable);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Error while {0} feature for user: {1} due to Exception {2}", new Object[]{disable ? "disabling" : "enabling", user.getFullName(), e});
                }
            }
        }

        // Runs once per call, outside the user loop: disabling AutoML moves its node into the
        // grace period, enabling upgrades it.
        if (Long.valueOf(144).equals(featureId)) {
            moveOrRemoveGracePeriodForAutoML(disable);
        }
    }

    public static void removeAutoMLAndCodeStudio(ZDBRequest req) {
        try {
            Collection<User> iamUsers = ZROPIAMHandler.getInstance().getAllOrgUsers(ZROPUtil.getPartnerOrgId());
            // Each feature is switched off when the current license does not allow it and switched
            // on when it does.
            updateAutoMLAndCodeStudio(req, 144L, iamUsers, !ZROPLicense.getInstance().isAutoMLAllowed());
            updateAutoMLAndCodeStudio(req, 145L, iamUsers, !ZROPLicense.getInstance().isCodeStudioAllowed());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while removing AutoML and CodeStudio due to Exception {0}", e);
        }
    }

    public static void moveOrRemoveGracePeriodForAutoML(boolean moveToGracePeriod) {
        try {
            MicroService service = MicroServiceFactory.getMicroService("dsml");
            Long nodeId = service.getAdapter().getNodeId();
            // A node id of -1 leaves the AutoML license state unchanged.
            if (nodeId != -1) {
                if (moveToGracePeriod) {
                    // Builds a one-element set holding the node id, then downgrades violated nodes
                    // after starting the grace period.
                    AutoMLLicenseManager.getInstance().moveToGracePeriod(new HashSet<Long>() {{ add(nodeId); }}, LicenseValidatorTask.MULTI_APP_GRACE_PERIOD_DAYS);
                    AutoMLLicenseManager.getInstance().downgradeViolatedNodes();
                } else {
                    // Enabling upgrades the node and then the violated nodes, the reverse of the
                    // grace-period path.
                    AutoMLLicenseManager.getInstance().upgradeComponent(new HashSet<Long>() {{ add(nodeId); }});
                    AutoMLLicenseManager.getInstance().upgradeViolatedNodes();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while moving or upgrading AutoML node due to Exception {0}", e);
        }
    }
}
