/*
 * Runs the main methods of five library classes with standard output captured, then checks the
 * start and the end of everything they printed.
 */
package com.baidu.darwin.earth.mermaid;

import static org.junit.Assert.assertTrue;

import com.baidu.darwin.earth.mermaid.config.DBConfigTimecutVDataSource;
import com.baidu.darwin.earth.mermaid.config.DSAvailableTimerTask;
import com.baidu.darwin.earth.mermaid.datasource.MermaidFlusher;
import com.baidu.darwin.earth.mermaid.rule.SimpleTableRule;
import com.baidu.darwin.earth.mermaid.util.DataSourceManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainsTest {

    @Test
    public void theSmallMainsPrint() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, so each print lands in the buffer; the finally restores the real
        // System.out even when a main throws.
        System.setOut(new PrintStream(out, true));
        try {
            DBConfigTimecutVDataSource.main(new String[0]);
            DSAvailableTimerTask.main(new String[0]);
            MermaidFlusher.main(new String[0]);
            DataSourceManager.main(new String[0]);
            SimpleTableRule.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // Runs of whitespace become one space, so the expected text does not depend on line
        // separators or indentation; the prefix must match from the first character.
        String text = out.toString().replaceAll("\\s+", " ");
        assertTrue(text, text.startsWith("db-test.example &amp; db5858 read0001_4 url db5858 write0001 url"
                + " db5858 write username oh yeah success [0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15, 256,"));
        // the virtual user ids of FC_Word.wordinfo in the shipped rules.xml: 8 databases, 4 tables each
        assertTrue(text, text.endsWith(" 259, 263, 267, 271] "));
    }
}
