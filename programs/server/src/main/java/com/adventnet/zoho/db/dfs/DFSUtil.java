/*
 * Stores files for databases, views, users, domains, backup restorations and all-data exports.
 * When ZDBUtil.IS_SAS_BUILD is set they go to a distributed file store through pooled DFSClient
 * instances; otherwise they are kept as encrypted copies in local directories. Each stored file
 * gets one ZDBDFSFileConfig row and a mapping row that ties it to its owner. A write runs
 * writeFileInDFS, which checks the suffix against MIME_MAP, draws the next ZDBDFSFileConfig.ID
 * value and uploads or copies the data into a DFSWriteDet, and an addDFSFEntry method turns that
 * into the rows. Reads select the rows with fetch criteria and pick the decryption key from the
 * stored flags; failed deletes are retried, then counted for the scheduled cleanup.
 */
package com.adventnet.zoho.db.dfs;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.backup.ZDBBackupConstants;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportErrorCodes;
import com.adventnet.zoho.db.metadata.UserDataCopier;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBMetaUpdatesAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBCommonMaps;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

import za.org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.CopyUtils;
import org.apache.commons.io.IOUtils;

/**
 * This class acts as an interface for reading and writing to DFS
 *
 */
public class DFSUtil implements ZDBDFSErrorCodes, DFSConstants
{
    private static Logger logger = Logger.getLogger(DFSUtil.class.getName());


    //the directories below are used for files kept locally instead of in DFS
    public static final int SCHEDULE_COUNTER_LIMIT = 3;
    /**
     * Built once at class load from the server.home system property; if that property is unset,
     * string concatenation puts the text "null" at the start of the path. writeinLocalDFSDirectory
     * uses it only when no source file is given.
     */
    public static final String LOCAL_DFS_FILE_LOCATION = System.getProperty("server.home")+File.separator+"localdfsfiles";
    /**
     * These locations end with a separator so writeinLocalDFSDirectory can append the user's zuId
     * directly, e.g. ALERT_SNAPSHOT_FILE_LOCATION + 7 gives a per-user folder named 7 under
     * alertsnapshots.
     */
    public static final String ALERT_SNAPSHOT_FILE_LOCATION = System.getProperty("server.home")+File.separator+"snapshots"+File.separator+"alertsnapshots"+File.separator;
    public static final String DASHBOARD_IMAGES_FILE_LOCATION = System.getProperty("server.home")+File.separator+"snapshots"+File.separator+"dashboardimages"+File.separator;
    public static final String FILE_UPLOAD_LOCATION = System.getProperty("server.home")+File.separator+"snapshots"+File.separator+"fileuploads"+File.separator;
    public static final String CLOUDDB_FILE_LOCATION = System.getProperty("server.home")+File.separator+"importeddata"+File.separator;
    /**
     * Nested under CLOUDDB_FILE_LOCATION, so its per-user folders sit inside the importeddata
     * tree.
     */
    public static final String QBD_FILE_LOCATION = CLOUDDB_FILE_LOCATION+ "qbdesktop" +File.separator;
    /**
     * Keys are lower-case suffixes without the dot. writeFileInDFS rejects any suffix that has no
     * entry here, and isImgFileType reads the values to decide whether a stored file is an image.
     */
    public static final Map<String, String> MIME_MAP;
    /**
     * Each list pairs ZDBDFSFileConfig with one mapping table and is handed to Persistence.get, so
     * a fetch returns the config row together with the matching mapping rows. DFSTABLES serves
     * views, the two rebrand lists serve users and domains, and DFSTABLESFORBACKUP serves
     * databases.
     */
    private static final List DFSTABLES;
    private static final List DFS_REBRANDTABLES;
    private static final List DFS_DMREBRANDTABLES;
    private static final List DFSTABLESFORBACKUP;

    static
    {
        // Filled as a mutable map and then wrapped, so MIME_MAP cannot be changed once the class
        // is loaded.
        Map<String, String> MIME_MAP_UNM = new HashMap<>();
        MIME_MAP_UNM.put("bmp", "image/bmp");
        MIME_MAP_UNM.put("gif", "image/gif");
        MIME_MAP_UNM.put("jpe", "image/jpeg");
        MIME_MAP_UNM.put("jpeg", "image/jpeg");
        MIME_MAP_UNM.put("jpg", "image/jpeg");
        MIME_MAP_UNM.put("png", "image/png");
        MIME_MAP_UNM.put("zip", "application/zip");
        MIME_MAP_UNM.put("csv", "text/csv");
        MIME_MAP_UNM.put("html", "text/html");
        MIME_MAP_UNM.put("css", "text/css");
        MIME_MAP_UNM.put("ico", "image/ico");
        MIME_MAP_UNM.put("xml", "text/xml");
        MIME_MAP_UNM.put("pdf", "application/pdf");
        MIME_MAP_UNM = Collections.unmodifiableMap(MIME_MAP_UNM);
        MIME_MAP = MIME_MAP_UNM;
        DFSTABLES = ZDBCommonMaps.getUnmodifiableList(new String[]{"ZDBDFSFileConfig", "ZDBDFSToDBObject"});
        DFS_REBRANDTABLES = ZDBCommonMaps.getUnmodifiableList(new String[]{"ZDBDFSFileConfig", "ZDBDFSToUser"});
        DFS_DMREBRANDTABLES = ZDBCommonMaps.getUnmodifiableList(new String[]{"ZDBDFSFileConfig", "ZDBDFSToDM"});
        DFSTABLESFORBACKUP = ZDBCommonMaps.getUnmodifiableList(new String[]{"ZDBDFSFileConfig", "ZDBDFSToDB"});
    }

    /**
     * A new FileOutputStream replaces any existing content of dfsFile; writeIpInOut closes both
     * streams when the copy ends or fails.
     */
    private static void writeInFile(File dfsFile, InputStream is) throws Exception
    {
        writeIpInOut(new FileOutputStream(dfsFile), is);
    }
    /**
     * Closes both streams when done; callers that must keep a stream open use the three- or
     * four-argument forms.
     */
    public static void writeIpInOut(OutputStream os, InputStream is) throws Exception {
                writeIpInOut(os, is,false);
    }
    public static void writeIpInOut(OutputStream os, InputStream is, boolean skipClosingOS) throws Exception
    {writeIpInOut(os, is, skipClosingOS, false);}
    /**
     * Copies in 1024-byte chunks until read returns -1. Closing a buffered wrapper closes the
     * stream it wraps, and errors while closing are swallowed so they cannot replace an exception
     * thrown by the copy.
     */
    public static void writeIpInOut(OutputStream os, InputStream is, boolean skipClosingOS, boolean skipClosingIS) throws Exception
    {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try
        {
            bis = new BufferedInputStream(is);
            bos = new BufferedOutputStream(os);
            byte[] buffer = new byte[1024];
            int len = -1;
            while( (len=bis.read(buffer)) > -1 ) {
                bos.write(buffer, 0, len);
            }
            // This flush matters when skipClosingOS is true: nobody closes the
            // BufferedOutputStream then, so up to one buffer of data would otherwise never reach
            // os.
            bos.flush();
        }
        finally
        {
            if( ! skipClosingOS && bos != null ){
                try { bos.close(); } catch (Exception ex){}
            }
            // skipClosingIS lets the caller keep the source open and close it itself, which
            // writeInDFSandGetBlockId asks for with isDCMigration stream sources.
            if( !skipClosingIS && bis != null ){
                try { bis.close(); } catch (Exception ex){}
            }
        }
    }

    /**
     * Scratch file under DFSDIR; only the directory is made here, and the file appears when
     * writeInFile opens it. Callers pass a db, object or user id as pkId, so 42 gives a name such
     * as dfs_42_<unique>_.df.
     */
    private static File createDFSFile(Object pkId)
    {
        File parentDirFile = new File(DFSDIR);
        if( ! parentDirFile.exists() )
            parentDirFile.mkdirs();

        return new File(parentDirFile, "dfs_"+pkId+"_"+ZDBFileUtil.getUniqueNumber()+"_.df");
    }

    /**
     * Uses the shared namespace and, through the next overload, the current IAM user as owner.
     */
    private static DataObject constructDFSEntry(DFSWriteDet dfsWriteDet) throws Exception
    {
        return constructDFSEntry( dfsWriteDet, ZDBSecurityConstants.SHAREINFONAMESPACEZSOID );
    }

    private static DataObject constructDFSEntry(DFSWriteDet dfsWriteDet, Object namespace) throws Exception
    {
            return constructDFSEntry(dfsWriteDet, namespace, IAMUtil.getCurrentUser().getZUID());
    }
    /**
     * Builds an unsaved DataObject with one ZDBDFSFileConfig row; the caller adds a mapping row
     * and saves both together. Index 9 stores the opposite of isTempFile, and readers pass that
     * index on as isFileIdEncryption. A non-temp file is therefore decrypted with its path as key
     * and a temp file with the org-derived key, the same choice getEncryptedOutputStream made on
     * write.
     */
    private static DataObject constructDFSEntry(DFSWriteDet dfsWriteDet, Object namespace, Long ownerId) throws Exception
    {
        Persistence pers = ZDBPersistenceUtil.getPurePersistence( namespace );
        DataObject data = pers.constructDataObject();
        Row dfsRow = new Row( "ZDBDFSFileConfig" );
        dfsRow.set(1, dfsWriteDet.pkId);
        dfsRow.set("OWNER_ZUID", ownerId);
        dfsRow.set("BLOCK_ID", dfsWriteDet.blockId);
        dfsRow.set(5, dfsWriteDet.filePath);
        dfsRow.set(3, System.currentTimeMillis());
        dfsRow.set(8, dfsWriteDet.isEncrypted);
        dfsRow.set(9, !dfsWriteDet.isTempFile);

        data.addRow(dfsRow);

        return data;
    }

    /**
     * Saves in the shared namespace.
     */
    private static DataObject addDOInNewTx(DataObject data) throws Exception
    {
        return addDOInNewTx(data, ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
    }

    /**
     * Hands the add to ZDBPackageAccessUtil.invokeInNewTransaction instead of running it directly
     * as addDO does. The returned DataObject is the one Persistence.add gave back, read from the
     * updater afterwards.
     */
    private static DataObject addDOInNewTx(DataObject data, Object namespace) throws Exception
    {
        DFSDataUpdater updater = new DFSDataUpdater( data, false, namespace );
        ZDBPackageAccessUtil.invokeInNewTransaction(updater, null);
        return updater.data;
    }
    /**
     * Runs the add directly in the caller's context, without the new-transaction wrapper that
     * addDOInNewTx uses.
     */
    private static DataObject addDO(DataObject data, Object namespace) throws Exception
    {
        DFSDataUpdater updater = new DFSDataUpdater( data, false, namespace );
        updater.executeCode(null);
        return updater.data;
    }

    /**
     * The mapping row carries only DFSID and DBID; unlike the public three-argument overload, the
     * object column is left unset.
     */
    private static DataObject addDFSFEntryBYView(DFSWriteDet dfsWriteDet, Long dbId) throws Exception
    {
        DataObject data = constructDFSEntry(dfsWriteDet);

        Row mapRow = new Row("ZDBDFSToDBObject");
        mapRow.set(1, dfsWriteDet.pkId);
        mapRow.set(2, dbId);
        data.addRow(mapRow);

        return addDOInNewTx(data);
    }

    /**
     * Same rows as the public three-argument form, but the owner is the zuid passed in, so no
     * current-user lookup happens.
     */
    private static DataObject addDFSFEntryBYViewQA(DFSWriteDet dfsWriteDet, Long dbId, Long objId,Long zuid) throws Exception
    {
        DataObject data = constructDFSEntry(dfsWriteDet,ZDBSecurityConstants.SHAREINFONAMESPACEZSOID,zuid);

        Row mapRow = new Row("ZDBDFSToDBObject");
        mapRow.set(1, dfsWriteDet.pkId);
        mapRow.set(2, dbId);
        mapRow.set(3, objId);
        data.addRow(mapRow);

        return addDOInNewTx(data);
    }

    public static DataObject addDFSFEntryBYView(DFSWriteDet dfsWriteDet, Long dbId,Long objId) throws Exception
    {
        DataObject data = constructDFSEntry(dfsWriteDet);

        Row mapRow = new Row("ZDBDFSToDBObject");
        mapRow.set(1, dfsWriteDet.pkId);
        mapRow.set(2, dbId);
        mapRow.set(3, objId);
        data.addRow(mapRow);

        return addDOInNewTx(data);
    }


    /**
     * Adds only a ZDBDFSToDBObject row for an existing file id, with no new ZDBDFSFileConfig row,
     * linking an already stored file to another db and object.
     */
    public static DataObject addDFSFToDBObjEntryAlone(DFSWriteDet dfsWriteDet, Long dbId,Long objId) throws Exception
    {
        Persistence pers = ZDBPersistenceUtil.getPurePersistence( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID );
        DataObject data = pers.constructDataObject();

        Row mapRow = new Row("ZDBDFSToDBObject");
        mapRow.set(1, dfsWriteDet.pkId);
        mapRow.set(2, dbId);
        mapRow.set(3, objId);
        data.addRow(mapRow);

        return addDOInNewTx(data);
    }

    /**
     * The ZDBDFSToDB row is what fetchDFSDOByIdForDB matches on, so files registered here are read
     * back through getInputStreamForDB or readFileForDB.
     */
    private static DataObject addDFSFEntryBYDB(DFSWriteDet dfsWriteDet, Long dbId) throws Exception
    {
        DataObject data = constructDFSEntry(dfsWriteDet);

        Row mapRow = new Row("ZDBDFSToDB");
        mapRow.set(1, dfsWriteDet.pkId);
        mapRow.set(2, dbId);
        data.addRow(mapRow);

        return addDOInNewTx(data);
    }

    private static DataObject addDFSFEntryBYUser(DFSWriteDet dfsWriteDet, String key, Long zuId) throws Exception
    {
        return addDFSFEntryBYUser(dfsWriteDet, key, zuId, ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
    }

    /**
     * With a null zuId the owner falls back to the current IAM user, yet the mapping row's column
     * 3 still receives the null. The key column is written only when a key is given and is
     * otherwise left unset.
     */
    private static DataObject addDFSFEntryBYUser(DFSWriteDet dfsWriteDet, String key, Long zuId, String namespace) throws Exception
    {
        DataObject data = zuId == null ? constructDFSEntry(dfsWriteDet,namespace) : constructDFSEntry(dfsWriteDet,namespace, zuId);

        Row mapRow = new Row("ZDBDFSToUser");
        mapRow.set(1, dfsWriteDet.pkId);
        mapRow.set(3, zuId);
        if( key != null )
            mapRow.set(2, key);
        data.addRow(mapRow);

        return addDOInNewTx(data, namespace);
    }
    /**
     * Saves through addDO, so these rows go in through the caller's context rather than the
     * new-transaction path the other addDFSFEntry methods use.
     */
    private static DataObject addDFSFEntryBYView(DFSWriteDet dfsWriteDet, Long dbId,Long objId,Long zuId,Object namespace) throws Exception
    {
        DataObject data = zuId == null ? constructDFSEntry(dfsWriteDet,namespace) : constructDFSEntry(dfsWriteDet,namespace, zuId);

        Row mapRow = new Row("ZDBDFSToDBObject");
        mapRow.set(1, dfsWriteDet.pkId);
        mapRow.set(2, dbId);
        mapRow.set(3, objId);
        data.addRow(mapRow);

        return addDO(data, namespace);
    }
    /**
     * dbId plays three roles here: the storage space, the namespace for both the sequence and the
     * rows, and the db in the mapping row. The write is a temp file, so the content is encrypted
     * with the org-derived key.
     */
    public static Long writeTempFileForViewInNamespaceWithOrgIDEncryption(File fileToWrite, String fileSuffix,Long objId, Long dbId, Long zuId) throws Exception
    {

        DFSWriteDet dfsWriteDet =  writeFileInDFS(fileToWrite, dbId, fileSuffix, zuId, dbId,true);
        addDFSFEntryBYView(dfsWriteDet, dbId,objId,zuId,dbId);
        return dfsWriteDet.pkId;
    }
    /**
     * Stream form of the method above. On SAS builds the stream is copied straight to the store
     * and closed after the upload.
     */
    public static Long writeTempFileForViewInNamespaceWithOrgIDEncryption(InputStream fileToWrite, String fileSuffix,Long objId, Long dbId, Long zuId) throws Exception
    {

        DFSWriteDet dfsWriteDet =  writeFileInDFS(fileToWrite, dbId, fileSuffix, zuId, dbId,true);
        addDFSFEntryBYView(dfsWriteDet, dbId,objId, zuId, dbId);
        return dfsWriteDet.pkId;
    }
    /**
     * Registers one numbered file of a backup restoration. The mapping row keeps the object id,
     * fileNumber and backupRequestId against the new DFS id, in the given namespace and through a
     * new transaction.
     */
    private static DataObject addDFSFEntryForBackupRestoration(DFSWriteDet dfsWriteDet, Long dbId, Long zuId, Long objId, int fileNumber, String namespace, Long backupRequestId) throws Exception
    {
        DataObject data = constructDFSEntry(dfsWriteDet,namespace, zuId);
        Row mapRow = new Row("ZRBackupRestoredDataInDFS");
        mapRow.set(2, objId);
        mapRow.set(3, fileNumber);
        mapRow.set(1, dfsWriteDet.pkId);
        mapRow.set(4, backupRequestId);
        data.addRow(mapRow);

        return addDOInNewTx(data, namespace);
    }
    /**
     * Same pattern for an all-data export; here the mapping row also holds the db id, so it
     * carries the DFS id, db id, object id, file number and export request id.
     */
    private static DataObject addDFSFEntryForExportAllData(DFSWriteDet dfsWriteDet, Long dbId, Long zuId, Long objId, int fileNumber, String namespace, Long exportRequestId) throws Exception
    {
        DataObject data = constructDFSEntry(dfsWriteDet,namespace, zuId);
        Row mapRow = new Row("ZRExportAllDataDFS");
        mapRow.set(3, objId);
        mapRow.set(1, dfsWriteDet.pkId);
        mapRow.set(2, dbId);
        mapRow.set(4, fileNumber);
        mapRow.set(5, exportRequestId);
        data.addRow(mapRow);
        return addDOInNewTx(data, namespace);
    }
    /**
     * Unlike the other mapping tables, ZDBDFSToDM holds the domain id in column 1 and the DFS id
     * in column 2, followed by the file name.
     */
    private static DataObject addDFSFEntryBYDomain(DFSWriteDet dfsWriteDet, Long domainId, String fileName) throws Exception
    {
        DataObject data = constructDFSEntry(dfsWriteDet);

        Row mapRow = new Row("ZDBDFSToDM");
        mapRow.set(1, domainId);
        mapRow.set(2, dfsWriteDet.pkId);
        mapRow.set(3, fileName);
        data.addRow(mapRow);

        return addDOInNewTx(data);
    }

    /**
     * Unit of work passed to invokeInNewTransaction or run directly by addDO. executeCode replaces
     * data with what Persistence returns, so callers must read updater.data afterwards to get the
     * saved rows. Every construction in this file passes update as false, so only the add branch
     * runs.
     */
    static class DFSDataUpdater implements ZDBPackageAccessUtil.InvokeInsideTransaction
    {
        DataObject data = null;
        boolean update = false;
        Object namespace = null;
        DFSDataUpdater(DataObject data, boolean update, Object namespace)
        {
            this.data = data;
            this.update = update;
            this.namespace = namespace;
        }
        public boolean executeCode(Object callBackData) throws Exception
        {
            Persistence pers = ZDBPersistenceUtil.getPurePersistence( namespace );
            if( update ){
                data = pers.update(data);
            }
            else {
                data = pers.add(data);
            }
            return true;
        }
    }


    /**
     * Matches config rows whose ID is among pkIds, joined to mapping rows for the same ids that
     * point at objId. The db id is not constrained, so a link from any db to that object matches.
     */
    public static DataObject fetchDFSDOByIds(long[] pkIds, Long objId) throws Exception
    {
        Criteria crPK = new Criteria( new Column("ZDBDFSFileConfig", "ID"), pkIds, 8);
        Criteria crDFSID = new Criteria( new Column("ZDBDFSToDBObject", "DFSID"), pkIds, 8);

        Criteria crOBJID = new Criteria( new Column("ZDBDFSToDBObject", "OBJID"), objId ,0);

        Criteria cr = crPK.and(crDFSID.and(crOBJID));

        Persistence pers = ZDBPersistenceUtil.getPurePersistence( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID );
        return pers.get( DFSTABLES, cr);
    }
    /**
     * Matches the config row through the ZDBDFSToDB link to this db, the mapping that
     * addDFSFEntryBYDB writes.
     */
    public static DataObject fetchDFSDOByIdForDB(Long pkId, Long dbId) throws Exception
    {
        Criteria cr = new Criteria( new Column("ZDBDFSFileConfig", "ID"), pkId, 0);
        cr = cr.and( new Criteria( new Column("ZDBDFSToDB", "DBID"), dbId, 0) );

        Persistence pers = ZDBPersistenceUtil.getPurePersistence( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID );
        return pers.get( DFSTABLESFORBACKUP, cr);
    }
    public static DataObject fetchDFSDOById(Long pkId, Long dbId, Long objId) throws Exception
    {
        return fetchDFSDOById(pkId, dbId, objId, ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
    }

    /**
     * Ids of views not yet saved are first replaced by DEF_NULL_OBJID. With no dbId a real object
     * id is required and the match is by object alone. With a dbId the file must be linked to that
     * db, and then either to the given object or, for the placeholder, it must be newer than the
     * cut-off below.
     */
    public static DataObject fetchDFSDOById(Long pkId, Long dbId, Long objId, Object namespace) throws Exception
    {
        if( ViewConfig.isNew(objId) )
        {
            objId = DEF_NULL_OBJID;
        }

        Criteria cr = null;
        Criteria crPK = new Criteria( new Column("ZDBDFSFileConfig", "ID"), pkId, 0);
        Criteria crDFSID = new Criteria( new Column("ZDBDFSToDBObject", "DFSID"), pkId, 0);
        Criteria crDBID = new Criteria( new Column("ZDBDFSToDBObject", "DBID"), dbId ,0);
        Criteria crOBJID = new Criteria( new Column("ZDBDFSToDBObject", "OBJID"), objId ,0);

        if( dbId == null  )
        {
            if( objId == DEF_NULL_OBJID )
                throw new RuntimeException("This should never happen");
            cr = crPK.and(crDFSID.and(crOBJID));
        }
        else
        {
            cr = crPK.and(crDFSID).and(crDBID);
            if( ! DEF_NULL_OBJID.equals(objId) )
                cr = cr.and(crOBJID);
            else
            {
                //only files created within the last 4 hours
                long time = System.currentTimeMillis() - 14400000L;
                cr = cr.and( new Criteria( new Column("ZDBDFSFileConfig", "CREATEDTIME"), time ,5));
            }
        }
        Persistence pers = ZDBPersistenceUtil.getPurePersistence( namespace );
        return pers.get( DFSTABLES, cr);
    }
    
    public static DataObject fetchZFSFileId(Long pkId, Long dbId, Long objId) throws Exception
    {
        return fetchZFSFileId(pkId, dbId, objId, ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
    }

    /**
     * Both accepted cases select by ZDBDFSFileConfig ID alone. dbId and objId only decide whether
     * the call is accepted: it throws when neither a dbId nor a real object id is given.
     */
    public static DataObject fetchZFSFileId(Long pkId, Long dbId, Long objId, Object namespace) throws Exception
    {
        if( ViewConfig.isNew(objId) )
        {
            objId = DEF_NULL_OBJID;
        }

        Criteria cr = null;
        Criteria crPK = new Criteria( new Column("ZDBDFSFileConfig", "ID"), pkId, 0);
        
        if( dbId != null  )
        {
            cr = crPK;
        }
        else if( objId != DEF_NULL_OBJID ){
        	cr = crPK;
	    }
        else
        {
            throw new RuntimeException("This should never happen");
        }
        Persistence pers = ZDBPersistenceUtil.getPurePersistence( namespace );
        return pers.get( DFSTABLES, cr);
    }

    public static DataObject fetchDFSDO(Long pkId, Long dbId, Long objId) throws Exception
    {
        return fetchDFSDO(pkId, dbId, objId, ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
    }

    /**
     * Unlike fetchDFSDOById, this puts no condition on the config row's ID, only on the mapping
     * row. It requires the object to match even when dbId is given, so a placeholder id matches
     * only links stored with DEF_NULL_OBJID.
     */
    public static DataObject fetchDFSDO(Long pkId, Long dbId, Long objId, Object namespace) throws Exception
    {
        if( ViewConfig.isNew(objId) )
        {
            objId = DEF_NULL_OBJID;
        }

        Criteria cr = null;
        Criteria crDFSID = new Criteria( new Column("ZDBDFSToDBObject", "DFSID"), pkId, 0);
        Criteria crDBID = new Criteria( new Column("ZDBDFSToDBObject", "DBID"), dbId ,0);
        Criteria crOBJID = new Criteria( new Column("ZDBDFSToDBObject", "OBJID"), objId ,0);

        if( dbId == null )
        {
            if( objId == DEF_NULL_OBJID )
                throw new RuntimeException("This should never happen");
            cr = crDFSID.and(crOBJID);
        }
        else
            cr = crDFSID.and(crDBID).and(crOBJID);

        Persistence pers = ZDBPersistenceUtil.getPurePersistence( namespace );
        return pers.get( DFSTABLES, cr);
    }
    public static DataObject fetchDFSDOByUserId(Long pkId, Long zuId) throws Exception
    {
        return fetchDFSDOByUserId(pkId, zuId, ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
    }
    /**
     * Requires the file id on both the config row and the ZDBDFSToUser row, and the user on the
     * mapping row, so a file id paired with another user's zuId returns no rows.
     */
    public static DataObject fetchDFSDOByUserId(Long pkId, Long zuId, String namespace) throws Exception
    {
        Criteria cr = null;
        Criteria crPK = new Criteria( new Column("ZDBDFSFileConfig", "ID"), pkId, 0);
        Criteria crDFSID = new Criteria( new Column("ZDBDFSToUser", "DFSID"), pkId, 0);
        Criteria crUserID = new Criteria( new Column("ZDBDFSToUser", "USER_ZUID"), zuId ,0);

        cr = crPK.and(crDFSID.and(crUserID));

        Persistence pers = ZDBPersistenceUtil.getPurePersistence( namespace );
        return pers.get( DFS_REBRANDTABLES, cr);
    }
    /**
     * Same shape for domain files, always looked up in the shared namespace.
     */
    public static DataObject fetchDFSDOByDMId(Long pkId, Long dmId) throws Exception
    {
        Criteria crPK = new Criteria( new Column("ZDBDFSFileConfig", "ID"), pkId, 0);
        Criteria crDFSID = new Criteria( new Column("ZDBDFSToDM", "DFSID"), pkId, 0);
        Criteria crUserID = new Criteria( new Column("ZDBDFSToDM", "DMID"), dmId ,0);

        Criteria cr = crPK.and(crDFSID.and(crUserID));

        Persistence pers = ZDBPersistenceUtil.getPurePersistence( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID );
        return pers.get( DFS_DMREBRANDTABLES, cr);
    }

    /**
     * Same replacement of unsaved view ids that the fetch methods perform inline.
     */
    private static Long getNullObjId(Long objId){ return ViewConfig.isNew(objId) ? DEF_NULL_OBJID : objId; }

    /**
     * Looks the file up with view-level criteria, then streams it into out; readFromDFS closes out
     * when done.
     */
    public static void read(OutputStream out, Long pkId, Long dbId, Long objId) throws Exception
    {
        DataObject data = fetchDFSDOById(pkId, dbId, objId);
        Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
        readFromDFS(out, dfsRow);
    }

    /**
     * Resolves the id through the domain mapping, with dbId passed as the domain id. The stream
     * comes from the DFS reader, and closing it also hands the pooled client back.
     */
    public static InputStream getInputStreamForId(Long pkId, Long dbId, Long objId) throws Exception
    {
        DataObject data = fetchDFSDOByDMId(pkId, dbId);
        Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
        return readFromDFSAndGetInputStream(dfsRow);
    }

    /**
     * SAS builds stream from the store and other builds from the local encrypted copy; either way
     * the caller owns the returned stream and must close it.
     */
    public static InputStream getInputStreamForView(Long pkId, Long dbId, Long objId) throws Exception
    {
        DataObject data = fetchDFSDOById(pkId, dbId, objId);
        Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
        InputStream is = null;
        if(  ZDBUtil.IS_SAS_BUILD )
        {
        	is = readFromDFSAndGetInputStream(dfsRow);
        }else{
        	is = getInputStreamFromLocalDFSDirectory(dfsRow);
        }
        return is;
    }

    /**
     * Same choice of source as getInputStreamForView, but the file is matched through the
     * ZDBDFSToDB link.
     */
    public static InputStream getInputStreamForDB(Long pkId, Long dbId) throws Exception
    {
        DataObject data = fetchDFSDOByIdForDB(pkId, dbId);
        Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
        InputStream is = null;
        if(  ZDBUtil.IS_SAS_BUILD )
        {
        	is = readFromDFSAndGetInputStream(dfsRow);
        }else{
        	is = getInputStreamFromLocalDFSDirectory(dfsRow);
        }
        return is;
    }
    /**
     * Finds the config row by id alone, with no db, object or user condition, then opens it from
     * the store or from the local copy, as the build decides.
     */
    public static InputStream getInputStreamByDFSId(Long pkId) throws Exception
    {
        Criteria cr = new Criteria( new Column("ZDBDFSFileConfig", "ID"), pkId, 0);
        Persistence pers = ZDBPersistenceUtil.getPurePersistence( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID );
        Row dfsRow = pers.get( "ZDBDFSFileConfig", cr).getFirstRow("ZDBDFSFileConfig");
        return ZDBUtil.IS_SAS_BUILD ? readFromDFSAndGetInputStream(dfsRow) : getInputStreamFromLocalDFSDirectory(dfsRow);
    }
    public static boolean isImgFileType(ZDBRequest req, Long objId) throws Exception
    {
        // True when the file stored for the view has an image extension.
        Criteria cr = new Criteria( new Column("ZDBDFSToDBObject", "OBJID"), objId, 0);
        Persistence pers = ZDBPersistenceUtil.getPurePersistence( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID );
        // Uses the first config row found among the files linked to objId, so when several files
        // are linked only that one is checked.
        Row dfsRow = pers.get( DFSTABLES, cr).getFirstRow("ZDBDFSFileConfig");
        // A path without a dot makes getFileType return null, which String.valueOf turns into
        // "null", a key absent from MIME_MAP. "/_42_.PNG" lower-cases to "png", maps to image/png
        // and gives true; a ".pdf" path maps to application/pdf and gives false.
        String mime = dfsRow == null ? null : MIME_MAP.get(String.valueOf(getFileType(dfsRow)).toLowerCase());
        return mime != null && mime.startsWith("image/");
    }
     /**
      * Opens the local copy at the stored absolute path. When index 8 marks it encrypted, the
      * stream is wrapped for decryption keyed by the pkId text, the key the Long-keyed
      * writeEncryptedFileInLocalDirectory uses for copies written off SAS.
      */
     public static InputStream getInputStreamFromLocalDFSDirectory(Row row) throws Exception{
     	String filePath = (String) row.get(5);
         boolean isEncrypted = (Boolean) row.get(8);
         Long pkId = (Long)row.get(1);
         InputStream is = new FileInputStream(filePath);
         if( isEncrypted ){
         	is = FileEncryptAgent.getInstance().getDecryptInputStream(pkId+"", is, false,EARUtil.REFRESH_TOKEN);
         }
          return is;
     }
     
     /**
      * On SAS builds readFromDFS streams from the store; otherwise the local copy is decrypted.
      * Both paths close out.
      */
     public static void readFileForDB(OutputStream out, Long pkId, Long dbId) throws Exception
     {
         DataObject data = fetchDFSDOByIdForDB(pkId, dbId);
         Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
         if(  ZDBUtil.IS_SAS_BUILD )
         {
        	 readFromDFS(out, dfsRow);
         }else{
        	 readFromLocalDFSDirectory(out, dfsRow,dbId);
         }
     }


    public static void readFromDFS(OutputStream out, Row row) throws Exception
    {
        readFromDFS( out, row, false);
    }
    /**
     * Off SAS the row's path is a local file, so the local stream is copied; writeIpInOut closes
     * that input and also closes out unless skipOSClosing is set.
     */
    public static void readFromDFS(OutputStream out, Row row, boolean skipOSClosing) throws Exception
    {
        if( ! ZDBUtil.IS_SAS_BUILD )
        {
            writeIpInOut(out, getInputStreamFromLocalDFSDirectory(row), skipOSClosing);
            return;
        }
        // Passes the owner, path, block id and both flags on; index 9 is the negated temp flag
        // that decides which decryption key is used.
        Long zuId = (Long) row.get(2);
        String filePath = (String) row.get(5);
        String blockId = (String) row.get(4);
        Boolean isEncrypted = (Boolean) row.get(8);
        Boolean isFileIdEncryption = (Boolean) row.get(9);
        readFromDFS(out, zuId, filePath, blockId, isEncrypted, isFileIdEncryption, skipOSClosing);
    }
    /**
     * Key choice for encrypted copies: on SAS the stored path, matching
     * writeEncryptedFileInLocalDirectory(File, File, boolean), which keys by the destination's
     * absolute path; off SAS the pkId text, matching the Long-keyed writer.
     */
    public static void readFromLocalDFSDirectory(OutputStream out, Row row, long dbId) throws Exception
    {
        InputStream ip = null;
        InputStream decrypt_ip = null;
        Long zuId = (Long) row.get(2);
        String filePath = (String) row.get(5);
        boolean isEncrypted = (Boolean) row.get(8);
		Long pkId = (Long)row.get(1);
        try
        {
            ip = new FileInputStream(filePath);   
            if( isEncrypted )
            {
				if(  ZDBUtil.IS_SAS_BUILD ) {
					decrypt_ip = FileEncryptAgent.getInstance().getDecryptInputStream(filePath, ip, false,EARUtil.REFRESH_TOKEN);
				}else{
					decrypt_ip = FileEncryptAgent.getInstance().getDecryptInputStream(pkId+"", ip, false,EARUtil.REFRESH_TOKEN);
				}
			}
            // writeIpInOut closes the stream it reads and out, so the finally block mainly deals
            // with what an early failure left open; repeated closes are swallowed.
            writeIpInOut(out, isEncrypted ? decrypt_ip : ip );
           
        }
        finally
        {
            if( ip != null ){
                try { ip.close(); } catch (Exception ex){}
            }
            if( decrypt_ip != null ){
                try { decrypt_ip.close(); } catch (Exception ex){}
            }
            if( out != null ){
                try { out.close(); } catch (Exception ex){}
            }
        }
    }
    /**
     * Passes a null client, so the next overload borrows one from the pool and ties its return to
     * closing the stream.
     */
    public static InputStream readFromDFSAndGetInputStream(Row row) throws Exception
    {
        Long zuId = (Long) row.get(2);
        String filePath = (String) row.get(5);
        String blockId = (String) row.get(4);
        Boolean isEncrypted = (Boolean) row.get(8);
        Boolean isFileIdEncryption = (Boolean) row.get(9);
        return readFromDFSAndGetInputStream(zuId, filePath, blockId, isEncrypted,isFileIdEncryption, null);
    }
    /**
     * Key for the encrypted upload: a temp file uses the id from ZDBServiceOrgAPI.getIfZsoIdExist
     * for the owner, and any other file uses its DFS path. getDecryptedInputStream must choose the
     * same key from the stored flag, or the data cannot be read back.
     */
    static OutputStream getEncryptedOutputStream(String filePath,OutputStream out,Long zuId,boolean isForTempFile) throws Exception{
    	if(isForTempFile) {
    		return FileEncryptAgent.getInstance().getEncryptOutputStream(ZDBServiceOrgAPI.getIfZsoIdExist(zuId), out, true,EARUtil.REFRESH_TOKEN);
    	}
    	return FileEncryptAgent.getInstance().getEncryptOutputStream(filePath, out, true,EARUtil.REFRESH_TOKEN);
    }
    public static InputStream getDecryptedInputStream(Long zuId, InputStream ip,
			Boolean isFileIdEncryption, String filePath) throws Exception {
    	// isFileIdEncryption is the stored negation of isTempFile, so true means the path key of a
    	// non-temp write and false means the org-derived key. Unboxing a null flag throws
    	// NullPointerException.
    	if( isFileIdEncryption ){ 
    		return FileEncryptAgent.getInstance().getDecryptInputStream(filePath, ip, true,EARUtil.REFRESH_TOKEN);
		}
    	return FileEncryptAgent.getInstance().getDecryptInputStream(ZDBServiceOrgAPI.getIfZsoIdExist(zuId), ip, true,EARUtil.REFRESH_TOKEN);
	}

    /**
     * With no client given, one is borrowed and has to outlive the stream. It goes back to the
     * pool when the wrapper is closed, or at once if opening fails. With a client given, the
     * caller keeps ownership and must hold it until reading is finished.
     */
    public static InputStream readFromDFSAndGetInputStream(Long zuId, String filePath,String blockId, Boolean isEncrypted,Boolean isFileEncryption,DFSClient dfs) throws Exception
    {
        if( dfs == null ) {
            final DFSClient client = DFSClientPool.getDFSClient( zuId.toString(), "ZohoReports" );
            InputStream is = null;
            try {
                is = readFromDFSAndGetInputStream(zuId, filePath, blockId, isEncrypted, isFileEncryption, client);
            } catch (Exception ex) {
                DFSClientPool.returnDFSClient(client);
                throw ex;
            }
            // The borrowed client goes back to the pool when the caller closes the stream.
            return new FilterInputStream(is) {
                // Keeps the client from being returned twice when close is called more than once.
                private boolean returned = false;
                @Override
                public void close() throws IOException {
                    try { super.close(); } finally {
                        if( !returned ) { returned = true; DFSClientPool.returnDFSClient(client); }
                    }
                }
            };
        }
        // Unencrypted files are returned as read; encrypted ones are wrapped by
        // getDecryptedInputStream.
        InputStream ip = dfs.read(filePath, blockId, false);
        if(!isEncrypted ) {
    	    return ip;
	    }
        return getDecryptedInputStream(zuId, ip, isFileEncryption, filePath);
    }
    public static void readFromDFS(OutputStream out, Long zuId, String filePath, String blockId, Boolean isEncrypted,Boolean isFileEncryption) throws Exception
    {
        readFromDFS(out, zuId, filePath, blockId, isEncrypted, isFileEncryption,Boolean.FALSE);
    }
    /**
     * Borrows its own client for the whole copy, so the data is fully written to out before the
     * client goes back to the pool in the finally block. The input is closed after that, and out
     * is closed unless skipOSClosing.
     */
    public static void readFromDFS(OutputStream out, Long zuId, String filePath, String blockId, Boolean isEncrypted,Boolean isFileIdEncryption, boolean skipOSClosing) throws Exception
    {
        InputStream ip = null;
        DFSClient dfs = null;
        try
        {
            dfs = DFSClientPool.getDFSClient( zuId.toString(), "ZohoReports" );
            ip = readFromDFSAndGetInputStream( zuId,  filePath,  blockId,  isEncrypted, isFileIdEncryption, dfs);
            writeIpInOut(out, ip, skipOSClosing);
        }
        finally
        {
            if( dfs != null ) {
                DFSClientPool.returnDFSClient(dfs);
            }
            if( ip != null ){
                try { ip.close(); } catch (Exception ex){}
            }
            if( !skipOSClosing && out != null ){
                try { out.close(); } catch (Exception ex){}
            }
        }
    }

    /**
     * Deletes one stored file and, on success, its config row unless skipDFSEntryRemoval is set.
     * On SAS builds the store's delete result decides success, and an exception from it propagates
     * without a retry. With colCounterOnFail 2, a false result is retried up to two more times,
     * each after a one-second sleep and with a counter of 0 so retries do not retry again: at most
     * three attempts and about two seconds of waiting.
     */
    static boolean deleteFromDFSByCounter(final Long pkId, Long ownerZUId, String blockId, String filePath, int colCounterOnFail, Adapter adapter, Boolean skipDFSEntryRemoval) throws Exception
    {
        DFSClient dfs = null;
        boolean success = false;
        if( ZDBUtil.IS_SAS_BUILD )
        {
	        try
	        {
	            // The client is borrowed under the owner's zuid and goes back to the pool even
	            // when delete throws.
	            dfs = DFSClientPool.getDFSClient( ownerZUId.toString(), "ZohoReports" );
	            success = dfs.delete(filePath, blockId);
	        }
	        finally
	        {
	            if( dfs != null ) {
	                DFSClientPool.returnDFSClient(dfs);
	            }
	        }
        }else if( ZDBUtil.IS_ONPREMISE_BUILD )
        {
        	// A local store copy (writeinLocalDFSDirectory) is kept under its absolute path. Otherwise the db
        	// id is the second "_"-separated part of filePath. For "dfs_42_7_.df" it is
        	// "42", which gives BACKUP_FILE_DIR + "42" + separator + filePath. Builds that are
        	// neither SAS nor on-premise leave success false.
        	String fileName= new File(filePath).isAbsolute() ? filePath : ZDBBackupConstants.BACKUP_FILE_DIR +filePath.split("_")[1]+File.separator+filePath;
	        ZDBFileUtil.deleteFile(fileName);
	        success=true;
        }
        if( success )
        {
            if (!skipDFSEntryRemoval) {
                // The config row is removed only after the file delete has succeeded, through the
                // ZRSDeleteFromDFSFileConfig query run in a new transaction with the adapter
                // passed in.
                ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                    @Override
                    public boolean executeCode(Object callBackData) throws Exception {

                        String query = SQLQueryAPI.getSQLString("ZRSDeleteFromDFSFileConfig", new Object[][]{{"IDS", pkId.toString()}});
                        SQLQueryAPI.executeUpdate(query, adapter);
                        return true;
                    }
                }, null);
            }
            logger.log(Level.INFO, "Deleted DFS Entry:: DFSID:{0},ZUID:{1},BLOCKID:{2},FILEPATH:{3}", new String[]{pkId.toString(), ownerZUId.toString(), blockId, filePath});
            return true;
        }
        else
        {
            if( colCounterOnFail > 0 )
            {
                //this condition will happen only when deleteFromDFS is getting called and it will retry 2 times
                for( int i=colCounterOnFail; i>0; i-- )
                {
                    // Each retry waits 1000 ms first; the first true result ends the loop.
                    Thread.sleep(1000);
                    boolean result = deleteFromDFSByCounter(pkId, ownerZUId, blockId, filePath, 0,adapter,skipDFSEntryRemoval);
                    if( result )
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses an adapter for the shared namespace.
     */
    private static boolean deleteFromDFS(Long pkId, Long ownerZUId, String blockId, String filePath) throws Exception {
        return deleteFromDFS(pkId,ownerZUId,blockId,filePath,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }

    /**
     * Does not throw for a failed delete: exceptions are logged and become false. Every false
     * result raises the file's schedule counter with the same adapter, so a file that keeps
     * failing climbs toward SCHEDULE_COUNTER_LIMIT, which the cleanup queries compare against.
     */
    public static boolean deleteFromDFS(Long pkId, Long ownerZUId, String blockId, String filePath,Adapter adapter) throws Exception
    {
        boolean success = false;
        try
        {
            success = deleteFromDFSByCounter(pkId, ownerZUId, blockId, filePath, 2,adapter,Boolean.FALSE);
            if( success )
                logger.log(Level.INFO, "dfs file deleted : {0} : {1} : {2} : {3}", new Object[]{pkId, ownerZUId, blockId, filePath});
        }
        catch( Exception ex )
        {
            logger.log(Level.INFO, "Error while deleting dfs file : {0} : {1} : {2} : {3}", new Object[]{pkId, ownerZUId, blockId, filePath});
            logger.log(Level.SEVERE, "Error while deleting dfs file ", ex);
            success = false;
        }
        if( ! success ){
            logger.log(Level.INFO, "Failure in deleting dfs file : {0} : {1} : {2} : {3}", new Object[]{pkId, ownerZUId, blockId, filePath});
            updateScheduleCounter(new Long[]{pkId},adapter);
        }
        return success;
    }

    private static boolean updateScheduleCounter(final Long[] dfsIds) throws Exception
    {
            return updateScheduleCounter(dfsIds, ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
    }

    private static boolean updateScheduleCounter(final Long[] dfsIds, String namespace) throws Exception
    {
            return updateScheduleCounter(dfsIds,new RptSQLAdapter(namespace));
    }

    /**
     * Runs ZDBDFSSchCounterInc in a new transaction for all given ids at once, with the current
     * time as SCHEDULETIME. Returns true whenever the update does not throw.
     */
    private static boolean updateScheduleCounter(final Long[] dfsIds,final Adapter adapter) throws Exception
    {
        ZDBPackageAccessUtil.invokeInNewTransaction( 
            new ZDBPackageAccessUtil.InvokeInsideTransaction(){
                public boolean executeCode(Object callBackData) throws Exception {
                    SQLQueryAPI.executeUpdate( "ZDBDFSSchCounterInc", new Object[][]{ {"DFSID", dfsIds}, {"SCHEDULETIME",new Long(System.currentTimeMillis())}}, adapter);
                    return true;
                }
            },
            null);
        return true;
    }

    /**
     * Copies every file link of oldObjId to newObjId: the first two columns of each
     * ZDBGetDFSDetForObj row plus newObjId form one insert tuple. An object with no files leads to
     * no insert.
     */
    public static void addDFSFileForNewView(Long oldObjId, Long newObjId) throws Exception
    {
        String getObjStr = SQLQueryAPI.getSQLString("ZDBGetDFSDetForObj", new Object[][]{{"OBJID", oldObjId}});
        TableModel tdm = SQLQueryAPI.getAsTableModel( getObjStr, null, new RptSQLAdapter( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID ));
        ArrayList valList = new ArrayList();
        int j = tdm.getRowCount();
        for(int i=0; i<j; i++)
        {
            valList.add( new Object[]{ tdm.getValueAt(i, 0), tdm.getValueAt(i, 1), newObjId} );
        }
        addNewViewsToDFSToDBObject(valList);
    }

    /**
     * toArray fills the given Object[size][] because its length matches the list, so each element
     * must be an Object[] or an ArrayStoreException follows. The trailing true is passed through
     * to executeUpdate.
     */
    public static void addNewViewsToDFSToDBObject(ArrayList valList) throws Exception
    {
        int size = valList.size();
        if( size <= 0 )
        {
            //dont do anything
            return ;
        }
        Object [][] values = new Object[size][];
        valList.toArray(values);

        SQLQueryAPI.executeUpdate( "ZDBInsertDFSDetForObj", new Object[][]{ {"VALUES", values} }, new RptSQLAdapter( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID ), true);
    }

    /**
     * this is used whenever the file is added to a view
     * @param pkAndObjId pairs of DFS id and object id
     * @param dbId
     */
    public static void addViewsForDFSFile(List<Long[]> pkAndObjId, Long dbId) throws Exception {
         if(pkAndObjId==null||pkAndObjId.size()<=0){
                return;
        }
        // Builds the VALUES text for the insert. For pairs [5, 9] and [6, 9] with dbId 3 it gives
        // "( 5 , 3 , 9 ) , ( 6 , 3 , 9 )", with index 0 as the DFS id and index 1 as the object
        // id. Null or empty input returns before any SQL runs.
        StringBuilder valueBuffer= new StringBuilder();
        int iLen= pkAndObjId.size();
        for(int i=0;i<iLen;i++){
            if(i!=0){
                valueBuffer.append(" , ");
            }
            valueBuffer.append( "( " + pkAndObjId.get(i)[0]+ " , " + dbId + " , " + pkAndObjId.get(i)[1]+" )");
        }
        SQLQueryAPI.executeUpdate("ZDBAddViewForDFS", new Object[][]{ {"VALUES", valueBuffer.toString()} }, new RptSQLAdapter( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID ));
    }
    /**
     * this is used whenever the file is Removed to a view
     * @param pkAndObjId pairs of DFS id and object id
     * @param dbId
     */
    public static void delViewsForDFSFile(List<Long[]> pkAndObjId, Long dbId) throws Exception
    {
        if(pkAndObjId==null||pkAndObjId.size()<=0){
                return;
        }
        // For pairs [5, 9] and [6, 9] the text becomes "(( DFSID=5 and  OBJID=9 ) or ( DFSID=6 and
        // OBJID=9 ))", and the query also receives dbId as a separate parameter.
        StringBuilder crBuffer= new StringBuilder();
        //( DFSID=.. and OBJID=.. ) or ( DFSID=.. and OBJID=.. ) or ..
        crBuffer.append( "(" );
        int iLen= pkAndObjId.size();
        for(int i=0;i<iLen;i++){
            if(i!=0){
                crBuffer.append(" or ");
            }
            crBuffer.append( "( DFSID="+pkAndObjId.get(i)[0]+ " and " +" OBJID=" + pkAndObjId.get(i)[1]+" )");
        }
        crBuffer.append(")");
        SQLQueryAPI.executeUpdate("ZDBObjDelDFSAndId", new Object[][]{ {"DBID", dbId},{"CRITERIA", crBuffer.toString()} }, new RptSQLAdapter( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID ));
    }
    
    /**
     * this is used whenever a view is removed
     * @param objIds
     */
    public static void delViewsForDFSFile(Object objIds) throws Exception
    {
        // objIds is passed unchanged as the OBJIDS parameter; its accepted form depends on the
        // ZDBObjDelDFS query.
        SQLQueryAPI.executeUpdate("ZDBObjDelDFS", new Object[][]{ {"OBJIDS", objIds} }, new RptSQLAdapter( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID ));
    }

    public static void delUserDFSFile(Object dfsIds) throws Exception
    {
        delUserDFSFile(dfsIds, ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
    }

    /**
     * Namespace form; the one-argument overload uses the shared namespace.
     */
    public static void delUserDFSFile(Object dfsIds, String namespace) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBUsrDelDFS", new Object[][]{ {"DFSIDS", dfsIds} }, new RptSQLAdapter( namespace ));
    }

    public static void deleteDFSFiles(Object dfsIds) throws Exception{
        // Runs ZDBUsrDelImportDFS, a different query from the one delUserDFSFile uses, with the
        // same DFSIDS parameter.
        SQLQueryAPI.executeUpdate("ZDBUsrDelImportDFS", new Object[][]{ {"DFSIDS", dfsIds} }, new RptSQLAdapter( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID ));
    }
    public static void delDBForDFS(Long dbId) throws Exception
    {
        SQLQueryAPI.executeUpdate("ZDBDBDelDFS", new Object[][]{ {"DBID", dbId} }, new RptSQLAdapter( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID ));
    }

    /**
     * Repeats the ZDBDFSGetNotDeleted query until it returns null or an empty list. Each pass logs
     * one DFS_UNABLE_TO_DEL error listing the ids against an internal scheduler request and raises
     * their schedule counters. The loop ends once the query stops returning rows.
     */
    private static void logUndeletedFiles() throws Exception
    {
        ZDBRequest req = new ZDBRequestInternalThreadImpl("System Schedule", "system.scheduler@mail.example", null, -2L);
        String sql = SQLQueryAPI.getSQLString("ZDBDFSGetNotDeleted", new Object[][]{ {"DEL_COUNTER", new Integer(SCHEDULE_COUNTER_LIMIT)} });
        List idList = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        while ( idList != null && idList.size() > 0)
        {
            ZDBException exp = new ZDBException( DFS_UNABLE_TO_DEL, new String[]{idList.toString()}, null );
            Long[] base = new Long[idList.size()];
            idList.toArray(base);
            updateScheduleCounter(base);
            RequestLogUtil.logException(req, exp, true);

            idList = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        }
    }

    /**
     * Runs logUndeletedFiles first, then keeps fetching unused files and deleting each one until
     * the query returns nothing. Each row holds DFSID, owner zuid, block id and file path. A
     * successful delete removes the config row and a failed one raises its counter, and the outer
     * loop depends on these changes for the next fetch to shrink.
     */
    public static void deleteUnusedFromDFS() throws Exception
    {
        logUndeletedFiles();
        int successDFSFileDeleteCount = 0;
        int failedDFSFileDeleteCount = 0;
        // CURRTIME is read once here, so every pass of the loop below runs the query with the same
        // time.
        String sql = SQLQueryAPI.getSQLString("ZDBFetchUnUsedFileIds", new Object[][]{ {"CURRTIME", System.currentTimeMillis()}, {"NULLOBJID", DEF_NULL_OBJID}, {"COUNTER_LIMIT", new Integer(SCHEDULE_COUNTER_LIMIT)} }, true);
        logger.log(Level.INFO, "DFS FETCH SQL \n {0}", sql); //No I18N
        List<Object[]> idList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        while ( idList != null && idList.size() > 0)
        {
            int j = idList.size();
            for(int  i=0; i<j; i++)
            {
                Object[] rowData = idList.get(i);
                boolean isDeleted = deleteFromDFS((Long)rowData[0], (Long)rowData[1], (String)rowData[2], (String)rowData[3]);

                if (isDeleted)
                {
                    successDFSFileDeleteCount++;
                }
                else
                {
                    failedDFSFileDeleteCount++;
                }

                // i % 10 is 0 at i = 0, 10 and 20, so the 100 ms pause follows the 1st, 11th and
                // 21st file of each batch.
                if( i % 10 == 0 ) //short pause after every 10 files
                {
                    ZDBGeneralUtil.sleepFor(100);
                }
            }
            ZDBGeneralUtil.sleepFor(100);
            idList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        }

        // The counts add up across all batches of this run.
        logger.log(Level.INFO, "DFS Unused File Delete Stats : Successfully Deleted Files count - {0} :  Failed count - {1}", new Object[]{successDFSFileDeleteCount, failedDFSFileDeleteCount}); //No I18N
    }

    public static Long writeForView(InputStream is,  Long dbId, String fileSuffix) throws Exception
    {
         return writeForView(is,null,dbId, fileSuffix);
    }
    /**
     * The pkId argument is replaced by the new id. The stream is copied to a scratch file named
     * after dbId and uploaded, and the scratch file is then handed to deleteFileInScheduler.
     */
    public static Long writeForView(InputStream is, Long pkId,  Long dbId, String fileSuffix) throws Exception
    {
        File dfsFile = createDFSFile(dbId);
        writeInFile( dfsFile, is );
        pkId = writeForView(dfsFile, dbId, fileSuffix);
        ZDBFileUtil.deleteFileInScheduler(dfsFile, 0);
        return pkId;
    }
    public static Long writeForViewQA(InputStream is, Long pkId,  Long dbId,Long objId, String fileSuffix) throws Exception
    {
        File dfsFile = createDFSFile(objId);
        writeInFile( dfsFile, is );
        // The owner is the zuid in the QATCSRESULTZUID global setting; a value that is not a
        // number makes Long.parseLong throw before the upload starts.
        Long zuid = Long.parseLong(ZDBGlobalSettings.get("QATCSRESULTZUID")); 
        
        // No space is given and this is a temp write, so the org-derived key is used and the rows
        // go into the shared namespace.
        DFSWriteDet dfsWriteDet =  writeFileInDFS(dfsFile, null, fileSuffix,zuid, ZDBSecurityConstants.SHAREINFONAMESPACEZSOID, true);
        pkId=dfsWriteDet.pkId;
        addDFSFEntryBYViewQA(dfsWriteDet, dbId, objId,zuid);
        ZDBFileUtil.deleteFileInScheduler(dfsFile, 0);
        return pkId;
    }
    public static Long writeTempFileForViewWithOrgIDEncryption(InputStream is, Long pkId,  Long dbId,Long objId, String fileSuffix) throws Exception
    {

        File dfsFile = createDFSFile(objId);
        writeInFile( dfsFile, is );
        // Temp write owned by the current user, linked to both dbId and objId; the scratch file is
        // named after objId.
        Long zuid = IAMUtil.getCurrentUser().getZUID();
        DFSWriteDet dfsWriteDet =  writeFileInDFS(dfsFile, dbId, fileSuffix,zuid, ZDBSecurityConstants.SHAREINFONAMESPACEZSOID, true);
        addDFSFEntryBYView(dfsWriteDet, dbId,objId);
        ZDBFileUtil.deleteFileInScheduler(dfsFile, 0);
        return dfsWriteDet.pkId;
    }
    public static Long writeForView(File fileToWrite, Long dbId, String fileSuffix) throws Exception
    {
        // Non-temp write owned by the current user, so the content is encrypted with its DFS path
        // as key when encryption is on; the link carries no object id.
        DFSWriteDet dfsWriteDet =  writeFileInDFS(fileToWrite, dbId, fileSuffix);
        addDFSFEntryBYView(dfsWriteDet, dbId);
        return dfsWriteDet.pkId;
    }
    public static Long writeForView(File fileToWrite, Long dbId,Long objId, String fileSuffix) throws Exception
    {
        DFSWriteDet dfsWriteDet =  writeFileInDFS(fileToWrite, dbId, fileSuffix);
        addDFSFEntryBYView(dfsWriteDet, dbId,objId);
        return dfsWriteDet.pkId;
    }

    public static Long writeTempFileForDBWithOrgIDEncryption(File fileToWrite, Long dbId, String fileSuffix) throws Exception
    {
        Long zuid = IAMUtil.getCurrentUser().getZUID();
        // Temp write for a db, registered through ZDBDFSToDB so getInputStreamForDB can read it.
        DFSWriteDet dfsWriteDet =  writeFileInDFS(fileToWrite, dbId, fileSuffix,zuid, ZDBSecurityConstants.SHAREINFONAMESPACEZSOID, true);
        addDFSFEntryBYDB(dfsWriteDet, dbId);
        return dfsWriteDet.pkId;
    }
    public static Long writeForDB(File fileToWrite, Long dbId, String fileSuffix) throws Exception
    {
        DFSWriteDet dfsWriteDet =  writeFileInDFS(fileToWrite, dbId, fileSuffix);
        addDFSFEntryBYDB(dfsWriteDet, dbId);
        return dfsWriteDet.pkId;
    }

    public static Long writeTempFileForDBWithOrgIDEncryption(InputStream is, Long dbId, String fileSuffix) throws Exception
    {
        // The scratch file is named after dbId and is scheduled for deletion after the upload and
        // registration.
        File dfsFile = createDFSFile(dbId);
        writeInFile( dfsFile, is );
        Long pkId = DFSUtil.writeTempFileForDBWithOrgIDEncryption(dfsFile, dbId, fileSuffix);
        ZDBFileUtil.deleteFileInScheduler(dfsFile, 0);
        return pkId;
    }
    /**
     * @param fileToWrite the physical File to upload
     * @param key is used to identify the file under a user
     * @param fileSuffix
     * @param zuId
     */
    public static Long writeTempFileForUsersWithOrgIDEncryption(File fileToWrite, String key, String fileSuffix, Long zuId) throws Exception
    {
            // On-premise builds return -1 and store nothing. Otherwise the file is written under
            // space zuId, but the config row names the current user as owner while the mapping row
            // names zuId.
            if(ZDBUtil.IS_ONPREMISE_BUILD) {
                return -1L;
            }
        	Long zuid = IAMUtil.getCurrentUser().getZUID();
        	DFSWriteDet dfsWriteDet =  writeFileInDFS(fileToWrite, zuId, fileSuffix, zuid, ZDBSecurityConstants.SHAREINFONAMESPACEZSOID, true);
            addDFSFEntryBYUser(dfsWriteDet, key, zuId);
            return dfsWriteDet.pkId;
    }
    public static Long writeForUsers(File fileToWrite, String key, String fileSuffix, Long zuId) throws Exception
    {
        // Non-temp counterpart of the method above, with the same -1 result on on-premise builds.
        if(ZDBUtil.IS_ONPREMISE_BUILD) {
            return -1L;
        }
        DFSWriteDet dfsWriteDet =  writeFileInDFS(fileToWrite, zuId, fileSuffix);
        addDFSFEntryBYUser(dfsWriteDet, key, zuId);
        return dfsWriteDet.pkId;
    }

    /**
     * @param fileToWrite the physical File to upload
     * @param key is used to identify the file under a user
     * @param fileSuffix
     * @param zuId
     */
    public static Long writeTempFileForUsersInNamespaceWithOrgIDEncryption(File fileToWrite, String key, String fileSuffix, Long zuId, String namespace) throws Exception
    {
        // Here zuId is space, owner and linked user at once, so no current IAM user is needed, and
        // both rows go into the given namespace.
        if(ZDBUtil.IS_ONPREMISE_BUILD) {
            return -1L;
        }
        DFSWriteDet dfsWriteDet =  writeFileInDFS(fileToWrite, zuId, fileSuffix, zuId, namespace, true);
        addDFSFEntryBYUser(dfsWriteDet, key, zuId, namespace);
        return dfsWriteDet.pkId;
    }
    /** Copies the stream to a temp file and writes it for the user in the given namespace. */
    public static Long writeTempFileForUsersWithOrgIDEncryption(InputStream is, String key, String fileSuffix, Long zuId, String namespace) throws Exception
    {
        // Unlike the File overloads, this form has no on-premise early return; the scratch file is
        // named after zuId and scheduled for deletion once the rows are saved.
        File dfsFile = createDFSFile(zuId);
        writeInFile( dfsFile, is );
        DFSWriteDet dfsWriteDet =  writeFileInDFS(dfsFile, zuId, fileSuffix, zuId, namespace, true);
        addDFSFEntryBYUser(dfsWriteDet, key, zuId, namespace);
        ZDBFileUtil.deleteFileInScheduler(dfsFile, 0);
        return dfsWriteDet.pkId;
    }
    public static Long writeForUsersInNamespace(Object fileToWrite, String key, String fileSuffix, Long zuId, String namespace) throws Exception
    {
        return writeForUsersInNamespaceForDCM(fileToWrite, key, fileSuffix, zuId, namespace, false);
    }
    public static Long writeForUsersInNamespaceForDCM(Object fileToWrite, String key, String fileSuffix, Long zuId, String namespace, boolean isDCMovement) throws Exception
    {
        // fileToWrite may be a File or an InputStream. With isDCMovement the upload is a non-temp
        // write that leaves a stream source open for the caller to close; otherwise the plain
        // write closes it.
        if(ZDBUtil.IS_ONPREMISE_BUILD) {
            return -1L;
        }
	DFSWriteDet dfsWriteDet = null;
	if(isDCMovement){
    	    dfsWriteDet = writeFileInDFS(fileToWrite, zuId, fileSuffix,zuId,namespace,false,true);
	}
	else{
	    dfsWriteDet = writeFileInDFS(fileToWrite, zuId, fileSuffix,zuId,namespace);
	}
        addDFSFEntryBYUser(dfsWriteDet, key, zuId, namespace);
        return dfsWriteDet.pkId;
    }    

    /**
     * Returns false only when the upload throws NO_ROWS_FOUND_IN_RS_ALL_DATA_EXPORT, which
     * writeResultSetIntoOS raises for an empty result set after the first file. No rows are
     * registered in that case, although a sequence id was already drawn. Any other exception
     * reaches the caller.
     */
    public static boolean writeForExportAllDataInNamespace(Object source, String fileSuffix, Long dbId, Long zuId, Long objId, int fileIndex, String namespace, Long reqId, boolean isForBackupRestoration) throws Exception
    {
        try
        {
            DFSWriteDet dfsWriteDet = writeFileInDFS(source, zuId, fileSuffix, zuId, namespace);
            if (isForBackupRestoration)
            {
                addDFSFEntryForBackupRestoration(dfsWriteDet, dbId, zuId, objId, fileIndex, namespace, reqId);
            }
            else
            {
                addDFSFEntryForExportAllData(dfsWriteDet, dbId, zuId, objId, fileIndex, namespace, reqId);
            }
            return true;
        }
        catch (ZDBException ex)
        {
            if (ex.errCode.equals(ZDBExportErrorCodes.NO_ROWS_FOUND_IN_RS_ALL_DATA_EXPORT))
            {
                return false;
            }
            else
            {
                throw ex;
            }
        }
    }

    public static void deleteForUsersInNamespace(Long dfsId, String namespace) throws Exception
    {
        deleteForUsersInNamespace(dfsId,new RptSQLAdapter(namespace));
    }
    
    public static void deleteForUsersInNamespace(Long dfsId,Adapter adapter) throws Exception
    {
        String query = SQLQueryAPI.getSQLString("ZDBGetDFSByUser", new Object[][]{{"FILEID", dfsId}});
        Object[] result = SQLQueryAPI.getFirstResultAsArray(query, adapter);
        // No result means nothing is deleted and no error is raised. Otherwise deleteFromDFS
        // reports a failure by its return value and the schedule counter instead of throwing.
        if( result != null )
        {
            //DFSID, OWNER_ZUID, BLOCK_ID, FILE_PATH
            deleteFromDFS(dfsId, (Long)result[1], result[2].toString(), result[3].toString(), adapter);
        }
    }
    public static void deleteForObjectInNamespace(Long dfsId, Long objId) throws Exception
    {
        // The adapter is built from the object id, not from a namespace string.
        Adapter adapter= new RptSQLAdapter(objId);
        deleteForObjectInNamespace(dfsId,adapter);
    }

    public static void deleteForObjectInNamespace(Long dfsId, Adapter adapter) throws Exception
    {
    	String query = SQLQueryAPI.getSQLString("ZDBGetDFSByObject", new Object[][]{{"FILEID", dfsId}});
        Object[] result = SQLQueryAPI.getFirstResultAsArray(query, adapter);
        if( result != null )
        {
            //DFSID, OWNER_ZUID, BLOCK_ID, FILE_PATH
            deleteFromDFS(dfsId, (Long)result[1], result[2].toString(), result[3].toString(), adapter);
        }
    }

    /**
     * this class is used whenever file is uploaded  to a view
     */
    public static class DFSFileInfo
    {
        /** this type is used to insert a new view to DFSToDBObject map */
        public static final short ADD = 1;
        /** this type is used to update the DFSToDBObject map */
        public static final short UPDATE = 2;
        /**
         * fileId starts at -1 and type at UPDATE, so an entry counts as an update unless the
         * caller sets ADD.
         */
        public Long fileId = -1L;
        public int type = UPDATE;

        /**
         * Equality and hash use fileId only, so two entries with the same id but different types
         * are equal; fileId must not be null or these methods throw NullPointerException.
         */
        public boolean equals(Object ob)
        {
            if( ob instanceof DFSFileInfo ){
                DFSFileInfo cmp = (DFSFileInfo) ob;
                return cmp.fileId.equals(fileId);
            }
            return false;
        }
        public int hashCode(){
            return fileId.hashCode();
        }
        public String toString(){ return fileId.toString(); }
    }

    /**
     * Splits the entries into new links (ADD) and existing ones. With any entries, the existing
     * ids get objId through ZDBSetObjIDInDFS, then ZDBUnSetObjIDInDFS runs over all ids, and then
     * new ZDBDFSToDBObject rows are inserted for the ADD ids. With an empty list only
     * ZDBUnSetAllObjIDInDFSForObj runs.
     */
    public static void updateObjIdInDFSFiles(List<DFSFileInfo> newFileIds, Long dbId, Long objId) throws Exception
    {
        List<Long> updateIds = new ArrayList<Long>();
        List<Long> addIds = new ArrayList<Long>();
        
        Iterator<DFSFileInfo> ite = newFileIds.iterator();
        while( ite.hasNext() ){
            DFSFileInfo fi = ite.next();
            if( fi.type == DFSFileInfo.ADD ){
                addIds.add(fi.fileId);
            }
            else {
                updateIds.add(fi.fileId);
            }
        }
        List allIds = new ArrayList();
        allIds.addAll(addIds);
        allIds.addAll(updateIds);
        
        Object[][] updateParams = { {"OBJID", objId}, {"NULLOBJID", DEF_NULL_OBJID}, {"DBID", dbId}, {"FILEIDLIST", updateIds} };
        Object[][] allIdParams  = { {"OBJID", objId}, {"NULLOBJID", DEF_NULL_OBJID}, {"DBID", dbId}, {"FILEIDLIST", allIds} };
        if( newFileIds.size() > 0 )
        {
            if( ! updateIds.isEmpty() ){
                //update for all records except newly added
                SQLQueryAPI.executeUpdate( "ZDBSetObjIDInDFS", updateParams, new RptSQLAdapter( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID ));
            }
            //will unset anything other than current view for that db
            SQLQueryAPI.executeUpdate( "ZDBUnSetObjIDInDFS", allIdParams, new RptSQLAdapter( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID ));

            if( ! addIds.isEmpty() )
            {
                ArrayList valList = new ArrayList();
                Iterator it = addIds.iterator();
                while( it.hasNext() ) {
                    valList.add( new Object[]{ it.next(), dbId, objId } );
                }
                addNewViewsToDFSToDBObject(valList);
            }
        }
        else{
        	SQLQueryAPI.executeUpdate( "ZDBUnSetAllObjIDInDFSForObj", allIdParams, new RptSQLAdapter( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID ));
        }
    }

    /**
     * returns the extension of the given path, or null if it has none
     * @param filePath
     */
    public static String getFileType(String filePath)
    {
        // Takes everything after the last dot anywhere in the path: "/_42_.png" gives "png",
        // "a.tar.gz" gives "gz", "/dir.x/file" gives "x/file", a trailing dot gives an empty
        // string, and a path with no dot gives null.
        int idx = filePath.lastIndexOf(".");
        if( idx > -1 )
        {
            return filePath.substring(idx+1);
        }
        return null;
    }
    public static String getFileType(Row dfsRow)
    {
        // Index 5 holds the stored path; on SAS it ends with the suffix lower-cased at write time.
        String filePath = (String) dfsRow.get( 5 );
        return getFileType(filePath);
    }

    /**
     *
     * @param dfsRow
     * @param objId
     * @param data
     * @param req
     * @return false if operation not allowed
     * @throws Exception
     */
    public static boolean checkPermission(Row dfsRow, Long objId, DataObject data, ZDBRequest req) throws Exception
    {
        // Looks only at ZDBDFSToDBObject rows already held in data for this file id and stops at
        // the first that grants access. A row for a new view grants it only when the file's owner
        // at index 2 is the requester; any other view defers to the CANREAD check. With no such
        // rows the result is false.
        Criteria dfsCr = new Criteria( new Column( "ZDBDFSToDBObject", "DFSID" ), dfsRow.get(1), 0 );
        Iterator<Row> iterator = data.getRows("ZDBDFSToDBObject", dfsCr);
        boolean canRead = false;
        Long zuid = req.getZUID();
        while (iterator.hasNext() && ! canRead)
        {
            Row row = iterator.next();
            Long viewId = (Long) row.get(3);
            if( ViewConfig.isNewView(viewId) ){
                canRead = ((Long) dfsRow.get(2)).equals(zuid);
            }
            else
                canRead = ZDBSecurityAPI.isOperationAllowed(viewId, req, "CANREAD");
        }
        return canRead;
    }
    public static void checkValidOperation(Row dfsRow, Long objId, DataObject data, ZDBRequest req) throws Exception {

        // Turns a false from checkPermission into a RuntimeException with the message OPERATION
        // NOT ALLOWED.
        if( ! checkPermission(dfsRow, objId, data, req) ) {
            throw new RuntimeException("OPERATION NOT ALLOWED");
        }
    }
    public static String writeinLocalDFSDirectory(File fileToWrite, Long space, String fileSuffix, Long zuId, Long pkId,boolean isEncryptionEnabled)
    {
    	
    	// With no source file, the destination is named after the current millisecond and the
    	// suffix under LOCAL_DFS_FILE_LOCATION; otherwise the starting destination is the source
    	// itself.
    	File dfsFile=fileToWrite;
    	if(dfsFile==null){
    		File dfsFolder = new File(LOCAL_DFS_FILE_LOCATION);
    		if(!dfsFolder.exists()) {
    			dfsFolder.mkdirs();
    		}
    		dfsFile = new File(dfsFolder.getAbsolutePath()+File.separator+System.currentTimeMillis()+"."+fileSuffix);
    	}
    	try{
    		// On SAS builds the copy goes through writeEncryptedFileInLocalDirectory, which keys
    		// any encryption by the destination's absolute path.
    		if(ZDBUtil.IS_SAS_BUILD) {
    			writeEncryptedFileInLocalDirectory(fileToWrite, dfsFile, isEncryptionEnabled);
    		}else{
				// The folder is chosen by the first of these substrings found in the source path,
				// with alert snapshots as the fallback. A source under .../dashboardimages/ with
				// zuId 7 goes to DASHBOARD_IMAGES_FILE_LOCATION + "7"; a path containing both
				// "fileuploads" and "qbdFiles" goes to FILE_UPLOAD_LOCATION, because that check
				// comes first.
				String snapShotDir=ALERT_SNAPSHOT_FILE_LOCATION+zuId;
				if(fileToWrite.getAbsolutePath().indexOf("dashboardimages")!=-1) {
					snapShotDir=DASHBOARD_IMAGES_FILE_LOCATION+zuId;
				}else if(fileToWrite.getAbsolutePath().indexOf("clouddbdata")!=-1) {
					snapShotDir=CLOUDDB_FILE_LOCATION+zuId;
				}else if(fileToWrite.getAbsolutePath().indexOf("fileuploads")!=-1) {
					snapShotDir=FILE_UPLOAD_LOCATION+zuId;
				}else if(fileToWrite.getAbsolutePath().indexOf("qbdFiles")!=-1) {
					snapShotDir=QBD_FILE_LOCATION+zuId;
				}
				if(!new File(snapShotDir).exists()){
					new File(snapShotDir).mkdirs();
				}
				// The local copy is named by pkId with the file's suffix (its type for the readers), and the
				// source file is deleted once it is written. getInputStreamFromLocalDFSDirectory decrypts it
				// with pkId as the key.
				File encryptedFile = new File(snapShotDir+File.separator+pkId+"."+fileSuffix);
				writeEncryptedFileInLocalDirectory(pkId, fileToWrite, encryptedFile);
				dfsFile=encryptedFile;
				// The source is deleted only after the copy and its size check have passed; a
				// failed copy throws before this line and leaves the source where it was.
				fileToWrite.delete();

			}
    	}catch(Exception e){
    		// Exceptions are printed and rethrown unchecked, so no path is returned for a failed copy.
    		e.printStackTrace();
    		throw new RuntimeException(e);
    	}
		// This absolute path becomes the filePath of the DFSWriteDet and so the path stored at
		// index 5 of the config row.
		return dfsFile.getAbsolutePath();
    }
     /**
      * Checks run in this order: the source must exist, the destination's parent is created if
      * needed, an existing destination must be writable, and source and destination must differ by
      * canonical path. When isEncryptionEnabled is true the data passes through an encrypting
      * stream keyed by the destination's absolute path, and a reader must use that same path to
      * decrypt.
      */
     public static void writeEncryptedFileInLocalDirectory(File fileToWrite, File dfsFile,boolean isEncryptionEnabled) throws Exception{
		String fileId= dfsFile.getAbsolutePath();
		if (!fileToWrite.exists()) {
			String message = "File " + fileToWrite + " does not exist";
			throw new FileNotFoundException(message);
		}

		if ((dfsFile.getParentFile() != null) && (!dfsFile.getParentFile().exists())) {
			dfsFile.getParentFile().mkdirs();

		}

		if (dfsFile.exists() && !dfsFile.canWrite()) {
			String message = "Unable to open file " + dfsFile + " for writing.";
			throw new IOException(message);
		}

		if (fileToWrite.getCanonicalPath().equals(dfsFile.getCanonicalPath())) {
			String message = "Unable to write file " + fileToWrite + " on itself.";
			throw new IOException(message);
		}

		InputStream input = new FileInputStream(fileToWrite);
		try {
			OutputStream output = new FileOutputStream(dfsFile);
			OutputStream encryped_out = null;
			if(isEncryptionEnabled){
				encryped_out = FileEncryptAgent.getInstance().getEncryptOutputStream(fileId, output,false,EARUtil.REFRESH_TOKEN);
			}
	        try{
		        CopyUtils.copy(input, isEncryptionEnabled?encryped_out:output);
	        }finally {
	            IOUtils.closeQuietly(output);
	            IOUtils.closeQuietly(encryped_out);
	        }
		} finally {
			IOUtils.closeQuietly(input);
		}

		// Compares the length of the written file with the source and throws IOException when they
		// differ; on success the destination takes the source's modification time.
		if (fileToWrite.length() != dfsFile.length()) {
			String message = "Failed to copy full contents from " + fileToWrite + " to " + dfsFile;
			throw new IOException(message);
		}

		dfsFile.setLastModified(fileToWrite.lastModified());
	}

    /**
     * Always encrypts. The key is the id's text when one is given, as writeinLocalDFSDirectory
     * does with pkId. With a null id it is the destination's absolute path with each backslash
     * doubled, so C:\a\b.png becomes C:\\a\\b.png. The checks and the copy match the other
     * overload.
     */
    public static void writeEncryptedFileInLocalDirectory(Long uniqueFileId, File fileToWrite, File dfsFile) throws Exception{
		boolean isEncryptionEnabled = true;
		String fileId= "";
        if(uniqueFileId==null){
            fileId = dfsFile.getAbsolutePath();
            fileId = fileId.replace("\\", "\\\\");
        }else{
            fileId = uniqueFileId.toString();
        }
		if (!fileToWrite.exists()) {
			String message = "File " + fileToWrite + " does not exist";
			throw new FileNotFoundException(message);
		}

		if ((dfsFile.getParentFile() != null) && (!dfsFile.getParentFile().exists())) {
			dfsFile.getParentFile().mkdirs();

		}

		if (dfsFile.exists() && !dfsFile.canWrite()) {
			String message = "Unable to open file " + dfsFile + " for writing.";
			throw new IOException(message);
		}

		if (fileToWrite.getCanonicalPath().equals(dfsFile.getCanonicalPath())) {
			String message = "Unable to write file " + fileToWrite + " on itself.";
			throw new IOException(message);
		}

		InputStream input = new FileInputStream(fileToWrite);
		try {
			OutputStream output = new FileOutputStream(dfsFile);
			OutputStream encryped_out = null;
			if(isEncryptionEnabled){
				encryped_out = FileEncryptAgent.getInstance().getEncryptOutputStream(fileId, output,false,EARUtil.REFRESH_TOKEN);
			}
	        try{
		        CopyUtils.copy(input, isEncryptionEnabled?encryped_out:output);
	        }finally {
	            IOUtils.closeQuietly(output);
	            IOUtils.closeQuietly(encryped_out);
	        }
		} finally {
			IOUtils.closeQuietly(input);
		}

		// Same length check and timestamp copy as the other overload.
		if (fileToWrite.length() != dfsFile.length()) {
			String message = "Failed to copy full contents from " + fileToWrite + " to " + dfsFile;
			throw new IOException(message);
		}

		dfsFile.setLastModified(fileToWrite.lastModified());
	}

	/**
	 * Uses the current IAM user as owner and the shared namespace, and writes a non-temp file.
	 */
	public static DFSWriteDet writeFileInDFS(File fileToWrite, Long space, String fileSuffix) throws Exception
    {
        Long zuid = IAMUtil.getCurrentUser().getZUID();
        return writeFileInDFS(fileToWrite, space, fileSuffix,zuid,ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
    }
    /**
     * source may be a File, opened and closed here, or an InputStream, closed after copying unless
     * isDCMigration; anything else is cast to ZDBExportAPI.RawDataExporter, which throws
     * ClassCastException for other types. The block id is read from the client after all data is
     * written, and the client goes back to the pool in the finally block.
     */
    static String writeInDFSandGetBlockId(Long zuId, Long pkId, String filePath, Object source,boolean isEncryptionEnabled, boolean isForTempFile,boolean isDCMigration) throws Exception{
        boolean isSourceAFile = false;
		boolean isSourceAStream = false;
        File fileToWrite = null;
		if (source instanceof File) {
			fileToWrite = (File) source;
			isSourceAFile = true;
		}else if (source instanceof InputStream) {
			isSourceAStream = true;
		}

        String blockId = null;
        InputStream ip = null;
        OutputStream out = null;
        OutputStream encrypted_os = null;
        DFSClient dfs = null;
        try
        {
        	logger.log(Level.INFO,"DFS File Started uploading. FilePath:"+filePath);
            dfs = DFSClientPool.getDFSClient( zuId.toString(), "ZohoReports" );
            
            // The second argument is true whenever a pkId is given; writeFileInDFS always supplies
            // one from the sequence.
            out = dfs.write(filePath, pkId==null ? false : true);
            // With encryption on, all data goes to the encrypting wrapper instead of directly to
            // out.
            if(isEncryptionEnabled) {
                encrypted_os = getEncryptedOutputStream(filePath,out,zuId,isForTempFile);
            }
            if( isSourceAFile ){
            	ip = new FileInputStream(fileToWrite);
            	writeIpInOut(isEncryptionEnabled?encrypted_os:out, ip);
            }else if(isSourceAStream) {
                ip = (InputStream) source;
	    	if(isDCMigration){
		    writeIpInOut(isEncryptionEnabled?encrypted_os:out, ip,false,true);
	       	}
		else{
		    writeIpInOut(isEncryptionEnabled?encrypted_os:out, ip);
		}
            }else {//raw data
                 
                writeResultSetIntoOS(isEncryptionEnabled?encrypted_os:out,(ZDBExportAPI.RawDataExporter)source);
            }
            
        	blockId = dfs.getBlockId();
            logger.log(Level.INFO,"DFS File Upload Successful. FilePath:"+filePath+" BlockID:"+blockId);
        }
        finally
        {
            DFSClientPool.returnDFSClient(dfs);
            if( out != null ){
                try { out.close(); } catch (Exception ex){}
            }
             if( encrypted_os != null ){
            	try {  encrypted_os.close(); } 
            	catch (Exception ex){
                	logger.log(Level.SEVERE,"Error while closing the encrypted output stream",ex);
                }
            }
        }

    	return blockId;
    }
    /**
     * Writes a CSV header of display names, then one line per row with nulls as empty strings; a
     * column without a display name stops the export with a RuntimeException. Closing the
     * PrintWriter at the end also closes out.
     */
    private static void writeResultSetIntoOS(OutputStream out,ZDBExportAPI.RawDataExporter rawData) throws Exception {
    	Writer csvWriter=null;
        try {
        	csvWriter = new PrintWriter(out);
			CSVPrinter csvPrinter = ZDBExportAPI.getCSVPrinter(csvWriter, ZDBExportAPI.getDefinedConfig());

	    	ResultSetMetaData rsmd = rawData.rs.getMetaData();
			int colCount = rsmd.getColumnCount();
			for(int i=1;i<=colCount;i++){
				String colName = rsmd.getColumnName(i);
				String dispColName = rawData.viewColsAndDispColMap.get(colName);
				if(dispColName==null){
					throw new RuntimeException("DispColName shouldn't be null for colName : "+colName);
				}
				csvPrinter.print(dispColName);
			}
			csvPrinter.println();
			int rowCount=0;
            Long fileRowLimit = UserDataCopier.getFileRowLimitForCopyDB();
            
			while(rawData.rs.next()){
				for(int i=1;i<=colCount;i++){
					Object obj = rawData.rs.getObject(i);
					csvPrinter.print( obj != null? obj.toString() : "" );
				}
				csvPrinter.println();
				rowCount++;
				if(rowCount%5000!=0){
					continue;
				}
				// The row limit is checked only at these 5000-row flush points, so with a limit of
				// 12000 the loop stops after 15000 rows.
				out.flush();
                if(rowCount>= fileRowLimit) {
                        break;
                }
			}
			out.flush();
            // An empty result set is an error only when rawData.firstFileWritten is set; otherwise
            // a file holding just the header is stored.
            if(rowCount==0 && rawData.firstFileWritten) {
                    throw new ZDBException(ZDBExportErrorCodes.NO_ROWS_FOUND_IN_RS_ALL_DATA_EXPORT);
            }
            
        }finally {
        	if(csvWriter!=null ){ csvWriter.close(); }
        }
	}
	private static DFSWriteDet writeFileInDFS(Object source, Long space, String fileSuffix,Long zuId, Object namespace) throws Exception{
	    return writeFileInDFS(source, space, fileSuffix, zuId, namespace, false);
	}
    private static DFSWriteDet writeFileInDFS(Object source, Long space, String fileSuffix,Long zuId, Object namespace, boolean isForTempFile) throws Exception
    {
	    return writeFileInDFS(source, space, fileSuffix, zuId, namespace, isForTempFile, false);
    }
    /**
     * The suffix is lower-cased and checked against MIME_MAP before a sequence id is drawn: "PNG"
     * passes as "png", while "txt" fails with DFS_MIME_TYPE_ERROR. The id then comes from the
     * namespace's ZDBDFSFileConfig.ID sequence, so a failed upload still uses one up.
     */
    private static DFSWriteDet writeFileInDFS(Object source, Long space, String fileSuffix,Long zuId, Object namespace, boolean isForTempFile,boolean isDCMigration) throws Exception
    {
        fileSuffix = fileSuffix.toLowerCase();
        if( MIME_MAP.get(fileSuffix) == null )
        {
            throw new ZDBException(DFS_MIME_TYPE_ERROR, null, null);
        }
        String filePath = null;
        ZDBMetaUpdatesAPI dbBean = ZDBPersistenceUtil.getZDBMetaUpdatesAPI( namespace );
        Long pkId = dbBean.getSequenceValue("ZDBDFSFileConfig.ID");
        String blockId = null;
        boolean isEncryptionEnabled = false;
        if( ZDBUtil.IS_SAS_BUILD ) {
            
    		// Encryption follows the zr.dfs.file.encryption.enabled setting, which defaults to
    		// true; any value other than "true" in any letter case turns it off. For pkId 42 and
    		// suffix png the store path is "/_42_.png".
    		isEncryptionEnabled = Boolean.parseBoolean( ZDBGlobalSettings.get("zr.dfs.file.encryption.enabled","true"));
	        filePath = "/_" + pkId + "_." + fileSuffix;
			blockId = writeInDFSandGetBlockId(zuId, pkId, filePath, source, isEncryptionEnabled, isForTempFile,isDCMigration);
        }
		else{
			 // Off SAS, source must be a File and blockId stays null; the local copy is always encrypted under pkId.
			 isEncryptionEnabled = true;
			 filePath = writeinLocalDFSDirectory((File) source, space, fileSuffix, zuId,pkId,isEncryptionEnabled);
		}
        // blockId is null off SAS, and filePath is either the store path or the absolute local
        // path; both are saved in the config row.
        return new DFSWriteDet( pkId, filePath, blockId, isEncryptionEnabled,isForTempFile);
    }
    public static Long writeForDomain(File fileToWrite, Long dmId, String fileSuffix,String fileName) throws Exception
    {
        // Domain files are owned by the current user and linked, with a file name, through
        // ZDBDFSToDM.
        DFSWriteDet dfsWriteDet =  writeFileInDFS(fileToWrite, dmId, fileSuffix);
        addDFSFEntryBYDomain(dfsWriteDet, dmId,fileName);
        return dfsWriteDet.pkId;
    }

    /**
     * this class stores details of the file that is written
     */
    public static class DFSWriteDet{
        public Long pkId = null;
        /**
         * Path in the store on SAS builds and absolute local path otherwise; blockId stays null
         * off SAS. isTempFile is saved negated in column 9, where it later selects the decryption
         * key.
         */
        String filePath = null;
        String blockId = null;
        boolean isEncrypted = false;
        boolean isTempFile = false;
        DFSWriteDet(Long pkId, String filePath, String blockId, boolean isEncrypted, boolean isTempFile){
            this.pkId = pkId;
            this.filePath = filePath;
            this.blockId = blockId;
            this.isEncrypted = isEncrypted;
            this.isTempFile = isTempFile;
        }
    }
	
	public static void deleteDFSFilesBasedOnZDBDFSDBObject(ArrayList<Long> dfsList,Long dbId,Long objId) throws Exception{

		// For each id, finds the config row with the given db and object criteria and deletes the
		// file. A failed delete does not stop the loop, because deleteFromDFS reports failure by
		// its return value and raises the counter.
		for (int i = 0; i < dfsList.size(); i++) {
		    DataObject dobj = DFSUtil.fetchDFSDOById(dfsList.get(i), dbId, objId);
		    Row dfsRow = dobj.getFirstRow("ZDBDFSFileConfig");
		    String filePath = (String) dfsRow.get( 5 );
		    String blockId = (String) dfsRow.get( 4 );
		    Long zuId = (Long) dfsRow.get( 2 );
		    DFSUtil.deleteFromDFS(dfsList.get(i), zuId, blockId, filePath);
		}

	}
	public static List<Object[]> getDFSConfigForAllObjsInDB(Long dbId) throws Exception{
		// Returns every row of the ZDBDFSGetDFSConfigForAllObjsInDB query for dbId as one Object
		// array per row, read from the shared namespace.
		String sql = SQLQueryAPI.getSQLString("ZDBDFSGetDFSConfigForAllObjsInDB", new Object[][]{{"DBID", dbId}});
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter( ZDBSecurityConstants.SHAREINFONAMESPACEZSOID ));
	}

}
