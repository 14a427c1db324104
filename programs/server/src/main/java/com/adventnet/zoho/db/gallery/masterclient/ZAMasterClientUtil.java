package com.adventnet.zoho.db.gallery.masterclient;

import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.zoho.sas.container.AppResources;

/** Workspaces linked from a master server into its client servers. */
public class ZAMasterClientUtil {
    /** The setting za.linked.workspace.feature.enabled turns the feature on. */
    public static boolean canShowLinkedWorkspace() {
        return AppResources.getBoolean("za.linked.workspace.feature.enabled"); // No I18N
    }

    /** Only the Enterprise edition's licence allows linked workspaces. */
    public static boolean isLinkedWorkspaceAllowed() {
        return APIFactoryProvider.getZRGeneralUtil().isEnterpriseEdition();
    }
}
