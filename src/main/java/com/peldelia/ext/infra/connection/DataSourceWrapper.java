/*
 * Wraps a target data source so each getConnection can check the connection with a test SQL
 * statement, retry on SQLException and set a transaction isolation level. Settings are given
 * through setters before connections are requested.
 */
package com.peldelia.ext.infra.connection;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;
import org.springframework.transaction.TransactionDefinition;

/**
 * 数据源包装：取连接时按测试SQL校验并重试，设置事务隔离级别
 */
public class DataSourceWrapper extends DelegatingDataSource {
    /**
     * -1 and 0 both mean one attempt; n above 0 means n retries, n + 1 attempts in all.
     */
    private int retryConnectCount = -1;
    private String testConnectSql;
    private String dbEncoding;
    private String driverEncoding;
    /**
     * ISOLATION_DEFAULT leaves the driver's level; Spring's other ISOLATION_ values equal the JDBC
     * Connection constants, so they pass straight to setTransactionIsolation.
     */
    private int transactionIsolation = TransactionDefinition.ISOLATION_DEFAULT;

    public DataSourceWrapper(DataSource targetDataSource) {
        super(targetDataSource);
    }

    public void setRetryConnectCount(int retryConnectCount) {
        this.retryConnectCount = retryConnectCount;
    }

    public void setTestConnectSql(String testConnectSql) {
        this.testConnectSql = testConnectSql;
    }

    public void setDbEncoding(String dbEncoding) {
        this.dbEncoding = dbEncoding;
    }

    public void setDriverEncoding(String driverEncoding) {
        this.driverEncoding = driverEncoding;
    }

    public void setTransactionIsolation(int transactionIsolation) {
        this.transactionIsolation = transactionIsolation;
    }

    @Override
    public Connection getConnection() throws SQLException {
        SQLException error = null;
        // With retryConnectCount 2 the loop runs for i = 0, 1, 2, three attempts, with no pause
        // between them.
        for (int i = 0; i <= Math.max(retryConnectCount, 0); i++) {
            Connection conn = null;
            try {
                // Only SQLException is caught, so a RuntimeException from the target, such as an
                // ExceptionDataSource's, escapes on the first attempt without retry.
                conn = super.getConnection();
                if (testConnectSql != null) {
                    Statement stmt = conn.createStatement();
                    try {
                        stmt.execute(testConnectSql);
                    } finally {
                        // The statement is closed even when the test SQL fails.
                        stmt.close();
                    }
                }
                if (transactionIsolation != TransactionDefinition.ISOLATION_DEFAULT) {
                    conn.setTransactionIsolation(transactionIsolation);
                }
                return conn;
            } catch (SQLException e) {
                error = e;
                if (conn != null) {
                    // A failed connection is closed before the next try so it is not leaked; an
                    // SQLException from close escapes the loop.
                    conn.close();
                }
            }
        }
        // The loop runs at least once, so reaching here means error holds the last attempt's
        // SQLException.
        throw error;
    }
}
