/*
 * Tells detection and recovery code whether a read pool answers. A MermaidDataSource is handed
 * whole to DataSourceUtils, and any other DataSource is checked on a connection taken from itself.
 * isBroken is just the negation, and getJdbcUrl names the pool for log lines.
 */
package com.baidu.darwin.earth.mermaid.datasource;

import com.baidu.darwin.earth.mermaid.util.DataSourceUtils;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 可检测的数据源.<br>
 * 让探测与恢复线程用DataSourceUtils中的检查判断一个读库是否可用
 *
 */
public class CheckableDataSource {

	private static final Logger LOGGER = Logger
			.getLogger(CheckableDataSource.class);

	private final DataSource datasource;

	public CheckableDataSource(DataSource datasource) {
		this.datasource = datasource;
	}

	/**
	 * MermaidDataSource: usingPool为false时用探测连接, 为true时用连接池;
	 * 其他数据源: 从自身连接池取连接执行select 1
	 */
	public boolean isAvailable(boolean usingPool) {
		if (datasource instanceof MermaidDataSource) {
			return DataSourceUtils.isAvailable((MermaidDataSource) datasource,
					usingPool);
		}
		try {
			return DataSourceUtils.isAvailable(datasource.getConnection());
		} catch (SQLException e) {
			// A failure to get a connection counts as unavailable and is logged with the pool's
			// URL rather than thrown.
			LOGGER.error("execute detection fail and datasource is "
					+ getJdbcUrl());
			return false;
		}
	}

	public boolean isBroken(boolean usingPool) {
		return !isAvailable(usingPool);
	}

	public String getJdbcUrl() {
		try {
			if (datasource instanceof MermaidDataSource) {
				return ((MermaidDataSource) datasource).getJdbcUrl();
			}
		} catch (SQLException e) {
			LOGGER.warn("get jdbc url fail", e);
		}
		// Also reached when a MermaidDataSource's URL lookup threw; anything that is not a c3p0
		// pool is named by its toString.
		if (datasource instanceof ComboPooledDataSource) {
			return ((ComboPooledDataSource) datasource).getJdbcUrl();
		}
		return String.valueOf(datasource);
	}
}
