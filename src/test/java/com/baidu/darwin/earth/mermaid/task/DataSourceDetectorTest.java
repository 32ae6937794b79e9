/*
 * Starts two H2 TCP servers and a Spring context from detector.xml, then stops server B and polls
 * until vds1 moves r3 from its available read pool to its broken pool. Restarting B must move r3
 * back. A log4j appender on the task package collects ERROR events, and the test requires that
 * none were logged across the outage and the recovery.
 */
package com.baidu.darwin.earth.mermaid.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.darwin.earth.mermaid.H2;
import com.baidu.darwin.earth.mermaid.config.VirtualDataSource;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.h2.tools.Server;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class DataSourceDetectorTest {

    @Test
    public void kicksAReadPoolThatStopsAnsweringAndRecoversIt() throws Exception {
        // the detector's offset is 0: each loop still sleeps, and logs no error
        final List<LoggingEvent> errors = new CopyOnWriteArrayList<LoggingEvent>();
        // The appender sits on the package logger, so it catches errors from every logger under
        // the task package, not just one class.
        Logger.getLogger("com.baidu.darwin.earth.mermaid.task").addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                if (event.getLevel() == Level.ERROR) {
                    errors.add(event);
                }
            }

            public boolean requiresLayout() {
                return false;
            }

            public void close() {
            }
        });
        Server a = H2.start("tcpA");
        Server b = H2.start("tcpB");
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("detector.xml");
        VirtualDataSource vds1 = ctx.getBean("vds1", VirtualDataSource.class);
        DataSource r3 = ctx.getBean("r3", DataSource.class);

        b.stop();
        // Polls at most 100 times at 100 ms, about ten seconds, and stops early once r3 is broken;
        // a timeout shows up as a failure of the assertion below.
        for (int i = 0; i < 100 && !vds1.getBrokenReadPool().contains(r3); i++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList(r3), vds1.getBrokenReadPool());
        // Taking r3 out keeps r1 and r2 in their configured order.
        assertEquals(Arrays.asList(ctx.getBean("r1"), ctx.getBean("r2")), vds1.getAvailableReadPool());
        // vds2 is excluded and vds3 not included: the detector leaves them alone
        assertTrue(ctx.getBean("vds2", VirtualDataSource.class).getAvailableReadPool().contains(r3));
        assertTrue(ctx.getBean("vds3", VirtualDataSource.class).getAvailableReadPool().contains(r3));

        // Restarting tcpB lets a later check of r3 succeed again, which is what moves it back.
        b = H2.start("tcpB");
        for (int i = 0; i < 100 && !vds1.getAvailableReadPool().contains(r3); i++) {
            Thread.sleep(100);
        }
        assertTrue(vds1.getAvailableReadPool().contains(r3));
        assertTrue(vds1.getBrokenReadPool().isEmpty());
        assertEquals(0, errors.size());
        // The context is closed before the servers stop, so the detector no longer checks pools
        // while they go down.
        ctx.close();
        a.stop();
        b.stop();
    }
}
