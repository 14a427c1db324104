// Stand-in for the sign-in service's service organisation API: service organisations of each type, with their members and properties, kept in the sign-in stand-in's directory (within the solution account the API is scoped to, if any).
package com.adventnet.iam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class ServiceOrgAPI {
  /** The solution account whose service organisations this API sees; null for those of no solution. */
  private final String solutionZaid;

  public ServiceOrgAPI() {
    this(null);
  }

  ServiceOrgAPI(String solutionZaid) {
    this.solutionZaid = solutionZaid;
  }

  /** The user's membership; null when the user is not a member. */
  public com.adventnet.iam.ServiceOrgMember getMember(int type, long zsoid, Long zuid) {
    ServiceOrg org = getServiceOrg(type, zsoid);
    return org == null ? null : org.getMembers().get(zuid);
  }
  /** The memberships of the users named (by id) in the service organisation; none of a user who is not a member. */
  public java.util.List<com.adventnet.iam.ServiceOrgMember> getMembers(int type, String zsoid, java.util.List<String> zuids) {
    List<ServiceOrgMember> members = new ArrayList<ServiceOrgMember>();
    for (String zuid : zuids) {
      ServiceOrgMember member = getMember(type, Long.parseLong(zsoid), Long.valueOf(zuid));
      if (member != null) {
        members.add(member);
      }
    }
    return members;
  }

  /** The open service organisation of the type, or null. */
  public com.adventnet.iam.ServiceOrg getServiceOrg(int type, Long zsoid) {
    ServiceOrg org = zsoid == null ? null : IAMDirectory.SERVICE_ORGS.get(zsoid);
    return org != null && org.getType() == type && org.isEnabled() && Objects.equals(solutionZaid, org.getSolutionZaid()) ? org : null;
  }
  /** The open service organisation of the type (a number) attached to the account, or null. */
  public com.adventnet.iam.ServiceOrg getServiceOrgByZAID(String type, long zaid) throws com.adventnet.persistence.DataAccessException {
    for (ServiceOrg org : IAMDirectory.SERVICE_ORGS.values()) {
      if (String.valueOf(zaid).equals(org.getZaid()) && getServiceOrg(Integer.parseInt(type), org.getZSOID()) != null) {
        return org;
      }
    }
    return null;
  }

  public boolean updateMemberRole(int type, long zsoid, Long zuid, int role) {
    ServiceOrgMember member = existingMember(type, zsoid, zuid);
    member.setUserRole(role);
    return true;
  }

  /** The service organisations of the type that the user is a member of. */
  public List<ServiceOrg> getServiceOrgs(int type, Long zuid) {
    List<ServiceOrg> orgs = new ArrayList<ServiceOrg>();
    for (ServiceOrg org : IAMDirectory.SERVICE_ORGS.values()) {
      if (getServiceOrg(type, org.getZSOID()) != null && org.getMembers().containsKey(zuid)) {
        orgs.add(org);
      }
    }
    orgs.sort((a, b) -> a.getZSOID().compareTo(b.getZSOID()));
    return orgs;
  }

  /** The service organisations of the type where the user has the role. */
  public List<ServiceOrg> getServiceOrgs(int type, Long zuid, int role) {
    List<ServiceOrg> orgs = getServiceOrgs(type, zuid);
    orgs.removeIf(org -> org.getMembers().get(zuid).getUserRole() != role);
    return orgs;
  }

  public boolean isServiceOrgExists(int type, Long zsoid) {
    return getServiceOrg(type, zsoid) != null;
  }

  /** Adds a service organisation owned by the user, with its first members; answers its id. */
  public Long addServiceOrg(int type, String orgName, Long createdBy, List<ServiceOrgMember> members) {
    ServiceOrg org = new ServiceOrg(IAMDirectory.nextId(), type, solutionZaid, orgName, createdBy);
    for (ServiceOrgMember member : members) {
      org.getMembers().put(member.getZUID(), member);
    }
    IAMDirectory.SERVICE_ORGS.put(org.getZSOID(), org);
    return org.getZSOID();
  }

  /** Sets the name and description of the given one on the service organisation. */
  public boolean updateServiceOrgInfo(int type, Long zsoid, ServiceOrg info) {
    ServiceOrg org = existing(type, zsoid);
    org.setOrgName(info.getOrgName());
    org.setDescription(info.getDescription());
    return true;
  }

  public boolean updateServiceOrgOwner(int type, Long zsoid, Long zuid) {
    existing(type, zsoid).setCreatedBy(zuid);
    return true;
  }

  /** Attaches the service organisation to an account. */
  public boolean addServiceOrgZAID(int type, Long zsoid, Long zaid) {
    existing(type, zsoid).setZaid(String.valueOf(zaid));
    return true;
  }

  /** Closes the service organisation: it is no longer found. */
  public boolean closeServiceOrg(int type, Long zsoid) {
    existing(type, zsoid).close();
    return true;
  }

  public boolean addMember(int type, Long zsoid, Long zuid, int role) {
    existing(type, zsoid).getMembers().put(zuid, new ServiceOrgMember(zuid, role));
    return true;
  }

  public boolean addMembers(int type, Long zsoid, List<ServiceOrgMember> members) {
    ServiceOrg org = existing(type, zsoid);
    for (ServiceOrgMember member : members) {
      org.getMembers().put(member.getZUID(), member);
    }
    return true;
  }

  public boolean deleteMembers(int type, Long zsoid, Long[] zuids) {
    ServiceOrg org = existing(type, zsoid);
    for (Long zuid : zuids) {
      org.getMembers().remove(zuid);
    }
    return true;
  }

  public boolean isMember(int type, Long zsoid, long zuid) {
    return getMember(type, zsoid, zuid) != null;
  }

  public Iterator<ServiceOrgMember> getMembersIterator(int type, Long zsoid) {
    return existing(type, zsoid).getMembersIterator();
  }

  public long getMemberCount(int type, long zsoid) {
    return existing(type, zsoid).getMembers().size();
  }

  public boolean updateMemberStatus(int type, Long zsoid, Long zuid, Boolean active) {
    existingMember(type, zsoid, zuid).setActive(active);
    return true;
  }

  public boolean updateMembersStatus(int type, Long zsoid, Long[] zuids, boolean active) {
    for (Long zuid : zuids) {
      existingMember(type, zsoid, zuid).setActive(active);
    }
    return true;
  }

  /** Makes the service organisation the user's default one of its type; -1 clears the user's default. */
  public boolean setDefaultSoid(int type, long zsoid, Long zuid) {
    String key = type + "/" + solutionZaid + "/" + zuid;
    if (zsoid == -1) {
      IAMDirectory.DEFAULT_SERVICE_ORGS.remove(key);
    } else {
      existing(type, zsoid);
      IAMDirectory.DEFAULT_SERVICE_ORGS.put(key, zsoid);
    }
    return true;
  }

  /** The user's default service organisation of the type, or null. */
  public ServiceOrg getDefaultServiceOrg(int type, Long zuid) {
    return getServiceOrg(type, IAMDirectory.DEFAULT_SERVICE_ORGS.get(type + "/" + solutionZaid + "/" + zuid));
  }

  public VO getServiceOrgProperties(int type, Long zsoid) {
    return new VO(existing(type, zsoid).getProperties());
  }

  public boolean updateServiceOrgProperty(int type, Long zsoid, String name, String value) {
    existing(type, zsoid).getProperties().setProperty(name, value);
    return true;
  }

  public boolean deleteServiceOrgProperty(int type, Long zsoid, String name) {
    return existing(type, zsoid).getProperties().remove(name) != null;
  }

  private ServiceOrg existing(int type, Long zsoid) {
    ServiceOrg org = getServiceOrg(type, zsoid);
    if (org == null) {
      throw new IAMException(IAMException.IAMErrorCode.SO101);
    }
    return org;
  }

  private ServiceOrgMember existingMember(int type, long zsoid, Long zuid) {
    ServiceOrgMember member = existing(type, zsoid).getMembers().get(zuid);
    if (member == null) {
      throw new IAMException(IAMException.IAMErrorCode.U101);
    }
    return member;
  }
}
