/*
 * Keeps a pregeneration job queue in the ZAOPPregenQueue table, with rows identified by cluster
 * id, queue type and a SHA-256 hash of the job key. addToQueue inserts a new row or updates the
 * one with the same hash. The lookup and removal methods recompute that hash from the caller's
 * key, so getJobHash is the shared matching rule. getInputToProcess first deletes outdated rows,
 * then reads up to limit job payloads. QueueEntry maps the table columns and is also used by
 * OPPregenQueueCleanerTask.
 */
package com.adventnet.zoho.db.onpremise.server.pregen;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.zoho.db.framework.server.pregen.PregenQueueApi;
import com.adventnet.zoho.db.redis.RedisUtil;
import com.zoho.onprem.fw.entity.DataStore;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.Table;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Database-backed implementation of {@link PregenQueueApi} for on-premise.
 * Uses the {@code ZAOPPregenQueue} table.
 */
public class OPPregenQueueApi implements PregenQueueApi {

    @Override
    public Set<String> getInputToProcess(String clusterId, int queueType, int limit, long expiryInMins) throws Exception {
        // Cleanup runs before the select, so rows it deletes are never returned; clusterId must
        // parse as a long, otherwise NumberFormatException is thrown.
        removeOutdatedJobs(Long.valueOf(clusterId), queueType, expiryInMins);
        // The numeric comparison codes come from the query framework. Rows must match the cluster,
        // the queue type and two conditions on SCHEDULED_TIME: one against expiryInMins and one
        // against the current time.
        Criteria criteria = new Criteria(Column.getColumn(QueueEntry.TABLE, QueueEntry.CLUSTER_ID), Long.valueOf(clusterId), 0)
                .and(new Criteria(Column.getColumn(QueueEntry.TABLE, QueueEntry.QUEUE_TYPE), queueType, 0))
                .and(new Criteria(Column.getColumn(QueueEntry.TABLE, QueueEntry.SCHEDULED_TIME), expiryInMins, 4))
                .and(new Criteria(Column.getColumn(QueueEntry.TABLE, QueueEntry.SCHEDULED_TIME), System.currentTimeMillis(), 6));

        // LinkedHashSet keeps rows in read order and drops duplicate payloads, so it can return
        // fewer than limit strings even when limit rows matched.
        Set<String> jobs = new LinkedHashSet<>();
        DataStore.performCustomSelect(QueueEntry.class, query -> {
                            SelectQuery selectQuery = query;
                            selectQuery.addSelectColumn(Column.getColumn(QueueEntry.TABLE, QueueEntry.JOB));
                            selectQuery.setCriteria(criteria);
                            // Range(0, limit) caps the fetch at limit rows, starting from the
                            // first.
                            selectQuery.setRange(new Range(0, limit));
                        }, (result) -> {
                            DataSet dataSet = result;
                            while (dataSet.next()) {
                                jobs.add(dataSet.getAsString(QueueEntry.JOB));
                            }
                        });
        return jobs;
    }

    /**
     * Deletes rows of this cluster and queue type whose SCHEDULED_TIME meets the comparison
     * against expiryInMins; it runs on every getInputToProcess call.
     */
    private static void removeOutdatedJobs(Long clusterId, int queueType, long expiryInMins) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(QueueEntry.TABLE, QueueEntry.CLUSTER_ID), clusterId, 0)
                .and(new Criteria(Column.getColumn(QueueEntry.TABLE, QueueEntry.QUEUE_TYPE), queueType, 0))
                .and(new Criteria(Column.getColumn(QueueEntry.TABLE, QueueEntry.SCHEDULED_TIME), expiryInMins, 7));

        DataStore.deleteByQuery(QueueEntry.class, (query) -> {
            DeleteQuery deleteQuery = query;
            deleteQuery.setCriteria(criteria);
        });
    }

    @Override
    public void addToQueue(QueueJobRequest request) throws Exception {
        // The hash depends only on the key, so re-adding the same key within a cluster and queue
        // type finds and updates the same row.
        String jobHash = getJobHash(request.getJobKey());
        Long expiryTime = null;
        if (request.getTtl() != null) {
            // TTL is in seconds: a scheduledTime of 1000000 with a ttl of 60 gives an expiryTime
            // of 1060000; a null TTL leaves expiryTime null.
            expiryTime = request.getScheduledTime() + request.getTtl() * 1000L;
        }
        Criteria criteria = getQueueCriteria(request.getClusterId(), request.getQueueType())
                .and(new Criteria(Column.getColumn(QueueEntry.TABLE, QueueEntry.JOB_HASH), jobHash, 0));

        Optional<QueueEntry> queueEntry = DataStore.findByCriteria(QueueEntry.class, criteria);
        QueueEntry entry = queueEntry.orElse(null);
        if (entry == null) {
            entry = toQueueEntry(request, jobHash, expiryTime);
            DataStore.save(entry);
        } else {
            // Every column except id is overwritten, so re-adding a job replaces its payload,
            // schedule and expiry, and a request without a TTL clears an earlier expiry.
            entry.setClusterId(request.getClusterId());
            entry.setQueueType(request.getQueueType());
            entry.setJobKey(request.getJobKey());
            entry.setJobHash(jobHash);
            entry.setJob(request.getJob());
            entry.setScheduledTime(request.getScheduledTime());
            entry.setExpiryTime(expiryTime);
            DataStore.update(entry);
        }
    }

    /**
     * Compresses the key with RedisUtil, encodes it as UTF-8, hashes it with SHA-256 and renders
     * the 32-byte digest as 64 lowercase hex characters.
     */
    private static String getJobHash(String jobKey) throws Exception {
        byte[] jobKeyBytes = RedisUtil.compress(jobKey).getBytes(StandardCharsets.UTF_8);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(jobKeyBytes);
        StringBuilder jobKeyHash = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // %02x pads each byte to two digits, for example byte 0x0a becomes "0a", so every hash
            // has the same length.
            jobKeyHash.append(String.format("%02x", b));
        }
        return jobKeyHash.toString();
    }

    /**
     * id is left unset; the other fields are copied from the request or passed in.
     */
    private static QueueEntry toQueueEntry(QueueJobRequest request, String jobHash, Long expiryTime) {
        return QueueEntry.builder()
                .clusterId(request.getClusterId())
                .queueType(request.getQueueType())
                .jobKey(request.getJobKey())
                .jobHash(jobHash)
                .job(request.getJob())
                .scheduledTime(request.getScheduledTime())
                .expiryTime(expiryTime)
                .build();
    }

    @Override
    public String getJobDetails(Long clusterId, int queueType, String jobKey) throws Exception {
        String jobHash = getJobHash(jobKey);
        Criteria criteria = getQueueCriteria(clusterId, queueType)
                .and(new Criteria(Column.getColumn(QueueEntry.TABLE, QueueEntry.JOB_HASH), jobHash, 0));

        // Returns null when no row matches the hash.
        return DataStore.findByCriteria(QueueEntry.class, criteria)
                .map(QueueEntry::getJob)
                .orElse(null);
    }

    @Override
    public boolean isJobInQueue(Long clusterId, int queueType, String jobKey) throws Exception {
        String jobHash = getJobHash(jobKey);
        // The criteria are built inside a supplier handed to DataStore.isExists instead of being
        // built beforehand.
        return DataStore.isExists(QueueEntry.class,
                () -> getQueueCriteria(clusterId, queueType)
                        .and(new Criteria(Column.getColumn(QueueEntry.TABLE, QueueEntry.JOB_HASH), jobHash, 0)));
    }

    @Override
    public Long getScheduledTime(Long clusterId, int queueType, String jobKey) throws Exception {
        String jobHash = getJobHash(jobKey);
        Criteria criteria = getQueueCriteria(clusterId, queueType)
                .and(new Criteria(Column.getColumn(QueueEntry.TABLE, QueueEntry.JOB_HASH), jobHash, 0));

        return DataStore.findByCriteria(QueueEntry.class, criteria)
                .map(QueueEntry::getScheduledTime)
                .orElse(null);
    }

    /**
     * synchronized locks this instance only, so it serializes removals made through the same
     * OPPregenQueueApi object.
     */
    @Override
    public synchronized void removeFromQueue(Long clusterId, int queueType, Collection<String> jobKeys) throws Exception {
        // A null or empty collection returns early, so no delete query is issued.
        if (jobKeys == null || jobKeys.isEmpty()) {
            return;
        }
        // All keys are hashed into one array so that a single criterion with comparison code 8
        // covers them in one delete.
        Object[] jobHashes = new Object[jobKeys.size()];
        int index = 0;
        for (String jobKey : jobKeys) {
            jobHashes[index++] = getJobHash(jobKey);
        }
        Criteria criteria = getQueueCriteria(clusterId, queueType)
                .and(new Criteria(Column.getColumn(QueueEntry.TABLE, QueueEntry.JOB_HASH), jobHashes, 8));

        DataStore.deleteByQuery(QueueEntry.class, (query) -> {
            DeleteQuery deleteQuery = query;
            deleteQuery.setCriteria(criteria);
        });
    }

    /**
     * Base filter on cluster and queue type used by the hash lookups and by removal;
     * getInputToProcess and removeOutdatedJobs build the same two conditions inline.
     */
    private static Criteria getQueueCriteria(Long clusterId, int queueType) {
        return new Criteria(Column.getColumn(QueueEntry.TABLE, QueueEntry.CLUSTER_ID), clusterId, 0)
                .and(new Criteria(Column.getColumn(QueueEntry.TABLE, QueueEntry.QUEUE_TYPE), queueType, 0));
    }

    /**
     * Lombok generates the getters, setters and builder; toQueueEntry uses the builder and
     * addToQueue uses the setters.
     */
    @Table(name = QueueEntry.TABLE)
    @Getter
    @Setter
    @Builder
    public static class QueueEntry implements Entity<Long> {
        /**
         * The table and column constants are also used by OPPregenQueueCleanerTask to build its
         * delete criteria.
         */
        public static final String TABLE = "ZAOPPregenQueue";
        public static final String ID = "ID";
        public static final String CLUSTER_ID = "CLUSTER_ID";
        public static final String QUEUE_TYPE = "QUEUE_TYPE";
        public static final String JOB_KEY = "JOB_KEY";
        /**
         * Lookups match on this column; JOB_KEY is stored alongside it but never queried here.
         */
        public static final String JOB_HASH = "JOB_HASH";
        public static final String JOB = "JOB";
        public static final String SCHEDULED_TIME = "SCHEDULED_TIME";
        /**
         * Null for rows queued without a TTL; the cleaner task's criteria test this column.
         */
        public static final String EXPIRY_TIME = "EXPIRY_TIME";

        @Id
        @com.zoho.onprem.fw.entity.annotation.Column(name = ID)
        private Long id;

        @com.zoho.onprem.fw.entity.annotation.Column(name = CLUSTER_ID)
        private Long clusterId;

        @com.zoho.onprem.fw.entity.annotation.Column(name = QUEUE_TYPE)
        private Integer queueType;

        @com.zoho.onprem.fw.entity.annotation.Column(name = JOB_KEY)
        private String jobKey;

        @com.zoho.onprem.fw.entity.annotation.Column(name = JOB_HASH)
        private String jobHash;

        @com.zoho.onprem.fw.entity.annotation.Column(name = JOB)
        private String job;

        @com.zoho.onprem.fw.entity.annotation.Column(name = SCHEDULED_TIME)
        private Long scheduledTime;

        @com.zoho.onprem.fw.entity.annotation.Column(name = EXPIRY_TIME)
        private Long expiryTime;
    }
}
