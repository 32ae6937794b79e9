/*
 * Tests a timecut data source built from optlog.xml over the databases of H2.optlogDatabases:
 * setup rules on read pools and timecut rows, skipping a pool whose underopmark has rows, and
 * flush rebuilding the period pools. The databases are shared by every test in the JVM, so a test
 * that writes a mark deletes it again.
 */
package com.baidu.darwin.earth.mermaid.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.darwin.earth.mermaid.H2;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.util.Arrays;
import java.util.SortedMap;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class DBConfigTimecutVDataSourceTest {

    @BeforeClass
    public static void databases() throws Exception {
        H2.optlogDatabases();
    }

    @Test
    public void setupRefusesFewerThanTwoReadPoolsOrPeriodRows() {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("optlog.xml");
        DataSource r1 = ctx.getBean("ol_r1", DataSource.class), r2 = ctx.getBean("ol_r2", DataSource.class);
        try {
            new DBConfigTimecutVDataSource().setReadPools(Arrays.asList(r1));
            fail();
        } catch (Error expected) {
        }
        try {
            // ol_r2's timecut has one row for its period
            new DBConfigTimecutVDataSource().setReadPools(Arrays.asList(r2, r1));
            fail();
        } catch (Error expected) {
            // The message names ol_r2's only period, which H2 made by turning 2018 into 2017 in
            // the timecut row.
            assertTrue(expected.getMessage().contains("201701,201706"));
        }
        ctx.close();
    }

    @Test
    public void aPoolIsSkippedWhileItsUnderopmarkHasRows() throws Exception {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("optlog.xml");
        DBConfigTimecutVDataSource vds = ctx.getBean("log_2", DBConfigTimecutVDataSource.class);
        DataSource r1 = ctx.getBean("ol_r1", DataSource.class);
        // A row in ol_r1's underopmark marks that pool; the check runs in the background, so the
        // test polls instead of asserting at once.
        H2.exec(H2.url("tcpMain", "ol_r1"), "insert into underopmark values(1)");
        assertTrue(waitUntilPicked(vds, r1, false));
        H2.exec(H2.url("tcpMain", "ol_r1"), "delete from underopmark");
        assertTrue(waitUntilPicked(vds, r1, true));
        ctx.close();
    }

    /**
     * Polls up to 50 times, 100 ms apart (about five seconds). Each round asks for a read pool
     * four times and succeeds once whether the pool showed up matches picked: for false that means
     * four picks without it, for true at least one in four.
     */
    private static boolean waitUntilPicked(DBConfigTimecutVDataSource vds, DataSource pool, boolean picked)
            throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            boolean seen = false;
            for (int j = 0; j < 4; j++) {
                seen |= vds.getSlaveDataSource() == pool;
            }
            if (seen == picked) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void flushRebuildsThePeriodPoolsFromTheCurrentRows() throws Exception {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("optlog.xml");
        DBConfigTimecutVDataSource vds = ctx.getBean("log_2", DBConfigTimecutVDataSource.class);
        // The pool serving ol_r1's two rows for 201801-201806, opened with one connection before
        // flush replaces it.
        DataSource old = vds.getSlaveDataSourcesByEach().get("201801,201806");
        old.getConnection().close();
        // Two rows for a new period, one on each server, so that period gets two pools and one of
        // them can later be marked.
        String row = "insert into timecut values('202001', '202012', 'localhost', ?)";
        H2.exec(H2.url("tcpMain", "ol_r1"), row, Integer.valueOf(System.getProperty("tcpPeriod")));
        H2.exec(H2.url("tcpMain", "ol_r1"), row, Integer.valueOf(System.getProperty("tcpMain")));
        vds.flush();
        SortedMap<String, DataSource> periods = vds.getSlaveDataSourcesByEach();
        // The keys come back ordered, with the old period rebuilt as a new pool and the new period
        // added.
        assertEquals(Arrays.asList("201801,201806", "202001,202012"), Arrays.asList(periods.keySet().toArray()));
        assertNotSame(old, periods.get("201801,201806"));
        assertFalse("the old period pool is closed", C3P0Registry.getPooledDataSources().contains(old));
        // the timer checks the new period pools: the one on tcpPeriod is skipped while its underopmark has rows
        H2.exec(H2.url("tcpPeriod", "ol_r1"), "insert into underopmark values(1)");
        // Pools of the new period are told apart by the host and port of tcpPeriod in their JDBC
        // URL.
        String marked = "localhost:" + System.getProperty("tcpPeriod") + "/";
        boolean skipped = false;
        // A round passes only if, after each of its four picks, the entry for 202001,202012 points
        // away from tcpPeriod; rounds repeat every 100 ms for up to five seconds until one passes.
        for (int i = 0; i < 50 && !skipped; i++) {
            Thread.sleep(100);
            skipped = true;
            for (int j = 0; j < 4; j++) {
                vds.getSlaveDataSource();
                DataSource picked = vds.getSlaveDataSourcesByEach().get("202001,202012");
                skipped &= !((ComboPooledDataSource) picked).getJdbcUrl().contains(marked);
            }
        }
        // The mark is removed before asserting, so a failure here does not leave tcpPeriod's ol_r1
        // marked for later tests.
        H2.exec(H2.url("tcpPeriod", "ol_r1"), "delete from underopmark");
        assertTrue(skipped);
        ctx.close();
    }
}
