package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.qa.ZAImageChecker;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Exports as HTML: the selected views (multiview) and a dashboard as a zipped folder, a chart with
 * its images (WHATTO chart), any other view as one page. The output is streamed to the response,
 * mailed, or written where QA compares it.
 */
public class HTMLExporter implements Exporter {

	String outFile = null;
	boolean isMultiView;
	boolean isQA = false;
	ZDBRequest req = null;
	HttpServletResponse response = null;
	String whichView;

	public HTMLExporter(ZDBRequest req, HttpServletResponse response, boolean isQA, String outFile) {
		this.req = req;
		this.response = response;
		this.isQA = isQA;
		this.outFile = outFile;
		this.whichView = req.getParameter("WHICHVIEW");
		isMultiView = req.getParam("MULTIVIEW","false").equals("true");
	}

	@Override
	public void handleExport() throws Exception {
		export(response.getOutputStream());
	}

	@Override
	public void handleEmail(String[] emailIds) throws Exception {
		String fileExtn = isZipped() ? ".zip" : ".html";
		File newFile = new File(ZDBExportUtil.getUniqueName(ZDBExportUtil.EXPORT_DIR+outFile+System.currentTimeMillis(),req)+fileExtn);
		try (OutputStream out = new FileOutputStream(newFile)) {
			export(out);
		}
		ZDBExportServlet.sendMail(req, newFile, emailIds, outFile, fileExtn);
	}

	@Override
	public void handleQA() throws Exception {
		String fileName = outFile + (isZipped() ? ".zip" : ".html");
		String[] newFileDir = ZAImageChecker.createDirectoryForComparision(req);
		try (OutputStream out = new FileOutputStream(newFileDir[0]+"/"+fileName)) {
			export(out);
		}
		ZAImageChecker.checkIfExpFilesMatches(isMultiView ? req.getRequiredLongParam("SELECTOBJID") : req.getRequiredLongParam("OBJID"), fileName, req, response);
	}

	/** Several views, a dashboard, a chart and a password-protected export come as a zip. */
	private boolean isZipped() {
		return isMultiView || "DASHBOARD".equals(whichView) || "chart".equals(req.getParameter("WHATTO")) || req.getBooleanParam("SETPASSWORD", false);
	}

	private void export(OutputStream out) throws Exception {
		req.setAttribute("EXPFILENAME", outFile);
		HashMap conf = ZDBHTMLExport.getExportSettings(req, false);
		if(isMultiView) {
			List<Long> viewList = new ArrayList<Long>();
			for(String objId : req.getRequiredParamValues("SELECTOBJID")) {
				viewList.add(Long.valueOf(objId));
			}
			String folderName = ZDBExportUtil.getUniqueName("exp_" + ZDBSecurityAPI.getZUID() + "_" + System.currentTimeMillis(), req);
			File htmlFile = ZDBFileUtil.createNewFile(ZDBExportUtil.EXPORT_DIR + "/" + folderName + "/", outFile + ".html");
			ZDBHTMLExport.exportMultipleViewsASHTML(req, out, conf, htmlFile, folderName, viewList, response);
		}
		else if("DASHBOARD".equals(whichView)) {
			ZDBHTMLExport.exportDashboard(req, out, req.getRequiredLongParam("OBJID"), conf, isQA);
		}
		else if("chart".equals(conf.get("WHATTO"))) {
			ZDBHTMLExport.exportChartAsHTML(req, out, conf);
		}
		else {
			Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
			// the view's name and description head it, as in the report API's export
			ViewConfig vc = ZDBCacheAPI.getConfig(req.getRequiredLongParam("OBJID"), req);
			req.setAttribute("TITLE", vc.getDisplayName());
			req.setAttribute("DESCRIPTION", vc.viewDet[10]);
			ZDBHTMLExport.exportViewAsHTML(writer, req, ZDBExportUtil.getGrid(req, "HTML"), conf, isQA);
			writer.flush();
		}
	}
}
