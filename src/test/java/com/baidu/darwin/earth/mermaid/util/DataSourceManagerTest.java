/*
 * Loads manager.xml and checks how pools are wrapped and how a failed master is handled. The first
 * test requires that db5858's master and read pools are MermaidDataSource wrappers around the
 * configured beans, and that the transaction manager holds the master's wrapper. The second waits
 * for db6060's master wrapper to switch to the standby fl_w2 and writes through it. Meanwhile
 * db6161, none of whose standbys answer, keeps its original write pool.
 */
package com.baidu.darwin.earth.mermaid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.baidu.darwin.earth.mermaid.H2;
import com.baidu.darwin.earth.mermaid.config.VirtualDataSource;
import com.baidu.darwin.earth.mermaid.datasource.MermaidDataSource;
import com.baidu.darwin.earth.mermaid.sqlparser.SqlType;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

public class DataSourceManagerTest {

    /** The settings of manager.xml: a stopped server and the configuration centre's folder. */
    @BeforeClass
    public static void settings() throws Exception {
        // Starting tcpDown and stopping it at once leaves that server down; this is skipped when
        // confFolder is already set.
        if (System.getProperty("confFolder") == null) {
            H2.start("tcpDown").stop();
        }
        // A fresh temporary folder under target on each run, so files from earlier runs are never
        // read.
        System.setProperty("confFolder", Files.createTempDirectory(Paths.get("target"), "conf").toString());
    }

    @Test
    public void onRefreshEveryPoolIsWrappedOnce() {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("manager.xml");
        VirtualDataSource vds = ctx.getBean("db5858", VirtualDataSource.class);
        MermaidDataSource master = (MermaidDataSource) vds.getMasterDataSource();
        // assertSame checks identity: the wrapper holds the configured bean itself.
        assertSame(ctx.getBean("db5858_write"), master.getDataSourceImpl());
        assertSame(master, ctx.getBean(DataSourceTransactionManager.class).getDataSource());
        List<DataSource> reads = vds.getAvailableReadPool();
        // Read pools keep their configured order: read0001 first, then read0002.
        assertSame(ctx.getBean("db5858_read0001_4"), ((MermaidDataSource) reads.get(0)).getDataSourceImpl());
        assertSame(ctx.getBean("db5858_read0002_4"), ((MermaidDataSource) reads.get(1)).getDataSourceImpl());
        ctx.close();
    }

    @Test
    public void theMasterDetectorDriftsAFailedMasterToTheFirstStandbyThatAnswers() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database and its table alive after this
        // connection closes, so the standby has T when the pools reach it.
        H2.exec("jdbc:h2:mem:fl_w2;DB_CLOSE_DELAY=-1", "create table if not exists T(ID BIGINT)");
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("manager.xml");
        MermaidDataSource drifted = (MermaidDataSource) ctx.getBean("db6060", VirtualDataSource.class).getMasterDataSource();
        // Polls at most 300 times at 100 ms, about thirty seconds, while the wrapper still holds
        // the original write bean; the wrapper object stays the same and only its inner data
        // source changes.
        for (int i = 0; i < 300 && drifted.getDataSourceImpl() == ctx.getBean("db6060_write"); i++) {
            Thread.sleep(100);
        }
        assertEquals("jdbc:h2:mem:fl_w2", drifted.getJdbcUrl());
        // The write goes through the INSERT data source and the count through the drifted wrapper,
        // so the row shows that writes reach the standby.
        new JdbcTemplate(ctx.getBean("db6060", VirtualDataSource.class).getDataSource(SqlType.INSERT))
                .update("insert into T values(?)", 6060L);
        assertEquals(1L, new JdbcTemplate(drifted).queryForLong("select count(*) from T where ID = ?", 6060L));
        // no standby of db6161 answers: it was checked first and stays
        MermaidDataSource stays = (MermaidDataSource) ctx.getBean("db6161", VirtualDataSource.class).getMasterDataSource();
        // db6161's master wrapper still holds its original write bean.
        assertSame(ctx.getBean("db6161_write"), stays.getDataSourceImpl());
        ctx.close();
    }
}
