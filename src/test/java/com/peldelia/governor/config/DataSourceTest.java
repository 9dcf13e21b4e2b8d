/*
 * Tests DataSource.createDSModel for add, edit and duplicate add, and checks the operation log
 * lines written by logEditOperation and logDeleteOperation. Fields use item property names such as
 * c3p0Url rather than file keys. Log lines are captured with a java.util.logging handler on the
 * logger that OpreationLoggerFactory writes to.
 */
package com.peldelia.governor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allavan.common.connection.mbean.DataSourceConfigModel;
import com.allavan.common.connection.mbean.DataSourceConfigModel.C3p0DataSourceItem;
import com.allavan.internal.governor.IOpreationLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class DataSourceTest {
    /**
     * Every call gives the same password and retry count, so models built from it differ only in
     * URL.
     */
    private static HashMap<String, String> fields(String url) {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("c3p0Url", url);
        fields.put("c3p0Password", "secret");
        fields.put("retryConnectCount", "1");
        return fields;
    }

    @Test
    void createDSModelAddsThenEdits() {
        DataSourceConfigModel model = DataSource.createDSModel(new DataSourceConfigModel(), fields("jdbc:h2:mem:a"), "ds", "c3p0", "add");
        assertEquals("jdbc:h2:mem:a", ((C3p0DataSourceItem) model.getItem("ds")).getC3p0Url());

        // edit changes the existing item in the model passed in.
        DataSource.createDSModel(model, fields("jdbc:h2:mem:b"), "ds", "c3p0", "edit");
        assertEquals("jdbc:h2:mem:b", ((C3p0DataSourceItem) model.getItem("ds")).getC3p0Url());
        // The retry count given as the string "1" is held as an int.
        assertEquals(1, model.getItem("ds").getRetryConnectCount());

        // Adding a name the model already has throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> DataSource.createDSModel(model, fields("jdbc:h2:mem:c"), "ds", "c3p0", "add"));
    }

    @Test
    void operationsAreLogged() throws Exception {
        final List<String> entries = new ArrayList<String>();
        // Same logger name as OpreationLoggerFactory uses, so each operation log entry lands in
        // entries.
        Logger.getLogger(IOpreationLogger.class.getName()).addHandler(new Handler() {
            public void publish(LogRecord record) {
                entries.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        DataSourceConfigModel empty = new DataSourceConfigModel();
        DataSourceConfigModel added = DataSource.createDSModel(new DataSourceConfigModel(), fields("jdbc:h2:mem:a"), "ds", "c3p0", "add");
        // Built separately rather than by editing added, so logEditOperation sees two models that
        // differ only in URL.
        DataSourceConfigModel edited = DataSource.createDSModel(new DataSourceConfigModel(), fields("jdbc:h2:mem:b"), "ds", "c3p0", "add");

        // From an empty model to one holding ds counts as an add; between two models holding ds it
        // counts as an edit.
        DataSource.logEditOperation(empty, added);
        DataSource.logEditOperation(added, edited);
        DataSource.logDeleteOperation("ds");

        assertEquals(3, entries.size());
        assertTrue(entries.get(0).contains("Add datasource:'ds'"));
        assertTrue(entries.get(0).contains("Property:c3p0Url,value is:jdbc:h2:mem:a"));
        // The add entry must not name the password field or show its value.
        assertFalse(entries.get(0).contains("c3p0Password") || entries.get(0).contains("secret"));
        assertTrue(entries.get(1).contains("Edit datasource:'ds'"));
        // Edit entries list the changed property with its old and new values.
        assertTrue(entries.get(1).contains("Property:c3p0Url, old value is:jdbc:h2:mem:a,new value is:jdbc:h2:mem:b"));
        assertTrue(entries.get(2).contains("Delete datasource: ds"));
    }
}
