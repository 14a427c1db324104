/*
 * Singleton that reads and writes three license tables through non-cacheable entity managers:
 * applied licenses (OPLicense, queried as ZROPLicenseList), component names
 * (ZROPLicenseComponents) and per-license component values (ZROPLicenseMapping). Each method that
 * touches a manager catches all exceptions and returns a fallback such as -1L, false, null, an
 * empty Optional or collection, or 1, instead of throwing. isNewLicApplied and
 * getLastAppserverAllowedCount combine the tables: they take one license in APPLIED_AT order,
 * resolve component ids by name, and then read that license's mapping rows.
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
    /**
     * Created eagerly when the class loads, and the constructor builds all three managers at that
     * point.
     */
    private static final LicenseMappingManager INSTANCE = new LicenseMappingManager();
    private final EntityManager<Long, OPLicense> licenseEntityManager;
    private final EntityManager<Long, LicenseComponent> componentEntityManager;
    private final EntityManager<Long, LicenseMapping> mappingEntityManager;

    /**
     * Component names checked against the current license categories in isNewLicApplied.
     */
    public final List<String> components = Arrays.asList("Users", "Viewers", "Cstore", "PublishUser", "MailSchedule", "ALLOWED_CONNECTORS", "AppServer");

    private LicenseMappingManager() {
        this.licenseEntityManager = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(OPLicense.class);
        this.componentEntityManager = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(LicenseComponent.class);
        this.mappingEntityManager = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(LicenseMapping.class);
    }

    public static LicenseMappingManager getInstance() {
        return INSTANCE;
    }

    // License Methods
    public Long addLicense(String licenseType, String licenseEdition, Long validityDays, String amsValidity, String licenseValidity, Timestamp appliedAt, String appliedBy) {
        // Returns the id produced by add, or -1L when creating or inserting the license throws.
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
            // Returns the same manager object viewed as read-only, not a separate instance.
            return (ROEntityManager<Long, OPLicense>) licenseEntityManager;
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getting ROEntityManager for OPLicense", e);
            return null;
        }
    }

    public void updateAppliedByForLicInDB(List<OPLicense> licList, String appliedBy){
        try{
            // peek sets appliedBy on the caller's own objects in place, so the passed list
            // reflects the change even if updateAll then fails.
            Collection<OPLicense> updatedLicList = licList.stream()
                .peek(lic -> lic.setAppliedBy(appliedBy))
                .collect(Collectors.toList());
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

    // LicenseComponent Methods
    public boolean addComponent(String componentsName) {
        // Returns true only when add does not throw; the id it generates is discarded.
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

    public Optional<Long> getComponentIdByName(String componentName) {
        try {
            // If several components share the name, the first one the iterator yields is used; no
            // match, or any error, gives an empty Optional.
            Collection<LicenseComponent> components = componentEntityManager.getAll(() -> new Criteria(new Column("ZROPLicenseComponents", "COMPONENTSNAME"), componentName, 0));
            if (!components.isEmpty()) {
                return Optional.ofNullable(components.stream().iterator().next().getId());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching component ID by name", e);
        }
        return Optional.empty();
    }

    // LicenseMapping Methods
    public boolean addMapping(Long licenseId, Long componentId, String componentValue) {
        // The short form leaves createdTime and isCustomComponent null on the stored row.
        try {
            LicenseMapping mapping = LicenseMapping.create(licenseId, componentId, componentValue);
            mappingEntityManager.add(mapping);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while adding LicenseMapping", e);
            return false;
        }
    }

    public boolean addMapping(Long licenseId, Long componentId, String componentValue, Long createdTime, Boolean isCustomComponent) {
        try {
            LicenseMapping mapping = LicenseMapping.create(licenseId, componentId, componentValue, createdTime, isCustomComponent);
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
     * Despite the parameter name, this filters on the COMPONENT_ID column.
     */
    public Collection<LicenseMapping> getMappingsByFeatureId(Long featureId) {
        try {
            return mappingEntityManager.getAll(() -> new Criteria(new Column("ZROPLicenseMapping", "COMPONENT_ID"), featureId, 0));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching LicenseMappings by componentId", e);
            return Collections.emptyList();
        }}

    public Collection<LicenseMapping> getCustomMappings() {
        try {
            return mappingEntityManager.getAll(() -> new Criteria(new Column("ZROPLicenseMapping", "ISCUSTOMCOMPONENT"), Boolean.TRUE, 0));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching LicenseMappings by licenseId and componentId", e);
            return Collections.emptyList();
        }
    }

    /**
     * Deletes by mapping id without checking the custom flag, so any mapping row can be removed
     * this way.
     */
    public void deleteCustomMapping(Long id) {
        try {
            mappingEntityManager.delete(id);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting the entry", e);
        }
    }

    /**
     * Returns true when the latest license row differs from the currently loaded license, and
     * false when it matches or cannot be checked. A query result that is not exactly one row gives
     * false, and a different edition gives true. Otherwise each listed component that the current
     * license has a category for must have a mapping row for that license whose value equals the
     * category count as text. For example, a current Users count of 10 against a stored "10"
     * matches, while a stored "5" makes this return true.
     */
    public boolean isNewLicApplied(){
        boolean isSameEdition = true;
        try {
            // Fetches at most one license row, sorted on APPLIED_AT with the ascending flag set to
            // false.
            Collection<OPLicense> licDetails = licenseEntityManager.getAll(1,()->new SortColumn("ZROPLicenseList","APPLIED_AT",false), ()->new Criteria(new Column("ZROPLicenseList","ID"), null, 1));
            if(licDetails.size()!=1) return false;
            OPLicense license = licDetails.stream().findFirst().orElse(null);
            if(null==license) return true;
            // The stored edition is compared without regard to case against the text of the
            // current license edition.
            isSameEdition = license.getLicenseEdition().equalsIgnoreCase(ZROPLicense.getInstance().getEdition().toString());
            if(!isSameEdition) return true;
            Map<String, ZROPLicense.ZROPLicenseCategory> licenseCategories = ZROPLicense.getInstance().getLicenseCategories(-1L, false);
            isSameEdition = components.stream()
                                    .filter(licenseCategories::containsKey)
                                    .allMatch(componentName -> {
                                        ZROPLicense.ZROPLicenseCategory category = licenseCategories.get(componentName);
                                        Optional<Long> componentIdOpt = getComponentIdByName(componentName);
                                        if (componentIdOpt.isPresent()) {
                                            Long componentId = componentIdOpt.get();
                                            Collection<LicenseMapping> mappings = null;
                                            try{
                                                mappings = mappingEntityManager.getAll(
                                                    () -> new Criteria(new Column("ZROPLicenseMapping", "LICENSE_ID"), license.getId(), 0)
                                                        .and(new Criteria(new Column("ZROPLicenseMapping", "COMPONENT_ID"), componentId, 0)));
                                            }catch (Exception e){
                                                LOGGER.log(Level.INFO, " Exception while fetching LicenseMappings for component", e);
                                            }
                                            // A component with no mapping row for this license
                                            // counts as a mismatch, and so does a component name
                                            // missing from ZROPLicenseComponents.
                                            if(mappings!=null && mappings.isEmpty()) return false;
                                            return mappings.stream().anyMatch(mapping ->
                                                String.valueOf(category.getLicenseCount()).equals(mapping.getComponentValue()));
                                        }
                                        return false;
                                    });
            
            // isSameEdition now holds the result of the component comparison, so the method
            // returns its negation.
            if(isSameEdition)   return false;
            else return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while checking if same license exists", e);
            return false;
        }
    }
    
    /**
     * Returns the AppServer value stored for the latest Enterprise license, for example 3 for a
     * mapping value of "3". It falls back to 1 when there is no such license, no AppServer
     * component, no mapping row, or any exception, including a value that is not a number.
     */
    public int getLastAppserverAllowedCount() {
        try{
            Collection<OPLicense> licDetails = licenseEntityManager.getAll(
                1,
                () -> new SortColumn("ZROPLicenseList", "APPLIED_AT", false),
                () -> new Criteria(new Column("ZROPLicenseList", "LICENSE_EDITION"), "Enterprise", 0)
            );
            // -1 marks that no Enterprise license row was found.
            long licId = licDetails.stream().findFirst().isPresent() ? licDetails.stream().findFirst().get().getId() : -1;
            Optional<Long> componentIdOpt = getComponentIdByName("AppServer");
            if(!componentIdOpt.isPresent() || licId == -1) return 1;
            Long componentId = componentIdOpt.get();
            Collection<LicenseMapping> mappings = mappingEntityManager.getAll(
                () -> new Criteria(new Column("ZROPLicenseMapping", "LICENSE_ID"), licId, 0)
                    .and(new Criteria(new Column("ZROPLicenseMapping", "COMPONENT_ID"), componentId, 0))
            );
            if (mappings.isEmpty()) return 1;
            return Integer.parseInt(mappings.stream().findFirst().get().getComponentValue());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while fetching last appserver allowed count", e);
            return 1;
        }
    }
   
}
