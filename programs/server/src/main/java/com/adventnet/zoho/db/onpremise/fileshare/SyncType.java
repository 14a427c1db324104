/*
 * Transfer direction: PUSH sends local to remote, PULL fetches remote into local.
 */
package com.adventnet.zoho.db.onpremise.fileshare;

public enum SyncType {
    PUSH, PULL
}
