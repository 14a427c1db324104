/*
 * One row of ZROPLicenseMapping that ties a license ID from ZROPLicenseList to a component ID from
 * ZROPLicenseComponents. It records, as text, the value that license grants for that component.
 * create leaves the ID unset.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;

import javax.annotation.Nonnull;

@Table(name = "ZROPLicenseMapping")
public class LicenseMapping implements Entity<Long> {

    @Column(name = "ID", isIdentifier = true)
    private Long id;

    @Column(name = "LICENSE_ID")
    private Long licenseId;

    @Column(name = "COMPONENT_ID")
    private Long componentId;

    /**
     * Stored as a string. isNewLicApplied compares it with String.valueOf of a license count, so
     * "10" matches a count of 10 but "010" does not. getLastAppserverAllowedCount parses it with
     * Integer.parseInt.
     */
    @Column(name = "COMPONENTVALUE")
    private String componentValue;

    private LicenseMapping(Long licenseId, Long componentId, String componentValue) {
        this.licenseId      = licenseId;
        this.componentId    = componentId;
        this.componentValue = componentValue;
    }

    public static LicenseMapping create(@Nonnull Long licenseId, @Nonnull Long componentId, String componentValue) {
        return new LicenseMapping(licenseId, componentId, componentValue);
    }

    @Override
    public Long getId() {
        return id;
    }

    public Long getLicenseId() {
        return licenseId;
    }

    public Long getComponentId() {
        return componentId;
    }

    public String getComponentValue() {
        return componentValue;
    }

    public void setLicenseId(Long licenseId) {
        this.licenseId = licenseId;
    }

    public void setComponentId(Long componentId) {
        this.componentId = componentId;
    }

    public void setComponentValue(String componentValue) {
        this.componentValue = componentValue;
    }
}
