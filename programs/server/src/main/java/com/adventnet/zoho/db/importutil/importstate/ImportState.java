package com.adventnet.zoho.db.importutil.importstate;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An import into a table that comes in batches (several requests): its id, the batch it is at and
 * the rows and columns taken so far. One import runs into a table at a time; a new one may take
 * over only when the running one allows it (canOverride).
 */
public class ImportState {
    private static final Map<Long, ImportState> RUNNING = new ConcurrentHashMap<Long, ImportState>();

    public final Long objId;
    public final String impIdStr;
    public long totalRows;
    public long totalCols;
    public long succCols;
    public long totalSuccAndWarnRows;

    private final String userTag;
    private volatile boolean canOverride;
    private long batchCount = 1;

    private ImportState(Long objId, String impIdStr, boolean canOverride, String userTag) {
        this.objId = objId;
        this.impIdStr = impIdStr;
        this.canOverride = canOverride;
        this.userTag = userTag;
    }

    /** Starts an import into the table; throws when another one runs there that may not be taken over. */
    public static synchronized ImportState startImport(Long objId, String impIdStr, boolean canOverride, String userTag) throws ZDBException {
        ImportState running = RUNNING.get(objId);
        if (running != null && !running.canOverride) {
            throw new ZDBException(ZDBImportErrorCodes.IMPORT_IN_PROGRESS, new Object[] {running.userTag}, null);
        }
        ImportState state = new ImportState(objId, objId + "_" + System.currentTimeMillis(), canOverride, userTag);
        RUNNING.put(objId, state);
        return state;
    }

    /** The next batch of the running import of that id. */
    public static synchronized ImportState nextImport(Long objId, String impIdStr) throws ZDBException {
        ImportState state = RUNNING.get(objId);
        if (state == null || !state.impIdStr.equals(impIdStr)) {
            throw new ZDBException(ZDBImportErrorCodes.IMPORT_NOT_FOUND_OR_OVERRIDDEN, new Object[] {impIdStr}, null);
        }
        state.batchCount++;
        return state;
    }

    public static boolean isItZDBImportStateRelatedException(Exception e) {
        return e instanceof ZDBException && (((ZDBException) e).isInstanceOf(ZDBImportErrorCodes.IMPORT_IN_PROGRESS)
            || ((ZDBException) e).isInstanceOf(ZDBImportErrorCodes.IMPORT_NOT_FOUND_OR_OVERRIDDEN));
    }

    /** Counts the batch's rows and columns; the import ends with the batch that commits it. */
    public void batchFinished(long updatedRows, boolean canCommit, long batchTotCols, long batchSuccCols, long batchSuccAndWarnRows) {
        totalRows += updatedRows;
        totalCols = Math.max(totalCols, batchTotCols);
        succCols = Math.max(succCols, batchSuccCols);
        totalSuccAndWarnRows += batchSuccAndWarnRows;
        if (canCommit) {
            RUNNING.remove(objId, this);
        }
    }

    /** The batch the import is at, from 1. */
    public long getCurrentBatchCount() {
        return batchCount;
    }

    /** Throws when another import took over the table. */
    public void throwExceptionIfItIsNotMyImport() throws ZDBException {
        if (RUNNING.get(objId) != this) {
            throw new ZDBException(ZDBImportErrorCodes.IMPORT_NOT_FOUND_OR_OVERRIDDEN, new Object[] {impIdStr}, null);
        }
    }

    /** From now on no other import may take over this one. */
    public void updateCanOverRideToNotAllowed() {
        canOverride = false;
    }
}
