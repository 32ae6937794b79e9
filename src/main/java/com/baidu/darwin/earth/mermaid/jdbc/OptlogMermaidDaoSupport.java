/*
 * Supplies an OptlogJdbcTemplateAdapter per call, built for the userid from the virtual data
 * source that the router returns.
 */
package com.baidu.darwin.earth.mermaid.jdbc;

import com.baidu.darwin.earth.mermaid.config.DBConfigTimecutVDataSource;
import com.baidu.darwin.earth.mermaid.config.VirtualDataSource;

public class OptlogMermaidDaoSupport extends MermaidDaoSupport {

	@Override
	protected JdbcTemplateProxy getJdbcTemplate(long userid, boolean readMaster){
		VirtualDataSource virtualDataSource = this.getRouter().getTargetDataSource(userid);
		// The adapter's read path needs time-cut slave sources, so any other virtual data source
		// kind is rejected.
		if(!(virtualDataSource instanceof DBConfigTimecutVDataSource)) {
			throw new IllegalArgumentException("OptlogMermaidDaoSupport只能搭配DBConfigTimecutVDataSource进行使用");
		}
		return new OptlogJdbcTemplateAdapter(userid, readMaster, (DBConfigTimecutVDataSource)virtualDataSource);
	}
	
}
