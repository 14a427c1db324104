// Stand-in for the maker's application framework: the life cycle of a service that the framework creates, starts, stops and destroys.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {

  /** Called once with the service's configuration rows, before start. */
  void create(DataObject serviceDO) throws Exception;

  void start() throws Exception;

  void stop() throws Exception;

  void destroy() throws Exception;
}
