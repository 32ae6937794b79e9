/*
 * Runs the transaction manager from routing.xml with a userid set on MermaidContextHolder. It
 * checks that the transaction binds the data source of that userid's shard, m111, so a rolled-back
 * insert leaves no row and a committed one leaves one. With the userid cleared, the transaction
 * binds the default data source m instead.
 */
package com.baidu.darwin.earth.mermaid.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.darwin.earth.mermaid.context.MermaidContextHolder;
import com.baidu.darwin.earth.mermaid.jdbc.WordDao;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class MermaidTransactionManagerTest {

    @Test
    public void commitsAndRollsBackOnTheShardOfTheContextUserid() {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("routing.xml");
        PlatformTransactionManager txManager = ctx.getBean("txManager", PlatformTransactionManager.class);
        WordDao dao = ctx.getBean(WordDao.class);
        long userid = 0x107L; // database code 111
        MermaidContextHolder.setContextUserid(userid);

        TransactionStatus status = txManager.getTransaction(new DefaultTransactionDefinition());
        // hasResource is keyed by data source, so this shows getTransaction bound m111 to the
        // current thread.
        assertTrue(TransactionSynchronizationManager.hasResource(ctx.getBean("m111")));
        dao.insert(userid);
        txManager.rollback(status);
        // The count runs after the rollback, outside any transaction.
        assertEquals(0, dao.count(userid));

        status = txManager.getTransaction(new DefaultTransactionDefinition());
        dao.insert(userid);
        txManager.commit(status);
        assertEquals(1, dao.count(userid));

        // The userid is cleared before getTransaction, so the next transaction starts with no
        // userid set.
        MermaidContextHolder.clearContextUserid();
        status = txManager.getTransaction(new DefaultTransactionDefinition());
        assertTrue(TransactionSynchronizationManager.hasResource(ctx.getBean("m")));
        txManager.commit(status);
        ctx.close();
    }
}
