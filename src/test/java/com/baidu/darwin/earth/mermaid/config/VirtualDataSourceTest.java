/*
 * Checks how a VirtualDataSource from dao.xml picks a pool by SQL type, and how kicking and
 * recovering read pools respects the minimum read pool size.
 */
package com.baidu.darwin.earth.mermaid.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.baidu.darwin.earth.mermaid.sqlparser.SqlType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class VirtualDataSourceTest {

    @Test
    public void selectsGoToAReadPoolAndTheRestToTheMaster() {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("dao.xml");
        Object master = ctx.getBean("s0m"), r1 = ctx.getBean("s0r1"), r2 = ctx.getBean("s0r2");
        VirtualDataSource random = ctx.getBean("random", VirtualDataSource.class);
        Set<DataSource> picked = new HashSet<DataSource>();
        // Fifty picks from the random bean must reach both read pools and nothing else.
        for (int i = 0; i < 50; i++) {
            picked.add(random.getDataSource(SqlType.SELECT));
        }
        assertEquals(new HashSet<Object>(Arrays.asList(r1, r2)), picked);
        VirtualDataSource first = ctx.getBean("first", VirtualDataSource.class);
        // The first bean returns r1 on each SELECT; passing true sends a SELECT to the master, and
        // so does any write.
        assertSame(r1, first.getDataSource(SqlType.SELECT));
        assertSame(r1, first.getDataSource(SqlType.SELECT));
        assertSame(master, first.getDataSource(SqlType.SELECT, true));
        assertSame(master, first.getDataSource(SqlType.REPLACE));
        // With no read pools a SELECT falls back to the master; without a master a write throws
        // IllegalStateException.
        assertSame(master, ctx.getBean("noReads", VirtualDataSource.class).getDataSource(SqlType.SELECT));
        try {
            ctx.getBean("noMaster", VirtualDataSource.class).getDataSource(SqlType.INSERT);
            fail();
        } catch (IllegalStateException expected) {
        }
        ctx.close();
    }

    @Test
    public void kickingLeavesAtLeastMinReadPoolSize() {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("dao.xml");
        VirtualDataSource vds = ctx.getBean("shard_0", VirtualDataSource.class);
        DataSource r1 = ctx.getBean("s0r1", DataSource.class), r2 = ctx.getBean("s0r2", DataSource.class);
        // With two read pools, kicking r1 moves it to the broken list. Kicking r2 is then refused,
        // because it would leave fewer available pools than the minimum.
        vds.kickDataSource(r1);
        vds.kickDataSource(r2);
        assertEquals(Arrays.asList(r2), vds.getAvailableReadPool());
        assertEquals(Arrays.asList(r1), vds.getBrokenReadPool());
        assertSame(r2, vds.getDataSource(SqlType.SELECT));
        // Recovery appends r1 after r2; kicking both as one list then removes neither, since that
        // would empty the available list.
        vds.recoverDataSource(r1);
        vds.kickDataSource(Arrays.asList(r1, r2));
        assertEquals(Arrays.asList(r2, r1), vds.getAvailableReadPool());
        // With a minimum of zero, both are kicked in list order, and recovering r2 alone leaves r1
        // broken.
        vds.setMinReadPoolSize(0);
        vds.kickDataSource(Arrays.asList(r1, r2));
        assertEquals(Arrays.asList(r1, r2), vds.getBrokenReadPool());
        vds.recoverDataSource(Arrays.asList(r2));
        assertEquals(Arrays.asList(r2), vds.getAvailableReadPool());
        assertEquals(Arrays.asList(r1), vds.getBrokenReadPool());
        ctx.close();
    }
}
