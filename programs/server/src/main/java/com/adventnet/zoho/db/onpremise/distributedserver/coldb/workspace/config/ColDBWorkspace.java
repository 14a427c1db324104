/*
 * Read-only entity over the ZDBDatabase table: ID is the identifier, and the owner ZUID and name
 * are plain columns. The namespace mappings are a one-to-many join to ColDBNamespaceMapping rows
 * whose NAMESPACE_ID equals this workspace's ID. So the workspace id doubles as the namespace id.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.config;

import com.zoho.onprem.fw.controller.namespace.config.ColDBNamespaceMapping;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.entity.annotation.Table;

import java.util.Collection;

@Table(name = "ZDBDatabase")
public class ColDBWorkspace implements Entity<Long> {

    @Column(name = "ID", isIdentifier = true)
    private Long id;

    @Column(name = "OWNER_ZUID")
    private Long ownerId;

    @Column(name = "NAME")
    private String workspaceName;

    /**
     * Loads every ColDBNamespaceMapping whose NAMESPACE_ID column equals this row's ID, with all
     * cascade operations requested on the association.
     */
    @Join(joinType = JoinType.ONE_TO_MANY, cascades = Cascade.ALL,
            joinTables = @JoinTable(joinColumns = @JoinColumn(localColumn = "ID", refColumn = "NAMESPACE_ID"),
                    entityClass = ColDBNamespaceMapping.class))
    private Collection<ColDBNamespaceMapping> namespaceMappings;

    @Override
    public Long getId() {
        return id;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public String getWorkspaceName() {
        return workspaceName;
    }

    public Collection<ColDBNamespaceMapping> getNamespaceMappings() {
        return namespaceMappings;
    }
}
