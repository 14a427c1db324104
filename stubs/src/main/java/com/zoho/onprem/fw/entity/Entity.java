// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.entity;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/**
 * A row-mapped object: its table comes from {@link com.zoho.onprem.fw.entity.annotation.Table} and
 * its fields from {@link com.zoho.onprem.fw.entity.annotation.Column}. The id is the field marked
 * with {@link com.zoho.onprem.fw.entity.annotation.Id} or with {@code isIdentifier = true}.
 */
public interface Entity<ID> {

    @SuppressWarnings("unchecked")
    default ID getId() {
        java.lang.reflect.Field f = EntityMeta.idField(getClass());
        return f == null ? null : (ID) EntityMeta.read(f, this);
    }
}
