/*
 * Streams stored files back to the client after decrypting them with FileEncryptAgent, keyed by
 * the ZDBFILEID value. For action snapshot, it checks that the snapshot row ties the file to OBJID
 * and that the user may read that object, then writes the decrypted file as a JPEG. For zropImage
 * and zropCSV, getImage first pulls the shared "snapshots" data, checks the DFS record and the
 * allowed operation, and returns the decrypt stream. doGet then picks a content type and copies
 * the stream. POST is routed through GET, and any failure becomes a 500 if nothing has been sent
 * yet.
 */
package com.adventnet.zoho.db.onpremise.servlets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.onpremise.server.distributedserver.ZAOPDistributedServerUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.za.util.ZDBSnapshotGenerationUtil;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZDBSnapshotImageFetchForOnpremise extends HttpServlet 
{
	private final static Logger LOGGER = Logger.getLogger(ZDBSnapshotImageFetchForOnpremise.class.getName());
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		try {
			LOGGER.info(" called with the task:ZDBSnapshotImageFetchForOnpremise ");
			String uniqueId = request.getParameter("ZDBFILEID");
			// Missing or non-numeric DBID, OBJID or ZDBFILEID make these parses throw, which ends
			// in the 500 response.
			Long dbId = Long.valueOf(request.getParameter("DBID"));
			Long objId = Long.valueOf(request.getParameter("OBJID"));
			ZDBRequest req = new ZDBRequestHttpImpl(request);
			String action = request.getParameter("action");
			// The same string is used twice: as the numeric row id and, unparsed, as the key id
			// for decryption.
			long fileId = Long.parseLong(uniqueId);
			if(action.equals("snapshot")) {
				// as for the other images: the snapshot is the given view's, and the user may read that view
				if(ZDBPersistenceUtil.getPersistence().get("ZDBSnapshotFiles", new Criteria(new Column("ZDBSnapshotFiles", "ID"), fileId, 0).and(new Criteria(new Column("ZDBSnapshotFiles", "OBJID"), objId, 0))).isEmpty()) {
					// An empty result means no snapshot row has both this ID and this OBJID, so a
					// file id cannot be read through an unrelated object.
					throw new Exception("File is not associated with the given database object");
				}
				// Checked only after the association, so CANREAD on objId also covers this file.
				if(!ZDBSecurityAPI.isOperationAllowed(objId, req, "CANREAD")) {
					throw new RuntimeException("OPERATION NOT ALLOWED");
				}
				String path = ZDBSnapshotGenerationUtil.fetchFilePathFromUniqueId(fileId);
				InputStream decrypt_ip = null;
				// Opened before the try, and the finally closes it even when getDecryptInputStream
				// throws and decrypt_ip stays null.
				FileInputStream file_ip = new FileInputStream(path);
				try {
					decrypt_ip = FileEncryptAgent.getInstance().getDecryptInputStream(uniqueId, file_ip, false, EARUtil.REFRESH_TOKEN);
					response.setContentType("image/jpg");
					OutputStream out = response.getOutputStream();
					DFSUtil.writeIpInOut(out, decrypt_ip);
				} finally {
					if(decrypt_ip != null) {
						decrypt_ip.close();
					}
					file_ip.close();
				}
				return;
			} else if(action.equals("zropImage") || action.equals("zropCSV"))
			{
				InputStream decrypt_ip = getImage(fileId,uniqueId, dbId, objId, req);
				try {
					// Example: zropImage on an object DFSUtil reports as an image gets image/jpg,
					// and any other object gets text/html.
					if(DFSUtil.isImgFileType(req,objId)) {
						response.setContentType("image/jpg");
					} else {
						response.setContentType("text/html");
					}
					if(action.equals("zropCSV"))
					{
						// Called after the type set above and before the output stream is taken,
						// so zropCSV always ends as application/csv.
						response.setContentType("application/csv");
					}
					OutputStream out = response.getOutputStream();
					DFSUtil.writeIpInOut(out, decrypt_ip);
				} finally {
					// The stream comes from getImage, so closing it here is the caller's job.
					decrypt_ip.close();
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			// Once copying has flushed bytes, the response is committed and no error status can be
			// sent, so a failure partway leaves a cut-off body.
			if(!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.info("called with post request");
		doGet(request, response);
	}
	
	/**
	 * The DFS record is looked up by fileId, dbId and objId together. Only after the operation
	 * check does a second query by ID alone load the file path.
	 */
	public InputStream getImage(Long fileId, String uniqueId, Long dbId, Long objId, ZDBRequest req) throws Exception{
		
		// Pulls the shared "snapshots" data before the lookup, so a file kept on another node is
		// present locally before it is opened.
		ZAOPDistributedServerUtil.pullFromSharedNode("snapshots");
		DataObject data = DFSUtil.fetchDFSDOById(fileId, dbId, objId);
		// An empty DataObject means no record links this file to the given database and object.
		if(data.getTableNames().size() != 0) {
			data.getFirstRow("ZDBDFSToDBObject");
			Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
			// Given the file config row and the request, so the operation is checked before any
			// file is opened.
			DFSUtil.checkValidOperation(dfsRow, null, data, req);
		} else {
			throw new Exception("File is not associated with the given database object");
		}
		
		InputStream decrypt_ip = null;
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ZDBDFSFileConfig"));
        sql.addSelectColumn(new Column(null, "*"));
        Criteria c3 = new Criteria(new Column("ZDBDFSFileConfig", "ID"), fileId, 0);
        sql.setCriteria(c3);
        Persistence persistence = ZDBPersistenceUtil.getPersistence();
        DataObject dobj = persistence.get(sql);
        Row r = dobj.getFirstRow("ZDBDFSFileConfig");
        // getCanonicalPath resolves "." and ".." segments and symbolic links in the stored path
        // before it is opened.
        String filePath = new File((String) r.get("FILEPATH")).getCanonicalPath();
		decrypt_ip = FileEncryptAgent.getInstance().getDecryptInputStream(uniqueId.trim(), new FileInputStream(filePath), false, EARUtil.REFRESH_TOKEN);
		return decrypt_ip;
	}
}
