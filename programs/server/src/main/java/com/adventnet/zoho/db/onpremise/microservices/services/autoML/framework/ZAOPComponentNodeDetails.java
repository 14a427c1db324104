/*
 * Maps one row of the ZAOPComponentNodeDetails table, keyed by NODE_ID, that holds a node's
 * installation path; instances are made with the builder and read through the generated getters.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.Table;

import lombok.Builder;
import lombok.Getter;

@Table(name = "ZAOPComponentNodeDetails")
@Builder
@Getter
public class ZAOPComponentNodeDetails implements Entity<Long> {

    @Id
    @Column(name = "NODE_ID")
    private final Long nodeId;

    @Column(name = "INSTALLATION_PATH")
    private final String installationPath;
}
