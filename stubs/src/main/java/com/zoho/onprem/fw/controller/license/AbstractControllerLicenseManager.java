// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.license;

import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.ControllerService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.component.controller.NodeController;
import com.zoho.onprem.fw.pc.core.components.license.AbstractLicenseManager;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public abstract class AbstractControllerLicenseManager extends AbstractLicenseManager<ControllerNode> {

    @Override
    public EntityManager<Long, ControllerNode> getEntityManager() {
        return ControllerNodeService.INSTANCE().getNodeConfigManager();
    }

    @Override
    protected NodeController<Boolean, ControllerNode> getNodeController() {
        return null;
    }

    @Override
    protected Long getServerTypeId() {
        return ControllerService.SERVER_TYPE.getServerId();
    }
}
