// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.ssl;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerFactory;

/** The SSL keystores that the nodes of the distribution serve with. */
public final class PCSslAPI {

    private static final PCSslAPI INSTANCE = new PCSslAPI();
    private final EntityManager<Long, SSLEntity> manager = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(SSLEntity.class);

    private PCSslAPI() {
    }

    public static PCSslAPI INSTANCE() {
        return INSTANCE;
    }

    public EntityManager<Long, SSLEntity> getNonCacheableEntityManager() {
        return manager;
    }
}
