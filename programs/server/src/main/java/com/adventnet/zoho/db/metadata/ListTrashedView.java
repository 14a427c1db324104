/*
 * Builds the trash listing for one database and hands it to the view as a TreeMap. updateViewModel
 * calls trashViewsList, which runs a trash query scoped by the caller's email IDs, ZUIDs and
 * domain. For anyone other than the database owner, it then drops rows whose parents are gone or
 * unreadable. trashList groups the remaining rows under their parent object, and fillTrashVals
 * rewrites each listed row's slots in place. The same row arrays are used throughout, so a slot
 * holds a raw id or code before fillTrashVals and a display label after it.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.sas.ZDBSecurityProvider;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Logger;

public class ListTrashedView extends DefaultViewController implements JavaScriptConstants,ZDBNavigationConstants, ZDBSecurityConstants {
    private static Logger logger = Logger.getLogger(ListTrashedView.class.getName());

    /**
     * Requires the DBID parameter; the same TreeMap is set as the view model and stored on the
     * request as EXPLORER_TREE.
     */
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(viewCtx.getRequest());
        Long dbId = req.getRequiredLongParam("DBID");
        viewCtx.setViewModel(trashViewsList(dbId, req));
        req.setAttribute("EXPLORER_TREE", (TreeMap) viewCtx.getViewModel());
    }

    /**
     * Each query row is an Object array. Slot 0 is the object id, 2 its type code, 3 its parent id
     * (may be null), 4 the value given to getTrashedTime, and 7 a ZUID that becomes the trashed-by
     * name. These positions are relied on here and in trashList and fillTrashVals.
     */
    public static TreeMap trashViewsList(Long dbId, ZDBRequest request) throws Exception {
        String sql = null;
        //Common to all current users's emailIds and ZUIDs
        ArrayList currentUsers = ZDBSecurityAPI.getCurrentUsersAsAvailableZUIDEmailIdList(dbId, request);
        // Both lists start with a public-visitor entry (email "Public Visitor", ZUID -20) before
        // the current users are appended, so these values are always passed as
        // CURRENT_USER_EMAILIDS and CURRENT_USER_ZUIDS.
        ArrayList emailIdsList = new ArrayList();
        ArrayList zuIdsList = new ArrayList();
        emailIdsList.add("Public Visitor");
        zuIdsList.add(-20L);
        //Current User
        long zuId = request.getZUID();
        String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId);
        ZDBSecurityAPI.getGroupMemberEmailIds(dbId, request);
        // A user with no email IDs gets a single placeholder entry, so EMAILIDS is never an empty
        // array.
        if (emailIds == null || emailIds.length <= 0) {
            emailIds = new String[]{"DUMMY_EMAILID"};
        }
        ZDBZIDUtil.fillEmailIdsZUIDSFromZUIDEmailIdList(currentUsers, emailIdsList, zuIdsList);
        String zaId = null;
        ZDBDomainMap dm = request.getDomainMap();
        // The ZAID is only taken on a custom domain; otherwise null goes to getZAIDCriteria for
        // both the share and group-member criteria.
        if (dm.isCustomDomain()) {
            zaId = dm.getZAID();
        }
        String zper_zaIdCri;
        String zgrp_zaIdCri;
        Long owner_Zuid = ZDBSecurityAPI.getDBOwnerZUID(dbId, request);
        zper_zaIdCri = ZDBSecurityAPI.getZAIDCriteria("zper.SHAREDTOZAID", zaId);
        zgrp_zaIdCri = ZDBSecurityAPI.getZAIDCriteria("gm.ZAID", zaId);
        List zrAdminUsersList = ZDBSecurityProvider.zrSupportAdminMembersZUID();
        boolean isDBSharedToSupport = ZDBPermissionsHandler.isDBSharedToZRAdmin(dbId, request);
        sql = SQLQueryAPI.getSQLString("ZDBTrashRelatedListObjectsForDB", new Object[][]{
            {"DBID", dbId},
            {"CURRENT_USER_EMAILIDS", emailIdsList},
            {"CURRENT_USER_ZUIDS", zuIdsList},
            {"EMAILIDS", emailIds},
            {"ZUID", zuId},
            {"ZPER_ZAID_CRI", zper_zaIdCri},
            {"GRP_ZAID_CRI", zgrp_zaIdCri},
            {"ZRSUPPORT_ADMIN_ZUIDS", zrAdminUsersList},
            {"ISDBSHAREDTOSUPPORT", isDBSharedToSupport},
            {"OWNER_ZUID", owner_Zuid}
        });

        // Ids and type codes are copied into arrays first because the loop below removes rows from
        // allList. The arrays keep the original order, so index i still lines up with each object.
        ArrayList<Object[]> allList = SQLQueryAPI.getAsListOfArray(sql, null);
        Iterator<Object[]> iterator = allList.iterator();
        Object[] objIds = new Object[allList.size()];
        Object[] parentIds = new Object[allList.size()];
        Object[] types = new Object[allList.size()];
        int i = 0;
        while(iterator.hasNext()){
            Object[] obj = iterator.next();
            objIds[i] = obj[0];
            parentIds[i] = obj[3];
            types[i] = obj[2];
            ++i;
        }
        i = 0;
         // The database owner skips all filtering and sees every row the query returned. For
         // anyone else, a failed check removes the first row in allList with a matching id.
         if (!ZDBSecurityAPI.isDBOwner(dbId,request)) {
              if (objIds.length > 0) {
              for (Object obj : objIds) {
                    Object type = types[i];
                  // A type 7 row is kept outright when the caller owns the trashed object.
                  // Otherwise it is removed here and still goes through the parent checks below,
                  // where further removals find nothing.
                  if ((int) type == 7) {
                             Boolean isTrashObjectOwner = ZDBSecurityAPI.isTrashObjectOwner((Long) obj,request);
                             if(isTrashObjectOwner){
                                 i++;
                                 continue;        
                             }
                             for (int j = 0; j < allList.size(); j++) {
                                    Object[] ele = allList.get(j);
                                    if (ele[0].equals(obj)) {
                                         allList.remove(ele);
                                         break;
                                     }
                              } 
                       }
                       i++;
                  // Type 1 objects find their parents with the tabular-view query; every other
                  // type uses the column-parent query. Either way the list holds parent ids.
                  if ((int) type == 1) {
                         sql = SQLQueryAPI.getSQLString("ZDBGetParentOfTabularView", new Object[][]{{"OBJID", obj.toString()}});
                     } else {
                         sql = SQLQueryAPI.getSQLString("ZDBGetColumnParentIdsForTrash", new Object[][]{{"OBJID", obj.toString()}});
                     }
                     ArrayList parents = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
                   // An object with no parents is removed.
                   if(parents.size()==0){
                       for (int j = 0; j < allList.size(); j++) {
                                Object[] ele = allList.get(j);
                                 if (ele[0].equals(obj)) {
                                    allList.remove(ele);
                                    break;
                                        }
                            }
                   }
                 Iterator it = parents.iterator();
                     while (it.hasNext()) {
                           Long parent = (Long)it.next(); 
                       sql = SQLQueryAPI.getSQLString("ZDBGetStatus", new Object[][]{{"OBJID", parent}});
                           Object[] obj2 = SQLQueryAPI.getFirstResultAsArray(sql, null);
                           // With parent status 1, the object stays only if the caller has CANREAD
                           // on that parent; any other status removes it. One failing parent is
                           // enough to remove the object.
                           if((int)obj2[0] == 1){
                               if(!ZDBSecurityAPI.isOperationAllowed(parent, request, "CANREAD")){
                                  for (int j = 0; j < allList.size(); j++) {
                                         Object[] ele = allList.get(j);
                                       if (ele[0].equals(obj)) {
                                          allList.remove(ele);
                                         break;
                                           }
                                    }    
                               }
                           }else{
                           for(int j = 0; j < allList.size(); j++){
                                  Object[] ele = allList.get(j);
                                     if(ele[0].equals(obj)){
                                        allList.remove(ele);
                                        break;
                                    }
                                }
                        }
                    }
                 }  
             }
        }
        // One timestamp is shared by all rows, so every relative trash time is computed against
        // the same moment.
        long currentTime = System.currentTimeMillis();
        return trashList(allList, request, currentTime, zuId);
    }

    /**
     * The first pass collects keys in first-seen order: a row's parent id, or its own id when it
     * has none. The second pass lists, under keys 0, 1, 2 and so on, the rows whose parent or own
     * id equals each key. Example: A(id 10, no parent), B(id 11, parent 10) and C(id 12, parent
     * 20) give keys [10, 20], so 0 maps to [A, B] and 1 maps to [C].
     */
    private static TreeMap trashList(ArrayList allList, ZDBRequest request, Long currentTime, Long currentUserZuid) throws Exception {
        TreeMap<Integer, Object> treeMap = new TreeMap<Integer, Object>();
        int key = 0;
        ArrayList keyList = new ArrayList();
        for (int i = 0; i < allList.size(); i++) {
            Object[] value = (Object[]) allList.get(i);            
            if (!keyList.contains(value[3])) {
                if (value[3] != null) {
                    keyList.add(value[3]);
                } else if (!keyList.contains(value[0])) {
                    keyList.add(value[0]);
                }
            }
        }
        HashMap<Object, Object[]> parentColumn = new HashMap<>();
        for (int i = 0; i < keyList.size(); i++) {
            ArrayList vList = new ArrayList();
            for (int j = 0; j < allList.size(); j++) {
                Object[] value =  (Object[])allList.get(j);
                if((keyList.get(i).equals(value[3]) && (value[3] != null)) || (keyList.get(i).equals(value[0]))) {
                    // Type 8 rows can still create a group key but are never listed. A group made
                    // only of them maps to an empty list. A row already listed in an earlier group
                    // is not listed again.
                    if(!(value[2] instanceof String) && (int)value[2]!=8){
                       fillTrashVals(value, currentTime, request, currentUserZuid);
                       vList.add(value);
                    }
                }
            }
            // Every key gets an entry even when its list is empty, so the keys run from 0 to
            // keyList.size()-1 with no gaps.
            treeMap.put(key, vList);
            key++;
        }
        return treeMap;
    }

     /**
      * The type code in slot 2 picks both the CSS name for slot 5 and the type name that replaces
      * slot 2. The raw slot 4 value is saved as a string in slot 6 before slot 4 is formatted. The
      * trashed-by name is looked up before slot 7 is overwritten. Reordering these steps would
      * read values already replaced.
      */
     private static void fillTrashVals(Object[] value, Long currentTime, ZDBRequest request, long currentUserZuid) throws Exception {
        String type =  ZDBMetaDataConstants.TYPES[(int)value[2]];
        value[5] = ZDBMetaDataConstants.CSS_NAMES[(int)value[2]];
        value[2] = type;
        value[6] = value[4]+"";
        value[4] = ZDBGeneralUtil.getTrashedTime((Long)value[4], currentTime, request);
        String trashedBy =  ZDBZIDUtil.getUserFullName((Long)value[7], request);
        // ZUIDs are compared, not names. A match shows the "me" label and an empty name shows the
        // deleted-user label.
        if(Objects.equals(value[7], currentUserZuid)){
            String me = I18NAPI.g(request, "zrpt.share.shareddetailview.me");          
            value[7] = me;
        }else if("".equals(trashedBy)){
            String deletedUser =I18NAPI.g(request, "zrpt.common.deleteduser");
            value[7] = deletedUser;
        }
        else{
            value[7] = trashedBy;
        }
    }

}
