package com.adventnet.zoho.db.framework.server.exportutil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Makes PDF files from HTML.
 */
public interface PdfGenExport {

	public String getHTMLContent(File htmlFile)throws Exception;
	public void pdfgen(String content,HashMap<String, String> dataMaptoSend, DataOutputStream dos, InputStream ins, OutputStream out, boolean isPuppeteerEnabled) throws Exception;
	public void pdfgen(String content,HashMap<String, String> dataMaptoSend, DataOutputStream dos, InputStream ins, OutputStream out) throws Exception;
	public void setIsPayloadEncEnabled(boolean isPayloadEncEnabledVal);
}

