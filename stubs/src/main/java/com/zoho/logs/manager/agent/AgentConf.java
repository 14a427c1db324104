// Stand-in for the maker's log-agent settings: the service name comes from the system property log.service.name.
package com.zoho.logs.manager.agent;

public class AgentConf {
  public static final AgentConf globalConf = new AgentConf();

  public String getServiceName() { return System.getProperty("log.service.name", "server"); }
}
