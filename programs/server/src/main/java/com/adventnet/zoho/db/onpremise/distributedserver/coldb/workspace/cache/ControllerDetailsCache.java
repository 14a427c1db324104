/*
 * Immutable pairing of a controller node details array with its creation time in milliseconds,
 * which callers compare with modified times to decide whether the entry is stale.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.cache;

import java.io.Serializable;

class ControllerDetailsCache implements Serializable {

    private final Object[] controllerNodeDetails;
    private final long createdAt;

    private ControllerDetailsCache(Object[] controllerDetails) {
        controllerNodeDetails = controllerDetails;
        // Stamped here, when the details are fetched, not when they are later put into the cache.
        createdAt = System.currentTimeMillis();
    }

    static ControllerDetailsCache create(Object[] controllerDetails) {
        return new ControllerDetailsCache(controllerDetails);
    }

    public Object[] getControllerNodeDetails() {
        return controllerNodeDetails;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
