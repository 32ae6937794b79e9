/*
 * Contract for sharding: find a table name and a database id from a user id, and list or group the
 * virtual user ids that stand for each shard.
 */
package com.baidu.darwin.earth.mermaid.rule;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface TableRule {
	public String getTableName(String currentSqlTableName, long userid);

	public String calculateDatabaseNo(long userid);
	public int calculateTableNo(int dNum, int tNum, long userid);

	public int getTableNum(String tableName);
	/**
	 * 某张表可能的virtual user ids
	 * @param tableName
	 */
	public Collection<Long> getVirtualUserids(String tableName);


	public Map<Long, Set<Long>> cutVirtualUids(
			String tableName,
			Set<Long> userids);

}
