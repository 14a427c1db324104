/*
 * Configuration context for app HA that also carries the primary database URL.
 */
package com.adventnet.zoho.db.onpremise.ha.action.manager;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public class AppHAConfigContext extends ConfigContext {

    private final String primaryDBUrl;
}
