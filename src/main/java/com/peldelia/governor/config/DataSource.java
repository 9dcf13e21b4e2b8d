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
    public static IOpreationLogger optlogger = OpreationLoggerFactory
            .getLogger();

    @Bizlet("创建数据源model")
    public static DataSourceConfigModel createDSModel(
            DataSourceConfigModel model, HashMap<String, String> dsMap,
            String groupName, String datasouceType, String optType)
            throws IllegalArgumentException {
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
            if (optType.equals("add"))
                model.addItem(item);
            else
                model.updateItem(item);
        } else {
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
        Map dsMap = newModel.getItems();
        StringBuffer buff = new StringBuffer("");
        String flag = null;
        String groupName = null;
        Method method;
        boolean needLog = false;
        int i = 0;
        for (Object item : dsMap.keySet()) {
            DataSourceConfigModel.DataSourceItem temp = (DataSourceConfigModel.DataSourceItem) dsMap.get(item);

            PropertyDescriptor[] props = PropertyUtils.getPropertyDescriptors(temp.getClass());
            // stop once a newly added datasource has been recorded
            if (i == 1) {
                break;
            }
            for (PropertyDescriptor prop : props) {
                method = temp.getClass().getMethod(prop.getReadMethod().getName());
                Object obj = method.invoke(temp);
                if ((prop.getDisplayName() != null) && ("groupName".equals(prop.getDisplayName()))) {
                    DataSourceConfigModel.DataSourceItem item1 = oldModel.getItem(obj.toString());
                    if (item1 == null) {
                        flag = "Add";
                        needLog = true;
                        i++;
                    }

                    if ((item1 != null) && (temp != null) && (item1.getType() != temp.getType())) {
                        flag = "Edit";
                        buff.append("  Change datasource type to '")
                                .append(temp.getType() == 1 ? "C3P0" : "JNDI")
                                .append("'");
                    }
                    for (PropertyDescriptor inprop : props) {
                        method = temp.getClass().getMethod(inprop.getReadMethod().getName());
                        Object obj2 = method.invoke(temp);
                        if (item1 == null) {
                            if ("groupName".equals(inprop.getDisplayName()))
                                groupName = obj2.toString();
                            else if ("c3p0Password".equals(inprop.getDisplayName())) {
                                continue;
                            }
                            if ((inprop.getDisplayName() != null) && (obj2 != null))
                                buff.append("   Property:").append(inprop.getDisplayName())
                                        .append(",value is:").append(obj2.toString()).append("\n");
                        } else {
                            if (item1.getType() != temp.getType()) {
                                needLog = true;
                                if ("groupName".equals(inprop
                                        .getDisplayName())) {
                                    groupName = obj2.toString();
                                } else if ("c3p0Password".equals(inprop.getDisplayName())) {
                                    continue;
                                }
                                if ((inprop.getDisplayName() != null)
                                        && (obj2 != null))
                                    buff.append("   Property:")
                                            .append(inprop.getDisplayName())
                                            .append(",value is:")
                                            .append(obj2.toString())
                                            .append("\n");
                            } else {
                                try {
                                    method = item1.getClass().getMethod(
                                            inprop.getReadMethod().getName());
                                    Object obj1 = method.invoke(item1);

                                    if (!String.valueOf(obj2)
                                            .equals(String.valueOf(obj1))) {
                                        needLog = true;
                                        flag = "Edit";
                                        groupName = obj.toString();
                                        if (!"c3p0Password"
                                                .equals(inprop.getDisplayName())) {
                                            buff.append("   Property:")
                                                    .append(inprop
                                                            .getDisplayName())
                                                    .append(", old value is:")
                                                    .append(obj1);
                                            buff.append(",new value is:")
                                                    .append(obj2)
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

        if (needLog) {
            optlogger.log(
                    "config",
                    "\n" + flag + " datasource:'" + groupName + "'.\n"
                            + buff.toString());
        }
    }
}
