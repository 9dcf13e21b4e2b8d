/*
 * Command-line driver that puts a JNDI naming context and an in-memory H2 data source in place of
 * a server. It reads the data source configuration file named by the first argument through
 * DataSourceConfigHandler and hands the model to toLoad. It then prints each name in
 * DataSourceCache with its URL and isolation level. An optional add, edit or delete then changes
 * the model, saves the file and writes an operation log entry, with toUnload in the finally block
 * of that last step.
 */
package com.allavan.example;

import com.allavan.common.connection.mbean.DataSourceConfigHandler;
import com.allavan.common.connection.mbean.DataSourceConfigModel;
import com.peldelia.ext.common.connection.datasource.DataSourceCache;
import com.peldelia.governor.config.DataSource;

import java.sql.Connection;
import java.util.HashMap;

import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * Stands in for the application server and its governor console:
 * CONFIG [add|edit NAME TYPE key=value... | delete NAME]
 */
public class PlatformExample {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: CONFIG [add|edit NAME TYPE key=value... | delete NAME]");
            // Exit status 2 marks a usage error.
            System.exit(2);
        }
        SimpleNamingContextBuilder naming = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        // Bound before the handler loads, so a group naming this JNDI entry can resolve it;
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after its last connection
        // closes.
        naming.bind("java:comp/env/jdbc/example", new DriverManagerDataSource("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1"));

        DataSourceConfigHandler handler = new DataSourceConfigHandler(new String[] { args[0] });
        handler.toLoad(handler.getModel());
        for (String name : DataSourceCache.toAliasArray()) {
            try {
                Connection conn = DataSourceCache.getDataSource(name).getConnection();
                // A failing data source prints its error message instead of ending the loop.
                System.out.println(name + ": " + conn.getMetaData().getURL() + ", isolation " + conn.getTransactionIsolation());
                conn.close();
            } catch (Exception e) {
                System.out.println(name + ": " + e.getMessage());
            }
        }
        try {
            // add and edit need NAME and TYPE, so at least four arguments; every argument from
            // index 4 on is a key=value field.
            if (args.length > 3 && (args[1].equals("add") || args[1].equals("edit"))) {
                // Each getModel call builds a model from the file's modules through toModel; old
                // is taken before createDSModel changes model so the log can compare the two.
                DataSourceConfigModel old = handler.getModel();
                DataSourceConfigModel model = handler.getModel();
                HashMap<String, String> fields = new HashMap<String, String>();
                for (int i = 4; i < args.length; i++) {
                    // The limit of 2 keeps any further '=' in the value: "url=a=b" gives key url
                    // and value "a=b"; an argument with no '=' gets an empty value.
                    String[] field = args[i].split("=", 2);
                    fields.put(field[0], field.length > 1 ? field[1] : "");
                }
                DataSource.createDSModel(model, fields, args[2], args[3], args[1]);
                handler.doSave(model);
                DataSource.logEditOperation(old, model);
            } else if (args.length > 2 && args[1].equals("delete")) {
                DataSourceConfigModel model = handler.getModel();
                model.removeItem(args[2]);
                handler.doSave(model);
                DataSource.logDeleteOperation(args[2]);
            }
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        } finally {
            handler.toUnload();
        }
    }
}
