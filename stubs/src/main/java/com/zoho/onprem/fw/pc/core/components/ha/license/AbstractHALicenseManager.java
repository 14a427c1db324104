// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.ha.license;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.controller.NodeController;
import com.zoho.onprem.fw.pc.core.components.ha.PCHANode;
import com.zoho.onprem.fw.pc.core.components.ha.PCHANodeService;
import com.zoho.onprem.fw.pc.core.components.license.AbstractLicenseManager;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public abstract class AbstractHALicenseManager extends AbstractLicenseManager<PCHANode> {

    @Override
    public EntityManager<Long, PCHANode> getEntityManager() {
        return PCHANodeService.INSTANCE().getNodeConfigManager();
    }

    @Override
    protected NodeController<Boolean, PCHANode> getNodeController() {
        return null;
    }

    @Override
    protected Long getServerTypeId() {
        return ServerType.HA.getServerId();
    }
}
