/*
 * Serves the PDF export hook by handing the data map and output stream to GeneratePDF. Neither
 * pdfgen overload reads the content string, DataOutputStream or InputStream.
 */
package com.adventnet.zoho.db.onpremise.server.exportutil;

import com.adventnet.zoho.db.framework.server.exportutil.PdfGenExport;
import com.adventnet.zoho.db.util.ZDBFileUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class PdfGenExportOP implements PdfGenExport {

    public String getHTMLContent(File htmlFile)throws Exception {

        // Reads the whole file, found by its absolute path, into one string.
        String content  = ZDBFileUtil.getFileAsString(htmlFile.getAbsolutePath());

        return content;

    }

    /**
     * Does the same work as the five-argument overload, because isPuppeteerEnabled does not change
     * the path taken.
     */
    public void pdfgen(String content,HashMap<String, String> dataMaptoSend, DataOutputStream dos, InputStream ins, OutputStream out, boolean isPuppeteerEnabled) throws Exception
    {
        GeneratePDF gpdf       = new GeneratePDF();
        gpdf.genPdf(dataMaptoSend,out);

    }

    public void pdfgen(String content,HashMap<String, String> dataMaptoSend, DataOutputStream dos, InputStream ins, OutputStream out) throws Exception
    {
        GeneratePDF gpdf       = new GeneratePDF();
        gpdf.genPdf(dataMaptoSend,out);

    }

    /**
     * Accepts the flag but keeps no state.
     */
    @Override
    public void setIsPayloadEncEnabled(boolean isPayloadEncEnabledVal) {
    }

}
