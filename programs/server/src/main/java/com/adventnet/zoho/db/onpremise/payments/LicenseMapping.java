/*
 * Maps one row of ZROPLicenseMapping, linking a license id and a component id to the value that
 * component has under that license, plus a creation time and a custom-component flag. Instances
 * are made only through the static create factories. No constructor or setter assigns id, so getId
 * returns only what the entity framework fills in.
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
     * Kept as text; LicenseMappingManager compares it with a license count converted to a String
     * and parses it with Integer.parseInt for the AppServer count.
     */
    @Column(name = "COMPONENTVALUE")
    private String componentValue;

    @Column(name = "CREATEDTIME")
    private Long createdTime;

    /**
     * Rows where this is true are the ones LicenseMappingManager.getCustomMappings returns.
     */
    @Column(name = "ISCUSTOMCOMPONENT")
    private Boolean isCustomComponent;

    /**
     * Leaves createdTime and isCustomComponent null.
     */
    private LicenseMapping(Long licenseId, Long componentId, String componentValue) {
        this.licenseId = licenseId;
        this.componentId = componentId;
        this.componentValue = componentValue;
    }

    private LicenseMapping(Long licenseId, Long componentId, String componentValue, Long createdTime, Boolean isCustomComponent) {
        this.licenseId = licenseId;
        this.componentId = componentId;
        this.componentValue = componentValue;
        this.createdTime = createdTime;
        this.isCustomComponent = isCustomComponent;
    }

    public static LicenseMapping create(@Nonnull Long licenseId, @Nonnull Long componentId, String componentValue) {
        return new LicenseMapping(licenseId, componentId, componentValue);
    }

    public static LicenseMapping create(@Nonnull Long licenseId, @Nonnull Long componentId, String componentValue, Long createdTime, Boolean isCustomComponent) {
        return new LicenseMapping(licenseId, componentId, componentValue, createdTime, isCustomComponent);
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

    public Long getCreatedTime() {
        return createdTime;
    }

    public Boolean getIsCustomComponent() {
        return isCustomComponent;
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

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public void setIsCustomComponent(Boolean isCustomComponent) {
        this.isCustomComponent = isCustomComponent;
    }
}
