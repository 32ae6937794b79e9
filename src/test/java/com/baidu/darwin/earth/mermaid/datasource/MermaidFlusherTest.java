/*
 * Drives MermaidFlusher end to end: with the pools of manager.xml running, the test writes a new
 * db.properties into the conf folder and waits until the pools named by its keys are rebuilt. It
 * checks a swapped master, read pools with a new URL and user, a timecut source gaining period
 * pools, and that keys naming no pool are ignored.
 */
package com.baidu.darwin.earth.mermaid.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.darwin.earth.mermaid.H2;
import com.baidu.darwin.earth.mermaid.config.DBConfigTimecutVDataSource;
import com.baidu.darwin.earth.mermaid.config.VirtualDataSource;
import com.baidu.darwin.earth.mermaid.sqlparser.SqlType;
import com.baidu.darwin.earth.mermaid.util.DataSourceManagerTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class MermaidFlusherTest {

    @Test
    public void aChangedPropertyRebuildsTheMatchingPools() throws Exception {
        DataSourceManagerTest.settings();
        H2.optlogDatabases(); // ol_r1 on tcpMain holds two timecut rows of 201801-201806
        // fl_w3 needs table T before the master moves there; DB_CLOSE_DELAY=-1 keeps each
        // in-memory database alive after exec closes its connection.
        H2.exec("jdbc:h2:mem:fl_w3;DB_CLOSE_DELAY=-1", "create table if not exists T(ID BIGINT)");
        // A user reader on fl_r2, so that a read pool moved there with that user can log in.
        H2.exec("jdbc:h2:mem:fl_r2;DB_CLOSE_DELAY=-1", "create user if not exists reader password '' admin");
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("manager.xml");
        VirtualDataSource vds = ctx.getBean("db5858", VirtualDataSource.class);
        DBConfigTimecutVDataSource vds59 = ctx.getBean("db5959", DBConfigTimecutVDataSource.class);
        // Empty before the change; its filling is the signal the loop below waits for.
        assertTrue(vds59.getSlaveDataSourcesByEach().isEmpty());

        MermaidDataSource master = (MermaidDataSource) vds.getMasterDataSource();
        // Uses the old master once, so its database holds a session that is gone once that pool is
        // closed.
        new JdbcTemplate(master).queryForInt("select count(*) from T");

        Properties changed = new Properties();
        changed.setProperty("db5858_write.url", "jdbc:h2:mem:fl_w3");
        changed.setProperty("db5858_read.url", "jdbc:h2:mem:fl_r2");
        changed.setProperty("db5858_read0001_4.user", "reader");
        changed.setProperty("db5959_read.url", H2.url("tcpMain", "ol_r1"));
        // keys that name no registered pool change nothing: no pool key, a database not included, no type, no such slice
        changed.setProperty("timeout", "3");
        changed.setProperty("db6060_write.url", "jdbc:h2:mem:nowhere");
        changed.setProperty("db5858_other.url", "jdbc:h2:mem:nowhere");
        changed.setProperty("db5858_read0009_4.password", "wrong");
        FileOutputStream out = new FileOutputStream(new File(System.getProperty("confFolder"), "db.properties"));
        changed.store(out, null);
        out.close();
        // Up to 100 waits of 100 ms; the file counts as applied once db5959 has period pools.
        for (int i = 0; i < 100 && vds59.getSlaveDataSourcesByEach().isEmpty(); i++) {
            Thread.sleep(100);
        }

        assertEquals("jdbc:h2:mem:fl_w3", master.getJdbcUrl());
        // An insert routed through the virtual source lands on the new master.
        new JdbcTemplate(vds.getDataSource(SqlType.INSERT)).update("insert into T values(?)", 5858L);
        assertEquals(1L, new JdbcTemplate(master).queryForLong("select count(*) from T where ID = ?", 5858L));
        // the old pool is closed: only the session counting them is left on its database
        assertEquals(1, new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:fl_w", "sa", ""))
                .queryForInt("select count(*) from information_schema.sessions"));
        // The read pools keep their order: read0001_4 now logs in as reader, and the other still
        // logs in as SA, on the new URL.
        List<DataSource> reads = vds.getAvailableReadPool();
        assertEquals("READER", user(reads.get(0)));
        assertEquals("SA", user(reads.get(1)));
        assertEquals("jdbc:h2:mem:fl_r2", ((MermaidDataSource) reads.get(1)).getJdbcUrl());
        // The period comes from ol_r1's two timecut rows, reached through db5959's new read URL.
        assertTrue(vds59.getSlaveDataSourcesByEach().containsKey("201801,201806"));
        ctx.close();
    }

    private static String user(DataSource ds) {
        return new JdbcTemplate(ds).queryForObject("select current_user()", String.class);
    }
}
