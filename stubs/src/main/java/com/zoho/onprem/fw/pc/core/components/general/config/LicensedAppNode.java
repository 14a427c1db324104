// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.general.config;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** An application node that counts against the licence. */
public class LicensedAppNode extends PCDefaultAppNode {

    protected LicensedAppNode(LicensedAppNodeBuilder<?, ?> b) {
        super(b);
    }

    public static LicensedAppNodeBuilder<?, ?> builder() {
        return new LicensedAppNodeBuilderImpl();
    }

    private static final class LicensedAppNodeBuilderImpl extends LicensedAppNodeBuilder<LicensedAppNode, LicensedAppNodeBuilderImpl> {
        @Override
        protected LicensedAppNodeBuilderImpl self() {
            return this;
        }

        @Override
        public LicensedAppNode build() {
            return new LicensedAppNode(this);
        }
    }

    public static abstract class LicensedAppNodeBuilder<C extends LicensedAppNode, B extends LicensedAppNodeBuilder<C, B>> extends PCDefaultAppNode.PCDefaultAppNodeBuilder<C, B> {

        protected abstract B self();

        public abstract C build();
    }
}
