/*
 * Picks the master database for the current user by taking the userid modulo a configured divisor
 * and looking up the Spring bean named prefix_remainder. The userid comes from
 * MermaidContextHolder, and when it is absent the bean named by the prefix alone is used. Each
 * DataSource method resolves the master anew and delegates to it. No table rule is supplied, so
 * getTableRule always returns null.
 */
package com.baidu.darwin.earth.mermaid.router;

import com.baidu.darwin.earth.mermaid.config.VirtualDataSource;
import com.baidu.darwin.earth.mermaid.context.MermaidContextHolder;
import com.baidu.darwin.earth.mermaid.rule.TableRule;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.context.support.ApplicationObjectSupport;

/**
 * 
 * 功能：根据用户ID直接取模的Router
 *
 */
public class ModRouter extends ApplicationObjectSupport implements Router {

	private static Logger log = Logger.getLogger(ModRouter.class);
	
	private String prefix;
	
	/**
	 * Off by default: unless it is enabled, every userid maps to the single bean named by prefix.
	 */
	private boolean multiDB=false;
	
	/**
	 * Must be non-zero when multiDB is on, because the long remainder below throws
	 * ArithmeticException for zero.
	 */
	private int mod;
	
	public void setMod(int mod){
        this.mod = mod;
    }

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setMultiDB(boolean multiDB) {
		this.multiDB = multiDB;
	}
	
	public TableRule getTableRule() {
		return null;
	}

	public VirtualDataSource getTargetDataSource(long userid) {
		String dbkey = this.prefix;
		if(multiDB){
			// With mod 4, userid 10 gives "2". A negative id keeps its sign in Java's remainder,
			// so -5 gives "-1" and a key ending in _-1.
			String dbCode = String.valueOf(userid%mod);
			dbkey = new StringBuilder(prefix).append("_").append(dbCode).toString();
		}
		return this.getApplicationContext().getBean(dbkey,VirtualDataSource.class);
	}

	/**
	 * Resolves on every call rather than caching, so the chosen database follows whatever userid
	 * the context holds at that moment; a null master ends in IllegalStateException.
	 */
	public DataSource getCurrentTransactionDatasource() {
		Long userid = MermaidContextHolder.getContextUserid();
		log.info("begin transaction by userid="+userid);
		DataSource masterDataSource = getMasterDataSource(userid);

		if (masterDataSource == null) {
			throw new IllegalStateException(
					"transaction error,vdb has no masterDataSource");
		}

		return masterDataSource;
	}

	public Connection getConnection() throws SQLException {
		return getCurrentTransactionDatasource().getConnection();
	}

	public Connection getConnection(String username, String password)
			throws SQLException {
		return getCurrentTransactionDatasource().getConnection(
				username, password);
	}

	public PrintWriter getLogWriter() throws SQLException {
		return getCurrentTransactionDatasource().getLogWriter();
	}

	public int getLoginTimeout() throws SQLException {
		return getCurrentTransactionDatasource().getLoginTimeout();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		getCurrentTransactionDatasource().setLogWriter(out);
	}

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
		// Runs before the master is returned, so it also records virtual sources whose master is
		// null.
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

	/**
	 * Like the other delegating methods, this unwraps the resolved master, not the router itself.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return getCurrentTransactionDatasource().unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return getCurrentTransactionDatasource().isWrapperFor(iface);
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return getCurrentTransactionDatasource().getParentLogger();
	}

}
