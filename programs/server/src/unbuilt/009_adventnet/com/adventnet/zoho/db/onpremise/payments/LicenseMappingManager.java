/*
 * Reads and writes applied-license history across three tables, with one entity manager each for
 * licenses, component names and per-license component values. Callers add a license, then link
 * each component value to its ID through getComponentIdByName and addMapping. isNewLicApplied and
 * getLastAppserverAllowedCount each read the first license row fetched in APPLIED_AT order. Each
 * method that touches storage catches every exception, logs it and falls back to -1, false, an
 * empty result, 1 or no action.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import com.zoho.onprem.fw.entity.ROEntityManager;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class LicenseMappingManager {
    private static final Logger LOGGER = Logger.getLogger(LicenseMappingManager.class.getName());
    private static final LicenseMappingManager INSTANCE = new LicenseMappingManager();

    private final EntityManager<Long, OPLicense>             licenseEntityManager;
    private final EntityManager<Long, LicenseComponent>      componentEntityManager;
    private final EntityManager<Long, LicenseMapping>        mappingEntityManager;

    /**
     * These are the component names isNewLicApplied checks, in this order, against the running
     * license's categories; a name absent from those categories is skipped. The list is
     * fixed-size, so add or remove calls throw.
     */
    public final List<String> components = Arrays.asList("Users","Viewers","Cstore","PublishUser","MailSchedule","ALLOWED_CONNECTORS", "AppServer");

    private LicenseMappingManager() {
        licenseEntityManager = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(OPLicense.class);
        componentEntityManager = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(LicenseComponent.class);
        mappingEntityManager = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(LicenseMapping.class);
    }

    public static LicenseMappingManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the ID the entity manager hands back for the new row, or -1 when anything throws.
     * Callers must check for -1 before using it as a LICENSE_ID in addMapping.
     */
    public Long addLicense(String licenseType, String licenseEdition, Long validityDays, String amsValidity, String licenseValidity, Timestamp appliedAt, String appliedBy) {
        try {
            OPLicense license = OPLicense.create(licenseType, licenseEdition, validityDays, amsValidity, licenseValidity, appliedAt, appliedBy);
            return licenseEntityManager.add(license);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while adding OPLicense", e);
            return -1L;
        }
    }

    public ROEntityManager<Long, OPLicense> getROLicEntityManager() {
        try {
            return licenseEntityManager;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting ROEntityManager for OPLicense", e);
            return null;
        }
    }

    /**
     * Sets appliedBy on each passed object in place, since peek runs as collect pulls every
     * element, then writes all of them in one updateAll call. Failures are logged at INFO only, so
     * the caller cannot tell whether the write happened.
     */
    public void updateAppliedByForLicInDB(List<OPLicense> licList, String appliedBy) {
        try {
            Collection<OPLicense> updatedLicList = licList.stream().peek(lic -> lic.setAppliedBy(appliedBy)).collect(Collectors.toList());
            licenseEntityManager.updateAll(updatedLicList);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while updating appliedBy in OPLicense", e);
        }
    }

    public Optional<OPLicense> getLicense(Long id) {
        try {
            return licenseEntityManager.get(id);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching OPLicense", e);
            return Optional.empty();
        }
    }

    public boolean addComponent(String componentsName) {
        try {
            LicenseComponent component = LicenseComponent.create(componentsName);
            componentEntityManager.add(component);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while adding LicenseComponent", e);
            return false;
        }
    }

    public Optional<LicenseComponent> getComponent(Long id) {
        try {
            return componentEntityManager.get(id);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching LicenseComponent", e);
            return Optional.empty();
        }
    }

    /**
     * When several rows share the name, the ID of the first one the collection yields is returned.
     * No row, or a lookup error, gives an empty Optional.
     */
    public Optional<Long> getComponentIdByName(String componentName) {
        try {
            Collection<LicenseComponent> components = componentEntityManager.getAll(() -> new Criteria(new Column("ZROPLicenseComponents", "COMPONENTSNAME"), componentName, 0));
            if (!components.isEmpty()) {
                return Optional.ofNullable(components.stream().iterator().next().getId());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching component ID by name", e);
        }
        return Optional.empty();
    }

    public boolean addMapping(Long licenseId, Long componentId, String componentValue) {
        try {
            LicenseMapping mapping = LicenseMapping.create(licenseId, componentId, componentValue);
            mappingEntityManager.add(mapping);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while adding LicenseMapping", e);
            return false;
        }
    }

    public Collection<LicenseMapping> getMappingsByLicenseId(Long licenseId) {
        try {
            return mappingEntityManager.getAll(() -> new Criteria(new Column("ZROPLicenseMapping", "LICENSE_ID"), licenseId, 0));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching LicenseMappings by licenseId", e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns true when the running license differs from the fetched row. A different edition
     * gives true at once. Otherwise each listed component the running license has needs a mapping
     * row whose value equals its count as text. Example: Users with count 25 and a stored "25"
     * passes, while a stored "20", no mapping row or no component row makes the result true. Zero
     * rows or an exception give false.
     */
    public boolean isNewLicApplied() {
        boolean isSameEdition = true;
        try {
            // Anything other than exactly one row returned ends the check with false, so an empty
            // history never counts as a new license.
            Collection<OPLicense> licDetails = licenseEntityManager.getAll(1, () -> new SortColumn("ZROPLicenseList", "APPLIED_AT", false), () -> new Criteria(new Column("ZROPLicenseList", "ID"), null, 1));
            if (licDetails.size() != 1) {
                return false;
            }

            OPLicense license = licDetails.stream().findFirst().orElse(null);

            if (license == null) {
                return true;
            }

            isSameEdition = license.getLicenseEdition().equalsIgnoreCase(ZROPLicense.getInstance().getEdition().toString());
            if (!isSameEdition) {
                return true;
            }
            // Keys of this map are matched against the components list. If none match, allMatch
            // over an empty stream is true and the method returns false.
            Map<String, ZROPLicense.ZROPLicenseCategory> licenseCategories = ZROPLicense.getInstance().getLicenseCategories(-1L, false);
            isSameEdition = components.stream()
                    .filter(licenseCategories :: containsKey)
                    .allMatch(componentName -> {
                        ZROPLicense.ZROPLicenseCategory category = licenseCategories.get(componentName);
                        Optional<Long> componentIdOpt = getComponentIdByName(componentName);
                        if (componentIdOpt.isPresent()) {
                            Long componentId = componentIdOpt.get();
                            Collection<LicenseMapping> mappings = null;
                            try {
                                mappings = mappingEntityManager.getAll(() -> new Criteria(new Column("ZROPLicenseMapping", "LICENSE_ID"), license.getId(), 0)
                                        .and(new Criteria(new Column("ZROPLicenseMapping", "COMPONENT_ID"), componentId, 0)));
                            } catch (Exception e) {
                                LOGGER.log(Level.INFO, " Exception while fetching LicenseMappings for component", e);
                            }
                            if (mappings != null && mappings.isEmpty()) {
                                return false;
                            }
                            // Compares the category's count as text with each stored value; one
                            // match among several rows is enough.
                            return mappings.stream().anyMatch(mapping -> String.valueOf(category.getLicenseCount()).equals(mapping.getComponentValue()));
                        }
                        return false;
                    });
            if(isSameEdition){
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while checking if same license exists", e);
        }
        return false;
    }

    public int getLastAppserverAllowedCount(){
        try {
            // Takes the first row of the Enterprise-edition query sorted on APPLIED_AT. With no
            // row, licId stays -1 and the method answers 1.
            Collection<OPLicense> licDetails = licenseEntityManager.getAll(1, () -> new SortColumn("ZROPLicenseList", "APPLIED_AT", false), () -> new Criteria(new Column("ZROPLicenseList", "LICENSE_EDITION"), "Enterprise", 0));
            long licId = licDetails.stream().findFirst().isPresent() ? licDetails.stream().findFirst().get().getId() : -1;
            Optional<Long> componentIdOpt = getComponentIdByName("AppServer");
            // A missing AppServer component or Enterprise license falls through to the default of
            // 1.
            if(componentIdOpt.isPresent() && licId != -1){
                Long componentId = componentIdOpt.get();
                Collection<LicenseMapping> mappings = mappingEntityManager.getAll(() -> new Criteria(new Column("ZROPLicenseMapping", "LICENSE_ID"), licId, 0)
                        .and(new Criteria(new Column("ZROPLicenseMapping", "COMPONENT_ID"), componentId, 0)));
                if(mappings.isEmpty()){
                    return 1;
                }
                // Only the first mapping row is read. Example: a stored "4" returns 4, while a
                // value Integer.parseInt rejects throws NumberFormatException, which the catch
                // below turns into 1.
                return Integer.parseInt(mappings.stream().findFirst().get().getComponentValue());
            }
            return 1;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while fetching last appserver allowed count", e);
        }
        return 1;
    }

}
