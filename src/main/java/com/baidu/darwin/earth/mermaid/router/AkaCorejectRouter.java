/*
 * Routes JDBC work for the current user to the master database of one Spring-managed
 * VirtualDataSource bean. The bean name is the configured prefix, extended with "_" and a code
 * from a DBCodeGenerator when multiDB is on. Every DataSource method first resolves that master
 * through getCurrentTransactionDatasource and then delegates to it. Each call therefore reads the
 * context userid again, and it may reach a different database if the userid changes between calls.
 * A prefix must be set before any lookup, and the class must run as a bean inside an application
 * context.
 */
package com.baidu.darwin.earth.mermaid.router;

import com.baidu.darwin.earth.mermaid.config.VirtualDataSource;
import com.baidu.darwin.earth.mermaid.context.MermaidContextHolder;
import com.baidu.darwin.earth.mermaid.rule.DBCodeGenerator;
import com.baidu.darwin.earth.mermaid.rule.TableRule;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ApplicationObjectSupport;

public class AkaCorejectRouter extends ApplicationObjectSupport implements Router {

	private static Logger log = Logger.getLogger(AkaCorejectRouter.class);
	
	private String prefix;
	
	/**
	 * Defaults to true here, so sharded bean names are built unless configuration turns this off.
	 */
	private boolean multiDB= true;
	
	private DBCodeGenerator generator=null;
	
	@Autowired
	private TableRule tableRule;

	/**
	 * Fixes the eight codes the generator may return, and each one needs a matching bean named
	 * prefix_code, for example prefix_010.
	 */
	public AkaCorejectRouter() {
		Collection<String> dbCollection = new ArrayList<String>(8);
		Collections.addAll(dbCollection, new String[] { "000", "001", "010",
				"011", "100", "101", "110", "111" });
		generator = new DBCodeGenerator(dbCollection);
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setMultiDB(boolean multiDB) {
		this.multiDB = multiDB;
	}
	
	public TableRule getTableRule() {
		return this.tableRule;
	}

	@Override
	public VirtualDataSource getTargetDataSource(long userid) {
		String dbkey = this.prefix;
		if(multiDB){
			String dbCode = generator.getDBCode(userid);
			// With prefix "user" and code "101" the key becomes "user_101"; without multiDB the
			// bare prefix is the whole key.
			dbkey = new StringBuilder(prefix).append("_").append(dbCode).toString();
		}
		return this.getApplicationContext().getBean(dbkey,VirtualDataSource.class);
	}

	@Override
	public DataSource getCurrentTransactionDatasource() {
		// A missing userid is allowed and sends the lookup to the bean named by the prefix alone.
		Long userid = MermaidContextHolder.getContextUserid();
		log.info("begin transaction by userid="+userid);
		DataSource masterDataSource = getMasterDataSource(userid);

		// The exception is raised only after printLog has run, so the log still shows which
		// virtual source had no master.
		if (masterDataSource == null) {
			throw new IllegalStateException(
					"transaction error,vdb has no masterDataSource");
		}

		return masterDataSource;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return getCurrentTransactionDatasource().getConnection();
	}

	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		return getCurrentTransactionDatasource().getConnection(
				username, password);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return getCurrentTransactionDatasource().getLogWriter();
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return getCurrentTransactionDatasource().getLoginTimeout();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		getCurrentTransactionDatasource().setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		getCurrentTransactionDatasource().setLoginTimeout(seconds);
	}

	private DataSource getMasterDataSource(Long userid) {
		VirtualDataSource vdb = null;
		if (userid != null) {
			vdb = getTargetDataSource(userid);
		} else {
			vdb = this.getApplicationContext().getBean(prefix,VirtualDataSource.class);
		}
		printLog(vdb,userid);
		return vdb.getMasterDataSource();
	}
	
	private void printLog(VirtualDataSource vdb,Long userid){
		StringBuilder sb = new StringBuilder();
		sb.append("[mermaid transaction]");
		sb.append("[dsid]");
		sb.append(vdb.getVdbid());
		sb.append("[database]");
		DataSource msds = vdb.getMasterDataSource();
		// Only c3p0 pools expose a JDBC URL here; any other type, or a null master, is logged as
		// "null".
		if(msds instanceof ComboPooledDataSource){
			String dsid = ((ComboPooledDataSource)msds).getJdbcUrl();
			sb.append(dsid);
		}else{
			sb.append("null");
		}
		sb.append("[userid]");
		sb.append(userid);
		log.info(sb.toString());
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return getCurrentTransactionDatasource().unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return getCurrentTransactionDatasource().isWrapperFor(iface);
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return getCurrentTransactionDatasource().getParentLogger();
	}

}
