/*
 * Keeps a registry of named datasource settings in a HashMap keyed by each item's group name. Each
 * entry is a DataSourceItem subclass: the JNDI variant adds a lookup name, the C3P0 variant adds
 * pool settings held as strings, and getType returns a matching constant so callers can branch on
 * the kind. addItem refuses a name already present, while updateItem inserts or overwrites. Both
 * take the key from the item's group name, so that name must be set before the item is stored.
 */
package com.allavan.common.connection.mbean;

import com.allavan.common.config.mbean.IConfigModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataSourceConfigModel implements IConfigModel {

	private static final long serialVersionUID = -1014819188069553563L;

	public DataSourceConfigModel() {
	}

	/**
	 * The key is the group name at insertion time. Calling setGroupName on a stored item later
	 * leaves it under its old key, so getItem with the new name returns null.
	 */
	private Map<String, DataSourceItem> items = new HashMap<String, DataSourceItem>();

	/**
	 * Returns the live map rather than a copy, so puts made through it skip the duplicate check in
	 * addItem.
	 */
	public Map<String, DataSourceItem> getItems() {
		return items;
	}

	/**
	 * Reads the private groupName field directly, which Java allows inside the same top-level
	 * class. A null item throws NullPointerException. HashMap accepts a null key, so one item with
	 * no group name can be stored.
	 */
	public void addItem(DataSourceItem pItem) {
		if (items.containsKey(pItem.groupName))
			throw new IllegalArgumentException("the datasource with name '"
					+ pItem.groupName + "' has been existed!");
		items.put(pItem.groupName, pItem);
	}

	/**
	 * Unlike addItem, this performs no existence check, so it also serves as an unchecked add for
	 * a new name.
	 */
	public void updateItem(DataSourceItem pItem) {
		items.put(pItem.groupName, pItem);
	}

	public DataSourceItem getItem(String pName) {
		// Returns null both for an unknown name and for a name removed earlier.
		return items.get(pName);
	}

	/**
	 * Removing a name that is not present does nothing and raises no error.
	 */
	public void removeItem(String pName) {
		items.remove(pName);
	}

	public static abstract class DataSourceItem implements Serializable {
		private static final long serialVersionUID = -6357537037819539836L;

		private String isolation;

		private String groupName;

		private String databaseType;

		private String jdbcType;

		private String testConnectSql;

		/**
		 * Starts at -1 and stays there unless setRetryConnectCount is called. Nothing in this
		 * class reads or enforces a range for it.
		 */
		private int retryConnectCount = -1;
		
		private String driverEncoding;
		
		private String dbEncoding;

		public String getDriverEncoding() {
			return driverEncoding;
		}

		public void setDriverEncoding(String driverEncoding) {
			this.driverEncoding = driverEncoding;
		}

		public String getDbEncoding() {
			return dbEncoding;
		}

		public void setDbEncoding(String dbEncoding) {
			this.dbEncoding = dbEncoding;
		}

		public String getIsolation() {
			return isolation;
		}

		public void setIsolation(String isolation) {
			this.isolation = isolation;
		}

		public String getGroupName() {
			return groupName;
		}

		public void setGroupName(String pGroupName) {
			groupName = pGroupName;
		}

		/**
		 * Each concrete subclass here returns one of the two constants declared below, letting
		 * code that holds only a DataSourceItem tell the variants apart.
		 */
		public abstract int getType();

		public String getDatabaseType() {
			return databaseType;
		}

		public void setDatabaseType(String databaseType) {
			this.databaseType = databaseType;
		}

		public int getRetryConnectCount() {
			return retryConnectCount;
		}

		public void setRetryConnectCount(int retryConnectCount) {
			this.retryConnectCount = retryConnectCount;
		}

		public String getTestConnectSql() {
			return testConnectSql;
		}

		public void setTestConnectSql(String testConnectSql) {
			this.testConnectSql = testConnectSql;
		}

		public String getJdbcType() {
			return jdbcType;
		}

		public void setJdbcType(String jdbcType) {
			this.jdbcType = jdbcType;
		}

		/**
		 * Returned by C3p0DataSourceItem.getType, while JNDI_DATASOURCE is returned by
		 * JndiDataSourceItem.getType.
		 */
		public static final int C3P0_DATASOURCE = 1;

		public static final int JNDI_DATASOURCE = 2;
	}

	public static class JndiDataSourceItem extends DataSourceItem {
		private static final long serialVersionUID = -3381723075138601527L;

		@Override
		public int getType() {
			return DataSourceItem.JNDI_DATASOURCE;
		}

		/**
		 * Set only through setJndiName and null until then. This class never checks it.
		 */
		private String jndiName;

		public String getJndiName() {
			return jndiName;
		}

		public void setJndiName(String pJndiName) {
			jndiName = pJndiName;
		}
	}

	public static class C3p0DataSourceItem extends DataSourceItem {

		private static final long serialVersionUID = 6160076666268567105L;
		/**
		 * Every pool setting is stored as a raw string with no parsing or validation here. Numeric
		 * conversion, and handling of null or malformed values, is left to whatever code builds
		 * the pool from this item.
		 */
		private String c3p0_driverClass;
		private String c3p0_url;
		private String c3p0_username;
		private String c3p0_password;
		private String c3p0_poolsize;
		private String c3p0_maxpoolsize;
		private String c3p0_minpoolsize;
		private String c3p0_maxIdleTime;
		private String c3p0_idleConnectionTestPeriod;
		private String c3p0_maxStatements;
		private String c3p0_numHelperThreads;
		

		public String getC3p0_maxIdleTime() {
			return c3p0_maxIdleTime;
		}

		public void setC3p0_maxIdleTime(String c3p0_maxIdleTime) {
			this.c3p0_maxIdleTime = c3p0_maxIdleTime;
		}

		public String getC3p0_idleConnectionTestPeriod() {
			return c3p0_idleConnectionTestPeriod;
		}

		public void setC3p0_idleConnectionTestPeriod(
				String c3p0_idleConnectionTestPeriod) {
			this.c3p0_idleConnectionTestPeriod = c3p0_idleConnectionTestPeriod;
		}

		

		public String getC3p0_maxStatements() {
			return c3p0_maxStatements;
		}

		public void setC3p0_maxStatements(String c3p0_maxStatements) {
			this.c3p0_maxStatements = c3p0_maxStatements;
		}

		

		public String getC3p0_numHelperThreads() {
			return c3p0_numHelperThreads;
		}

		public void setC3p0_numHelperThreads(String c3p0_numHelperThreads) {
			this.c3p0_numHelperThreads = c3p0_numHelperThreads;
		}

		public String getC3p0DriverClass() {
			return c3p0_driverClass;
		}

		public void setC3p0DriverClass(String driverClass) {
			c3p0_driverClass = driverClass;
		}

		public String getC3p0Url() {
			return c3p0_url;
		}

		public void setC3p0Url(String c3P0Url) {
			c3p0_url = c3P0Url;
		}

		public String getC3p0Username() {
			return c3p0_username;
		}

		public void setC3p0Username(String c3P0Username) {
			c3p0_username = c3P0Username;
		}

		public String getC3p0Password() {
			return c3p0_password;
		}

		public void setC3p0Password(String c3P0Password) {
			c3p0_password = c3P0Password;
		}

		public String getC3p0Poolsize() {
			return c3p0_poolsize;
		}

		public void setC3p0Poolsize(String c3P0Poolsize) {
			c3p0_poolsize = c3P0Poolsize;
		}

		public String getC3p0Maxpoolsize() {
			return c3p0_maxpoolsize;
		}

		public void setC3p0Maxpoolsize(String c3P0Maxpoolsize) {
			c3p0_maxpoolsize = c3P0Maxpoolsize;
		}

		public String getC3p0Minpoolsize() {
			return c3p0_minpoolsize;
		}

		public void setC3p0Minpoolsize(String c3P0Minpoolsize) {
			c3p0_minpoolsize = c3P0Minpoolsize;
		}

		@Override
		public int getType() {
			return DataSourceItem.C3P0_DATASOURCE;
		}

	}
}
