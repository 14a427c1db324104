// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.entity.converter;

import com.zoho.onprem.fw.entity.EntityMeta;

import java.lang.reflect.Field;

/** Changes entities column by column. */
public final class ConverterUtils {

    private ConverterUtils() {
    }

    /** Sets the field mapped to the column; an IllegalArgumentException when the entity has no such column. */
    public static void setNewValue(Object entity, String columnName, Object value) {
        for (Field field : EntityMeta.columnFields(entity.getClass())) {
            if (EntityMeta.columnName(field).equalsIgnoreCase(columnName)) {
                EntityMeta.write(field, entity, value);
                return;
            }
        }
        throw new IllegalArgumentException(entity.getClass().getSimpleName() + " has no column " + columnName);
    }
}
