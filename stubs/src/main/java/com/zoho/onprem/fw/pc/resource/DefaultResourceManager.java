// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.resource;

/** A resource manager that hands out its cached value, loading it again first when it was modified. */
public abstract class DefaultResourceManager<T> extends AbstractResourceManager {

    protected DefaultResourceManager(String resourceName) {
        super(resourceName);
    }

    protected abstract T getCachedResource();

    public T getResource() {
        reloadIfModified();
        return getCachedResource();
    }
}
