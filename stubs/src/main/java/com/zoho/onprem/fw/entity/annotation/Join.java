// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.entity.annotation;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.FIELD)
public @interface Join {
    JoinType joinType() default JoinType.ONE_TO_ONE;

    boolean nullable() default false;

    Cascade cascades() default Cascade.NONE;

    JoinTable[] joinTables();
}
