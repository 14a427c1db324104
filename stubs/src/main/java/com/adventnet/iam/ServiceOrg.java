// Stand-in for the sign-in service's service organisation: plain, what the sign-in stand-in's directory holds of it (type, name, owner, members, properties).
package com.adventnet.iam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceOrg {
  private long zsoid;
  private int type;
  private String solutionZaid;
  private String zaid;
  private String orgName;
  private String description;
  private long createdBy;
  private long createdTime;
  private boolean enabled = true;
  private final Map<Long, ServiceOrgMember> members = new ConcurrentHashMap<Long, ServiceOrgMember>();
  private final Properties properties = new Properties();

  public ServiceOrg() { }

  ServiceOrg(long zsoid, int type, String solutionZaid, String orgName, long createdBy) {
    this.zsoid = zsoid;
    this.type = type;
    this.solutionZaid = solutionZaid;
    this.orgName = orgName;
    this.createdBy = createdBy;
    this.createdTime = System.currentTimeMillis();
  }

  public Long getZSOID() { return zsoid; }
  public String getZsoid() { return String.valueOf(zsoid); }
  int getType() { return type; }
  String getSolutionZaid() { return solutionZaid; }
  /** The account the service organisation is attached to, or null. */
  String getZaid() { return zaid; }
  void setZaid(String zaid) { this.zaid = zaid; }
  /** Whether the domain (its property "domain", any case) is the service organisation's. */
  public boolean isDomainExists(String domain) { return domain != null && domain.equalsIgnoreCase(properties.getProperty("domain")); }
  /** False once the service organisation is closed. */
  public boolean isEnabled() { return enabled; }
  void close() { enabled = false; }
  public String getOrgName() { return orgName; }
  public void setOrgName(String orgName) { this.orgName = orgName; }
  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }
  /** The id of the user who owns it. */
  public long getCreatedBy() { return createdBy; }
  void setCreatedBy(long createdBy) { this.createdBy = createdBy; }
  public long getCreatedTime() { return createdTime; }
  Map<Long, ServiceOrgMember> getMembers() { return members; }
  public Iterator<ServiceOrgMember> getMembersIterator() { return new ArrayList<ServiceOrgMember>(members.values()).iterator(); }
  Properties getProperties() { return properties; }
}
