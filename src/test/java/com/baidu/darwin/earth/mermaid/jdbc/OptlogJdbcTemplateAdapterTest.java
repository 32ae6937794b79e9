/*
 * Checks how an operation-log template routes statements. Reads of an optlog month covered by a
 * timecut period go to that period's database, other months go to the main read pool, and writes
 * go to the master. Statements it cannot place throw IllegalArgumentException.
 */
package com.baidu.darwin.earth.mermaid.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.baidu.darwin.earth.mermaid.H2;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class OptlogJdbcTemplateAdapterTest {

    @Test
    public void optlogReadsGoToThePeriodPoolThatCoversTheMonth() throws Exception {
        H2.optlogDatabases();
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("optlog.xml");
        OptlogDao dao = ctx.getBean("dao", OptlogDao.class);
        long userid = (1L << 14) | (2L << 10) | 0x3FF; // bits 10..13: 2
        assertSame(ctx.getBean("log_2"), dao.getRouter().getTargetDataSource(userid));

        JdbcTemplateProxy jdbc = dao.getJdbcTemplate(userid);
        // 201803 lies in ol_r1's period 201801-201806, so the read goes to tcpPeriod, which
        // answers 'period'. The table is found in lower or upper case, with or without the FC_Log
        // schema.
        assertEquals("period", jdbc.queryForObject("select v from FC_Log.optlog201803", String.class));
        assertEquals("period", jdbc.queryForObject("SELECT v FROM optlog201803", String.class));
        // 201901 is outside every period, so it is read from the main pool on tcpMain.
        assertEquals("main", jdbc.queryForObject("select v from FC_Log.optlog201901", String.class));
        // A table that is not optlog plus a month is refused, and so is an update sent through a
        // query method.
        for (String sql : new String[] { "select v from FC_Log.other", "update optlog201803 set v = 'x'" }) {
            try {
                jdbc.queryForList(sql);
                fail(sql);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Writes go to the in-memory master ol_m.
        jdbc.update("insert into FC_Log.optlog201803 values(?)", "master");
        assertEquals("master", new JdbcTemplate(ctx.getBean("ol_m", DataSource.class))
                .queryForObject("select v from FC_Log.optlog201803", String.class));
        new JdbcTemplate(ctx.getBean("ol_m", DataSource.class)).execute("create table K(ID BIGINT AUTO_INCREMENT, V INT)");
        KeyHolder keys = new GeneratedKeyHolder();
        ((OptlogJdbcTemplateAdapter) jdbc).update("insert into K(V) values(?)", new PreparedStatementSetter() {
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setInt(1, 7);
            }
        }, keys);
        assertEquals(1L, keys.getKey().longValue());
        try {
            // plainDao from optlog.xml refuses to hand out a template for the same user id.
            ctx.getBean("plainDao", OptlogDao.class).getJdbcTemplate(userid);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        ctx.close();
    }
}
