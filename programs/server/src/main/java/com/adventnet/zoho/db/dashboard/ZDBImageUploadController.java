package com.adventnet.zoho.db.dashboard;

import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.dfs.DFSUtil.DFSFileInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Images placed in a dashboard's HTML content: each is a DFS file, written in its URL as
 * ZDBFILEID=&lt;id&gt; (with the OBJID of the dashboard that holds it).
 */
public class ZDBImageUploadController {
    private static final Pattern FILE_ID = Pattern.compile("ZDBFILEID=([0-9]+)"); // No I18N
    private static final Pattern OBJ_ID = Pattern.compile("(ZDBFILEID=[0-9]+[^\"'\\s]*?[&;]OBJID=)([0-9]+)"); // No I18N

    /** The content cut at its file ids: text at even positions, the file ids at odd ones. */
    public static String[] split(String content) {
        if (content == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<String>();
        Matcher m = FILE_ID.matcher(content);
        int start = 0;
        while (m.find()) {
            parts.add(content.substring(start, m.start(1)));
            parts.add(m.group(1));
            start = m.end(1);
        }
        parts.add(content.substring(start));
        return parts.toArray(new String[0]);
    }

    /**
     * Collects the files of the content for the dashboard: a file already mapped to it is updated,
     * one of its workspace is added. A file of another workspace must be uploaded again
     * (reUploadFileIds), one that DFS does not know is missing (imgsNotInDFSDBDO); images that the
     * client reported broken are left alone. The image URLs are pointed at the dashboard.
     */
    public static String updateURLsAndAddFileIds(List<DFSFileInfo> fileIds, String content, Long dbId, Long dashboardId, String zdbAction, ZDBRequestHttpImpl request, HashMap<String,String> reUploadFileIds, HashMap<String,String> imgsNotInDFSDBDO, JSONObject brokenImagesMap) throws Exception {
        String[] parts = split(content);
        for (int i = 1; i < parts.length; i += 2) {
            String id = parts[i];
            Long fileId = Long.valueOf(id);
            DFSFileInfo info = new DFSFileInfo();
            info.fileId = fileId;
            if (fileIds.contains(info) || brokenImagesMap.has(id)) {
                continue;
            }
            if (!DFSUtil.fetchDFSDOById(fileId, dbId, dashboardId).isEmpty()) {
                info.type = DFSFileInfo.UPDATE;
                fileIds.add(info);
            } else if (!DFSUtil.fetchDFSDOByIdForDB(fileId, dbId).isEmpty()) {
                info.type = DFSFileInfo.ADD;
                fileIds.add(info);
            } else {
                DataObject anywhere = DFSUtil.fetchDFSDOByUserId(fileId, request.getZUID());
                if (!anywhere.isEmpty()) {
                    reUploadFileIds.put(id, id);
                } else {
                    imgsNotInDFSDBDO.put(id, id);
                }
            }
        }
        if (dashboardId == null) {
            return content;
        }
        Matcher m = OBJ_ID.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + dashboardId));
        }
        m.appendTail(sb);
        String updated = sb.toString();
        return updated.equals(content) ? content : updated;
    }
}
