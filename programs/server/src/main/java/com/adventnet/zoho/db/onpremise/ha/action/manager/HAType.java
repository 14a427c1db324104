/*
 * Lists the two HA modes with fixed integer codes. fromTypeCode maps a code back by scanning every
 * constant and throws IllegalArgumentException for a code that no constant carries.
 */
package com.adventnet.zoho.db.onpremise.ha.action.manager;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum HAType {
    DB_HA(0), APP_HA(1);
    
    private final int typeCode;

    public boolean isDBHA() {
        return this == DB_HA;
    }
    public boolean isAppHA() {
        return this == APP_HA;
    }

    public static HAType fromTypeCode(int code) {
        for (HAType m : values()) {
            if (m.typeCode == code) return m;
        }
        throw new IllegalArgumentException("Unknown HA type code: " + code);
    }
}
