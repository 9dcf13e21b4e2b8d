/*
 * Builds a c3p0 ComboPooledDataSource from a C3p0DataSourceItem, whose settings are strings, and
 * returns it inside a DataSourceProxy. URL, user and password are set as given. Driver class and
 * numeric pool settings are applied only when present, so the pool's own values stand otherwise.
 */
package com.peldelia.ext.common.connection.datasource;

import com.allavan.common.connection.mbean.DataSourceConfigModel.C3p0DataSourceItem;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.util.function.IntConsumer;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;

public class C3P0DataSourceProvider {
    public static DataSource getDataSource(C3p0DataSourceItem item) throws PropertyVetoException {
        ComboPooledDataSource dataSource = new ComboPooledDataSource();
        // Without a driver class the pool's own setting is left unchanged; setDriverClass may
        // throw PropertyVetoException, which the method passes on.
        if (item.getC3p0DriverClass() != null) {
            dataSource.setDriverClass(item.getC3p0DriverClass());
        }
        dataSource.setJdbcUrl(item.getC3p0Url());
        dataSource.setUser(item.getC3p0Username());
        dataSource.setPassword(item.getC3p0Password());
        // e.g. " 7 " sets 7; blank or null skips the setter; "seven" throws NumberFormatException
        // out of getDataSource.
        setIfGiven(item.getC3p0Poolsize(), dataSource::setInitialPoolSize);
        setIfGiven(item.getC3p0Maxpoolsize(), dataSource::setMaxPoolSize);
        setIfGiven(item.getC3p0Minpoolsize(), dataSource::setMinPoolSize);
        setIfGiven(item.getC3p0_maxIdleTime(), dataSource::setMaxIdleTime);
        setIfGiven(item.getC3p0_idleConnectionTestPeriod(), dataSource::setIdleConnectionTestPeriod);
        setIfGiven(item.getC3p0_maxStatements(), dataSource::setMaxStatements);
        setIfGiven(item.getC3p0_numHelperThreads(), dataSource::setNumHelperThreads);
        return new DataSourceProxy(dataSource);
    }

    private static void setIfGiven(String value, IntConsumer setter) {
        if (value != null && value.trim().length() > 0) {
            setter.accept(Integer.parseInt(value.trim()));
        }
    }

    /**
     * Adds nothing to DelegatingDataSource; getTargetDataSource on it gives back the
     * ComboPooledDataSource, which the tests use to reach the pool.
     */
    public static class DataSourceProxy extends DelegatingDataSource {
        public DataSourceProxy(DataSource targetDataSource) {
            super(targetDataSource);
        }
    }
}
