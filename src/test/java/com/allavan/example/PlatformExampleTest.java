/*
 * Runs PlatformExample.main on a copy of the sample configuration, adding a c3p0 data source named
 * reports, and checks both the printed data sources and the saved file. Standard output is
 * captured in a buffer for the call and restored afterwards.
 */
package com.allavan.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformExampleTest {
    @TempDir
    File dir;

    @Test
    void loadsSampleAndAddsDatasource() throws Exception {
        File config = new File(dir, "datasource-config.xml");
        // The relative path assumes the tests run from the project root; working on a copy leaves
        // the sample file unchanged.
        Files.copy(new File("example/datasource-config.xml").toPath(), config.toPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Restored in finally so a failing main leaves System.out as it was.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            PlatformExample.main(new String[] { config.getPath(), "add", "reports", "c3p0",
                    "c3p0Url=jdbc:h2:mem:reports", "c3p0Password=pw", "retryConnectCount=0" });
        } finally {
            System.setOut(stdout);
        }

        String printed = out.toString("UTF-8");
        // Isolation levels print as JDBC constants: 2 is TRANSACTION_READ_COMMITTED, 8 is
        // TRANSACTION_SERIALIZABLE.
        assertTrue(printed.contains("default: jdbc:h2:mem:demo, isolation 2"), printed);
        assertTrue(printed.contains("example: jdbc:h2:mem:example, isolation 8"), printed);
        String saved = new String(Files.readAllBytes(config.toPath()), "UTF-8");
        assertTrue(saved.contains("<group name=\"reports\">"), saved);
        // The password given as c3p0Password=pw is saved under the file key C3p0-Password with the
        // {3DES} prefix.
        assertTrue(saved.contains("<configValue key=\"C3p0-Password\">{3DES}"), saved);
    }
}
