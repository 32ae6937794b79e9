/*
 * Shows that when flush cannot set up a replacement pool, the data source throws and goes on using
 * the pool it had.
 */
package com.baidu.darwin.earth.mermaid.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class MermaidDataSourceImplTest {

    @Test
    public void aFlushWhoseInitFailsKeepsTheWorkingPool() throws Exception {
        ComboPooledDataSource pool = new ComboPooledDataSource();
        pool.setDriverClass("org.h2.Driver");
        pool.setJdbcUrl("jdbc:h2:mem:keep");
        MermaidDataSourceImpl mds = new MermaidDataSourceImpl();
        mds.setDataSourceImpl(pool);
        mds.setDestroyMethod("close");
        mds.setInitMethod("start"); // a c3p0 pool has no such method
        // A changed property gives flush a new pool to build, and calling the init method on it
        // then fails.
        mds.setProperty("jdbcUrl", "jdbc:h2:mem:other");
        try {
            mds.flush();
            fail();
        } catch (RuntimeException expected) {
        }
        assertSame(pool, mds.getDataSourceImpl());
        assertEquals(1, new JdbcTemplate(mds).queryForInt("select 1"));
        // The test created this pool, so it closes it.
        pool.close();
    }
}
