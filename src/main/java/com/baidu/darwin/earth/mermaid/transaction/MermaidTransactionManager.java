/*
 * Routes each Spring transaction call to one of several per-database DataSourceTransactionManager
 * beans, chosen from the user id held in MermaidContextHolder. getTransaction, commit and rollback
 * each look the delegate up again. So the context user id must stay the same across one
 * transaction's calls, or they reach different managers. With no user id the bean named by
 * txMgrGroup is used; otherwise the name gets "_" and the database code from the table rule
 * appended.
 */
package com.baidu.darwin.earth.mermaid.transaction;

import com.baidu.darwin.earth.mermaid.context.MermaidContextHolder;
import com.baidu.darwin.earth.mermaid.rule.TableRule;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;

public class MermaidTransactionManager extends  ApplicationObjectSupport implements PlatformTransactionManager{
	
	private static Logger log = Logger.getLogger(MermaidTransactionManager.class);
	
	/**
	 * Consulted only when a user id is present, to turn it into the database code that picks the
	 * delegate bean.
	 */
	@Autowired
	private TableRule rule ;
	
	/**
	 * Prefix of the delegate bean names; it must be set before any transaction call.
	 */
	private String txMgrGroup ;
	
	public void setTxMgrGroup(String txMgrGroup){
		this.txMgrGroup = txMgrGroup ;
	}

	/**
	 * Example: txMgrGroup "txMgr" and a rule result of "3" give bean "txMgr_3", while a null user
	 * id gives "txMgr". Spring's getBean throws if no DataSourceTransactionManager of that name
	 * exists.
	 */
	private DataSourceTransactionManager getCurrentDataSourceTransactionManager(){
		Long userid = MermaidContextHolder.getContextUserid() ;
		log.info("[new]begin transaction by userid="+userid);
		String txkey = txMgrGroup;
		if(userid!=null){
			String txCode = rule.calculateDatabaseNo(userid);
			txkey = new StringBuilder(txMgrGroup).append("_").append(txCode).toString() ;
		}
		log.info("transaction manager id is "+txkey);
		return getApplicationContext().getBean(txkey,DataSourceTransactionManager.class);
	}
	@Override
	public void commit(TransactionStatus status)
			throws TransactionException {
		getCurrentDataSourceTransactionManager().commit(status);
	}

	@Override
	public TransactionStatus getTransaction(TransactionDefinition definition)
			throws TransactionException {
		return getCurrentDataSourceTransactionManager().getTransaction(definition);
	}

	@Override
	public void rollback(TransactionStatus status) throws TransactionException {
		getCurrentDataSourceTransactionManager().rollback(status);
	}

}
