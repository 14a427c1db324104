/*
 * Persists the records that register the NLP Python server: a PCNodeType row for its node type,
 * then a service entry that refers to NLPPYServerService by class name.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework;

import com.zoho.onprem.fw.entity.DataStore;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.pc.core.service.ServiceEntity;

import lombok.Builder;

public class NLPPYNodeEntity {

    @Table(name = "PCNodeType")
    @Builder
    static class NodeType implements Entity<Long> {

        @Id
        @Column(name = "ID")
        private final Long id;

        @Column(name = "NAME")
        private final String name;
    }


    public static void addServiceEntry() throws Exception {
        // Id 23 must match the id NLPPYServerApi passes to ServerType.getServerType, so the two
        // change together.
        NodeType type = NodeType.builder().id(23L).name("NLPPYServer").build();
        DataStore.save(type);


        // The className string must equal NLPPYServerService's fully qualified name, so moving or
        // renaming that class means updating it here.
        ServiceEntity serviceEntity = ServiceEntity.builder()
                .id(13L)
                .order(130L)
                .isEnabled(true)
                .serviceName("NLPPYServer") // No I18N
                .className("com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework.NLPPYServerService")
                .build();
        DataStore.save((Entity) serviceEntity);
    }
}
