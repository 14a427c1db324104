/*
 * Persistent key/value row for add-on settings, mapped to table ZROPADDONSETTINGS with ID as its
 * identifier column. Instances are built only through create, which sets key and value and leaves
 * id null; this class has no setter for id, and afterwards only the value can change, through
 * setValue.
 */
package com.adventnet.zoho.db.onpremise.settings.addon.entity;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;

import javax.annotation.Nonnull;

@Table(name = "ZROPADDONSETTINGS")
public class AddOnSetting implements Entity<Long> {

    @Column(name = "ID", isIdentifier = true)
    private Long id;

    @Column(name = "KEY")
    private String key;

    @Column(name = "VAL")
    private String value;

    private AddOnSetting(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static AddOnSetting create(@Nonnull String key, @Nonnull String value) {
        return new AddOnSetting(key, value);
    }

    @Override
    public Long getId() {
        return this.id;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
