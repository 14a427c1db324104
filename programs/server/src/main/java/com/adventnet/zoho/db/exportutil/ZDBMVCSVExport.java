package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.model.ZipParameters;

/**
 * The multiview CSV export: one .csv entry in a zip for each selected view (SELECTOBJID) that the
 * user may export, named after the view, with the criteria and drill-flow lines ahead of its rows.
 */
public class ZDBMVCSVExport {

	public static void exportMultiView(ZDBRequest req, HttpServletResponse response, OutputStream out) throws Exception {
		HashMap<Object, String> conf = ZDBExportServlet.getExportSettings(req);
		ZipOutputStream zos = new ZipOutputStream(out);
		Set<String> names = new HashSet<String>();
		for (Long viewId : getViewIds(req)) {
			zos.putNextEntry(new ZipEntry(getEntryName(viewId, req, names)));
			writeView(new BufferedWriter(new OutputStreamWriter(zos, StandardCharsets.UTF_8)), viewId, conf, req);
			zos.closeEntry();
		}
		zos.finish();
	}

	public static void exportMultiViewWithPassword(ZDBRequest req, HttpServletResponse response, OutputStream out) throws Exception {
		HashMap<Object, String> conf = ZDBExportServlet.getExportSettings(req);
		net.lingala.zip4j.io.ZipOutputStream zos = new net.lingala.zip4j.io.ZipOutputStream(out);
		Set<String> names = new HashSet<String>();
		for (Long viewId : getViewIds(req)) {
			ZipParameters settings = ZDBExportAPI.setZipParams(conf.get("EXPPASSWORD"));
			settings.setFileNameInZip(getEntryName(viewId, req, names));
			zos.putNextEntry(null, settings);
			writeView(new BufferedWriter(new OutputStreamWriter(zos, StandardCharsets.UTF_8)), viewId, conf, req);
			zos.closeEntry();
		}
		zos.finish();
	}

	/** The selected views that the user may export, in the order they were sent. */
	private static Set<Long> getViewIds(ZDBRequest req) throws Exception {
		Set<Long> viewIds = new java.util.LinkedHashSet<Long>();
		for (String objId : req.getRequiredParamValues("SELECTOBJID")) {
			Long viewId = Long.valueOf(objId);
			if (ZDBSecurityAPI.isOperationAllowed(viewId, req, "CANEXPORT")) { // No I18N
				viewIds.add(viewId);
			}
		}
		if (viewIds.isEmpty()) {
			throw new com.adventnet.zoho.db.common.ZDBException(ZDBExportErrorCodes.NO_VIEWS_FOR_MV_EXPORT, null, null);
		}
		return viewIds;
	}

	/** The view's name as a file name, numbered when another view of the zip has the same one. */
	private static String getEntryName(Long viewId, ZDBRequest req, Set<String> names) throws Exception {
		String name = ZDBExportUtil.getValidFileName(ZDBCacheAPI.getConfig(viewId, req).getDisplayName());
		String entry = name;
		for (int i = 1; !names.add(entry); i++) {
			entry = name + "_" + i;
		}
		return entry + ".csv";
	}

	/** The view's rows through the single-view CSV export; the writer is flushed, not closed, so the zip stays open. */
	private static void writeView(Writer writer, Long viewId, HashMap<Object, String> conf, ZDBRequest req) throws Exception {
		ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
		String whichView = ZDBExportUtil.viewTypeToExportTypeMap.get(ZDBExportUtil.viewTypeDetails[vc.getViewType()]);
		ZDBExportServlet.writeUFCritToWriter(writer, conf, req);
		ZDBExportServlet.writeDrillFlowToWriter(writer, conf, req);
		ZDBExportAPI.exportViewAsCSV(writer, ZDBExportUtil.getGridForSpecificViews(req, vc, null, whichView, "view", null, viewId, "CSV"), conf, req); // No I18N
		writer.flush();
	}
}
