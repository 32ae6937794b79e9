/*
 * Declares a DataSource that wraps a real one and adds ways to queue new properties, rebuild the
 * wrapped source from them (flush), switch to a reachable standby URL (drift) and open a raw probe
 * connection.
 */
package com.baidu.darwin.earth.mermaid.datasource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

/**
 * 美人鱼数据源
 * <p>
 * 对实际数据源进行包装, 支持属性刷新和在备用url之间漂移
 *
 */
public interface MermaidDataSource extends DataSource {

    void drift() throws SQLException;

    void flush() throws SQLException;

    DataSource getDataSourceImpl();

    Connection getProbeConnection() throws SQLException;

    String getJdbcUrl() throws SQLException;

    void setProperty(String attr, Object value);

    void setStandbyUrls(List<String> urls);
}
