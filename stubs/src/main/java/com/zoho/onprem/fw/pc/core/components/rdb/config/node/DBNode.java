// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.rdb.config.node;

import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultNode;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A database node. */
public class DBNode extends PCDefaultNode {
    private Integer role;

    public Integer getRole() {
        return role;
    }

    public void setRole(Integer role) {
        this.role = role;
    }

    public DBNodeDetails getDbNodeDetails() {
        return new DBNodeDetails(role);
    }

    protected DBNode(DBNodeBuilder<?, ?> b) {
        super(b);
        this.role = b.role;
    }

    public static DBNodeBuilder<?, ?> builder() {
        return new DBNodeBuilderImpl();
    }

    private static final class DBNodeBuilderImpl extends DBNodeBuilder<DBNode, DBNodeBuilderImpl> {
        @Override
        protected DBNodeBuilderImpl self() {
            return this;
        }

        @Override
        public DBNode build() {
            return new DBNode(this);
        }
    }

    public static abstract class DBNodeBuilder<C extends DBNode, B extends DBNodeBuilder<C, B>> extends PCDefaultNode.PCDefaultNodeBuilder<C, B> {
        private Integer role;

        public B role(Integer role) {
            this.role = role;
            return self();
        }

        protected abstract B self();

        public abstract C build();
    }
}
