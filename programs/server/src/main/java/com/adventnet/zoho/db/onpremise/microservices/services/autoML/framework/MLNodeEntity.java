/*
 * Registers AutoML in stored configuration: addServiceEntryForAutoMl first saves node type 22, the
 * same id that AutoMLApi.SERVER_TYPE resolves, and then saves an enabled service entry that names
 * AutoMLService. Any exception from either save passes to the caller.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework;

import com.zoho.onprem.fw.entity.DataStore;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.pc.core.service.ServiceEntity;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

public class MLNodeEntity {

    /**
     * Maps one row of the PCNodeType table, keyed by its ID column.
     */
    @Table(name = "PCNodeType")
    @Builder
    @AllArgsConstructor(access = AccessLevel.MODULE)
    static class NodeType implements Entity<Long> {
        @Id
        @Column(name = "ID")
        private final Long id;

        @Column(name = "NAME")
        private final String name;
    }

    public static void addServiceEntryForAutoMl() throws Exception {
        final NodeType nodeType = NodeType
                .builder()
                .id(22L)
                .name("AutoML")
                .build();
        DataStore.save(nodeType);
        // The class name is stored as a plain string, so renaming or moving AutoMLService leaves
        // this entry naming the old class.
        final ServiceEntity serviceEntity = ServiceEntity
                .builder()
                .id(12L)
                .order(120L)
                .isEnabled(true)
                .serviceName("AutoML")
                .className("com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.AutoMLService")
                .build();
        DataStore.save(serviceEntity);
    }
}
