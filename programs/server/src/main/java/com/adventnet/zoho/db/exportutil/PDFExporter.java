package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.qa.ZAImageChecker;
import com.adventnet.zoho.za.AnalysisViewConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

/**
 * Exports as PDF: the selected views (multiview) one after another, a dashboard through the PDF
 * generator, a chart as its image, and any other view as its grid. The file is streamed to the
 * response, mailed, or written where QA compares it.
 */
public class PDFExporter implements Exporter {

	String outFile = null;
	boolean isMultiView;
	boolean isQA = false;
	ZDBRequest req = null;
	HttpServletResponse response = null;
	String whichView;

	public PDFExporter(ZDBRequest req, HttpServletResponse response, boolean isQA, String outFile) {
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
		File newFile = new File(ZDBExportUtil.getUniqueName(ZDBExportUtil.EXPORT_DIR+outFile+System.currentTimeMillis(),req)+".pdf");
		try (OutputStream out = new FileOutputStream(newFile)) {
			export(out);
		}
		ZDBExportServlet.sendMail(req, newFile, emailIds, outFile, ".pdf");
	}

	@Override
	public void handleQA() throws Exception {
		String[] newFileDir = ZAImageChecker.createDirectoryForComparision(req);
		try (OutputStream out = new FileOutputStream(newFileDir[0]+"/"+outFile+".pdf")) {
			export(out);
		}
		ZAImageChecker.checkIfExpFilesMatches(isMultiView ? req.getRequiredLongParam("SELECTOBJID") : req.getRequiredLongParam("OBJID"), outFile+".pdf", req, response);
	}

	private void export(OutputStream out) throws Exception {
		if(isMultiView) {
			ZDBPdfExport.exportMultiChart(req, ZDBPdfExport.getPDFExportSettings(req, whichView, outFile), response, out);
			return;
		}
		Long viewId = req.getRequiredLongParam("OBJID");
		ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
		String title = vc.getDisplayName();
		String desc = vc.getDesc() != null ? vc.getDesc().toString() : "";
		HashMap conf = ZDBPdfExport.getPDFExportSettings(req, whichView, title);
		if("DASHBOARD".equals(whichView)) {
			// The dashboard is laid out as the HTML export does it, then printed by the PDF generator.
			HashMap dashConf = ZDBHTMLExport.getExportSettings(req, false);
			dashConf.putAll(conf);
			dashConf.put("EXPFILENAME", outFile);
			dashConf.put("ZOOMFACTOR", req.getIntParam("ZOOMFACTOR", 100));
			DashboardViewConfig dvc = (DashboardViewConfig) vc;
			boolean fromNewDashboard = dvc.isNewDashboardEdited();
			boolean isFullWidthDashboard = fromNewDashboard && dvc.isFullWidthDashboard();
			ZDBPdfExport.exportDashboardThroughPDFGEN(req, outFile, out, viewId, dashConf, fromNewDashboard && !isFullWidthDashboard, isFullWidthDashboard);
		}
		else if("ANALYSIS".equals(whichView) && !"TABLE_CHART".equalsIgnoreCase((String)((AnalysisViewConfig) vc).getAnalysisDetails()[1])) {
			ZDBPdfExport.exportChartAsPDF(viewId, req, conf, title, desc, response, out);
		}
		else {
			ZDBPdfExport.exportViewAsPDF(ZDBExportUtil.getGrid(req, "PDF"), conf, title, desc, response, req, out);
		}
	}
}
