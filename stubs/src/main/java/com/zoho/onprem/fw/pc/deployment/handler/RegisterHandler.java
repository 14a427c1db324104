// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.deployment.handler;

/** Called around the registration of an entity: before it is stored and with its id after. */
public interface RegisterHandler<ID, E> {

    void beforeRegister(E entity);

    void afterRegister(ID id);
}
