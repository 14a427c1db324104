/*
 * Immutable record of one workspace's data size at a given moment, mapped onto
 * ColDBWorkspaceSizeTable by the @Table and @Column annotations, with ID as the identifier column.
 * Instances come from the nested builder, which collects each field through chained setters and
 * passes them all to the package-private constructor in build().
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.config.metrics;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;

@Table(name = "ColDBWorkspaceSizeTable")
public class ColDBWorkSpaceSize implements Entity<Long> {
    @Column(name = "ID", isIdentifier = true)
    private final Long id;
    @Column(name = "WORKSPACE_ID")
    private final Long workspaceId;
    @Column(name = "WORKSPACE_DATA_SIZE")
    private final Long workspaceSize;
    @Column(name = "CREATED_TIME")
    private final Long createdTime;

    /**
     * Package-private, so code outside this package can get instances only through builder(). Any
     * argument may be null, because nothing here checks the values.
     */
    ColDBWorkSpaceSize(Long id, Long workspaceId, Long workspaceSize, Long createdTime) {
        this.id = id;
        this.workspaceId = workspaceId;
        this.workspaceSize = workspaceSize;
        this.createdTime = createdTime;
    }

    public static ColDBWorkspaceSizeBuilder builder() {
        return new ColDBWorkspaceSizeBuilder();
    }

    @Override
    public Long getId() {
        return this.id;
    }

    public Long getWorkspaceId() {
        return this.workspaceId;
    }

    public Long getWorkspaceSize() {
        return this.workspaceSize;
    }

    public Long getCreatedTime() {
        return this.createdTime;
    }

    /**
     * Each setter returns the same builder so calls can chain, and a setter called twice keeps
     * only its last value.
     */
    public static class ColDBWorkspaceSizeBuilder {
        private Long id;
        private Long workspaceId;
        private Long workspaceSize;
        private Long createdTime;

        ColDBWorkspaceSizeBuilder() {
        }

        public ColDBWorkspaceSizeBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public ColDBWorkspaceSizeBuilder workspaceId(Long workspaceId) {
            this.workspaceId = workspaceId;
            return this;
        }

        public ColDBWorkspaceSizeBuilder workspaceSize(Long workspaceSize) {
            this.workspaceSize = workspaceSize;
            return this;
        }

        public ColDBWorkspaceSizeBuilder createdTime(Long createdTime) {
            this.createdTime = createdTime;
            return this;
        }

        /**
         * Any field that was never set stays null in the built entity. For example, the size task
         * sets no id, so the records it builds carry a null id.
         */
        public ColDBWorkSpaceSize build() {
            return new ColDBWorkSpaceSize(this.id, this.workspaceId, this.workspaceSize, this.createdTime);
        }
    }
}
