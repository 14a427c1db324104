/*
 * Builds the JSON payloads for the usage dashboard: top-N bar charts, used/unused pie charts,
 * consumption dials, database and node metrics, and license details. Chart endpoints take one of
 * two paths. fetchAndProcessData runs a named SQL query, lets an optional DataProcessor rewrite
 * the rows, then shapes them with getChartData. fetchConsumptionData reads a current count and an
 * allowed count and shapes them as a dial. Each public method catches its own exceptions; a failed
 * call becomes a 400 response with status "failure" and no result, except fetchLicenseDetails. The
 * only state is the inherited constant fields, so calls do not depend on each other's order.
 */
package com.adventnet.zoho.db.onpremise.usageMetrics;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.unuseditems.UnusedViewManager;
import com.adventnet.zoho.db.onpremise.distributedserver.common.node.ZAOPNode;
import com.adventnet.zoho.db.onpremise.distributedserver.common.node.ZAOPNodeAPI;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.analytics.store.ZAOrgPlanAPI;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.onprem.fw.controller.ControllerService;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.reports.integ.AdapterUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.openhft.chronicle.core.util.ThrowingSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsageMetricsImpl extends UsageMetricsConstants
{

    private static final Logger LOGGER = Logger.getLogger(UsageMetricsImpl.class.getName());

    /**
     * The query rows are expected as [workspace name, row count, owner id];
     * processTopWorkSpaceData turns them into [name_owner, row count] bars.
     */
    public Response fetchTopWorkspaces(long limit) {
        return fetchAndProcessData(bar, "Workspace", "Total Rows",
            this::processTopWorkSpaceData, "TopWorkSpaceByRowSize", new Object[][]{
                {"CREATEDSERVICE", ZDBMetaDataAPI.ZROP_SERVICE_ARRAY},
                {"EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList()}, {"LIMIT", limit}});
    }

    /**
     * Rows come back as [workspace count, owner id] and are flipped to [user name, count] so the
     * name lands on the ordinal x axis.
     */
    public Response fetchTopUsers(long limit) {
        return fetchAndProcessData(bar, "User Name", "Workspaces",
            this::fetchUserNameBasedOnZUID, "TopUsersByWorkspaceCount", new Object[][]{
                {"EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList()},
                {"CREATEDSERVICE", ZDBMetaDataAPI.ZROP_SERVICE_ARRAY},
                {"LIMIT", limit}});
    }

    public Response fetchUnUsedComponent(Object[] component) {
        String timeUnit = ZDBGeneralUtil.getPropFromConfiguration(
            "za.unused.item.threshold.timeunit", "DAYS");
        long threshold = Long.parseLong(
            ZDBGeneralUtil.getPropFromConfiguration("za.unused.item.threshold.time", "90"));
        // Views last accessed before this cutoff count as unused; with the defaults it is the
        // current time minus 90 days in milliseconds.
        long thresholdTime =
            System.currentTimeMillis() - UnusedViewManager.convertToMilliseconds(timeUnit,
                threshold);
        // Only the first result row is read: its column 0 becomes the "UnUsed" slice and column 1
        // the "Used" slice, so a row [12, 30] gives [["UnUsed",12],["Used",30]]. An empty result
        // makes data.get(0) throw, which fetchAndProcessData turns into a failure response.
        return fetchAndProcessData(pie, "Type", "Count", data -> IntStream.range(0, 2).mapToObj( // 0 for unused and 1 for used
            i -> new Object[]{i == 0? unused:used, data.get(0)[i]})
            .collect(Collectors.toList()), "GetUsedAndUnsedViewsCount", new Object[][]{
                {"LASTACCESSTIME", thresholdTime},
                {"EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList()},
                {"CREATEDSERVICE", ZDBMetaDataAPI.ZROP_SERVICE_ARRAY}, {"TYPE", component}});
    }

    public Response fetchNodeMetrics(ZDBRequest request) {
        String serverName = request.getParam("server");
        try {
            Map<ServerEntity, List<ZAOPNode>> serverVsNodes = new HashMap<>();
            // All nodes are loaded once, then matched to each server by comparing the node's
            // connection server id with the server id.
            Collection<ZAOPNode> zaopNodes = ZAOPNodeAPI.getInstance().getNodeManager().getAll();
            PCServerAPI.getINSTANCE().getServerManager().getAll().forEach(server -> serverVsNodes.put(server,
                zaopNodes.stream()
                    .filter(node -> node.getNodeConnDetails().getServerId().equals(server.getId()))
                    .collect(Collectors.toList())));
            List<String> serverNameList = new ArrayList<>();
            AtomicReference<UsageMultiAppMetrics> usageMultiAppMetrics = new AtomicReference<>();
            serverVsNodes.forEach((server, nodes) ->
            {
                // A server with no nodes is left out of SERVERNAMES and can never be selected.
                if (!nodes.isEmpty()) {
                    serverNameList.add(server.getServerName());
                    // Without a requested server name, the server with id 1 is shown
                    if((Objects.equals(serverName, server.getServerName())) || ((Objects.isNull(serverName)) && (server.getId().longValue() == 1L))){
                        // If more than one server matches, the last one in HashMap iteration order
                        // wins; SERVERNAMES order is not defined either.
                        usageMultiAppMetrics.set(new UsageMultiAppMetrics(server, nodes));
                    }
                }
            });
            JSONObject result = new JSONObject().put("SERVERNAMES", serverNameList);
            // When no server matches, for example an unknown name, only SERVERNAMES is returned
            // and METRICS is omitted.
            if (usageMultiAppMetrics.get() != null) {
                result.put("METRICS", usageMultiAppMetrics.get().getAsJSONObject());
            }
            return getSuccessResponse(result);
        } catch (Exception e) {
            // Any exception, including one raised while UsageMultiAppMetrics is built, ends in a
            // 400 with no result and no log entry.
            return getFailureResponse();
        }
    }

    public Response fetchPostgresMetrics()
    {
        try
        {
            String query= SQLQueryAPI.getSQLString("FetchPostgresDBMetrics");
            // The first row must hold at least five columns in the order of the keys below; a
            // shorter row throws ArrayIndexOutOfBoundsException, which is caught and becomes a
            // failure response.
            Object[] data= SQLQueryAPI.getFirstResultAsArray(query, AdapterUtil.getResourceMetaDataAdapter());
            JSONObject result = new JSONObject();
            String[] keys = {name, rows, connections, deadlocks, size};
            for(int i=0;i<keys.length;i++){
                result.put(keys[i],data[i]);
            }
            return getSuccessResponse(result);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error fetching data due to Exception - {0}", new Object[]{e});
            return getFailureResponse();
        }
    }

    public Response fetchUsersConsumption(ZDBRequest request)
    {
        // The allowed count is resolved for the org of the incoming request; both counts are
        // widened to long to fit the suppliers' type.
        return fetchConsumptionData(() -> (long) APIFactoryProvider.getZRGeneralUtil()
            .getActiveUserCount(),
            () -> (long) ZAOrgPlanAPI.getAllowedUserCount(request.getZSOID(), request));
    }

    public Response fetchViewersConsumption()
    {
        return fetchConsumptionData(ZROPUserMgmtHandler::getActiveRoUsersCount,
            ZROPLicenseUtil::getAllowedNoOfRoUsers);
    }

    public Response fetchConCurrentGuestConsumption()
    {
        return fetchConsumptionData(ZROPLicenseUtil::getUsedPublishSessionCount,
            ZROPLicenseUtil::getAllowedPublishCount);
    }

    public Response fetchLicenseDetails(ZDBRequest req)
    {
        // License entries are copied under their own names; values flagged as translation keys are
        // replaced by their text in the request's locale.
        ZROPLicense license = ZROPLicense.getInstance();
        JSONObject result = new JSONObject();
        I18NMap i18n = I18NAPI.get(req);
        for (ZROPLicense.ZROPLicDetailComp comp : license.getLicenseDetails().values())
        {
            result.put(comp.getName(),
                comp.isValueI18NKey() ? i18n.g(comp.getValue()) : comp.getValue());
        }
        Map<String, Integer> nodesCountMap = getMultiAppsNodeCount();
        // Node counts are added after the license entries, so a license entry with the same key
        // name would be overwritten.
        nodesCountMap.forEach(result::put);
        return getSuccessResponse(result);
    }

    /**
     * Counts enabled nodes by server type; any type other than the four checked is ignored. On an
     * exception it logs and returns the counts gathered up to that point, so the map is never null
     * and every key is present.
     */
    private Map<String, Integer> getMultiAppsNodeCount()
    {
        int appServers = 0, cstores = 0, databases = 0, redisNodes = 0;
        try
        {
            // 0 is the equality comparator
            Collection<ZAOPNode> allNodes = ZAOPNodeAPI.getInstance().getNodeManager()
                .getAll(() -> new Criteria(Column.getColumn("PCNode", "IS_ENABLED"),
                    true, 0));
            for (ZAOPNode node : allNodes)
            {
                // The cstore check comes first and each type is compared by reference, so a node
                // is counted under one key at most.
                if (node.getServerType() == ControllerService.SERVER_TYPE)
                {
                    cstores++;
                }
                else
                {
                    if (node.getServerType() == ServerType.APPSERVER)
                    {
                        appServers++;
                    }
                    else
                    {
                        if (node.getServerType() == ServerType.REDIS)
                        {
                            redisNodes++;
                        }
                        else
                        {
                            if (node.getServerType() == ServerType.DATABASE)
                            {
                                databases++;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,
                "Failed to fetch node count due to exception - {0}", new Object[]{e});
        }
        // Map.of gives an immutable map, which is fine here because callers only read it.
        return Map.of("APPSERVERS", appServers,
            "CSTORES", cstores, "DATABASES", databases, "REDIS",
            redisNodes);
    }

    /**
     * Calls the current-count supplier first, then the allowed-count supplier. Throwable is
     * caught, so even an Error from either supplier becomes a logged 400. Example: 8 current and
     * 20 allowed give a dial whose series is ["Users", 8], with maxRange 20 and Used 8.
     */
    private Response fetchConsumptionData(ThrowingSupplier<Long, Exception> currentCountSupplier,
                                          ThrowingSupplier<Long, Exception> allowedCountSupplier)
    {
        try
        {
            long currentCount = currentCountSupplier.get();
            long allowedCount = allowedCountSupplier.get();
            // The single [label, value] pair is the dial's whole series.
            JSONArray userData = new JSONArray(
                Arrays.asList((Serializable) users, currentCount));
            JSONObject data = getChartData(userData, dial, users, "Count");
            data.put(maxRange, allowedCount);
            data.put(used, currentCount);
            JSONObject result = new JSONObject().put(dataStr, data);
            return getSuccessResponse(result);
        }
        catch (Throwable e)
        {
            LOGGER.log(Level.SEVERE, "Failed to fetch the data due to exception - {0}",
                new Object[]{e});
            return getFailureResponse();
        }
    }

    public Response fetchActiveUserSessions()
    {
        try
        {
            ZROPIAMHandler zropIamHandler = ZROPIAMHandler.getInstance();
            Collection<User> iamUsers = zropIamHandler.getAllOrgUsers(ZROPUtil.getPartnerOrgId());
            // Atomic counters are used because the forEach lambda cannot change ordinary local
            // variables.
            AtomicLong activeLogins = new AtomicLong(0), totalUsers = new AtomicLong(0);
            iamUsers.forEach(iamuser ->
            {
                String email = iamuser.getPrimaryEmail();
                // Users with this one fixed primary email are counted neither in the total nor as
                // active.
                if (!email.equalsIgnoreCase("hidden+partner+admin@op.com"))
                {
                    totalUsers.incrementAndGet();
                    String zuid = iamuser.getZuid();
                    try
                    {
                        List<UserSession> userSessions = Util.USERAPI.getAllSessions(zuid);
                        // A user counts as active when they have at least one session; a null or
                        // empty list counts as inactive.
                        if (!Objects.isNull(userSessions) && !userSessions.isEmpty())
                        {
                            activeLogins.incrementAndGet();
                        }
                    }
                    catch (IAMException e)
                    {
                        LOGGER.log(Level.SEVERE, "Failed to fetch the Active Sessions for the user {0} due to exception - {1}", new Object[]{zuid, e});
                    }
                }
            });
            JSONArray userData = new JSONArray(
                Arrays.asList((Serializable) users, activeLogins.get()));
            JSONObject data = getChartData(userData, "dial", users, "Count");
            // The dial runs from zero to the number of counted users, so 3 active of 10 shows as 3
            // on a 10-point scale.
            data.put(maxRange, totalUsers.get());
            data.put(used, activeLogins.get());
            JSONObject result = new JSONObject().put(dataStr, data);
            return getSuccessResponse(result);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Failed to fetch the Active Sessions due to exception - {0}", new Object[]{e});
            return getFailureResponse();
        }
    }

    /**
     * Runs the named query with the given parameters, optionally rewrites the rows, and wraps the
     * chart under "data". A query failure, a processor exception or a ClassCastException all end
     * in one log line naming the query key and a 400.
     */
    private Response fetchAndProcessData(String chartType, String xAxis, String yAxis,
                                         DataProcessor dataProcessor, String queryKey, Object[][] queryParams)
    {
        try
        {
            String query=SQLQueryAPI.getSQLString(queryKey, queryParams);
            List<Object[]> data=SQLQueryAPI.getAsListOfArray(query, AdapterUtil.getResourceMetaDataAdapter());
            // A null processor passes the query rows through unchanged.
            if(!Objects.isNull(dataProcessor)){
                data=dataProcessor.process(data);
            }
            JSONObject result = new JSONObject().put(dataStr, getChartData(data,chartType,xAxis,yAxis));
            return getSuccessResponse(result);
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error fetching data for query: {0} due to Exception - {1}", new Object[]{queryKey, e});
            return getFailureResponse();
        }
    }

    /**
     * Process Data - replace Zuid with User Name.
     *
     * @param data List<Object[]>
     * @return List<Object[]>
     */
    private List<Object[]> processTopWorkSpaceData(List<Object[]> data)
    {
        List<Object[]> processedResult = new ArrayList<>();
        for (Object[] obj : data)
        {
            // Column 2 must be a Long; any other type throws ClassCastException, which
            // fetchAndProcessData reports as a failure. For example, ["Sales", 1200, 42] becomes
            // ["Sales_42", 1200] when no user name is found.
            Long zuid = (Long) obj[2];
            String username = getUserNameByZuid(zuid);
            processedResult.add(new Object[]{obj[0] + "_" + username, obj[1]});
        }
        return processedResult;
    }

    /**
     * Process Data - replace Zuid with User Name as the first column.
     *
     * @param data List<Object[]>
     * @return List<Object[]>
     */
    private List<Object[]> fetchUserNameBasedOnZUID(List<Object[]> data)
    {
        List<Object[]> processedResult = new ArrayList<>();
        for (Object[] obj : data)
        {
            // Column 1 holds the id and column 0 the count, so [5, 42] becomes [user name, 5].
            Long zuid = (Long) obj[1];
            String username = getUserNameByZuid(zuid);
            processedResult.add(new Object[]{username, obj[0]});
        }
        return processedResult;
    }

    /**
     * Fetch Username from Zuid.
     *
     * @param zuid Long
     * @return String
     */
    private String getUserNameByZuid(Long zuid)
    {
        String username = null;
        try
        {
            username = ZDBZIDUtil.getIamUser(zuid).getZohoID();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Failed to fetch username for the user - {0}", e);
        }
        // Falls back to the id as text when the lookup fails or gives a blank name, so the chart
        // label is never empty.
        return !Objects.isNull(username) && !username.trim().isEmpty() ? username :
            String.valueOf(zuid);
    }

    /**
     * ChartData object Constructor for response.
     *
     * @param data Object
     * @param chartType String
     * @param xAxis String
     * @param yAxis String
     * @return JSONObject
     */
    protected JSONObject getChartData(Object data, String chartType, String xAxis,
                                      String yAxis)
    {
        // The result has the form {seriesData:[{type, data}], chartType, columnData:[x column, y
        // column]}, where column 0 is the ordinal x axis and column 1 the numeric y axis.
        JSONObject seriesData = new JSONObject().put(type,chartType).put(dataStr,data);
        JSONArray seriesArray = new JSONArray().put(seriesData);
        JSONArray columnData = new JSONArray(
            Arrays.asList(constructColumn(0,xAxis,ordinal), constructColumn(1,yAxis,numeric)));
        return new JSONObject().put(series_data, seriesArray).put(chart_type, chartType)
            .put(column_data, columnData);
    }

    /**
     * Data Column object constructor.
     *
     * @param dataIndex int
     * @param columnName String
     * @param dataType String
     * @return JSONObject
     */
    private JSONObject constructColumn(int dataIndex, String columnName, String dataType)
    {
        return new JSONObject().put(data_index, dataIndex).put(column_name, columnName)
            .put(data_type, dataType);
    }

    private Response getSuccessResponse(Object obj)
    {
        // Successful calls answer 200 with {"status":"success","result":...}.
        return Response.status(Response.Status.OK).entity(getResponseTemplate(success, obj))
            .type(MediaType.APPLICATION_JSON).build();
    }

    private Response getFailureResponse()
    {
        // Failures answer 400 with only {"status":"failure"}, so callers get no error detail.
        return Response.status(Response.Status.BAD_REQUEST)
            .entity(getResponseTemplate(failure, null)).type(MediaType.APPLICATION_JSON)
            .build();
    }

    private String getResponseTemplate(String statusMsg, Object obj)
    {
        JSONObject response = new JSONObject().put(status, statusMsg);
        // A null payload leaves out the result key instead of writing a JSON null.
        if (obj != null)
        {
            response.put(result, obj);
        }
        return response.toString();
    }
}
