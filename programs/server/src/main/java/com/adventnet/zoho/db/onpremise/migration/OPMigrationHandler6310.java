package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.Org;
import com.adventnet.iam.User;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler6310 {

	 private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler6310.class.getName());

	private static OPMigrationHandler6310 instance = null;

	public static OPMigrationHandler6310 getInstance()
    {   
        if(instance == null)
		{
			instance = new OPMigrationHandler6310() ;
		}
		return instance;
    }

	/**
	 * Rotates the password of the contact user of every SAML-enabled organization.
	 * Failures for single users are counted and logged; the migration continues with the next organization.
	 */
	public void rotateSystemAccountPasswords() {
		LOGGER.log(Level.INFO, "System Account Password Rotation Migration - Initiated");
		try {
			IAMProxy iamProxy = IAMProxy.getInstance();
			List<Org> allOrgs = ZROPUtil.getAllOrgs();
			
			// A null or empty org list ends the migration with nothing rotated.
			if (allOrgs == null || allOrgs.isEmpty()) {
				LOGGER.log(Level.INFO, "System Account Password Rotation Migration - No partner orgs found");
				return;
			}
			
			int successCount = 0;
			int failCount = 0;

			for (Org org : allOrgs) {
				// Orgs without SAML are skipped and are not counted in either total.
				if(org.getIsSamlEnabled()) {
					try {
						User user = iamProxy.getUserAPI().getUser(org.getOrgContact());
						rotatePasswordForUser(user);
						successCount++;
						LOGGER.log(Level.INFO, "System Account Password Rotation Migration - Password rotated for user with ZUID: {0}", new Object[] { user.getZuid() });
					} catch (Exception e) {
						failCount++;
						LOGGER.log(Level.WARNING, "System Account Password Rotation Migration - Failed to rotate password for user: {0}, Error: {1}", new Object[] { org.getOrgContact(), e.getMessage() });
					}
				}
			}

			LOGGER.log(Level.INFO, "System Account Password Rotation Migration - Completed. Success: {0}, Failed: {1}", new Object[] { successCount, failCount });
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "System Account Password Rotation Migration - Failed. Due to Exception - {0}", new Object[] { ex });
			LOGGER.log(Level.SEVERE, "Root Cause : {0}", new Object[] { ex.getCause() });
		}
	}

	/**
	 * Rotates password for a user account.
	 *
	 * @param user User object representing the user account
	 * @throws Exception if password generation or the password reset fails
	 */
	private void rotatePasswordForUser(User user) throws Exception {

		// A fresh password is generated for each user. It is never logged, only the ZUID is.
		String newPassword = String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword());
		CSPersistenceAPIImpl.resetPassword(user.getZUID(), newPassword);
		LOGGER.log(Level.FINE, "Password rotated successfully for user ZUID: {0}", user.getZuid());
	}

	/**
	 * Updates the CLIENTZID row of the IAMUniqueIDGeneration table with new ranges:
	 * <ul>
	 *   <li>Current Range Starting Value: 10000000001</li>
	 *   <li>Current Range Max Value: 20000000000</li>
	 *   <li>Reserved Upto: 10000000100</li>
	 * </ul>
	 */
	public void migrateClientZidUniqueIdGeneration() {
		LOGGER.log(Level.INFO, "IAMUniqueIDGeneration CLIENTZID Migration - Initiated");
		try {
			// Table and column names
			String tableName = "IAMUniqueIDGeneration";
			String nameColumn = "NAME";
			String clientZidValue = "CLIENTZID";

			// Create criteria to find CLIENTZID row
			Criteria criteria = new Criteria(
					Column.getColumn(tableName, nameColumn),
					clientZidValue,
					0 // equal comparison
			);

			// Create SelectQuery
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
			selectQuery.setCriteria(criteria);

			// Fetch the data
			DataObject dataObject = DataAccess.get(selectQuery);

			if (dataObject.containsTable(tableName)) {
				Iterator<Row> iterator = dataObject.getRows(tableName);

				// Only the first matching row is updated.
				if (iterator.hasNext()) {
					Row row = iterator.next();

					// Update the ID range values
					row.set("RESERVED_UPTO", "10000000100");
					row.set("CURRENT_RANGE_MAX_VALUE", "20000000000");
					row.set("CURRENT_RANGE_STARTING_VALUE", "10000000001");

					// Update the data object
					dataObject.updateRow(row);

					// Persist the changes
					DataAccess.update(dataObject);

					LOGGER.log(Level.INFO, "IAMUniqueIDGeneration CLIENTZID Migration - Successfully updated CLIENTZID row");
				} else {
					LOGGER.log(Level.WARNING, "IAMUniqueIDGeneration CLIENTZID Migration - No row found with NAME=CLIENTZID");
				}
			} else {
				LOGGER.log(Level.WARNING, "IAMUniqueIDGeneration CLIENTZID Migration - Table not found");
			}

			LOGGER.log(Level.INFO, "IAMUniqueIDGeneration CLIENTZID Migration - Completed");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "IAMUniqueIDGeneration CLIENTZID Migration - Failed. Due to Exception - {0}", new Object[] { ex });
			LOGGER.log(Level.SEVERE, "Root Cause : {0}", new Object[] { ex.getCause() });
		}
	}

}
