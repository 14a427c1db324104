package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.qa.ZAImageChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

/**
 * Exports a view's grid as a spreadsheet (.xlsx for XLSEXPFORMAT 1, else .xls), streamed to the
 * response, mailed, or written where QA compares it.
 */
public class XLSExporter implements Exporter {

	String outFile = null;
	boolean isQA = false;
	ZDBRequest req = null;
	HttpServletResponse response = null;
	Long viewId;

	public XLSExporter(ZDBRequest req, HttpServletResponse response, boolean isQA, String outFile) {
		this.req = req;
		this.response = response;
		this.isQA = isQA;
		this.outFile = outFile;
		viewId = req.getLongParam("OBJID",-1L);
	}

	@Override
	public void handleExport() throws Exception {
		export(response.getOutputStream());
	}

	@Override
	public void handleEmail(String[] emailIds) throws Exception {
		File newFile = new File(ZDBExportUtil.getUniqueName(ZDBExportUtil.EXPORT_DIR+outFile+System.currentTimeMillis(),req)+getFileExtn());
		try (OutputStream out = new FileOutputStream(newFile)) {
			export(out);
		}
		ZDBExportServlet.sendMail(req, newFile, emailIds, outFile, getFileExtn());
	}

	@Override
	public void handleQA() throws Exception {
		String[] newFileDir = ZAImageChecker.createDirectoryForComparision(req);
		try (OutputStream out = new FileOutputStream(newFileDir[0]+"/"+outFile+getFileExtn())) {
			export(out);
		}
		ZAImageChecker.checkIfExpFilesMatches(viewId, outFile+getFileExtn(), req, response);
	}

	private String getFileExtn() {
		return req.getIntParam("XLSEXPFORMAT", 0) == 1 ? ".xlsx" : ".xls";
	}

	private void export(OutputStream out) throws Exception {
		HashMap<Object, String> conf = ZDBExportServlet.getExportSettings(req);
		ZDBXLSExport.exportViewAsXLS(ZDBExportUtil.getGrid(req, "XLS"), out, conf, req, viewId, response);
	}
}
