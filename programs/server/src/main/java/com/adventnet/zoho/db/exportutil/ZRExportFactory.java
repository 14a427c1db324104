package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.common.ZDBRequest;

import javax.servlet.http.HttpServletResponse;

/** The exporter of an export type (EXPORTTYPE). */
public class ZRExportFactory {

	public static Exporter getExporter(String exportType, ZDBRequest req, HttpServletResponse response, boolean isQA, String outFile) throws Exception {
		if ("CSV".equals(exportType)) { // No I18N
			return new CSVExporter(req, response, isQA, outFile);
		}
		if ("PDF".equals(exportType)) { // No I18N
			return new PDFExporter(req, response, isQA, outFile);
		}
		if ("HTML".equals(exportType)) { // No I18N
			return new HTMLExporter(req, response, isQA, outFile);
		}
		if ("XLS".equals(exportType)) { // No I18N
			return new XLSExporter(req, response, isQA, outFile);
		}
		if ("IMG".equals(exportType)) { // No I18N
			return new IMGExporter(req, response, isQA, outFile);
		}
		throw new IllegalArgumentException("No exporter for the export type " + exportType); // No I18N
	}
}
