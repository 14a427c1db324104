// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authorization.bean;

public interface UserPermissionBean {
  boolean isApplicationEditModeAcccessible(Object appId, Long zuid) throws com.adventnet.persistence.DataAccessException;
}
