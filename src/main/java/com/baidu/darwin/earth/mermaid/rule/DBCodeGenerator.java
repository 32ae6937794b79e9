/*
 * Picks a database id string for a user id from ids given as binary strings. The last two digits
 * must equal the user id's lowest two bits, and the leading digits must equal its bits from bit 8
 * upward. Longer leading parts are tried first, and an exception is thrown if no length matches.
 */
package com.baidu.darwin.earth.mermaid.rule;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 数据库计算硬编码生成器
 */
public class DBCodeGenerator {
	private Map<Integer, String> dbtree = new HashMap<Integer, String>();
	private int maxdepth;

	/**
	 * 以数据库信息集合初始化
	 *
	 * @param dbCollection 二进制串形式的数据库ID集合
	 */
	public DBCodeGenerator(Collection<String> dbCollection) {
		String dbid;
		int depth;
		Iterator<String> iter = dbCollection.iterator();
		while (iter.hasNext()) {
			dbid = iter.next();
			depth = dbid.length() - 2;
			if (depth > maxdepth) maxdepth = depth;
			dbtree.put(Integer.valueOf(dbid, 2), dbid);
		}
	}

	public String getDBCode(long userid) {
		String code = null;
		for (int depth = maxdepth; depth >= 0; depth--) {
			int mask = (int) (Math.pow(2, depth) - 1) << 8;
			// Example: at depth 1 the mask is 256, so userid 259 gives (256 >>> 6) | 3 = 7, which
			// is the key of id "111".
			int useridcode = (int) ((userid & mask) >>> 6 | (userid & 3));
			code = dbtree.get(useridcode);
			if (code != null) break;
		}
		if (code == null) throw new RuntimeException("code config cannot cover all users! Please check config!");
		return code;
	}

}
