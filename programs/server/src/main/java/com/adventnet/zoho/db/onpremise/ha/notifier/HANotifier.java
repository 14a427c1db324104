package com.adventnet.zoho.db.onpremise.ha.notifier;

import com.adventnet.zoho.db.onpremise.ha.FileReplicationError;

/**
 * A notifier which is implemented to inform about HA status
 * e.g., HA Mail Notifier
 */
public interface HANotifier {

    void notifyStandbyOffline();

    void notifyStandbyOnline();

    /**
     * Callers pass the current lag; implementations may ignore it, as the mail notifier does.
     */
    void notifyDataReplicationLag(long lag);

    void notifyFileReplError(FileReplicationError fileReplicationError);

    void standbyTakeover();
}
