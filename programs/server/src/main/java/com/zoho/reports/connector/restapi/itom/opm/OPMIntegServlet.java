/*
 * Answers each POST from the OPM setup screens with a JSON object holding a status and a message.
 * The action parameter selects one of three flows. opminit validates the API key and build, then
 * registers the service and creates the connector inside a new transaction. SAVE_EDIT_OPMSETTINGS
 * validates and saves the settings, then reports the resulting schedule. reachhost checks for a
 * duplicate connection and then whether the host and port answer. Any other action gets an empty
 * JSON object, and GET requests are only logged.
 */
package com.zoho.reports.connector.restapi.itom.opm;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.google.gson.JsonObject;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorAddOn;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.restapi.itom.common.ITOMIntegUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OPMIntegServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(OPMIntegServlet.class.getName());

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.info("doGet Called, do nothing");
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String action = request.getParameter("action");
		LOGGER.info("Called doPost with action: "+action);
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		HashMap<String, Object> hm = new HashMap<>();
		response.setContentType("text/json");
		JsonObject jsonResp = new JsonObject();

		if(action.equals("opminit")) {
			try {
				OPMIntegUtil.checkIfUsercanAddOPMConnector(req,true);
				JsonObject jsonObject = OPMIntegUtil.checkOPMKeyandBuild(req);

				// A non-success status from the key and build check is sent back unchanged, and
				// nothing is written.
				if(jsonObject.get("status").getAsString().equals("success")) {

					// The callback runs in a new transaction and fills hm, which is passed to it
					// as callBackData.
					ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction(){
						@Override
						public boolean executeCode(Object callBackData) throws Exception {
							ConnectorAddOn connAddOn = new ConnectorAddOn(req.getZUID(),req, ConnectorService.OPM.getService());
							connAddOn.addService();
							OPMConnector opmConnector = new OPMConnector();
							((HashMap<String, Object>)callBackData).putAll(opmConnector.setupProcess(req));
							return true;
						}
					};
					ZDBPackageAccessUtil.invokeInNewTransaction(iit, hm);

					// An empty hm means setupProcess returned no entries, and this is reported as
					// an unknown failure. Otherwise each entry is added as a string property, so a
					// value of 12 becomes "12".
					if(!hm.isEmpty()) {
						jsonResp.addProperty("message",req.g("zrpt.opm.database.created.successfully"));
						jsonResp.addProperty("note",req.g("zrpt.integ.initial.sync.in.progress"));
						jsonResp.addProperty("status","success");

						for(String key : hm.keySet()) {
							jsonResp.addProperty(key,String.valueOf(hm.get(key)));
						}
					} else {
						jsonResp.addProperty("message", req.g("zrpt.opm.database.create.failure.unknown"));
						jsonResp.addProperty("status", "error");
					}

				} else {
					jsonResp = jsonObject;
				}
			} catch (Exception e) {
				// The exception is mapped to an i18n key by OPMIntegUtil, with the
				// creation-failure key given as the default, and req.g translates the result.
				jsonResp.addProperty("message", req.g(OPMIntegUtil.getMessageForException(e,"zrpt.opm.database.create.failure.unknown")));
				jsonResp.addProperty("status","error");
				e.printStackTrace();
			}
		} else if(action.equals("SAVE_EDIT_OPMSETTINGS")) {
			try {
				JsonObject jsonObject = OPMIntegUtil.checkOPMKeyandBuild(req);
				if(jsonObject.get("status").getAsString().equals("success")) {
					OPMIntegUtil.saveOPMConnectorSettings(req);

					// The connector is loaded by CONNDBINFOID after the save, so the reply shows
					// the stored settings.
					Connector connector = new OPMConnector(req.getRequiredLongParam(("CONNDBINFOID")), req);
					String nextSchTime = connector.getNextSchTime(req);
					Object[] scheduleType = connector.getConnSchDetails();

					String schTimeZone = connector.getSchTimeZone(req);
					// A null time zone falls back to GMT. With no schedule details, the localized
					// not_sch text is used in place of a scheduler name.
					schTimeZone = schTimeZone != null ? schTimeZone : "GMT";

					String schType = scheduleType != null ? ZDBImportSchedule.getSchedulerName(scheduleType, req, ConnectorUtil.getDisplayTimeZone(schTimeZone)) : I18NAPI.getValForRequest(req,"zrpt.common.pricing.backup.js.not_sch");

					jsonResp.addProperty("message", req.g("zrop.opm.settings.save.success"));
					jsonResp.addProperty("status", "success");
					jsonResp.addProperty("nextschtime",nextSchTime);
					jsonResp.addProperty("schtype",schType);
					jsonResp.addProperty("storedconnname",connector.getClientName());
				}
				else {
					jsonResp = jsonObject;
				}
			} catch(Exception e) {
				e.printStackTrace();
				jsonResp.addProperty("message",req.g(OPMIntegUtil.getMessageForException(e,"zrop.opm.settings.save.failed")));
				jsonResp.addProperty("status", "error");
			}
		} else if(action.equals("reachhost")) {
			String host = req.getParameter("host");
			String protocol = req.getParameter("protocol");
			String portStr = req.getParameter("port");
			// A blank port takes its default from the protocol: "https:" gives 443 and "http:"
			// gives 80. Any other protocol leaves the port blank, and parsing it below fails.
			if(portStr.trim().isEmpty()) {
				if(protocol.equals("https:")) {
					portStr = "443";
				} else if (protocol.equals("http:")) {
					portStr = "80";
				}
			}
			int port;
			try {
				port = Integer.parseInt(portStr);
			} catch (NumberFormatException e) {
				jsonResp.addProperty("message", req.g("zrop.opm.host.not.reachable"));
				jsonResp.addProperty("status", "error");
				// This reply is written here because the return skips the final print.
				response.getWriter().print(jsonResp.toString());
				return;
			}
			// The timeout comes from the global setting opm.hostcheck.timeout and is 5000 when
			// unset; a non-numeric setting throws NumberFormatException.
			int timeout = Integer.parseInt(ZDBGlobalSettings.get("opm.hostcheck.timeout", "5000"));
			boolean isConnAlreadyExists = false;
			// Uses portStr after defaulting, so a blank port with "https:" gives host:443 as the
			// name for the duplicate check.
			String clientName = host+":"+portStr;
			try{
				Long zuid = req.getZUID();
				isConnAlreadyExists = ITOMIntegUtil.checkIfConnectionAlreadyExists(clientName, zuid);
				if(isConnAlreadyExists) {
					jsonResp.addProperty("message", req.g("zrop.integ.connection.already.exists"));
					jsonResp.addProperty("status","error");
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			if(!isConnAlreadyExists) {
				if(ITOMIntegUtil.isHostPortReachable(host, port, timeout)) {
					try {
						jsonResp.addProperty("message", req.g("zrop.opm.host.reachable", ZDBDomainAPI.getProductName(req)));
					} catch (Exception e) {
						e.printStackTrace();
					}
					jsonResp.addProperty("status", "success");
				} else {
					jsonResp.addProperty("message", req.g("zrop.opm.host.not.reachable"));
					jsonResp.addProperty("status", "error");
				}
			}
		}

		response.getWriter().print(jsonResp.toString());
	}

}
