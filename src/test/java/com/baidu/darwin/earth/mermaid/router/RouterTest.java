/*
 * Checks that each kind of Router returns the right target bean for a user id. Used as a
 * DataSource itself, a router opens a connection on the master chosen by the context user id.
 */
package com.baidu.darwin.earth.mermaid.router;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.baidu.darwin.earth.mermaid.context.MermaidContextHolder;

import java.sql.Connection;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class RouterTest {

    @Test
    public void tableRuleRoutersPickThePrefixCodeBean() {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("routing.xml");
        for (String name : new String[] { "useridRouter", "akaRouter" }) {
            Router router = ctx.getBean(name, Router.class);
            // The database code is bit 8 followed by the two lowest bits: 0x103 gives 1 and 11, so
            // db_111, and 0x0FC gives 0 and 00, so db_000.
            assertSame(ctx.getBean("db_111"), router.getTargetDataSource(0x103L));
            assertSame(ctx.getBean("db_000"), router.getTargetDataSource(0x0FCL));
        }
        // The single router returns its one bean whatever the user id.
        assertSame(ctx.getBean("db"), ctx.getBean("singleRouter", Router.class).getTargetDataSource(0x103L));
        ctx.close();
    }

    @Test
    public void modAndOld57RoutersPickTheRemainderBean() {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("dao.xml");
        Router mod = ctx.getBean("modRouter", Router.class), old57 = ctx.getBean("old57Router", Router.class);
        // The mod router sends 7 to shard_1 and 6 to shard_0; old57 sends 7 to shard_3 and 5 to
        // shard_1.
        assertSame(ctx.getBean("shard_1"), mod.getTargetDataSource(7L));
        assertSame(ctx.getBean("shard_0"), mod.getTargetDataSource(6L));
        assertSame(ctx.getBean("shard_3"), old57.getTargetDataSource(7L));
        assertSame(ctx.getBean("shard_1"), old57.getTargetDataSource(5L));
        ctx.close();
    }

    @Test
    public void asADataSourceTheContextUseridPicksTheShardMaster() throws Exception {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("routing.xml");
        Router router = ctx.getBean("useridRouter", Router.class);
        // With a context user id the connection comes from db_111's master; once it is cleared, it
        // comes from rt_m.
        MermaidContextHolder.setContextUserid(0x103L);
        assertTrue(url(router.getConnection()).endsWith("mem:rt_m111"));
        MermaidContextHolder.clearContextUserid();
        assertTrue(url(router.getConnection()).endsWith("mem:rt_m"));
        ctx.close();
    }

    static String url(Connection conn) throws Exception {
        try {
            return conn.getMetaData().getURL();
        } finally {
            conn.close();
        }
    }
}
