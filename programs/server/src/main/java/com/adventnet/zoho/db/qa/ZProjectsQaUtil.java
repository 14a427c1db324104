package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.TargetURL;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.connector.zprojects.ZRZProjectsConstants;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * QA of the Projects connector: readies the test portal on the Projects service (as the signed-in
 * QA user) and changes its data step by step. The service's address is that of the connector, or
 * for another domain the setting qa.zp.api.url.<domain>; a step is the list of calls in
 * qa/zprojects/<step id>.json (each with method, path below the portal and params).
 */
public class ZProjectsQaUtil {
    private static final Logger LOGGER = Logger.getLogger(ZProjectsQaUtil.class.getName());

    private final String apiUrl;
    private final String accessToken;
    private final String portalId;
    private final String stepId;

    public ZProjectsQaUtil(String portalId, ZDBRequestHttpImpl request) throws Exception {
        this(portalId, 0, request);
    }

    public ZProjectsQaUtil(String portalId, int domain, ZDBRequestHttpImpl request) throws Exception {
        this.apiUrl = getApiUrl(domain);
        this.accessToken = getAccessToken(request);
        this.portalId = portalId;
        this.stepId = null;
    }

    /** The portal is found by its name. */
    public ZProjectsQaUtil(String stepId, String portalName, int domain, ZDBRequestHttpImpl request) throws Exception {
        this.apiUrl = getApiUrl(domain);
        this.accessToken = getAccessToken(request);
        this.stepId = stepId;
        String id = null;
        JSONArray portals = call(TargetURL.Method.GET, apiUrl + "/restapi/portals/", null).optJSONArray("portals"); // No I18N
        for (int i = 0; portals != null && i < portals.length(); i++) {
            if (portalName.equals(portals.getJSONObject(i).optString("name"))) { // No I18N
                id = portals.getJSONObject(i).optString("id_string"); // No I18N
            }
        }
        if (id == null) {
            throw new Exception("No portal named " + portalName); // No I18N
        }
        this.portalId = id;
    }

    /** Deletes the portal's projects but those named, so that each run starts from the same projects. */
    public void doProjectsIntegPreSetup(ZDBRequestHttpImpl request, List<String> projectsToKeep, int domain) throws Exception {
        JSONArray projects = getProjects();
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.getJSONObject(i);
            if (!projectsToKeep.contains(project.optString("name"))) { // No I18N
                call(TargetURL.Method.DELETE, portalUrl() + "projects/" + project.optString("id_string") + "/", null); // No I18N
                LOGGER.log(Level.INFO, "Project {0} of the portal {1} deleted", new Object[] {project.optString("name"), portalId}); // No I18N
            }
        }
    }

    /** The ids of the named projects, in the order of the names; a name of no project throws. */
    public List<String> getProjectIds(List<String> projectNames) throws Exception {
        JSONArray projects = getProjects();
        List<String> ids = new ArrayList<>();
        for (String name : projectNames) {
            String id = null;
            for (int i = 0; i < projects.length() && id == null; i++) {
                if (name.trim().equals(projects.getJSONObject(i).optString("name"))) { // No I18N
                    id = projects.getJSONObject(i).optString("id_string"); // No I18N
                }
            }
            if (id == null) {
                throw new Exception("No project named " + name + " in the portal " + portalId); // No I18N
            }
            ids.add(id);
        }
        return ids;
    }

    /** Makes the step's calls on the portal in order. */
    public void runTestCase() throws Exception {
        File stepFile = new File(AppResources.getProperty("service.startPath") + "/qa/zprojects/" + stepId + ".json"); // No I18N
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(stepFile.toPath()), "UTF-8")); // No I18N
        for (int i = 0; i < calls.length(); i++) {
            JSONObject step = calls.getJSONObject(i);
            call(TargetURL.Method.valueOf(step.getString("method")), portalUrl() + step.getString("path"), step.optJSONObject("params")); // No I18N
        }
    }

    private JSONArray getProjects() throws Exception {
        JSONArray projects = call(TargetURL.Method.GET, portalUrl() + "projects/", null).optJSONArray("projects"); // No I18N
        return projects == null ? new JSONArray() : projects;
    }

    private String portalUrl() {
        return apiUrl + "/restapi/portal/" + portalId + "/"; // No I18N
    }

    private JSONObject call(TargetURL.Method method, String url, JSONObject params) throws Exception {
        TargetURL target = new TargetURL(url, method);
        target.addHeader("Authorization", "Zoho-oauthtoken " + accessToken, true, false); // No I18N
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                target.addParam(key, params.get(key).toString(), false, false, method != TargetURL.Method.GET);
            }
        }
        int status = target.execute();
        if (status == 204) {
            return new JSONObject();
        }
        if (status < 200 || status >= 300) {
            throw new ZDBException(ConnectorErrorCodes.CONN_CONXN_200_STATUS_CODE_ERROR, null, null);
        }
        String body = target.getResponseAsString();
        return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    private static String getApiUrl(int domain) {
        return domain == 0 ? ZRZProjectsConstants.ZPROJECTS_API_URL : ZDBGlobalSettings.get("qa.zp.api.url." + domain, ZRZProjectsConstants.ZPROJECTS_API_URL); // No I18N
    }

    private static String getAccessToken(ZDBRequestHttpImpl request) throws Exception {
        String service = ConnectorService.ZP.getService();
        String clientId = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.ZP.getGroup()).getConsumerKey(service);
        return ConnectorUtil.getOneHourValidOAuthTokenByScope(request, request.getZUID(), ZDBGlobalSettings.get("connector.zp.oauth.service", "ZohoProjects"), clientId, "projects.ALL"); // No I18N
    }
}
