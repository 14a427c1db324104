/*
 * Edits and reads the ordered list of view ids that makes up a slideshow, for a presentation
 * integration. Each editing method first calls checkIfSlideShowOperationValid and loads the
 * current list through getOrderedSlideViewIds. It then changes that list in memory by appending,
 * removing by id, removing by 1-based position or replacing. Finally it writes the whole list back
 * with updateSlideShowViews, so each write replaces the stored order. The read methods load the
 * same list and return either the raw ids with a count or one entry per slide with an embed URL.
 */
package com.adventnet.zoho.db.onpremise.zshowinteg;

import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.slideshow.ZDBSlideshow;
import com.adventnet.zoho.db.zshowinteg.ZAZShowIntegAPI;
import com.adventnet.zoho.db.zshowinteg.ZAZShowSDK;
import com.google.gson.Gson;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZAZShowSDKAPI implements ZAZShowSDK {
  public JSONObject createSlidesInZShow(ZDBRequest req, String[] viewIds, Long dbId, Long slideId, String slideName, String slideKey, boolean privateLink, boolean asInteractive, long zuId, int count, String themeName, boolean isFromSchedule, boolean includeInsights) throws Exception {
    return new JSONObject();
  }

  public void changeZShowPresentationTheme(Long slideId, Long dbId, String zShowTheme, ZDBRequest req) throws Exception {
  }

  public void addSlideToPresentation(Long slideId, Long dbId, String[] objIds, ZDBRequest req) throws Exception {
    ZDBReportClientAPIUtil.checkIfSlideShowOperationValid(dbId, objIds, req, slideId);
    // Existing slides are kept as they are and each new id is added only once. For example, [a, b]
    // plus [b, c] gives [a, b, c], and repeated ids in objIds are added once.
    List viewIds = getOrderedSlideViewIds(slideId, dbId, req);
    LinkedHashSet newViewIds = new LinkedHashSet(Arrays.asList(objIds));
    newViewIds.removeAll(viewIds);
    viewIds.addAll(newViewIds);
    // The full list, with the old ids first and the new ones after them, is written back in one
    // call.
    ZDBSlideshow.updateSlideShowViews(req, dbId, slideId, (String[])viewIds.toArray(new String[0]));
  }

  public void deleteSlideFromPresentation(Long slideId, Long dbId, String[] objIds, ZDBRequest req) throws Exception {
    ZDBReportClientAPIUtil.checkIfSlideShowOperationValid(dbId, objIds, req, slideId);
    List viewIds = getOrderedSlideViewIds(slideId, dbId, req);
    // removeAll drops every occurrence of each listed id, so a view shown on several slides loses
    // all of them, and ids that are not present are ignored. For example, [a, b, a] minus [a]
    // gives [b].
    viewIds.removeAll(Arrays.asList(objIds));
    ZDBSlideshow.updateSlideShowViews(req, dbId, slideId, (String[])viewIds.toArray(new String[0]));
  }

  public void deleteSlideFromPresentation(Long slideId, Long dbId, JSONArray slideIndexArray, ZDBRequest req) throws Exception {
    // This overload checks only the slideshow and not any view ids, because it works by position.
    ZDBReportClientAPIUtil.checkIfSlideShowOperationValid(dbId, slideId, req);
    List viewIds = getOrderedSlideViewIds(slideId, dbId, req);
    int totalSlides = viewIds.size();
    ArrayList slideIndices = new ArrayList();
    for(int i = 0; i < slideIndexArray.length(); ++i) {
      int slideIndex = slideIndexArray.getInt(i);
      // Indices are 1-based, and zero, negative, past-the-end and repeated values are dropped
      // without error. For example, with 3 slides the input [2, 5, 2, 0] keeps only 2.
      if (slideIndex > 0 && slideIndex <= totalSlides && !slideIndices.contains(slideIndex)) {
        slideIndices.add(slideIndex);
      }
    }
    // Remove from the highest index down so earlier removals don't shift later ones
    Collections.sort(slideIndices, Collections.reverseOrder());
    Iterator iterator = slideIndices.iterator();
    while(iterator.hasNext()) {
      // Unboxing to int makes the next call remove(int), which deletes by position. An Integer
      // argument would call remove(Object) and search for an equal element instead.
      int slideIndex = (Integer)iterator.next();
      viewIds.remove(slideIndex - 1);
    }
    ZDBSlideshow.updateSlideShowViews(req, dbId, slideId, (String[])viewIds.toArray(new String[0]));
  }

  public void updateSlideInPresentation(Long slideId, Long dbId, Long toViewId, ZDBRequest req) throws Exception {
    // SLIDEINDEX is a 1-based position and takes precedence over FROM_VIEWID. A value of -1 means
    // the parameter is absent, and at least one of the two is required.
    int slideIndex = req.getIntParam("SLIDEINDEX", -1);
    String fromViewId = req.getParameter("FROM_VIEWID");
    if (slideIndex == -1 && fromViewId == null) {
      ZDBCommonExceptionAPI.throwParamNotFound("SLIDEINDEX", req);
    }
    ZDBReportClientAPIUtil.checkIfSlideShowOperationValid(dbId, new String[]{toViewId.toString()}, req, slideId);
    List viewIds = getOrderedSlideViewIds(slideId, dbId, req);
    if (slideIndex != -1) {
      // For example, with 4 slides a SLIDEINDEX of 5 or 0 is rejected, while 4 replaces the last
      // id.
      if (slideIndex < 1 || slideIndex > viewIds.size()) {
        throw new ZDBException(ZOHOSHOW_INVALID_SLIDE_INDEX, (Throwable)null, (String)null, new Object[0]);
      }
      viewIds.set(slideIndex - 1, toViewId.toString());
    } else {
      // FROM_VIEWID is parsed as a JSON array of strings, such as ["11","12"].
      String[] fromViewIds = (String[])(new Gson()).fromJson(fromViewId, String[].class);
      // Without UPDATEALL only the first slide matching any listed id is replaced; with it, every
      // matching slide is replaced. If nothing matches, the list is saved unchanged.
      boolean updateAll = req.getBooleanParam("UPDATEALL", false);
      List fromViewIdList = Arrays.asList(fromViewIds);
      for(int i = 0; i < viewIds.size(); ++i) {
        if (fromViewIdList.contains(viewIds.get(i))) {
          viewIds.set(i, toViewId.toString());
          if (!updateAll) {
            break;
          }
        }
      }
    }
    ZDBSlideshow.updateSlideShowViews(req, dbId, slideId, (String[])viewIds.toArray(new String[0]));
  }

  public JSONArray getZShowPresentationMetaInfo(Long slideId, Long dbId, ZDBRequest req) throws Exception {
    ZDBReportClientAPIUtil.checkIfSlideShowOperationValid(dbId, slideId, req);
    List viewIds = getOrderedSlideViewIds(slideId, dbId, req);
    Long userZsoid = ZDBZIDUtil.getZSOIDFromDBID(dbId, req);
    // Reads the slideshow row: column 1 is used as the key and column 4 as the private-link flag
    // for getIframeUrlsForSlides. An empty result makes get(0) throw.
    String slideInfoSQL = SQLQueryAPI.getSQLString("ZAGetSlideInfoFromId", new Object[][]{{"SLIDEID", slideId}, {"DBID", dbId}}, true);
    ArrayList slideInfo = SQLQueryAPI.getAsListOfArray(slideInfoSQL, AdapterUtil.getResourceMetaDataAdapter(userZsoid.toString()));
    String slideKey = (String)((Object[])slideInfo.get(0))[1];
    boolean privateLink = (Boolean)((Object[])slideInfo.get(0))[4];
    // embedUrls is indexed in step with viewIds, one URL per view in the same order.
    String[] embedUrls = ZAZShowIntegAPI.getIframeUrlsForSlides(req, (String[])viewIds.toArray(new String[0]), slideId, slideKey, privateLink, (String)null);
    JSONArray slideMetaInfo = new JSONArray();
    for(int i = 0; i < viewIds.size(); ++i) {
      JSONObject slideMeta = new JSONObject();
      // slideId in each entry is the 1-based position as a string, not the slideshow id;
      // embedShapeId carries the view id.
      slideMeta.put("slideId", String.valueOf(i + 1));
      JSONObject embedInfo = new JSONObject();
      embedInfo.put("embedUrl", embedUrls[i]);
      embedInfo.put("embedShapeId", viewIds.get(i));
      slideMeta.put("embeds", (new JSONArray()).put(embedInfo));
      slideMetaInfo.put(slideMeta);
    }
    return slideMetaInfo;
  }

  public JSONObject getZShowZAEmbedInfo(Long slideId, Long dbId, ZDBRequest req) throws Exception {
    ZDBReportClientAPIUtil.checkIfSlideShowOperationValid(dbId, slideId, req);
    List viewIds = getOrderedSlideViewIds(slideId, dbId, req);
    JSONObject respObj = new JSONObject();
    // The list is sent as embedInfo in its stored order, so the array order is the slide order.
    respObj.put("embedInfo", new JSONArray(viewIds));
    respObj.put("totalSlides", viewIds.size());
    return respObj;
  }

  /**
   * Copies the stored view ids into a new ArrayList in slide order. Callers change this copy and
   * write it back with updateSlideShowViews.
   */
  private static List<String> getOrderedSlideViewIds(Long slideId, Long dbId, ZDBRequest req) throws Exception {
    JSONArray viewIdsArr = ZAZShowIntegAPI.getSlideshowViews(slideId, dbId, req);
    ArrayList viewIds = new ArrayList();
    for(int i = 0; i < viewIdsArr.length(); ++i) {
      viewIds.add(viewIdsArr.getString(i));
    }
    return viewIds;
  }
}
