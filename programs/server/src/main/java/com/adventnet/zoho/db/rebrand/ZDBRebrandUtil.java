package com.adventnet.zoho.db.rebrand;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dfs.DFSConstants;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class ZDBRebrandUtil implements ZDBMetaDataConstants,ZDBMetaDataErrorCodes,ZDBCommonErrorCodes,ZDBReportAPIConstants{

	/**
	 * DFS_ID is the index read from the rebrand row in getRebrandingLogoDFSId.
	 */
	public static final int DFS_ID = 0;
	public static final int SHOW_POWEREDBY = 1;
	public static final int LOGO_URL = 2;
	public static final int POWEREDBY_OPTION = 3;
	
	public static final int PWD_BY_OPT_NONE = 0;
	public static final int PWD_BY_OPT_ZDBLOGO = 1;
	public static final int PWD_BY_OPT_USERLOGO = 2;
	
	/**
	 * Marks "no logo". A null id is stored as this value, and it is what removeRebrandLogoForUser
	 * writes. getLogoURL maps it to "NO_IMAGE".
	 */
	public static final long NULL_DFS_ID = -1L;
	
	public static final String REBRAND_LOGO = "REBRAND_LOGO";
	
	private ZDBRebrandUtil(){}
	
	public static final String LOGO_IMAGE_URL = "/themes/common/images/Rebrandzdblogo.png";

	/**
	 * @param request
	 * @param dfsId
	 * @param zuId
	 * @return String LogoURL, or "NO_IMAGE" if no user logo exists
	 */
	public static String getLogoURL(ZDBRequest request,Long dfsId, Long zuId) throws Exception{
		if(ZDBUtil.IS_ONPREMISE_BUILD) 
			return LOGO_IMAGE_URL; // No I18N
		
		// dfsId must be non-null here, since it is unboxed.
		if(dfsId.longValue() == NULL_DFS_ID)
			return "NO_IMAGE"; // No I18N
		//TODO:URL in common place
		return request.getReportsContextName()+"/rebrand/UserLogo.img?ZDBFILEID="+dfsId.longValue()+"&ZRZUID="+zuId; //No I18N
	}
	
	/**
	 * Returns Rebrand info for the user from metadata; the first element is the logo DFS Id
	 * @param zuId
	 * @throws Exception
	 */
	public static Object[] getRebrandInfoForUser(Long zuId) throws Exception{
		
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		String sql = SQLQueryAPI.getSQLString("ZDBGetRebrandInfoForUser", new Object[][] {
					 { "USER_ZUID", zuId }
			 });

		// Queries go to the namespace of the user's service org id.
		return SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(zsoId.toString()));
	}
	
	
	/**
	 * @param request
	 * @param zuId
	 * @return whether file is present
	 * @throws Exception
	 */
	public static boolean isFilePresent(HttpServletRequest request,Long zuId) throws Exception{
		ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
		if(filesList != null && filesList.size() >= 1 ){
			return true;
		}
		return false;
	}
	
	
	/**
	 * @param request
	 * @param zuId
	 * @return DFS File Id, or the earlier DFS Id if there is no file to upload
	 * @throws Exception
	 */
	public static Long uploadLogoAndPushInDFS(HttpServletRequest request,Long zuId) throws Exception{
		ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
		
		// With no upload the caller keeps the current logo id, or NULL_DFS_ID if the user has
		// none.
		if(filesList == null || filesList.size() < 1 )
			// return the earlier DFS ID if there is no image to upload.
			return getRebrandingLogoDFSId(zuId);
	
		// Only the first uploaded file is used.
		String fileName = filesList.get(0).getFileName();
		// Suffix is the text after the last dot, so "logo.final.png" gives "png". A name with no
		// dot yields the whole name, since lastIndexOf returns -1.
		String fileSuffix = fileName.substring(fileName.lastIndexOf(".")+1);
		String path = DFSConstants.DFSDIR;
		File fileToWrite; 
		
		if(ZDBUtil.IS_ONPREMISE_BUILD)
		{
			fileName = AppResources.getProperty("server.dir")+".."+ LOGO_IMAGE_URL;
		}
		// On-premise builds overwrite the shared logo image under the server directory, which is
		// why getLogoURL always returns LOGO_IMAGE_URL there. Other builds write a temp file in
		// the DFS directory and push it to DFS below.
		fileToWrite = (ZDBUtil.IS_ONPREMISE_BUILD) ? ZDBFileUtil.createNewFile(fileName) : ZDBFileUtil.createTempFile(fileName, fileSuffix, DFSConstants.DFSDIR);
		
		//Writing logo into local disk
		FileInputStream fis = null;
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		int len = -1;
		try {
			fis = new FileInputStream(filesList.get(0).getUploadedFile());
			fos = new FileOutputStream(fileToWrite);
			bis = new BufferedInputStream(fis);
			bos = new BufferedOutputStream(fos);
			byte[] buffer = new byte[1024];
			// read returns -1 only at end of stream, so a 0-byte read keeps looping.
			while ((len = bis.read(buffer)) > -1) {
				bos.write(buffer, 0, len);
			}
			bos.flush();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception ex) {
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception ex) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
				}
			}
		}
		
		//Uploading in DFS
	
		return DFSUtil.writeForUsers(fileToWrite, REBRAND_LOGO, fileSuffix, zuId);
	}

	public static Long getRebrandingLogoDFSId(Long zuId) throws Exception {
		Object[] rebrandInfo = getRebrandInfoForUser(zuId);
		// A null or empty row means the user has no rebrand entry.
		if(rebrandInfo != null && rebrandInfo.length >= 1 )
			return (Long)rebrandInfo[0];
		else
			return NULL_DFS_ID;
	}

	/**
	 *  DFS ID, USER_ZUID -
	 * Adds DFS ID to metadata for the zuid
	 * @param dfsId
	 * @param zuId
	 * @throws Exception
	 */
	public static void addDFSEntryForUser(Long dfsId, Long zuId) throws Exception {

		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		SQLQueryAPI.executeUpdate("ZDBAddDFSIDEntryForUser", new Object[][] {
				 { "DFSID", dfsId },
				 { "USER_ZUID", zuId }
				}, new RptSQLAdapter(zsoId.toString()), true);
	}
	
	/**
	 * Adds rebrand info (DFS ID, logo URL, powered-by option) for the zuid
	 * @param dfsId
	 * @param logoUrl
	 * @param showPoweredBy
	 * @param zuId
	 * @throws Exception
	 */
	public static void addRebrandEntryForUser(Long dfsId, String logoUrl,int showPoweredBy, Long zuId) throws Exception {

		// Null is stored as NULL_DFS_ID so later reads see "no logo" rather than null.
		if(dfsId == null) 
			dfsId = NULL_DFS_ID;
		
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		// Joins the caller's transaction if one exists, otherwise creates one.
		SQLQueryAPI.executeUpdate("ZDBAddRebrandInfoForUser", new Object[][] {
				 { "DFSID", dfsId },
				 { "LOGOURL" , logoUrl },
				 { "POWEREDBYOPT" , showPoweredBy },
				 { "USER_ZUID", zuId }
				}, new RptSQLAdapter(zsoId.toString()).dteFlag(true).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN), true);
	}

	/**
	 * Adds rebrand info for the zuid in the namespace of the given service org; with no org
	 * given, the user's org is looked up through the request.
	 */
	public static void addRebrandEntryForUser(Long dfsId, String logoUrl, int showPoweredBy, Long zuId, Long zsoId, ZDBRequest req) throws Exception {
		if(dfsId == null)
			dfsId = NULL_DFS_ID;
		if(zsoId == null)
			zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, req);
		SQLQueryAPI.executeUpdate("ZDBAddRebrandInfoForUser", new Object[][] {
				 { "DFSID", dfsId },
				 { "LOGOURL" , logoUrl },
				 { "POWEREDBYOPT" , showPoweredBy },
				 { "USER_ZUID", zuId }
				}, new RptSQLAdapter(zsoId.toString()).dteFlag(true).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN), true);
	}

	/**
	 * Cleans up the old rebrand DFS entries for the user
	 * @param zuId
	 * @throws Exception
	 */
	public static void cleanupOldRebrandDetails(Long zuId) throws Exception{
		// Runs in the shared-info namespace, not the user's org namespace used by the other
		// queries.
		SQLQueryAPI.executeUpdate("ZDBRemoveOldRebrandDFSFileForUser", new Object[][] {
				 { "USER_ZUID", zuId }
				}, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID).dteFlag(true).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
	}


	/**
	 * Remove rebrand logo for user from metadata and DFS Id
	 * @param zuId
	 * @throws Exception
	 */
	public static void removeRebrandLogoForUser(Long zuId) throws Exception {
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		SQLQueryAPI.executeUpdate("ZDBRemoveRebrandLogoForUser", new Object[][] {
				 { "USER_ZUID" , zuId } ,
				 { "DFSID" , NULL_DFS_ID }
				}, new RptSQLAdapter(zsoId.toString()));
		// Metadata is updated in the org namespace first, then old DFS entries are cleaned up in
		// the shared namespace.
		cleanupOldRebrandDetails(zuId);
	}
	
	/**
	 * Remove rebrand info for user from metadata and DFS Id
	 * @param zuId
	 * @throws Exception
	 */
	public static void removeRebrandInfoForUser(Long zuId) throws Exception {
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		SQLQueryAPI.executeUpdate("ZDBRemoveRebrandInfoForUser", new Object[][] {
				 { "USER_ZUID" , zuId }
				}, new RptSQLAdapter(zsoId.toString()));
		cleanupOldRebrandDetails(zuId);
	}
}
