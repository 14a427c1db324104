// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.service;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerFactory;

import java.util.Objects;
import java.util.Optional;

/** The services registered with the distribution (one row each: name, class, order, enabled). */
public final class ServiceManager {

    private static final ServiceManager INSTANCE = new ServiceManager();
    private final EntityManager<Long, ServiceEntity> manager = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(ServiceEntity.class);

    private ServiceManager() {
    }

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public Optional<ServiceEntity> getEntityByServiceName(String serviceName) throws Exception {
        return manager.getAll().stream().filter(s -> Objects.equals(s.getServiceName(), serviceName)).findFirst();
    }
}
