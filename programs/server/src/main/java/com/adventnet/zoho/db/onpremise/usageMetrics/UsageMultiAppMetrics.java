/*
 * Gathers usage metrics for one server and the nodes it hosts, and returns them either as
 * dashboard chart JSON or as a flat string map. Each constructor stores its inputs and then runs
 * initMetrics. initMetrics gives each node a component label and picks one node as the source of
 * metrics and install path: the app server first, then the controller, then the AutoML node. If
 * that source has recent metrics, loadData turns them into GB strings, a clamped CPU percentage
 * and an uptime in days. The getters replace null fields with empty values, so getAsJSONObject and
 * getPerfMetrics still work when no metrics were found.
 */
package com.adventnet.zoho.db.onpremise.usageMetrics;

import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.adventnet.zoho.db.onpremise.distributedserver.common.node.ZAOPNode;
import com.adventnet.zoho.db.onpremise.distributedserver.util.PCCommonUtils;
import com.adventnet.zoho.db.onpremise.microservices.MicroServiceFactory;
import com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.AutoMLApi;
import com.zoho.onprem.fw.controller.ControllerService;
import com.zoho.onprem.fw.controller.metrics.ControllerMetricsService;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.general.metrics.DefaultAppMetric;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.core.components.multiapp.metrics.AppMetricsService;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON key names used below, such as upTime, size, used and free, are instance fields
 * inherited from UsageMetricsConstants.
 */
public class UsageMultiAppMetrics extends UsageMetricsConstants {

    private static final Logger LOGGER = Logger.getLogger(UsageMultiAppMetrics.class.getName());

    private String hostname;
    private List<String> components;
    private String installation_path;
    /**
     * Memory fields describe the application's allocated memory and RAM fields describe the whole
     * system; all stay null until loadData fills them.
     */
    private String used_memory, free_memory, total_memory;
    private String total_ram, free_ram, used_ram;
    private String diskSpace_total, diskSpace_available, diskSpace_used;
    private int cpuUsage;
    private String uptime;
	private ServerEntity serverEntity;
	private List<ZAOPNode> zaopNodes;
	/**
	 * Set only when primary tracking is on, and only for a controller node that is not the primary
	 * one; with several such nodes the last one processed overwrites the earlier ones.
	 */
	private Collection<Long> cstoreConfiguredWorkspaceIds;
	private Long primaryAppNodeId;
	private Long primaryControllerNodeId;

	/**
	 * Keeps instances from being created without a server entity and node list, which initMetrics
	 * dereferences.
	 */
	private UsageMultiAppMetrics() { }

	private boolean isPrimaryAppServer = false;
	/**
	 * Only the four-argument constructor sets this, so with the two-argument form the guards in
	 * initMetrics short-circuit before touching the null primary ids.
	 */
	private boolean isMETrackReq = false;
    private boolean metricsAvailable = false;
    /**
     * Stays null when neither an app server nor a controller node exists, which is why initMetrics
     * checks for null before calling ifPresent.
     */
    Optional<DefaultAppMetric> serverMetrics;
    private UsageMetricsImpl usageMetrics = new UsageMetricsImpl();
	
    public UsageMultiAppMetrics(ServerEntity serverEntity, List<ZAOPNode> zaopNodes) {
		this.serverEntity = serverEntity;
		this.zaopNodes = zaopNodes;
		initMetrics();
    }

	/**
	 * Both primary ids must be non-null whenever matching node types are present, because
	 * initMetrics calls equals on them.
	 */
	public UsageMultiAppMetrics(ServerEntity serverEntity, List<ZAOPNode> zaopNodes, Long primaryAppNodeId, Long primaryControllerNodeId) {
		this.serverEntity = serverEntity;
		this.zaopNodes = zaopNodes;
		this.primaryAppNodeId = primaryAppNodeId;
		this.primaryControllerNodeId = primaryControllerNodeId;
		isMETrackReq = true;
		initMetrics();
	}

    private void initMetrics() {
    	hostname = serverEntity.getServerName();
    	components = new ArrayList<>();
		zaopNodes.forEach(node -> {
			if (node.getServerType() == ControllerService.SERVER_TYPE) {
				components.add("CStore");
				// Workspace ids are collected only for secondary controller nodes; the primary
				// controller is skipped.
				if (isMETrackReq && !primaryControllerNodeId.equals(node.getId())) {
					try {
						cstoreConfiguredWorkspaceIds = ZAOPColumnarService.getInstance().getColDBNamespaceSettings().getAssociatedNamespaceIdsByNodeId(node.getId());
					} catch (Exception e1) {
						// On failure the field keeps its earlier value, which may be null; the
						// getter then returns an empty list.
						LOGGER.log(Level.SEVERE, "Failed to fetch CStore configured workspace Ids due to Exception - {0}", e1);
					}
				}
			}
			else if (node.getServerType() == ServerType.APPSERVER) {
				components.add("App Server");
				if (isMETrackReq && primaryAppNodeId.equals(node.getId())) {
					isPrimaryAppServer = true;
				}
			}
			else if (node.getServerType() == ServerType.REDIS) {
				components.add("Redis");
			}
			else if (node.getServerType() == ServerType.DATABASE) {
				components.add("Database");
			}
			else if (node.getServerType() == AutoMLApi.SERVER_TYPE) {
				components.add("AutoML");
			}
		});
		// Only the first node of each type is considered as a metrics source; later nodes of the
		// same type only add component labels.
		Optional<ZAOPNode> appServerNode = zaopNodes.stream().filter(node -> node.getServerType().equals(ServerType.APPSERVER)).findFirst();
		Optional<ZAOPNode> controllerNode = zaopNodes.stream().filter(node -> node.getServerType().equals(ControllerService.SERVER_TYPE)).findFirst();
		Optional<ZAOPNode> dsmlNode = zaopNodes.stream().filter(node -> node.getServerType().equals(AutoMLApi.SERVER_TYPE)).findFirst();

		if (appServerNode.isPresent()) {
			// flatMap yields an empty Optional when the service has no recent metrics for the
			// node, so loadData is skipped and metricsAvailable stays false.
			serverMetrics = appServerNode.flatMap(node -> AppMetricsService.INSTANCE().getRecentMetrics(node.getId()));
			try {
				installation_path = ((PCAppNode)PCAppNodeService.INSTANCE().getNodeConfigManager().getOrThrow(appServerNode.get().getId())).getPcAppNodeDetails().getInstallPath();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Failed to get installation path from app server due to Exception - {0}", e);
			}
		}
		else if (controllerNode.isPresent()) {
			serverMetrics = controllerNode.flatMap(node -> ControllerMetricsService.INSTANCE().getRecentMetrics(node.getId()));
			try {
				installation_path = ZAOPColumnarService.getInstance().getControllerSettings().getControllerNode(controllerNode.get().getId()).getControllerNodeDetails().getBuildPath();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Failed to get installation path from controller due to Exception - {0}", e);
			}
		}
		else if (dsmlNode.isPresent()) {
			try {
				installation_path = MicroServiceFactory.getMicroService("dsml").getAdapter().getInstalledPath();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Failed to get installation path from DSML node due to Exception - {0}", e);
			}
		}
		if(Objects.nonNull(serverMetrics)) {
			serverMetrics.ifPresent(this::loadData);
		}
    }

	private void loadData(DefaultAppMetric appMetric){
	
		Long allocatedAppMemory = appMetric.getAllocatedAppMemory();
		// Free app memory is allocated minus used; for example, 8 GB allocated and 3 GB used gives
		// 5 GB free, stored in bytes before conversion.
		long appAvailableMemory = allocatedAppMemory - appMetric.getUsedAppMemory();
		total_memory = PCCommonUtils.convertBytesToGB(allocatedAppMemory);
		used_memory = PCCommonUtils.convertBytesToGB(appMetric.getUsedAppMemory());
        free_memory = PCCommonUtils.convertBytesToGB(appAvailableMemory);
        total_ram = PCCommonUtils.convertBytesToGB(appMetric.getSystemTotalMemory());
        free_ram = PCCommonUtils.convertBytesToGB(appMetric.getSystemAvailableMemory());
        used_ram = PCCommonUtils.convertBytesToGB(appMetric.getSystemTotalMemory() - appMetric.getSystemAvailableMemory());
        diskSpace_total = PCCommonUtils.convertBytesToGB(appMetric.getDiskTotalSpace());
		diskSpace_available = PCCommonUtils.convertBytesToGB(appMetric.getDiskAvailableSpace());
        diskSpace_used = PCCommonUtils.convertBytesToGB(appMetric.getDiskTotalSpace() - appMetric.getDiskAvailableSpace());
		// A negative CPU reading, such as -1, is reported as 0.
		cpuUsage = (appMetric.getCpuUsage().intValue() < 0 ? 0 : appMetric.getCpuUsage().intValue());	
		uptime = formatUpTime(appMetric.getUptime());
        // Set only after every field above has been filled, so the chart code in getAsJSONObject
        // never runs on partial data.
        metricsAvailable = true;
	}

    /**
     * The argument is a start time in epoch milliseconds. Elapsed time is cut down to whole hours
     * before it is divided by 24. For example, 36.7 hours becomes 36 hours, then 1.5, then "1.5
     * days".
     */
    private String formatUpTime(Long startTime) {
        double upTimeDays = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - startTime) / 24.0;
        return String.format("%.1f days", upTimeDays);
	}

	public String getHostname() {
		return Objects.isNull(hostname) ? "" : hostname;
	}

	public List<String> getComponents() {
		return Objects.isNull(components) ? new ArrayList<>() : components;
	}

	public String getInstallation_path() {
		return Objects.isNull(installation_path) ? "" : installation_path;
	}

	public String getUsed_memory() {
		return Objects.isNull(used_memory) ? "" : used_memory;
	}

	public String getFree_memory() {
		return Objects.isNull(free_memory) ? "" : free_memory;
	}

	public String getTotal_memory() {
		return Objects.isNull(total_memory) ? "" : total_memory;
	}

	public String getTotal_ram() {
		return Objects.isNull(total_ram) ? "" : total_ram;
	}

	public String getUsed_ram() {
		return Objects.isNull(used_ram) ? "" : used_ram;
	}

	public String getDiskSpace_total() {
		return Objects.isNull(diskSpace_total) ? "" : diskSpace_total;
	}

	/**
	 * Defaults to 0 when no metrics were loaded.
	 */
	public int getCpuUsage() {
		return cpuUsage;
	}

	public String getUptime() {
		return Objects.isNull(uptime) ? "" : uptime;
	}
	public String getFree_ram() {
		return Objects.isNull(free_ram) ? "" : free_ram;
	}

	public String getDiskSpace_available() {
		return Objects.isNull(diskSpace_available) ? "" : diskSpace_available;
	}

	public String getDiskSpace_used() {
		return Objects.isNull(diskSpace_used) ? "" : diskSpace_used;
	}

	/**
	 * When no ids were fetched, each call returns a new empty list.
	 */
	public Collection<Long> getCstoreConfiguredWorkspaceIds() {
		return Objects.isNull(cstoreConfiguredWorkspaceIds) ? new ArrayList<>() : cstoreConfiguredWorkspaceIds;
	}

	/**
	 * For example, ids 12 and 40 give "12,40"; an empty collection gives "".
	 */
	public String getCstoreConfiguredWorkspaceIdsAsString() {
		return getCstoreConfiguredWorkspaceIds().stream().map(String::valueOf).collect(Collectors.joining(","));
	}

	/**
	 * Builds a dial chart whose data pairs the size key with the used value and whose range tops
	 * out at total. this.used and this.free are the inherited key names, because the parameters
	 * with the same names shadow them.
	 */
	public JSONObject constructDailChartRes(Object used, Object free, Object total){
    	JSONArray array=new JSONArray(Arrays.asList(size,used));
    	JSONObject data = usageMetrics.getChartData(array,dial,"RAM","Size");
    	data.put(maxRange, total);
    	data.put(this.used, used);
    	data.put(this.free, free);
    	return data;
	}

    /**
     * The uptime, hostname, components, install path and availability keys are always present; the
     * chart sections are added only when metrics loaded.
     */
    public JSONObject getAsJSONObject() {
		JSONObject result = new JSONObject()
			.put(upTime, getUptime())
			.put(hostName, getHostname())
			.put(component_type, getComponents())
			.put(installationPath, getInstallation_path())
			.put(isMetricsAvailable, metricsAvailable);
    	if (metricsAvailable) {
			// The CPU dial uses the percentage directly; for example, 35 gives used 35, free 65
			// and a maximum of 100.
			result
			.put("RAM_DATA", constructDailChartRes(getUsed_ram(), getFree_ram(), getTotal_ram()))
			.put("DISK_DATA", constructDailChartRes(getDiskSpace_used(), getDiskSpace_available(), getDiskSpace_total()))
			.put("CPU_DATA", constructDailChartRes(getCpuUsage(), 100 - getCpuUsage(), 100));

			// The used GB string is parsed back into a number to serve as the first bar series.
			JSONArray used = new JSONArray(Arrays.asList(new Serializable[]{size, Double.valueOf(getUsed_memory())}));
			JSONObject memory_data = usageMetrics.getChartData(used,bar,"Type","Size");
			JSONArray free = new JSONArray(Arrays.asList(new Serializable[]{size, Double.valueOf(getFree_memory())}));
			// Free memory is added as a second bar series to the seriesData array of the chart
			// built above, so the bar chart shows used and free memory side by side.
			JSONObject seriesData=new JSONObject().put(type, "bar").put(dataStr,free);
			memory_data.getJSONArray(series_data).put(seriesData);
			memory_data.put(this.used,getUsed_memory()).put(this.free, getFree_memory());
			result.put("MEMORY_DATA", memory_data);
		}
		return result;
		
    }

	/**
	 * Returns a flat map for usage tracking, with Server_ID built from the customer id and server
	 * id, for example "C1_42". Any exception is logged, and the entries added before it are still
	 * returned.
	 */
	public Map<String, String> getPerfMetrics(String customerID){
		Map<String, String> appWisePerfMetrics = new HashMap<>();
		try {
			appWisePerfMetrics.put("Server_ID", customerID + "_" + serverEntity.getId());
			appWisePerfMetrics.put("Enabled", String.valueOf(serverEntity.isEnabled()));
			// Stays false unless primary tracking is on and this server hosts the primary app
			// node.
			appWisePerfMetrics.put("Primary", String.valueOf(isPrimaryAppServer));
			appWisePerfMetrics.put("OS_Type", serverEntity.getOsType().toString());
	        appWisePerfMetrics.put("Uptime", getUptime());
	        // Components are joined with commas, for example "App Server,Redis".
	        appWisePerfMetrics.put("Hosted_Components", String.join(",", getComponents()));
	        appWisePerfMetrics.put("Total_Memory_GB", getTotal_memory());
	        appWisePerfMetrics.put("Used_Memory_GB", getUsed_memory());
	        appWisePerfMetrics.put("Free_Memory_GB", getFree_memory());
	        appWisePerfMetrics.put("Total_RAM_GB", getTotal_ram());
	        appWisePerfMetrics.put("Used_RAM_GB", getUsed_ram());
	        appWisePerfMetrics.put("Free_RAM_GB", getFree_ram());
	        appWisePerfMetrics.put("Disk_Total_GB", getDiskSpace_total());
	        appWisePerfMetrics.put("Disk_Used_GB", getDiskSpace_used());
	        appWisePerfMetrics.put("Disk_Available_GB", getDiskSpace_available());	
	        appWisePerfMetrics.put("CPU_Usage_Percentage", String.valueOf(getCpuUsage()));
	        appWisePerfMetrics.put("CStore_Configured_Workspace_IDs", getCstoreConfiguredWorkspaceIdsAsString());
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to fetch AppWisePerfMetrics data due to exception - {0}", e);	
		}
        return appWisePerfMetrics;
	}
}
