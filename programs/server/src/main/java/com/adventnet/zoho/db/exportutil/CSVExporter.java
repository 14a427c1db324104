/*
 * Produces CSV exports of a view in three ways, driven by request flags read once in the
 * constructor. It can stream the export to the HTTP response, write it to timestamped files under
 * the export directory and mail them, or write it for QA comparison. Single views go through
 * invokeSingleViewExport or, when SETPASSWORD is set, through a password-protected zip; multi-view
 * exports always go through invokeMultiViewExport as a zip stream. Each invoke method closes the
 * writer or stream it is given, so every export needs a fresh one.
 */
package com.adventnet.zoho.db.exportutil;

import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.qa.ZAImageChecker;
import com.adventnet.zoho.db.qa.ZDBZipComparer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;

public class CSVExporter implements Exporter, ZDBReportAPIConstants{

	private static Logger logger= Logger.getLogger(CSVExporter.class.getName());
	/**
	 * Base file name without extension; it is reused for the .csv or .zip file names and for the
	 * entry name inside a password zip.
	 */
	String outFile = null;
	boolean isMultiView;
	boolean isQA=false;
	ZDBRequest req = null;
	HttpServletResponse response =null;
	Long viewId;
	String whichView;
	boolean setPassword=false;
	
	/**
	 * MULTIVIEW counts only when it is exactly "true", SETPASSWORD defaults to false, and OBJID
	 * becomes -1 when absent.
	 */
	public CSVExporter(ZDBRequest req, HttpServletResponse response, boolean isQA, String outFile) {
		this.req = req;
		this.response = response;
		this.isQA = isQA;
		this.outFile = outFile;
		this.whichView = req.getParameter("WHICHVIEW");
		isMultiView = req.getParam("MULTIVIEW","false").equals("true");
		setPassword = req.getBooleanParam("SETPASSWORD",false);
		viewId= req.getLongParam("OBJID",-1L);
	}
	
	@Override
	public void handleExport() throws Exception {
		HashMap<Object, String> conf = ZDBExportServlet.getExportSettings(req);
		if( !isMultiView ) {
			// The password path writes into a zip stream, so the filter and drill-flow header
			// lines are written inside the zip entry rather than to the plain writer.
			if(setPassword)
			{
				invokePasswordProtectedExport(response.getOutputStream(),ZDBExportUtil.getGrid(req,"CSV"),conf);
			}
			else
			{
				Writer writer = response.getWriter();
				// The filter criteria and drill flow are written before the grid rows, so they
				// appear at the top of the CSV.
				ZDBExportServlet.writeUFCritToWriter(writer,conf,req);
				ZDBExportServlet.writeDrillFlowToWriter(writer,conf,req); 
				invokeSingleViewExport(writer,ZDBExportUtil.getGrid(req,"CSV"),conf);				
			}
		}
		else {
			invokeMultiViewExport(response.getOutputStream());
		}
	} 
	
	@Override
	public void handleEmail(String[] emailIds) throws Exception {
		HashMap<Object, String> conf = ZDBExportServlet.getExportSettings(req);
		String fileExtn = getFileExtn();
		String password = setPassword ? conf.get("EXPPASSWORD") : "";
		if( !isMultiView ) {
			// PIVOT, SUMMARY and ANALYSIS views go to handleAnalysisViewEmail, which can build a
			// separate export for each recipient.
			if((!whichView.equals("PIVOT"))&& (!whichView.equals("SUMMARY")) && (!whichView.equals("ANALYSIS")))
			{
				// The name is the export directory plus outFile plus the current millis, passed
				// through getUniqueName, plus .csv. With a password, the file is wrapped in a
				// password zip before mailing.
				File newFile = new File(ZDBExportUtil.getUniqueName(ZDBExportUtil.EXPORT_DIR+outFile+System.currentTimeMillis(),req)+".csv");
			invokeSingleViewExport(new FileWriter(newFile),ZDBExportUtil.getGrid(req,"CSV"),conf);
			ZDBExportServlet.sendMail(req, setPassword ? ZDBExportAPI.zipFileWithPassword(outFile, newFile, password ,".csv") : newFile, emailIds, outFile,fileExtn);
		}
			else 
			{
				handleAnalysisViewEmail(emailIds);
			}
		}
		else {
			handleMultiviewEmail(emailIds);
		}
	}

	@Override
	public void handleQA() throws Exception {
		// A single view compares the exported outFile.csv for OBJID. A multi view writes its zip
		// into the first directory returned by createDirectoryForComparision and then compares it.
		if(!isMultiView)
		{
			Long objId =  req.getRequiredLongParam("OBJID");
			ZAImageChecker.checkIfExpFilesMatches(objId, outFile+".csv", req, response);	
		} else 
		{
			String[] newFileDir =ZAImageChecker.createDirectoryForComparision(req);
			File newFile = new File(newFileDir[0]+"/"+outFile+".zip");
			OutputStream out = new FileOutputStream(newFile);
			invokeMultiViewExport(out);
			ZDBZipComparer.compare(req,response,outFile);
		}
	}
	
	public void handleAnalysisViewEmail (String[] emailIds) throws Exception {
		HashMap<Object, String> conf = ZDBExportServlet.getExportSettings(req);
		String fileExtn = getFileExtn();
		String password = setPassword ? conf.get("EXPPASSWORD") : null;
		// When a default user filter with a variable exists, each recipient gets an individually
		// built export and mail; otherwise one file goes to all recipients.
		if(ZDBExportUtil.isDefaultUFWithVariableExists(req))
        {
			DataObject dbObj = ZDBMetaDataFetchUtil.getDOForAnalysis(req, viewId);
			for(int i=0; i<emailIds.length; i++){
				logger.log(Level.INFO,"CSV Single view:Default user filter with variable applied Emailing");
				// Each recipient's grid is built from its own clone, so one iteration cannot
				// change the DataObject the next one starts from.
				DataObject data = (DataObject) dbObj.clone();
				// The recipient is set on the request before the grid is built, so this
				// iteration's grid is tied to this address.
				req.setAttribute("CURRENTEMAILID", emailIds[i]);
				File newFile = new File(ZDBExportUtil.getUniqueName(ZDBExportUtil.EXPORT_DIR+outFile+System.currentTimeMillis(),req)+".csv");
				invokeSingleViewExport(new FileWriter(newFile),ZDBExportUtil.getGridForAnalysisViews(req,"CSV",data),conf);
				ZDBExportServlet.sendMail(req, setPassword ? ZDBExportAPI.zipFileWithPassword(outFile, newFile, password ,".csv") : newFile, new String[]{emailIds[i]}, outFile,fileExtn);
				// Pauses two seconds before handling the next recipient.
				Thread.sleep(2000);
			}
        }
		else
		{
			File newFile = new File(ZDBExportUtil.getUniqueName(ZDBExportUtil.EXPORT_DIR+outFile+System.currentTimeMillis(),req)+".csv");
			invokeSingleViewExport(new FileWriter(newFile),ZDBExportUtil.getGrid(req,"CSV"),conf);
			ZDBExportServlet.sendMail(req, setPassword ? ZDBExportAPI.zipFileWithPassword(outFile, newFile, password ,".csv") : newFile, emailIds, outFile,fileExtn);
		}
	}

	public void handleMultiviewEmail (String[] emailIds) throws Exception {
		// Same per-recipient split as the analysis path, but mailed as .zip; any password is
		// applied inside invokeMultiViewExport through setPassword.
		if(ZDBExportUtil.isDefaultUFWithVariableExists(req,false))
        {
			for(int i=0; i<emailIds.length; i++){
				logger.log(Level.INFO,"CSV Multiple view:Default user filter with variable applied Emailing");
				req.setAttribute("CURRENTEMAILID", emailIds[i]);
				File newFile = new File(ZDBExportUtil.getUniqueName(ZDBExportUtil.EXPORT_DIR+outFile+System.currentTimeMillis(),req)+".zip");
				invokeMultiViewExport(new FileOutputStream(newFile));
				ZDBExportServlet.sendMail(req,newFile,new String[]{emailIds[i]},outFile,".zip");
				Thread.sleep(2000);
			}
        }
		else
		{
			File newFile = new File(ZDBExportUtil.getUniqueName(ZDBExportUtil.EXPORT_DIR+outFile+System.currentTimeMillis(),req)+".zip");
			invokeMultiViewExport(new FileOutputStream(newFile));
			ZDBExportServlet.sendMail(req,newFile,emailIds,outFile,".zip");
		}
	}

	/**
	 * The writer is closed in finally whether or not the export fails. An export exception is
	 * rethrown, while a close failure is only logged.
	 */
	public void invokeSingleViewExport(Writer writer, ZDBGrid grid, HashMap conf) throws Exception {
			try {
				ZDBExportAPI.exportViewAsCSV(writer, grid, conf,req);
			}catch(Exception e) { throw e; }finally {
				try {
				writer.close();
				}catch(Exception e) { 
					logger.log(Level.SEVERE,"Exception in closing Writer in CSV export: ",e);}
			}
	}

	/**
	 * Picks the password or plain multi-view export from setPassword, and always closes out
	 * afterwards; close failures are only logged.
	 */
	public void invokeMultiViewExport(OutputStream out) throws Exception {
				try {
					if(setPassword)
					{
						ZDBMVCSVExport.exportMultiViewWithPassword(req, response,out);
					}
					else
					{	
						ZDBMVCSVExport.exportMultiView(req, response,out);
					}
				}catch(Exception e){
					throw e;
				}finally {
					try {
					out.close();
					}catch(Exception e) { 
						logger.log(Level.SEVERE,"Exception in closing outputstream in CSV export: ",e);}
				}
	}

	/**
	 * Writes one entry named outFile.csv into a zip encrypted with parameters built from
	 * EXPPASSWORD. The filter criteria and drill flow precede the grid rows inside that entry.
	 */
	public void invokePasswordProtectedExport(OutputStream os, ZDBGrid grid, HashMap conf) throws Exception {
				ZipOutputStream zos =null;
				try {
					zos = new ZipOutputStream(os);
					String password = (String)conf.get("EXPPASSWORD");
					ZipParameters settings = ZDBExportAPI.setZipParams(password);
					settings.setFileNameInZip(outFile+".csv");
					zos.putNextEntry(null, settings);
					Writer writer = new BufferedWriter(new OutputStreamWriter(zos));
					ZDBExportServlet.writeUFCritToWriter(writer,conf,req);
					ZDBExportServlet.writeDrillFlowToWriter(writer,conf,req);
					ZDBExportAPI.exportViewAsCSV(writer, grid, conf,req);
					// Flushing before closeEntry pushes the BufferedWriter's pending text into the
					// entry before it is sealed.
					writer.flush();
					zos.closeEntry();
					zos.finish();
				}catch(Exception e) { throw e;}finally {
					try {
						zos.close();
						os.close();
					}catch(Exception e) { 
						logger.log(Level.SEVERE,"Exception in closing outputstream in password protected CSV export: ",e);}
				}

	}
 
	/**
	 * Returns ".zip" whenever the export is multi-view or password-protected, otherwise ".csv";
	 * for example, a single view with SETPASSWORD=true is mailed as .zip.
	 */
	private String getFileExtn() throws Exception {
		if( !isMultiView ) {
			if(setPassword)
			{	
				return ".zip";
			}
			else{
				return ".csv";
			}
		}
		else {
			return ".zip";
		}
	}

}
