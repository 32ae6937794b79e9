package com.baidu.darwin.earth.mermaid.router;

import com.baidu.darwin.earth.mermaid.config.VirtualDataSource;
import com.baidu.darwin.earth.mermaid.rule.TableRule;

import javax.sql.DataSource;

/**
 * 
 * 功能：路由中心的接口 支持分表信息的获取
 *
 */
public interface Router extends DataSource {

	/**
	 * 根据用户ID获取目标数据源
	 */
	public VirtualDataSource getTargetDataSource(long userid);
	
	/**
	 * 获取当前事务的数据源dataSource
	 */
	public DataSource getCurrentTransactionDatasource();
	
	/**
	 * 获取分表规则
	 */
	public TableRule getTableRule();
	
}
