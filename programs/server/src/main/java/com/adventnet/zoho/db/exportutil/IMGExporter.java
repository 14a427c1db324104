package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.qa.ZAImageChecker;
import com.adventnet.zoho.za.util.MashupImageServlet;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;

/**
 * Exports as images (EXPORTAS png or jpg), each drawn by the view's custom exporter as the chart image servlet draws it: a zip
 * holding the image of the view (OBJID, as OUTFILE), or of each selected view (multiview, under its name), with the password
 * when SETPASSWORD is set. The zip is streamed to the response, mailed, or written where QA compares it.
 */
public class IMGExporter implements Exporter {

	String outFile = null;
	boolean isMultiView;
	ZDBRequest req = null;
	HttpServletResponse response = null;
	String imageType;

	public IMGExporter(ZDBRequest req, HttpServletResponse response, boolean isQA, String outFile) {
		this.req = req;
		this.response = response;
		this.outFile = outFile;
		this.imageType = "jpg".equals(req.getParam("EXPORTAS", "png")) ? "jpg" : "png";
		isMultiView = req.getParam("MULTIVIEW","false").equals("true");
	}

	@Override
	public void handleExport() throws Exception {
		export(response.getOutputStream());
	}

	@Override
	public void handleEmail(String[] emailIds) throws Exception {
		File newFile = new File(ZDBExportUtil.getUniqueName(ZDBExportUtil.EXPORT_DIR+outFile+System.currentTimeMillis(),req)+".zip");
		try (OutputStream out = new FileOutputStream(newFile)) {
			export(out);
		}
		ZDBExportServlet.sendMail(req, newFile, emailIds, outFile, ".zip");
	}

	@Override
	public void handleQA() throws Exception {
		String[] newFileDir = ZAImageChecker.createDirectoryForComparision(req);
		try (OutputStream out = new FileOutputStream(newFileDir[0]+"/"+outFile+".zip")) {
			export(out);
		}
		ZAImageChecker.checkIfExpFilesMatches(isMultiView ? req.getRequiredLongParam("SELECTOBJID") : req.getRequiredLongParam("OBJID"), outFile+".zip", req, response);
	}

	private void export(OutputStream out) throws Exception {
		String password = req.getBooleanParam("SETPASSWORD", false) ? req.getParam("EXPPASSWORD") : null;
		String[] views = isMultiView ? req.getRequiredParamValues("SELECTOBJID") : new String[]{req.getRequiredParam("OBJID")};
		ZipOutputStream zos = new ZipOutputStream(out);
		for (String view : views) {
			// Each view is drawn as the chart image servlet draws the view that OBJID names.
			req.paramMap.put("OBJID", view);
			ZipParameters settings = password != null ? ZDBExportAPI.setZipParams(password) : new ZipParameters();
			settings.setSourceExternalStream(true);
			settings.setFileNameInZip((isMultiView ? ZDBExportUtil.getValidFileName(ZDBCacheAPI.getConfig(Long.valueOf(view), req).getDisplayName()) : outFile) + "." + imageType);
			zos.putNextEntry(null, settings);
			ImageIO.write((BufferedImage) MashupImageServlet.getImage(req, MashupImageServlet.getRequestParams(req)), "jpg".equals(imageType) ? "jpeg" : "png", zos);
			zos.closeEntry();
		}
		zos.finish();
	}
}
