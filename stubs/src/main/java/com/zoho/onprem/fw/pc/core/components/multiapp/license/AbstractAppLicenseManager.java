// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.license;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.controller.NodeController;
import com.zoho.onprem.fw.pc.core.components.license.AbstractLicenseManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public abstract class AbstractAppLicenseManager extends AbstractLicenseManager<PCAppNode> {

    @Override
    public EntityManager<Long, PCAppNode> getEntityManager() {
        return PCAppNodeService.INSTANCE().getNodeConfigManager();
    }

    @Override
    protected NodeController<Boolean, PCAppNode> getNodeController() {
        return null;
    }

    @Override
    protected Long getServerTypeId() {
        return ServerType.APPSERVER.getServerId();
    }
}
