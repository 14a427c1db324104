/*
 * Holds one applied license as a row of ZROPLicenseList: its type, edition, validity values, and
 * who applied it and when. Instances come only from create, which leaves id unset.
 * LicenseMappingManager.addLicense stores them and returns the new ID. Per-component values of a
 * license live in separate LicenseMapping rows keyed by that ID.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;

import java.sql.Timestamp;

import javax.annotation.Nonnull;

@Table(name = "ZROPLicenseList")
public class OPLicense implements Entity<Long> {

    @Column(name = "ID", isIdentifier = true)
    private Long id;

    @Column(name = "LICENSE_TYPE")
    private String licenseType;

    /**
     * LicenseMappingManager.isNewLicApplied compares this case-insensitively with the running
     * license's edition. The AppServer count lookup matches it against "Enterprise".
     */
    @Column(name = "LICENSE_EDITION")
    private String licenseEdition;

    @Column(name = "VALIDITY_DAYS")
    private Long validityDays;

    @Column(name = "AMS_VALIDITY")
    private String amsValidity;

    @Column(name = "LICENSE_VALIDITY")
    private String licenseValidity;

    /**
     * Both LicenseMappingManager lookups sort on this column and use only the first row returned.
     */
    @Column(name = "APPLIED_AT")
    private Timestamp appliedAt;

    /**
     * LicenseMappingManager.updateAppliedByForLicInDB rewrites this for a whole batch of rows.
     */
    @Column(name = "APPLIED_BY")
    private String appliedBy;

    private OPLicense(String licenseType, String licenseEdition, Long validityDays, String amsValidity, String licenseValidity, Timestamp appliedAt, String appliedBy) {
        this.licenseType = licenseType;
        this.licenseEdition = licenseEdition;
        this.validityDays = validityDays;
        this.amsValidity = amsValidity;
        this.licenseValidity = licenseValidity;
        this.appliedAt = appliedAt;
        this.appliedBy = appliedBy;
    }

    public static OPLicense create(@Nonnull String licenseType, @Nonnull String licenseEdition, @Nonnull Long validityDays, String amsValidity, String licenseValidity, Timestamp appliedAt, String appliedBy) {
        return new OPLicense(licenseType, licenseEdition, validityDays, amsValidity, licenseValidity, appliedAt, appliedBy);
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public String getLicenseEdition() {
        return licenseEdition;
    }

    public Long getValidityDays() {
        return validityDays;
    }

    public String getAmsValidity() {
        return amsValidity;
    }

    public String getLicenseValidity() {
        return licenseValidity;
    }

    public Timestamp getAppliedAt() {
        return appliedAt;
    }

    public String getAppliedBy() {
        return appliedBy;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public void setLicenseEdition(String licenseEdition) {
        this.licenseEdition = licenseEdition;
    }

    public void setValidityDays(Long validityDays) {
        this.validityDays = validityDays;
    }

    public void setAmsValidity(String amsValidity) {
        this.amsValidity = amsValidity;
    }

    public void setLicenseValidity(String licenseValidity) {
        this.licenseValidity = licenseValidity;
    }

    public void setAppliedAt(Timestamp appliedAt) {
        this.appliedAt = appliedAt;
    }

    public void setAppliedBy(String appliedBy) {
        this.appliedBy = appliedBy;
    }
}
