/*
 * Runs statements through the template a WordDao gets for a user id and asks each database its
 * name, to check which shard and pool served them. It covers reads, forced master reads, callable
 * statements and an insert returning a generated key.
 */
package com.baidu.darwin.earth.mermaid.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class JdbcTemplateAdapterTest {

    /**
     * Each test database answers with its own name, which identifies the pool.
     */
    private static final String WHICH = "select database()";

    @Test
    public void eachOperationRunsOnThePoolThatTheShardAndSqlTypeSelect() {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("dao.xml");
        WordDao dao = ctx.getBean(WordDao.class);
        dao.insert(3L); // 3 % 2: shard_1
        // Only shard_1's master received the row.
        assertEquals(1L, count(ctx.getBean("s1m", DataSource.class)));
        assertEquals(0L, count(ctx.getBean("s0m", DataSource.class)));

        JdbcTemplateProxy reads = dao.getJdbcTemplate(3L);
        SingleColumnRowMapper<String> mapper = new SingleColumnRowMapper<String>(String.class);
        HashSet<String> pools = new HashSet<String>();
        // Two query calls must between them reach both read pools of shard_1.
        pools.add(reads.query(WHICH, mapper).get(0));
        pools.add(reads.query(WHICH, mapper).get(0));
        assertEquals(new HashSet<String>(Arrays.asList("S1R1", "S1R2")), pools);
        // queryForObject and queryForList also read from one of those pools.
        assertTrue(pools.contains(reads.queryForObject(WHICH, String.class)));
        assertTrue(pools.contains(reads.queryForList(WHICH, String.class).get(0)));

        // The second argument true sends even a SELECT to the master.
        JdbcTemplateProxy master = dao.getJdbcTemplate(3L, true);
        assertEquals("S1M", master.queryForObject(WHICH, String.class));
        // User id 4 maps to shard_0, and a callable statement runs on its master.
        assertEquals("S0M", dao.getJdbcTemplate(4L).execute("{call database()}", new CallableStatementCallback<String>() {
            public String doInCallableStatement(CallableStatement cs) throws SQLException {
                ResultSet rs = cs.executeQuery();
                rs.next();
                return rs.getString(1);
            }
        }));

        // an insert with a key holder gets the key that shard_1's master generated
        new JdbcTemplate(ctx.getBean("s1m", DataSource.class)).execute("create table K(ID BIGINT AUTO_INCREMENT, V INT)");
        KeyHolder keys = new GeneratedKeyHolder();
        ((JdbcTemplateAdapter) dao.getJdbcTemplate(3L)).update("insert into K(V) values(?)", new PreparedStatementSetter() {
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setInt(1, 7);
            }
        }, keys);
        // K is new, so its first generated key is 1; this shows the insert and the key lookup both
        // ran on shard_1's master.
        assertEquals(1L, keys.getKey().longValue());
        ctx.close();
    }

    /**
     * Counts rows with ID 3, the row the insert above writes.
     */
    private static long count(DataSource ds) {
        return new JdbcTemplate(ds).queryForLong("select count(*) from T where ID = 3");
    }
}
