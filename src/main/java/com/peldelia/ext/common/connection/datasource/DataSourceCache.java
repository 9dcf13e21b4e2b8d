/*
 * Process-wide registry of data sources by name, backed by a static ConcurrentHashMap.
 * putDataSource wraps each source in a DataSourceWrapper, so getDataSource returns wrappers and
 * putTransactionIsolation can cast to one.
 */
package com.peldelia.ext.common.connection.datasource;

import com.allavan.system.exception.EOSRuntimeException;
import com.peldelia.ext.common.connection.ExceptionConstant;
import com.peldelia.ext.infra.connection.DataSourceWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * 按名字登记的数据源
 */
public class DataSourceCache {
    private static Map<String, DataSourceWrapper> dataSources = new ConcurrentHashMap<String, DataSourceWrapper>();

    public static void putDataSource(String name, DataSource dataSource) {
        // A second put with the same name replaces the first; ConcurrentHashMap rejects a null
        // name with NullPointerException.
        dataSources.put(name, new DataSourceWrapper(dataSource));
    }

    public static DataSource getDataSource(String name) {
        DataSourceWrapper dataSource = dataSources.get(name);
        // An unknown name throws EOSRuntimeException with code NO_DATASOURCE_13102002.
        if (dataSource == null) {
            throw new EOSRuntimeException(ExceptionConstant.NO_DATASOURCE_13102002, "cannot find DataSource with name '" + name + "'");
        }
        return dataSource;
    }

    public static void removeDataSource(String name) {
        dataSources.remove(name);
    }

    public static String[] toAliasArray() {
        // Returns a copy of the names at call time; later puts and removes do not change it.
        return dataSources.keySet().toArray(new String[0]);
    }

    /**
     * An unknown name throws as in getDataSource; the level applies to connections the wrapper
     * hands out afterwards.
     */
    public static void putTransactionIsolation(String name, int transactionIsolation) {
        ((DataSourceWrapper) getDataSource(name)).setTransactionIsolation(transactionIsolation);
    }
}
