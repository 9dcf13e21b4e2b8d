/*
 * Error code strings for data source failures.
 */
package com.peldelia.ext.common.connection;

public class ExceptionConstant {
    /** 没有该名字的数据源 */
    public static final String NO_DATASOURCE_13102002 = "13102002";
}
