/*
 * Converts a configuration module, in which each group is one named data source, into a model of
 * JNDI or c3p0 items and back again, and turns that model into live data sources held in
 * DataSourceCache. toModel chooses the item kind by whether a Jndi-Name value is present, and it
 * decrypts passwords that carry the 3DES prefix. toModule clears every group and rewrites them,
 * encrypting any non-empty password. toLoad builds each data source, caches it under its group
 * name, copies connection settings onto the cached wrapper and records the isolation level.
 * toUnload walks the cache and destroys each underlying c3p0 pool it finds.
 */
package com.allavan.common.connection.mbean;

import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.common.connection.mbean.DataSourceConfigModel.C3p0DataSourceItem;
import com.allavan.common.connection.mbean.DataSourceConfigModel.DataSourceItem;
import com.allavan.common.connection.mbean.DataSourceConfigModel.JndiDataSourceItem;
import com.allavan.infra.config.Configuration;
import com.allavan.infra.config.Configuration.Group;
import com.allavan.infra.config.Configuration.Module;
import com.allavan.internal.system.ServerTypeAwareManager;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.exception.EOSRuntimeException;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.CryptoUtil;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;
import com.peldelia.common.connection.impl.datasource.ext.ExceptionDataSource;
import com.peldelia.ext.common.connection.ExceptionConstant;
import com.peldelia.ext.common.connection.datasource.C3P0DataSourceProvider;
import com.peldelia.ext.common.connection.datasource.DataSourceCache;
import com.peldelia.ext.common.connection.datasource.DataSourceFactory;
import com.peldelia.ext.infra.connection.DataSourceWrapper;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.sql.DataSource;

import org.springframework.core.Constants;
import org.springframework.transaction.TransactionDefinition;

/**
 * DataSource 配置处理器
 */
public class DataSourceConfigHandler extends AbstractConfigurationHandler<DataSourceConfigModel> {
    private static Logger logger = TraceLoggerFactory.getLogger(DataSourceConfigHandler.class);
    /**
     * Maps the constant names declared on TransactionDefinition to their values, so toLoad can
     * turn a configured name into a number. For example, "ISOLATION_READ_COMMITTED" becomes 2.
     */
    private static Constants constants = new Constants(TransactionDefinition.class);

    /**
     * Marks a stored password as ciphertext. toModel strips the prefix before decrypting, and
     * toModule adds it after encrypting. A stored value without the prefix is read as plain text.
     */
    private static final String PASSWORD_PREFIX = "{3DES}";

    public DataSourceConfigHandler(Configuration[] configs) {
        super(configs);
    }

    public DataSourceConfigHandler(String[] fileLoactions) {
        super(fileLoactions);
    }

    /**
     * Items are processed one by one, and a failure to build one data source does not stop the
     * loop. The failure is cached in place of a real source under the same name.
     */
    public void toLoad(DataSourceConfigModel model) {
        boolean hasDefaultDataSource = false;

        Iterator<Entry<String, DataSourceItem>> iterator = model.getItems().entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, DataSourceItem> entry = iterator.next();
            String dataSourceName = entry.getKey();
            if (logger.isDebugEnabled()) {
                logger.debug("load datasource with name '" + dataSourceName + "'");
            }
            DataSourceItem item = entry.getValue();

            // A missing "default" entry only produces the warning after the loop. Loading still
            // completes.
            if ("default".equals(dataSourceName)) {
                hasDefaultDataSource = true;
            }

            // 如果是JNDI数据源，则在配置的jndi前加上平台的jndiPrefix（尚未以该前缀开头时）作为正式jndi
            if (item instanceof JndiDataSourceItem) {
                JndiDataSourceItem jndiItem = (JndiDataSourceItem) item;
                String jndiName = jndiItem.getJndiName();

                String jndiPrefix = ServerTypeAwareManager.getCurrentServerTypeAware().getJNDIPrefix();
                // A null prefix becomes "", and startsWith("") is true, so the name is left
                // unchanged. With prefix "pre/", "jdbc/app" becomes "pre/jdbc/app", while
                // "pre/jdbc/app" stays as it is.
                if (jndiPrefix == null) {
                    jndiPrefix = "";
                } else {
                    jndiPrefix = jndiPrefix.trim();
                }
                if (!jndiName.startsWith(jndiPrefix)) {
                    jndiName = jndiPrefix + jndiName;
                }

                // The prefixed name is written back into the model item, so DataSourceFactory
                // receives it. If this model is later passed to toModule, the prefixed name is
                // what gets stored.
                jndiItem.setJndiName(jndiName);
            }

            DataSource dataSource = null;
            try {
                dataSource = DataSourceFactory.getDataSource(item);
            } catch (Throwable e) {
                if (e instanceof RuntimeException) {
                    dataSource = new ExceptionDataSource((RuntimeException) e);
                } else {
                    dataSource = new ExceptionDataSource(new RuntimeException(e));
                }
            }

            DataSourceCache.putDataSource(dataSourceName, dataSource);

            DataSourceWrapper dataSourceWrapper = null;
            try {
                // The entry is read back and cast to DataSourceWrapper so the per-item settings
                // can be applied to the object that the cache hands out.
                dataSourceWrapper = (DataSourceWrapper) DataSourceCache.getDataSource(dataSourceName);
            } catch (EOSRuntimeException e) {
                // A missing-data-source code logs a warning and skips the wrapper settings and
                // isolation for this name only. Any other code is rethrown, which aborts the
                // remaining items and the final default check.
                if (ExceptionConstant.NO_DATASOURCE_13102002.equals(e.getCode())) {
                    logger.warn(e);
                    continue;
                }
                throw e;
            }
            if (dataSourceWrapper != null) {
                dataSourceWrapper.setRetryConnectCount(item.getRetryConnectCount());
                dataSourceWrapper.setTestConnectSql(item.getTestConnectSql());
                dataSourceWrapper.setDbEncoding(item.getDbEncoding());
                dataSourceWrapper.setDriverEncoding(item.getDriverEncoding());
            }

            String isolation = item.getIsolation();
            if (isolation != null) {
                try {
                    // An isolation name that Constants does not recognise throws. The exception is
                    // logged here, and no isolation is recorded for that name.
                    DataSourceCache.putTransactionIsolation(dataSourceName, constants.asNumber(isolation).intValue());
                } catch (Exception e) {
                    logger.error("set datasource isolation has error!", e);
                }
            }

        }
        if (!hasDefaultDataSource) {
            logger.warn("cannot find DataSource with name 'default'");
        }
    }

    @Override
    public DataSourceConfigModel toModel(Module[] modules) {
        // 目前只有一个module，有多个group，每个group代表一个数据源
        final Module module = modules[0];
        DataSourceConfigModel model = new DataSourceConfigModel();
        Map<String, Group> groups = module.getGroups();
        DataSourceItem item = null;
        boolean isNeedReSavePassword = false;
        for (Iterator<Entry<String, Group>> iter = groups.entrySet().iterator(); iter.hasNext();) {
            Entry<String, Group> entry = iter.next();
            String dataSourceName = entry.getKey();
            if (logger.isDebugEnabled()) {
                logger.debug("datasource group with name '" + dataSourceName + "' to model");
            }
            Group group = entry.getValue();
            String jndiName = group.getConfigValue("Jndi-Name");
            String isolation = group.getConfigValue("Transaction-Isolation");
            String databaseType = group.getConfigValue("Database-Type");
            String jdbcType = group.getConfigValue("Jdbc-Type");
            // A missing or non-numeric value stays -1, because parseInt throws for null as well as
            // for bad text.
            int retryConnectCount = -1;
            try {
                retryConnectCount = Integer.parseInt(group.getConfigValue("Retry-Connect-Count"));
            } catch (Exception e) {
                // 忽略
            }

            String driverEncoding = group.getConfigValue("Driver-Encoding");
            String dbEncoding = group.getConfigValue("Db-Encoding");

            String testConnectSql = group.getConfigValue("Test-Connect-Sql");

            // Any non-null Jndi-Name, even an empty one, makes this a JNDI item. In that case
            // every C3p0-* key in the group is ignored.
            if (jndiName != null) {
                JndiDataSourceItem dataSourceItem = new JndiDataSourceItem();
                dataSourceItem.setJndiName(jndiName);
                dataSourceItem.setGroupName(dataSourceName);
                dataSourceItem.setIsolation(isolation);
                dataSourceItem.setDatabaseType(databaseType);
                dataSourceItem.setRetryConnectCount(retryConnectCount);
                dataSourceItem.setTestConnectSql(testConnectSql);
                dataSourceItem.setDriverEncoding(driverEncoding);
                dataSourceItem.setDbEncoding(dbEncoding);
                item = dataSourceItem;
            } else {
                C3p0DataSourceItem dataSourceItem = new C3p0DataSourceItem();
                // Pool settings are copied as raw strings, without parsing or validation.
                dataSourceItem.setC3p0DriverClass(group.getConfigValue("C3p0-DriverClass"));
                dataSourceItem.setC3p0Maxpoolsize(group.getConfigValue("C3p0-MaxPoolSize"));
                dataSourceItem.setC3p0Minpoolsize(group.getConfigValue("C3p0-MinPoolSize"));
                String password = group.getConfigValue("C3p0-Password");
                // Null or empty passwords pass through unchanged and do not trigger a re-save.
                // Only a non-empty value without the prefix is treated as legacy plain text.
                if (password != null && password.length() > 0) {
                    if (password.startsWith(PASSWORD_PREFIX)) {
                        password = password.substring(PASSWORD_PREFIX.length());
                        password = CryptoUtil.decrypt(password);
                    } else {
                        isNeedReSavePassword = true;
                    }
                }
                dataSourceItem.setC3p0Password(password);

                dataSourceItem.setC3p0Poolsize(group.getConfigValue("C3p0-PoolSize"));
                dataSourceItem.setC3p0Url(group.getConfigValue("C3p0-Url"));
                dataSourceItem.setC3p0Username(group.getConfigValue("C3p0-UserName"));
                dataSourceItem.setC3p0_maxIdleTime(group.getConfigValue("C3p0-MaxIdleTime"));
                dataSourceItem.setC3p0_idleConnectionTestPeriod(group.getConfigValue("C3p0-IdleConnectionTestPeriod"));
                dataSourceItem.setC3p0_maxStatements(group.getConfigValue("C3p0-MaxStatements"));
                dataSourceItem.setC3p0_numHelperThreads(group.getConfigValue("C3p0-NumHelperThreads"));
                dataSourceItem.setIsolation(isolation);
                dataSourceItem.setGroupName(dataSourceName);
                dataSourceItem.setDatabaseType(databaseType);
                dataSourceItem.setRetryConnectCount(retryConnectCount);
                dataSourceItem.setTestConnectSql(testConnectSql);
                // Jdbc-Type is kept only for c3p0 items. toModule also writes it back only for
                // them.
                dataSourceItem.setJdbcType(jdbcType);
                dataSourceItem.setDriverEncoding(driverEncoding);
                dataSourceItem.setDbEncoding(dbEncoding);
                item = dataSourceItem;
            }
            // item is reassigned in both branches, so the value added here always belongs to the
            // current group.
            model.addItem(item);
        }

        // 读到未加密的旧密码，马上另存一次
        if (isNeedReSavePassword) {
            // The save runs once, after every group has been read, so the complete model is
            // persisted. toModule then stores each non-empty password encrypted with the prefix.
            this.doSave(model);
        }

        return model;
    }

    public void toModule(DataSourceConfigModel model, Module[] modules) {
        // 目前只有一个module，有多个group，每个group代表一个数据源
        Module module = modules[0];
        // All existing groups are deleted first, so a data source removed from the model does not
        // survive in the module. The name array is taken before any deletion.
        String[] groupNames = module.groupNames();
        for (String groupName : groupNames) {
            module.deleteGroup(groupName);
        }
        Collection<DataSourceItem> items = model.getItems().values();
        for (DataSourceItem item : items) {
            String groupName = item.getGroupName();
            // These three keys are written even when their values are null. A retry count that was
            // never configured is written as "-1".
            module.setValue(groupName, "Transaction-Isolation", item.getIsolation());
            module.setValue(groupName, "Retry-Connect-Count", String.valueOf(item.getRetryConnectCount()));
            module.setValue(groupName, "Database-Type", item.getDatabaseType());
            // Optional keys are written only when set, so a later toModel reads them back as null.
            if (item.getDriverEncoding() != null) {
                module.setValue(groupName, "Driver-Encoding", item.getDriverEncoding());
            }
            if (item.getDbEncoding() != null) {
                module.setValue(groupName, "Db-Encoding", item.getDbEncoding());
            }
            if (item.getTestConnectSql() != null) {
                module.setValue(groupName, "Test-Connect-Sql", item.getTestConnectSql());
            }
            if (item instanceof JndiDataSourceItem) {
                JndiDataSourceItem jndiItem = (JndiDataSourceItem) item;
                // A JNDI group gets only its name on top of the common keys. Its presence is what
                // makes toModel rebuild the item as JNDI.
                module.setValue(groupName, "Jndi-Name", jndiItem.getJndiName());
            } else if (item instanceof C3p0DataSourceItem) {
                C3p0DataSourceItem c3p0Item = (C3p0DataSourceItem) item;
                module.setValue(groupName, "C3p0-DriverClass", c3p0Item.getC3p0DriverClass());
                module.setValue(groupName, "C3p0-MaxPoolSize", c3p0Item.getC3p0Maxpoolsize());
                module.setValue(groupName, "C3p0-MinPoolSize", c3p0Item.getC3p0Minpoolsize());
                String password = c3p0Item.getC3p0Password();
                // An empty password is stored without the prefix. toModel then leaves it empty and
                // does not ask for a re-save.
                if ((password != null) && (password.length() > 0)) {
                    password = PASSWORD_PREFIX + CryptoUtil.encrypt(password);
                }
                module.setValue(groupName, "C3p0-Password", password);
                module.setValue(groupName, "C3p0-PoolSize", c3p0Item.getC3p0Poolsize());
                module.setValue(groupName, "C3p0-Url", c3p0Item.getC3p0Url());
                module.setValue(groupName, "C3p0-UserName", c3p0Item.getC3p0Username());
                module.setValue(groupName, "Jdbc-Type", item.getJdbcType());
                module.setValue(groupName, "C3p0-MaxIdleTime", c3p0Item.getC3p0_maxIdleTime());
                module.setValue(groupName, "C3p0-IdleConnectionTestPeriod", c3p0Item.getC3p0_idleConnectionTestPeriod());
                module.setValue(groupName, "C3p0-MaxStatements", c3p0Item.getC3p0_maxStatements());
                module.setValue(groupName, "C3p0-NumHelperThreads", c3p0Item.getC3p0_numHelperThreads());
            }
        }
    }

    public void toUnload() {
        logger.debug("Destory all c3p0 datasource resource.");
        // The aliases are copied into an array first, so removing entries inside the loop does not
        // disturb the iteration.
        String[] dsNames = DataSourceCache.toAliasArray();
        for (String dsName : dsNames) {
            DataSource ds = DataSourceCache.getDataSource(dsName);
            // Up to two wrapper layers are peeled off, first the cache wrapper and then the c3p0
            // provider proxy, to reach the pool itself.
            if (ds instanceof DataSourceWrapper) {
                ds = ((DataSourceWrapper) ds).getTargetDataSource();
            }
            if (ds instanceof C3P0DataSourceProvider.DataSourceProxy) {
                ds = ((C3P0DataSourceProvider.DataSourceProxy) ds).getTargetDataSource();
            }
            try {
                // Only c3p0 pools are destroyed and removed. JNDI and exception entries stay in
                // the cache.
                if (ds instanceof ComboPooledDataSource) {
                    logger.debug("destory c3p0 datasource.");
                    DataSources.destroy(ds);
                    DataSourceCache.removeDataSource(dsName);
                }
            } catch (Throwable e) {
                logger.error("destroy datasource. ", e);
            }
        }

    }

}
