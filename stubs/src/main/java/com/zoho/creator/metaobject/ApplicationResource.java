// Stand-in for the maker's app-builder engine: an application's profiles and roles (its Profiles and Roles rows in its space); members not run here throw UnsupportedOperationException.
package com.zoho.creator.metaobject;

public class ApplicationResource {
  private final String space;
  private final long applicationId;
  public ApplicationResource(String space, long applicationId) { this.space = space; this.applicationId = applicationId; }
  public com.zoho.creator.entitymodel.appcreator.MyUsers getApplicationOwner() { throw new UnsupportedOperationException(); }
  public com.zoho.creator.entitymodel.appcreator.MyUsers getApplicationOwnerEntity() { throw new UnsupportedOperationException(); }
  /** The application's profile named profileName, or null. */
  public com.zoho.creator.entitymodel.appcreator.Profiles getProfileEntity(String profileName) throws com.adventnet.persistence.DataAccessException {
    java.util.Iterator<com.zoho.creator.entitymodel.appcreator.Profiles> profiles = new com.adventnet.appcreator.bean.ZohoCreatorBean(space).getProfileEntities(applicationId);
    while (profiles.hasNext()) {
      com.zoho.creator.entitymodel.appcreator.Profiles profile = profiles.next();
      if (profileName.equals(profile.getName())) {
        return profile;
      }
    }
    return null;
  }
  /** The application's role named roleName, or null. */
  public com.zoho.creator.entitymodel.appcreator.Roles getRoleEntity(String roleName) throws com.adventnet.persistence.DataAccessException {
    java.util.Iterator<com.zoho.creator.entitymodel.appcreator.Roles> roles = new com.adventnet.appcreator.bean.ZohoCreatorBean(space).getRoleEntities(applicationId);
    while (roles.hasNext()) {
      com.zoho.creator.entitymodel.appcreator.Roles role = roles.next();
      if (roleName.equals(role.getName())) {
        return role;
      }
    }
    return null;
  }
  /** The application's first role at the level targetLevel of its role tree ("1": a role without a parent, "2": one under it, …), or null. */
  public com.zoho.creator.entitymodel.appcreator.Roles getRoleEntityByLevel(String targetLevel) throws com.adventnet.persistence.DataAccessException {
    java.util.List<com.zoho.creator.entitymodel.appcreator.Roles> roles = new java.util.ArrayList<>();
    new com.adventnet.appcreator.bean.ZohoCreatorBean(space).getRoleEntities(applicationId).forEachRemaining(roles::add);
    java.util.Map<Long, Long> parents = new java.util.HashMap<>();
    roles.forEach(role -> parents.put(role.getRoleId(), role.getParentRoleId()));
    for (com.zoho.creator.entitymodel.appcreator.Roles role : roles) {
      int level = 1;
      for (Long parent = role.getParentRoleId(); parent != null && level <= roles.size(); parent = parents.get(parent)) {
        level++;
      }
      if (level == Integer.parseInt(targetLevel)) {
        return role;
      }
    }
    return null;
  }
}
