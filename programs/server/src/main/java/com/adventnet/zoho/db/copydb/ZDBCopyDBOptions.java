/*
 * Holds the flags and IDs that steer a database copy, as public mutable fields with defaults: data
 * is copied, only the database and current owner are fetched, and no permissions, schedulers,
 * reports or connectors are copied. Each constructor overrides a subset of these defaults for one
 * calling style, and the setters toggle single flags afterwards. ZDBCopyDBTask fills in further
 * fields, such as the admin IDs and the selected objects, before passing the instance to the
 * metadata fetcher.
 */
package com.adventnet.zoho.db.copydb;

import com.adventnet.zoho.db.dcm.DCMExportUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import java.util.ArrayList;

public class ZDBCopyDBOptions
{
    public boolean copyPermEntries=false;
    public boolean copySchedulers =false;
    public boolean onlyDBAndCurrentOwner =true;
    public boolean isAdminTakeOver = false;
    public Long oldAdminZUID = null;
    public Long newAdminZUID = null;
    public String integServiceName = null;
    public String createdByService = null;
    public boolean onlyTables = false;
    public String copyReportExtraCriteria = null;
    /**
     * Comma-separated form of the selected object IDs, built from a list either by the list
     * constructors or by the copy task.
     */
    public String selectedObjIds = null;
    /**
     * The handler constructor sets this only when copyInSameDB is true, while the seven-argument
     * constructor sets it as given.
     */
    public Long dbId = null; 
    public boolean copyInSameDB = false ;
    /**
     * A default handler is created for each instance; the copy task replaces it when the task
     * carries its own handler.
     */
    public ZDBCopyDBOptsHandler cpyDBOptsHandler = new ZDBMetaDataFetchUtil.DefaultCopyDBOptsHandler();
    public boolean isCopyReports = false;
    public boolean copyWithData = true;
    public boolean copyFormulaSep = false;
    public boolean copyConnectors  = false;
    public boolean copyWithImportSource = false;
    public boolean isDCMvment = false;
    public boolean isSameAccount = false;

    public ZDBCopyDBOptions(){
    }
    public ZDBCopyDBOptions(boolean onlyTables){
        this.onlyTables = onlyTables;
    }
    public ZDBCopyDBOptions(ZDBCopyDBOptsHandler cpyDBOptsHandler, boolean isCopyReports){
        this.cpyDBOptsHandler = cpyDBOptsHandler;
        this.isCopyReports = isCopyReports;
    }
    /**
     * dbid is kept only for same-database copies; otherwise dbId stays null.
     */
    public ZDBCopyDBOptions(ZDBCopyDBOptsHandler cpyDBOptsHandler, boolean isCopyReports, boolean copyFormulaSep, boolean copyInSameDB, long dbid){
        this.cpyDBOptsHandler = cpyDBOptsHandler;
        this.isCopyReports = isCopyReports;
        this.copyFormulaSep = copyFormulaSep;
        this.copyInSameDB = copyInSameDB;
        if(copyInSameDB){
            this.dbId = dbid;
        }
    }

    public ZDBCopyDBOptions(boolean copyPermEntries, boolean copySchedulers,boolean onlyDBAndCurrentOwner,boolean onlyTables )
    {
        this.copyPermEntries= copyPermEntries;
        this.copySchedulers = copySchedulers;
        this.onlyDBAndCurrentOwner = onlyDBAndCurrentOwner;
        this.onlyTables = onlyTables;
    }
    public ZDBCopyDBOptions(boolean copyPermEntries, boolean copySchedulers,boolean onlyDBAndCurrentOwner,boolean onlyTables, ArrayList<Long> objIdList, boolean copyInSameDB, Long dbId )
    {
        // Chains through the list constructor, so selectedObjIds is built from objIdList before
        // dbId and copyInSameDB are assigned.
        this(copyPermEntries,copySchedulers,onlyDBAndCurrentOwner,onlyTables,objIdList);
        this.dbId = dbId;
        this.copyInSameDB = copyInSameDB;
    }
    public ZDBCopyDBOptions(boolean copyPermEntries, boolean copySchedulers,boolean onlyDBAndCurrentOwner,boolean onlyTables, ArrayList<Long> objIdList )
    {
        this(copyPermEntries,copySchedulers,onlyDBAndCurrentOwner,onlyTables);
        this.selectedObjIds = ZDBGeneralUtil.getListAsCSV(objIdList);
    }
    /**
     * An admin takeover turns on permission and scheduler copying and widens the fetch beyond the
     * database and current owner; without a takeover those three keep their defaults. The admin
     * IDs and the service name are stored either way.
     */
    public ZDBCopyDBOptions(boolean isAdminTakeOver, Long oldAdminZUID, Long newAdminZUID, String integServiceName){
        this.isAdminTakeOver = isAdminTakeOver;
        if(isAdminTakeOver)
        {
            copyPermEntries=true;
            copySchedulers =true;
            onlyDBAndCurrentOwner =false;
        }
        this.oldAdminZUID = oldAdminZUID;
        this.newAdminZUID = newAdminZUID;
        this.integServiceName = integServiceName;
    }
    public void setCopyWithData(boolean isCopyWithData){
        this.copyWithData = isCopyWithData;
    }
    public void setCopyWithConnector(boolean isCopyConnectors){
        this.copyConnectors = isCopyConnectors;
    }
    public void setCopyWithSchedulers(boolean isCopySchedulers){
        this.copySchedulers = isCopySchedulers;
    }
    public void setCopyWithPerms(boolean isCopyPerms){
        this.copyPermEntries = isCopyPerms;
    }
    public void setCopyWithcopyFormulaSep(boolean value){
        this.copyFormulaSep = value;
    }
    public void setCopyReports(boolean value){
        this.isCopyReports = value;
    }
    /**
     * Permission entries are forced on only for a movement when the export utility allows copying
     * share info; passing false never turns them off again.
     */
    public void setDCMovement(boolean isDCMvment){
        this.isDCMvment = isDCMvment;
        if(isDCMvment && DCMExportUtil.canCopyShareInfo()){
            this.copyPermEntries = true;
        }
    }

}
