/*
 * Maps a row of the ZROPLicenseComponents table, holding a generated ID and a component name, and
 * is built only through create. LicenseMappingManager adds these rows, looks their IDs up by name
 * and links them to licenses through LicenseMapping rows.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;

import javax.annotation.Nonnull;

@Table(name = "ZROPLicenseComponents")
public class LicenseComponent implements Entity<Long> {

    @Column(name = "ID", isIdentifier = true)
    private Long id;

    @Column(name = "COMPONENTSNAME")
    private String componentsName;

    private LicenseComponent(String componentsName) {
        this.componentsName = componentsName;
    }

    public static LicenseComponent create(@Nonnull String componentsName) {
        return new LicenseComponent(componentsName);
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getComponentsName() {
        return componentsName;
    }

    public void setComponentsName(String componentsName) {
        this.componentsName = componentsName;
    }

}
