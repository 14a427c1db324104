// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.resource;

/** A named resource that is loaded again once its modified time is later than its last load. */
public interface ResourceManager {

    void reload() throws Exception;

    Long getLastModifiedTime();

    void setModifiedTime(Long time);

    String getResourceName();
}
