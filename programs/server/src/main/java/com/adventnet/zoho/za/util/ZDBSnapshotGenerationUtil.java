package com.adventnet.zoho.za.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Snapshot images of charts (on-premise): the charts saved or opened lately are drawn as small
 * images, so that lists of reports show them. Charts wait in ZDBSnapshotQueue (ZUID, OBJID,
 * ADDEDTIME); each image is a file kept in ZDBSnapshotFiles (ID, OBJID, PATH, CREATEDTIME), served
 * by its id.
 */
public class ZDBSnapshotGenerationUtil
{
    private static final Logger LOGGER = Logger.getLogger(ZDBSnapshotGenerationUtil.class.getName());
    static final String QUEUE = "ZDBSnapshotQueue";
    static final String FILES = "ZDBSnapshotFiles";
    static final String RECENT = "ZDBRecentItems";
    /** Charts opened within this time (one day) count as recent. */
    static final long RECENT_PERIOD = 24L * 60 * 60 * 1000;
    /** The view type of charts (analysis views). */
    static final int CHART_TYPE = 2;
    static final int WIDTH = 400;
    static final int HEIGHT = 300;

    private static Persistence persistence()
    {
        return ZDBPersistenceUtil.getPersistence();
    }

    private static Criteria eq(String table, String column, Object value)
    {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    /** Puts the user's chart in the queue of charts to draw, once. */
    public static void addObjectIdToPendingQueue(long zuid, Long objId) throws Exception
    {
        if (!persistence().get(QUEUE, eq(QUEUE, "OBJID", objId)).isEmpty())
        {
            return;
        }
        DataObject dao = new WritableDataObject();
        Row row = new Row(QUEUE);
        row.set("ZUID", zuid);
        row.set("OBJID", objId);
        row.set("ADDEDTIME", System.currentTimeMillis());
        dao.addRow(row);
        persistence().add(dao);
    }

    /** Queues the charts opened within the last day that have no image newer than their opening. */
    public void generateSnapShotsforRecentItems() throws Exception
    {
        long since = System.currentTimeMillis() - RECENT_PERIOD;
        Criteria cr = new Criteria(new Column(RECENT, "ACCESSEDTIME"), since, QueryConstants.GREATER_EQUAL).and(eq(RECENT, "TYPE", CHART_TYPE));
        Iterator<Row> it = persistence().get(RECENT, cr).getRows(RECENT);
        while (it.hasNext())
        {
            Row r = it.next();
            Long objId = ((Number) r.get("OBJID")).longValue();
            Row file = getFileRow(objId);
            if (file == null || ((Number) file.get("CREATEDTIME")).longValue() < ((Number) r.get("ACCESSEDTIME")).longValue())
            {
                addObjectIdToPendingQueue(((Number) r.get("USER_ZUID")).longValue(), objId);
            }
        }
    }

    /** Draws the queued charts (all, or the oldest one only) and takes them off the queue; a chart that fails is logged and dropped. */
    public void generateSnapshotsFromQueue(boolean all) throws Exception
    {
        List<Row> queued = new ArrayList<Row>();
        Iterator<Row> it = persistence().get(QUEUE, (Criteria) null).getRows(QUEUE);
        while (it.hasNext())
        {
            queued.add(it.next());
        }
        queued.sort((a, b) -> Long.compare(((Number) a.get("ADDEDTIME")).longValue(), ((Number) b.get("ADDEDTIME")).longValue()));
        for (Row q : all ? queued : queued.subList(0, Math.min(1, queued.size())))
        {
            Long objId = ((Number) q.get("OBJID")).longValue();
            long zuid = ((Number) q.get("ZUID")).longValue();
            try
            {
                generateSnapshot(objId, zuid);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.WARNING, "Snapshot of " + objId + " not drawn", e); // No I18N
            }
            persistence().delete(eq(QUEUE, "OBJID", objId));
        }
    }

    /**
     * Draws the chart as its owner sees it and keeps the image in place of the one it had; the
     * file is stored encrypted under its file id, as the image servlet reads it.
     */
    private void generateSnapshot(Long objId, long zuid) throws Exception
    {
        ZDBRequest req = new ZDBRequestInternalThreadImpl("Snapshot", ZDBZIDUtil.getEmailIdFromZUID(zuid), "SNAPSHOT", zuid); // No I18N
        BufferedImage image = (BufferedImage) MashupImageServlet.getImage(req, ZDBExportUtil.getImageParams(objId, WIDTH, HEIGHT, false, false, false, false, false));
        Row old = getFileRow(objId);
        if (old != null)
        {
            new File((String) old.get("PATH")).delete();
            persistence().delete(eq(FILES, "OBJID", objId));
        }
        File folder = new File(ZDBExportUtil.EXPORT_DIR, "snapshots"); // No I18N
        folder.mkdirs();
        File file = new File(folder, "snapshot_" + objId + "_" + System.currentTimeMillis() + ".png"); // No I18N
        DataObject dao = new WritableDataObject();
        Row row = new Row(FILES);
        row.set("OBJID", objId);
        row.set("PATH", file.getAbsolutePath());
        row.set("CREATEDTIME", System.currentTimeMillis());
        dao.addRow(row);
        dao = persistence().add(dao);
        String fileId = String.valueOf(dao.getRow(FILES).get("ID"));
        try (OutputStream out = FileEncryptAgent.getInstance().getEncryptOutputStream(fileId, new FileOutputStream(file), false, EARUtil.REFRESH_TOKEN))
        {
            ImageIO.write(image, "png", out); // No I18N
        }
    }

    private static Row getFileRow(Long objId) throws Exception
    {
        return persistence().get(FILES, eq(FILES, "OBJID", objId)).getRow(FILES);
    }

    /** Where the image of the file id is kept; null when there is none. */
    public static String fetchFilePathFromUniqueId(long fileId) throws Exception
    {
        Row row = persistence().get(FILES, eq(FILES, "ID", fileId)).getRow(FILES);
        return row == null ? null : (String) row.get("PATH");
    }

    /** The address of the view's snapshot image; null when it has none. */
    public Object fetchURLForViewId(ZDBRequest req, Long viewId) throws Exception
    {
        Row row = getFileRow(viewId);
        if (row == null)
        {
            return null;
        }
        return "/ZDBSnapshotImageFetchForOnpremise?action=snapshot&ZDBFILEID=" + row.get("ID") + "&DBID=" + getDBIdFromObjId(req, viewId) + "&OBJID=" + viewId; // No I18N
    }

    public static Long getDBIdFromObjId(ZDBRequest req, Long objId) throws Exception
    {
        return ZDBMetaDataAPI.getDBIdForView(objId, req);
    }
}
