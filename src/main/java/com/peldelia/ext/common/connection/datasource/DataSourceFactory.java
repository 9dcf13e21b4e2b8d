/*
 * Picks how to build a data source from the item's runtime type. A C3p0DataSourceItem becomes a
 * pool through C3P0DataSourceProvider. Any other item is cast to JndiDataSourceItem and looked up
 * by its JNDI name in a new InitialContext, so a different item type fails with ClassCastException
 * and a failed lookup throws NamingException.
 */
package com.peldelia.ext.common.connection.datasource;

import com.allavan.common.connection.mbean.DataSourceConfigModel.C3p0DataSourceItem;
import com.allavan.common.connection.mbean.DataSourceConfigModel.DataSourceItem;
import com.allavan.common.connection.mbean.DataSourceConfigModel.JndiDataSourceItem;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public class DataSourceFactory {
    public static DataSource getDataSource(DataSourceItem item) throws Exception {
        if (item instanceof C3p0DataSourceItem) {
            return C3P0DataSourceProvider.getDataSource((C3p0DataSourceItem) item);
        }
        return (DataSource) new InitialContext().lookup(((JndiDataSourceItem) item).getJndiName());
    }
}
