package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.util.List;

public class ZProjectsQaUtil {
    public ZProjectsQaUtil(String name, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZProjectsQaUtil constructor not written yet");
    }

    public ZProjectsQaUtil(String name, int num, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZProjectsQaUtil constructor not written yet");
    }

    public ZProjectsQaUtil(String name, String name1, int num, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZProjectsQaUtil constructor not written yet");
    }

    public void doProjectsIntegPreSetup(ZDBRequestHttpImpl request, List<String> list, int num) {
        throw new UnsupportedOperationException("ZProjectsQaUtil.doProjectsIntegPreSetup not written yet");
    }

    public List<String> getProjectIds(List<String> list) {
        throw new UnsupportedOperationException("ZProjectsQaUtil.getProjectIds not written yet");
    }

    public void runTestCase() {
        throw new UnsupportedOperationException("ZProjectsQaUtil.runTestCase not written yet");
    }
}
