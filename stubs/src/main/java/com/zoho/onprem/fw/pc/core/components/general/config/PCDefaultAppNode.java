// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.general.config;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class PCDefaultAppNode extends PCDefaultNode {

    protected PCDefaultAppNode(PCDefaultAppNodeBuilder<?, ?> b) {
        super(b);
    }

    public static PCDefaultAppNodeBuilder<?, ?> builder() {
        return new PCDefaultAppNodeBuilderImpl();
    }

    private static final class PCDefaultAppNodeBuilderImpl extends PCDefaultAppNodeBuilder<PCDefaultAppNode, PCDefaultAppNodeBuilderImpl> {
        @Override
        protected PCDefaultAppNodeBuilderImpl self() {
            return this;
        }

        @Override
        public PCDefaultAppNode build() {
            return new PCDefaultAppNode(this);
        }
    }

    public static abstract class PCDefaultAppNodeBuilder<C extends PCDefaultAppNode, B extends PCDefaultAppNodeBuilder<C, B>> extends PCDefaultNode.PCDefaultNodeBuilder<C, B> {

        protected abstract B self();

        public abstract C build();
    }
}
