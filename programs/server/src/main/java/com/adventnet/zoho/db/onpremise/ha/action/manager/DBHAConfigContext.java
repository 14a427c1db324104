/*
 * Extends the configuration inputs with the peer database port and the replication credentials
 * that database HA needs.
 */
package com.adventnet.zoho.db.onpremise.ha.action.manager;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class DBHAConfigContext extends ConfigContext {
    private final int peerDBPort;
    private final String replUsername;
    private final String replPassword;
}
