/*
 * Holds an exception raised while a data source was being set up and throws that same object from
 * both getConnection methods, so the failure shows up only when a connection is asked for.
 */
package com.peldelia.common.connection.impl.datasource.ext;

import java.sql.Connection;

import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * 无法创建的数据源：取连接时抛出创建时的异常
 */
public class ExceptionDataSource extends AbstractDataSource {
    private RuntimeException exception;

    public ExceptionDataSource(RuntimeException exception) {
        this.exception = exception;
    }

    public Connection getConnection() {
        throw exception;
    }

    public Connection getConnection(String username, String password) {
        throw exception;
    }
}
