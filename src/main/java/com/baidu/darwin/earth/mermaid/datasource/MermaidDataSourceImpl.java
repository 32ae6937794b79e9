/*
 * Wraps a real DataSource and reads its URL, driver, user and password through BeanUtils under
 * configurable attribute names. Property changes collect in extras until flush copies the current
 * source with them, runs the init method on the copy, destroys the old source with the destroy
 * method, and swaps the copy in. drift walks the URL list and probes each URL with a DriverManager
 * connection that uses the wrapped source's driver and credentials. On the first available URL it
 * copies the source with that URL and swaps it in the same way. Every DataSource call is forwarded
 * to whichever source is current at that moment.
 */
package com.baidu.darwin.earth.mermaid.datasource;

import com.baidu.darwin.earth.mermaid.util.DataSourceUtils;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

/**
 * 这个类的意义在于:对包装的数据源进行封装, 提供一些方法
 * 
 * 
 */
public class MermaidDataSourceImpl implements MermaidDataSource {

	// 初始化方法名称
	protected String initMethod;
	// 销毁方法名称
	protected String destroyMethod;
	// bean名称
	protected String beanName;
	// url属性的名称
	protected String urlAttr;
	// user属性的名称
	protected String userAttr;
	// 密码属性的名称
	protected String passwordAttr;
	// 驱动类名称
	protected String driverClassAttr;
	// 数据源
	protected DataSource datasource;

	// 新的配置属性
	protected volatile Map<String, Object> extras = new HashMap<String, Object>();
	// 备用url
	protected volatile List<String> urls = new ArrayList<String>();
	private static final Logger LOGGER = Logger
			.getLogger(MermaidDataSourceImpl.class);

	public void setProperty(String attr, Object value) {
		this.extras.put(attr, value);
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	/**
	 * Rebuilds the list with the current URL first, so drift tries it before any standby; if
	 * reading the current URL throws, the list holds only the given standbys.
	 */
	public void setStandbyUrls(List<String> urls) {
		this.urls.clear();
		try {
			this.urls.add(this.getJdbcUrl());
		} catch (Exception e) {
		}
		this.urls.addAll(urls);
	}

	public void setDestroyMethod(String destroyMethod) {
		this.destroyMethod = destroyMethod;
	}

	public void setUrlAttr(String urlAttr) {
		this.urlAttr = urlAttr;
	}

	public void setUserAttr(String userAttr) {
		this.userAttr = userAttr;
	}

	public void setPasswordAttr(String passwordAttr) {
		this.passwordAttr = passwordAttr;
	}

	public void setDriverClassAttr(String driverClassAttr) {
		this.driverClassAttr = driverClassAttr;
	}

	public String getDestroyMethod() {
		return destroyMethod;
	}

	public void setInitMethod(String initMethod) {
		this.initMethod = initMethod;
	}

	public String getInitMethod() {
		return this.initMethod;
	}

	/**
	 * 基于属性名称获取数据源的url
	 */
	public String getJdbcUrl() throws SQLException {
		try {
			return BeanUtils.getProperty(datasource, this.urlAttr);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	public String getDriverClass() throws Exception {
		return BeanUtils.getProperty(datasource, this.driverClassAttr);
	}

	public String getUser() throws Exception {
		return BeanUtils.getProperty(datasource, this.userAttr);
	}

	public String getPassword() throws Exception {
		return BeanUtils.getProperty(datasource, this.passwordAttr);
	}

	public Connection getProbeConnection() throws SQLException {
		// Opens a new driver connection to the current URL outside the wrapped source, so the
		// caller owns it and must close it.
		return this.open(getJdbcUrl());
	}

	/**
	 * 使用extras中的新属性重建数据源, 并且初始化
	 */
	public void flush() {
		// The copy is initialised before the old source is closed, so a failing init throws out of
		// flush while the old source stays in use and extras is kept.
		DataSource ds = null;
		try {
			// 复制一个新的数据源, 数据源的属性从extras中获取
			ds = DataSourceUtils.copy(datasource, this.extras);
		} catch (Exception e) {
			throw new RuntimeException("copy datasource fail", e);
		}
		// 初始化新创建的数据源
		this.init(ds);
		this.close(datasource);
		this.datasource = ds;
		// Cleared only after a successful swap, so values that were not applied can go out with
		// the next flush.
		this.extras.clear();
	}

	public DataSource getDataSourceImpl() {
		return this.datasource;
	}

	public void setDataSourceImpl(DataSource datasource) {
		this.datasource = datasource;
	}

	/**
	 * Tries URLs in list order: an unavailable URL is skipped, one whose probe or copy throws is
	 * logged, and if none works an SQLException is thrown and the current source is left as it
	 * was.
	 */
	public void drift() throws SQLException {

		for (String url : urls) {
			try {
				// 通过探测连接检查url是否可用
				if (!DataSourceUtils.isAvailable(open(url))) {
					continue;
				}
				// 如果url可以访问, 将该url添加到新属性中
				Map<String, Object> attrs = new HashMap<String, Object>();
				// Only the URL is overridden here; pending extras are neither applied nor cleared.
				attrs.put(this.urlAttr, url);
				// 使用新属性复制和替换数据源
				copyAndReplace(attrs);
				return;
			} catch (Exception e) {
				LOGGER.info(this.beanName + "url: " + url + " fail");
			}
		}
		throw new SQLException("drift datasource for: " + this.beanName
				+ " fail!");
	}

	/**
	 * Forwarded to the current source, so calls made after a flush or drift get connections from
	 * the new source.
	 */
	public Connection getConnection() throws SQLException {
		return datasource.getConnection();
	}

	public Connection getConnection(String username, String password)
			throws SQLException {
		return datasource.getConnection(username, password);
	}

	public int getLoginTimeout() throws SQLException {
		return datasource.getLoginTimeout();
	}

	public PrintWriter getLogWriter() throws SQLException {
		return datasource.getLogWriter();
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		datasource.setLoginTimeout(seconds);
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		datasource.setLogWriter(out);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return datasource.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return datasource.isWrapperFor(iface);
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return datasource.getParentLogger();
	}

	/**
	 * Loads the driver class named by the wrapped source and connects with its user and password,
	 * so a standby URL is probed with the same credentials; any failure becomes an SQLException.
	 */
	private Connection open(String url) throws SQLException {
		try {
			// 加载jdbc数据库连接驱动
			Class.forName(getDriverClass());
            return DriverManager.getConnection(url, getUser(), getPassword());
		} catch (Exception e) {
			throw new SQLException("[DOWN] open probe for " + this.beanName
					+ " fail ", e);
		}
	}

	/**
	 * Does nothing without a destroy method, and a missing or failing one is only logged, so a
	 * swap still completes.
	 */
	private void close(DataSource ds) {
		if (destroyMethod == null) {
			return;
		}
		try {
			// 获取清除方法并执行, 执行数据源的清除操作
			Method closeMethod = ds.getClass().getMethod(destroyMethod);
			closeMethod.invoke(ds);
		} catch (NoSuchMethodException e) {
			LOGGER.error("destroy method: " + destroyMethod + " is wrong", e);
		} catch (Exception e) {
			LOGGER.error("while closing datasource: ", e);
		}
	}

	/**
	 * Unlike close, a missing or failing init method throws, which stops the swap before the old
	 * source is closed.
	 */
	private void init(DataSource ds) {
		if (this.initMethod == null) {
			return;
		}
		try {
			Method initMethod = ds.getClass().getMethod(this.initMethod);
			initMethod.invoke(ds);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("init method: " + this.initMethod + " is wrong",
					e);
		} catch (Exception e) {
			throw new RuntimeException("while initializing datasource: ", e);
		}
	}

	/**
	 * 使用新属性复制和替换数据源
	 */
	private void copyAndReplace(Map<String, Object> attrs) {
		// Same order as flush (init the copy, close the old source, then assign), but built from
		// the given attributes only.
		DataSource ds = null;
		try {
			ds = DataSourceUtils.copy(datasource, attrs);
		} catch (Exception e) {
			throw new RuntimeException("copy datasource fail", e);
		}

		this.init(ds);
		this.close(datasource);
		this.datasource = ds;
	}
}
