package com.adventnet.zoho.db.gallery.masterclient;

public class ZAMasterClientUtil {
    public static boolean canShowLinkedWorkspace() {
        throw new UnsupportedOperationException("ZAMasterClientUtil.canShowLinkedWorkspace not written yet");
    }

    public static boolean isLinkedWorkspaceAllowed() {
        throw new UnsupportedOperationException("ZAMasterClientUtil.isLinkedWorkspaceAllowed not written yet");
    }
}
