/*
 * Registers this node kind in the data store: addServiceEntry saves a node type row with id 24,
 * the same id as CSApi.SERVER_TYPE, then a service row that names CSService as the class to run,
 * enabled. NodeType maps the PCNodeType table's ID and NAME columns for that first save.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework;

import com.zoho.onprem.fw.entity.DataStore;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.pc.core.service.ServiceEntity;

import lombok.Builder;

public class CSNodeEntity {
    @Table(name = "PCNodeType")
    @Builder
    static class NodeType implements Entity<Long> {
        @Id
        @Column(name = "ID")
        private final Long id;

        @Column(name = "NAME")
        private final String name;
    }

    /**
     * Saves the node type before the service row; if the first save throws, the exception goes to
     * the caller and the service row is not written.
     */
    public static void addServiceEntry() throws Exception {
        NodeType nodeTypeEntity = NodeType.builder()
                .id(24L)
                .name("CodeStudio")
                .build();
        DataStore.save(nodeTypeEntity);

        ServiceEntity serviceEntity = ServiceEntity.builder()
                .id(14L)
                .order(140L)
                .isEnabled(true)
                .serviceName("CodeStudio")
                .className("com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework.CSService")
                .build();

        DataStore.save(serviceEntity);
    }
}
