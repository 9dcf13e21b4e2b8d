/*
 * Tests DataSourceConfigHandler against a configuration file written into a temporary directory:
 * reading groups into C3p0 and JNDI items, storing passwords encrypted, rewriting groups on save,
 * loading data sources into DataSourceCache and unloading them. DataSourceCache is static and
 * shared across tests, so each test uses its own group and H2 database names. The password tests
 * need the allavan.datasource.key property set for the run, since CryptoUtil throws without it.
 */
package com.allavan.common.connection.mbean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allavan.common.connection.mbean.DataSourceConfigModel.C3p0DataSourceItem;
import com.allavan.common.connection.mbean.DataSourceConfigModel.JndiDataSourceItem;
import com.allavan.system.utility.CryptoUtil;
import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.peldelia.ext.common.connection.datasource.C3P0DataSourceProvider.DataSourceProxy;
import com.peldelia.ext.common.connection.datasource.DataSourceCache;
import com.peldelia.ext.infra.connection.DataSourceWrapper;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

class DataSourceConfigHandlerTest {
    @TempDir
    File dir;

    private File file;

    /**
     * Writes one DataSource module with the given groups, replacing any earlier file, and keeps
     * the path in file for fileText.
     */
    private DataSourceConfigHandler handler(String groups) throws Exception {
        file = new File(dir, "datasource-config.xml");
        Files.write(file.toPath(), ("<configuration><module name=\"DataSource\">" + groups + "</module></configuration>").getBytes("UTF-8"));
        return new DataSourceConfigHandler(new String[] { file.getPath() });
    }

    /**
     * keyValues alternate key and value; an odd count throws ArrayIndexOutOfBoundsException, and
     * values are not XML-escaped.
     */
    private static String group(String name, String... keyValues) {
        StringBuilder xml = new StringBuilder("<group name=\"" + name + "\">");
        for (int i = 0; i < keyValues.length; i += 2) {
            xml.append("<configValue key=\"").append(keyValues[i]).append("\">").append(keyValues[i + 1]).append("</configValue>");
        }
        return xml.append("</group>").toString();
    }

    private String fileText() throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    void readsC3p0AndJndiGroups() throws Exception {
        // Group keys such as C3p0-MaxPoolSize map to item properties; values stay strings except
        // Retry-Connect-Count, which the item holds as an int.
        DataSourceConfigModel model = handler(group("default", "C3p0-Url", "jdbc:h2:mem:read", "C3p0-UserName", "sa",
                "C3p0-MaxPoolSize", "7", "Retry-Connect-Count", "2", "Transaction-Isolation", "ISOLATION_SERIALIZABLE")
                + group("other", "Jndi-Name", "jdbc/other", "Test-Connect-Sql", "SELECT 1")).getModel();

        C3p0DataSourceItem c3p0 = (C3p0DataSourceItem) model.getItem("default");
        assertEquals("jdbc:h2:mem:read", c3p0.getC3p0Url());
        assertEquals("sa", c3p0.getC3p0Username());
        assertEquals("7", c3p0.getC3p0Maxpoolsize());
        assertEquals(2, c3p0.getRetryConnectCount());
        assertEquals("ISOLATION_SERIALIZABLE", c3p0.getIsolation());
        JndiDataSourceItem jndi = (JndiDataSourceItem) model.getItem("other");
        assertEquals("jdbc/other", jndi.getJndiName());
        assertEquals("SELECT 1", jndi.getTestConnectSql());
        // A group without Retry-Connect-Count reads as -1.
        assertEquals(-1, jndi.getRetryConnectCount());
    }

    @Test
    void plaintextPasswordIsSavedEncrypted() throws Exception {
        DataSourceConfigModel model = handler(group("default", "C3p0-Url", "jdbc:h2:mem:pw", "C3p0-Password", "secret")).getModel();
        assertEquals("secret", ((C3p0DataSourceItem) model.getItem("default")).getC3p0Password());

        // The file is read back after getModel alone, so reading a plaintext password is expected
        // to leave it in the file as {3DES} followed by Base64 ciphertext.
        Matcher saved = Pattern.compile("\"C3p0-Password\">\\{3DES\\}([^<]+)<").matcher(fileText());
        assertTrue(saved.find());
        assertEquals("secret", CryptoUtil.decrypt(saved.group(1)));
        // A fresh handler reads the encrypted value and returns the plaintext.
        model = new DataSourceConfigHandler(new String[] { file.getPath() }).getModel();
        assertEquals("secret", ((C3p0DataSourceItem) model.getItem("default")).getC3p0Password());

        // A different 24-character key makes decryption fail with IllegalArgumentException;
        // setProperty returns the earlier key, which finally restores.
        String key = System.setProperty("allavan.datasource.key", "another.datasource.key.!");
        try {
            assertThrows(IllegalArgumentException.class, () -> new DataSourceConfigHandler(new String[] { file.getPath() }).getModel());
        } finally {
            System.setProperty("allavan.datasource.key", key);
        }
    }

    @Test
    void savedModelReplacesGroups() throws Exception {
        DataSourceConfigHandler handler = handler(group("default", "C3p0-Url", "jdbc:h2:mem:a", "C3p0-UserName", "sa")
                + group("other", "Jndi-Name", "jdbc/other")
                + group("typed", "Jndi-Name", "jdbc/typed", "Database-Type", "Oracle"));
        DataSourceConfigModel model = handler.getModel();
        C3p0DataSourceItem item = (C3p0DataSourceItem) model.getItem("default");
        item.setC3p0Url("jdbc:h2:mem:b");
        // A null username is expected to drop the C3p0-UserName entry from the saved file.
        item.setC3p0Username(null);
        model.updateItem(item);
        model.removeItem("other");
        handler.doSave(model);

        String text = fileText();
        assertTrue(text.contains("jdbc:h2:mem:b"));
        assertFalse(text.contains("C3p0-UserName"));
        // No "other" anywhere in the text: the removed group's name and its values are both gone.
        assertFalse(text.contains("other"));
        model = handler.getModel();
        // The untouched typed group survives the save with its Database-Type.
        assertEquals(new HashSet<String>(Arrays.asList("default", "typed")), model.getItems().keySet());
        assertEquals("Oracle", model.getItem("typed").getDatabaseType());
    }

    @Test
    void loadsC3p0AndJndiDataSources() throws Exception {
        // The entry is bound under java:comp/env/ while the group names only jdbc/load.
        SimpleNamingContextBuilder.emptyActivatedContextBuilder()
                .bind("java:comp/env/jdbc/load", new DriverManagerDataSource("jdbc:h2:mem:loadJndi"));
        DataSourceConfigHandler handler = handler(group("loadPool", "C3p0-Url", "jdbc:h2:mem:loadPool", "C3p0-MaxPoolSize", "4",
                "Transaction-Isolation", "ISOLATION_SERIALIZABLE")
                + group("loadJndi", "Jndi-Name", "jdbc/load", "Transaction-Isolation", "ISOLATION_READ_UNCOMMITTED"));
        handler.toLoad(handler.getModel());
        try {
            // Unwraps the cache entry to DataSourceWrapper, then DataSourceProxy, then the
            // ComboPooledDataSource to check the pool size from C3p0-MaxPoolSize.
            DataSourceProxy proxy = (DataSourceProxy) ((DataSourceWrapper) DataSourceCache.getDataSource("loadPool")).getTargetDataSource();
            assertEquals(4, ((ComboPooledDataSource) proxy.getTargetDataSource()).getMaxPoolSize());
            Connection pooled = DataSourceCache.getDataSource("loadPool").getConnection();
            assertEquals("jdbc:h2:mem:loadPool", pooled.getMetaData().getURL());
            // The wrapper applies the isolation named in the group to each connection it returns.
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, pooled.getTransactionIsolation());
            pooled.close();
            Connection jndi = DataSourceCache.getDataSource("loadJndi").getConnection();
            assertEquals("jdbc:h2:mem:loadJndi", jndi.getMetaData().getURL());
            assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, jndi.getTransactionIsolation());
            jndi.close();
        } finally {
            // Unloading in finally keeps this test's names and pools out of the shared cache.
            handler.toUnload();
        }
    }

    @Test
    void unboundJndiNameFailsOnlyItsOwnConnections() throws Exception {
        // An empty context means jdbc/unbound cannot be found; loading must still succeed.
        SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        DataSourceConfigHandler handler = handler(group("unbound", "Jndi-Name", "jdbc/unbound")
                + group("unboundPool", "C3p0-Url", "jdbc:h2:mem:unboundPool"));
        handler.toLoad(handler.getModel());
        try {
            // The lookup failure surfaces only on getConnection, as a RuntimeException whose cause
            // is the NamingException, while the pool from the same file still works.
            RuntimeException e = assertThrows(RuntimeException.class, () -> DataSourceCache.getDataSource("unbound").getConnection());
            assertTrue(e.getCause() instanceof NamingException);
            DataSourceCache.getDataSource("unboundPool").getConnection().close();
        } finally {
            handler.toUnload();
        }
    }

    @Test
    void failingTestSqlIsRetriedThenThrown() throws Exception {
        // Counts how often the JNDI data source opens a connection.
        final AtomicInteger opened = new AtomicInteger();
        SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/jdbc/retry",
                new DriverManagerDataSource("jdbc:h2:mem:retry") {
                    @Override
                    public Connection getConnection() throws SQLException {
                        opened.incrementAndGet();
                        return super.getConnection();
                    }
                });
        DataSourceConfigHandler handler = handler(group("retry", "Jndi-Name", "jdbc/retry",
                "Test-Connect-Sql", "SELECT * FROM NO_SUCH_TABLE", "Retry-Connect-Count", "2"));
        handler.toLoad(handler.getModel());

        assertThrows(SQLException.class, () -> DataSourceCache.getDataSource("retry").getConnection());
        // Retry-Connect-Count 2 gives one attempt plus two retries, three opens, each failing the
        // test SQL before the last SQLException is thrown.
        assertEquals(3, opened.get());
    }

    @Test
    void unloadClosesPoolsAndDropsTheirNames() throws Exception {
        DataSourceConfigHandler handler = handler(group("unloadPool", "C3p0-Url", "jdbc:h2:mem:unloadPool"));
        handler.toLoad(handler.getModel());
        DataSourceProxy proxy = (DataSourceProxy) ((DataSourceWrapper) DataSourceCache.getDataSource("unloadPool")).getTargetDataSource();
        // C3P0Registry lists live pools; the loaded pool must appear here.
        assertTrue(C3P0Registry.getPooledDataSources().contains(proxy.getTargetDataSource()));

        handler.toUnload();

        // After toUnload the pool is closed and its name is gone from the cache.
        assertFalse(C3P0Registry.getPooledDataSources().contains(proxy.getTargetDataSource()));
        assertFalse(Arrays.asList(DataSourceCache.toAliasArray()).contains("unloadPool"));
    }
}
