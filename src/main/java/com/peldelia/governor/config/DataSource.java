/*
 * Builds datasource entries in a DataSourceConfigModel from a map of string values, and writes
 * "config" operation-log messages for deleting and editing datasources. createDSModel chooses a
 * C3P0 pooled item or a JNDI item from the type string, fills it from fixed map keys, and adds it
 * to or updates it in the caller's model. logEditOperation compares a new model with an old one,
 * property by property, through JavaBean reflection. It emits one message that describes either an
 * added datasource or the changed properties, and it keeps passwords out of it. Both log methods
 * share the one static logger.
 */
package com.peldelia.governor.config;

import com.allavan.common.connection.mbean.DataSourceConfigModel;
import com.allavan.internal.governor.IOpreationLogger;
import com.allavan.internal.governor.OpreationLoggerFactory;
import com.allavan.system.annotation.Bizlet;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

@Bizlet("数据源配置")
public class DataSource {
    /**
     * Obtained once at class load and used by both logging methods.
     */
    public static IOpreationLogger optlogger = OpreationLoggerFactory
            .getLogger();

    @Bizlet("创建数据源model")
    public static DataSourceConfigModel createDSModel(
            DataSourceConfigModel model, HashMap<String, String> dsMap,
            String groupName, String datasouceType, String optType)
            throws IllegalArgumentException {
        // Any type string other than exactly "jndialias" produces a C3P0 item. A null type throws
        // NullPointerException.
        if (!datasouceType.equals("jndialias")) {
            DataSourceConfigModel.C3p0DataSourceItem item = new DataSourceConfigModel.C3p0DataSourceItem();
            item.setC3p0DriverClass(dsMap.get("c3p0DriverClass"));
            item.setC3p0Maxpoolsize(dsMap.get("c3p0Maxpoolsize"));
            item.setC3p0Minpoolsize(dsMap.get("c3p0Minpoolsize"));
            item.setC3p0Password(dsMap.get("c3p0Password"));
            item.setC3p0Poolsize(dsMap.get("c3p0Poolsize"));
            item.setC3p0Url(dsMap.get("c3p0Url"));
            item.setC3p0Username(dsMap.get("c3p0Username"));
            item.setGroupName(groupName);
            item.setIsolation(dsMap.get("isolation"));
            item.setDatabaseType(dsMap.get("databaseType"));
            item.setJdbcType(dsMap.get("jdbcType"));
            item.setTestConnectSql(dsMap.get("testConnectSql"));
            // This is the only value that gets parsed. A missing or non-numeric entry throws
            // NumberFormatException, which is an IllegalArgumentException as declared.
            item.setRetryConnectCount(Integer.parseInt(dsMap
                    .get("retryConnectCount")));
            item.setC3p0_maxIdleTime(dsMap
                    .get("c3p0_maxIdleTime"));
            item.setC3p0_idleConnectionTestPeriod(dsMap
                    .get("c3p0_idleConnectionTestPeriod"));
            item.setC3p0_maxStatements(dsMap
                    .get("c3p0_maxStatements"));
            item.setC3p0_numHelperThreads(dsMap
                    .get("c3p0_numHelperThreads"));
            // Only the exact string "add" inserts the item. Any other value, such as "edit",
            // updates the existing one.
            if (optType.equals("add"))
                model.addItem(item);
            else
                model.updateItem(item);
        } else {
            // The JNDI item takes only the group name, isolation, JNDI name, test SQL and retry
            // count; the C3P0 keys in the map are ignored.
            DataSourceConfigModel.JndiDataSourceItem item = new DataSourceConfigModel.JndiDataSourceItem();
            item.setGroupName(groupName);
            item.setIsolation(dsMap.get("isolation"));
            item.setJndiName(dsMap.get("jndiName"));
            item.setTestConnectSql(dsMap.get("testConnectSql"));
            item.setRetryConnectCount(Integer
                    .parseInt(dsMap.get("retryConnectCount")));
            if (optType.equals("add"))
                model.addItem(item);
            else {
                model.updateItem(item);
            }
        }
        // The model passed in is changed in place and returned, not copied.
        return model;
    }

    @Bizlet("记录删除数据源日志")
    public static void logDeleteOperation(String datasourceName) {
        optlogger.log("config",
                "Delete datasource: " + datasourceName);
    }

    @Bizlet("记录修改数据源日志")
    public static void logEditOperation(DataSourceConfigModel oldModel,
                                        DataSourceConfigModel newModel) throws Exception {
        // Items are visited in the iteration order of the map that getItems returns.
        Map<String, DataSourceConfigModel.DataSourceItem> dsMap = newModel.getItems();
        StringBuffer buff = new StringBuffer("");
        String flag = null;
        String groupName = null;
        Method method;
        boolean needLog = false;
        // Counts the datasources found to be new. After the first one, the check at the top of the
        // next pass ends the scan, so at most one addition is reported.
        int i = 0;
        for (String name : dsMap.keySet()) {
            DataSourceConfigModel.DataSourceItem newItem = dsMap.get(name);

            PropertyDescriptor[] props = PropertyUtils.getPropertyDescriptors(newItem.getClass());
            // stop once a newly added datasource has been recorded
            if (i == 1) {
                break;
            }
            for (PropertyDescriptor prop : props) {
                // Looks up each getter by name on the item's runtime class and invokes it. This
                // gives the value of every bean property without knowing which item subtype is
                // present.
                method = newItem.getClass().getMethod(prop.getReadMethod().getName());
                Object value = method.invoke(newItem);
                // The outer property loop exists only to find groupName. Its value is the key used
                // to look up the same datasource in the old model.
                if ((prop.getDisplayName() != null) && ("groupName".equals(prop.getDisplayName()))) {
                    DataSourceConfigModel.DataSourceItem oldItem = oldModel.getItem(value.toString());
                    // No old item under that group name means the datasource is new, so it is
                    // logged as an addition.
                    if (oldItem == null) {
                        flag = "Add";
                        needLog = true;
                        i++;
                    }

                    // When the type switches between C3P0 and JNDI, the old and new classes have
                    // different properties. Every new value is then listed instead of a diff.
                    if ((oldItem != null) && (newItem != null) && (oldItem.getType() != newItem.getType())) {
                        flag = "Edit";
                        buff.append("  Change datasource type to '")
                                .append(newItem.getType() == DataSourceConfigModel.DataSourceItem.C3P0_DATASOURCE ? "C3P0" : "JNDI")
                                .append("'");
                    }
                    for (PropertyDescriptor inprop : props) {
                        method = newItem.getClass().getMethod(inprop.getReadMethod().getName());
                        Object newValue = method.invoke(newItem);
                        if (oldItem == null) {
                            // For an addition, groupName is captured for the message header and is
                            // also listed as a property. The password is skipped, so it never
                            // reaches the log.
                            if ("groupName".equals(inprop.getDisplayName()))
                                groupName = newValue.toString();
                            else if ("c3p0Password".equals(inprop.getDisplayName())) {
                                continue;
                            }
                            if ((inprop.getDisplayName() != null) && (newValue != null))
                                buff.append("   Property:").append(inprop.getDisplayName())
                                        .append(",value is:").append(newValue.toString()).append("\n");
                        } else {
                            if (oldItem.getType() != newItem.getType()) {
                                needLog = true;
                                if ("groupName".equals(inprop
                                        .getDisplayName())) {
                                    groupName = newValue.toString();
                                } else if ("c3p0Password".equals(inprop.getDisplayName())) {
                                    continue;
                                }
                                if ((inprop.getDisplayName() != null)
                                        && (newValue != null))
                                    buff.append("   Property:")
                                            .append(inprop.getDisplayName())
                                            .append(",value is:")
                                            .append(newValue.toString())
                                            .append("\n");
                            } else {
                                // Values are compared as strings, so null and "null" count as
                                // equal. For example, an old c3p0Maxpoolsize of "10" and a new one
                                // of "20" appends "Property:c3p0Maxpoolsize, old value is:10,new
                                // value is:20". Any reflection failure is swallowed, and that
                                // property is skipped.
                                try {
                                    method = oldItem.getClass().getMethod(
                                            inprop.getReadMethod().getName());
                                    Object oldValue = method.invoke(oldItem);

                                    if (!String.valueOf(newValue)
                                            .equals(String.valueOf(oldValue))) {
                                        needLog = true;
                                        flag = "Edit";
                                        groupName = value.toString();
                                        // A changed password still marks the item as edited, but
                                        // neither of its values is written.
                                        if (!"c3p0Password"
                                                .equals(inprop.getDisplayName())) {
                                            buff.append("   Property:")
                                                    .append(inprop
                                                            .getDisplayName())
                                                    .append(", old value is:")
                                                    .append(oldValue);
                                            buff.append(",new value is:")
                                                    .append(newValue)
                                                    .append("\n");
                                        }
                                    }
                                } catch (Exception e1) {
                                }
                            }
                        }

                    }

                }

            }

        }

        // One message covers all items. If several datasources changed, the header shows the last
        // flag and group name that were set, while the buffer holds the lines for every item.
        if (needLog) {
            optlogger.log(
                    "config",
                    "\n" + flag + " datasource:'" + groupName + "'.\n"
                            + buff.toString());
        }
    }
}
