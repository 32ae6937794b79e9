/*
 * Turns a user id into a physical table name and a database id, using rules read from rules.xml on
 * the classpath. init() must run first: it fills static maps of table and database counts keyed
 * "schema.table" and builds the database-id lookup. The other methods read these maps and treat an
 * unknown table as one table in one database. They rely on fixed user-id bits: bits 0-1 and the
 * bits from bit 8 up pick the database, and the bits from bit 2 up pick the table.
 */
package com.baidu.darwin.earth.mermaid.rule;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 提供表及数据库分表分库计算规则，通过rules.xml配置
 */
public class SimpleTableRule implements TableRule {
	private static Logger log = Logger.getLogger(SimpleTableRule.class);
	private static final String RULE_CONF_FILENAME = "rules.xml";
	/**
	 * These maps are static, so every instance shares them and each init() call replaces them;
	 * they stay null until init() runs.
	 */
	private static Map<String, Integer> tablename2tnum; //<数据库.表名,表数目> 关系
	private static Map<String, Integer> tablename2dnum;//<数据库.表名,数据库数目> 关系
	private static Collection<String> dbCollection;
	private Document document;
	private DBCodeGenerator codeGenerator = null;


	/**
	 * 初始化表分表分库规则，用rules.xml解析而来
	 */
	public void init() {
		InputStream inputStream = null;
		try {
			tablename2tnum = new HashMap<String, Integer>();
			tablename2dnum = new HashMap<String, Integer>();
			SAXReader reader = new SAXReader();
			inputStream = this.getClass().getClassLoader().getResourceAsStream(RULE_CONF_FILENAME);
			document = reader.read(inputStream);

			// 数据库表分库规则生成
			List<Element> nodes = document.getRootElement().selectNodes("/rules/schemaRule");
			for (int i = 0; i < nodes.size(); i++) {
				Element element = nodes.get(i);
				String dname = element.attribute("name").getValue();
				Integer dnum = Integer.parseInt(element.attribute("num").getValue());

				List<Element> tableRuleNodes = element.selectNodes("tableRule");
				for (int j = 0; j < tableRuleNodes.size(); j++) {
					Element tableRuleNode = tableRuleNodes.get(j);
					String tname = tableRuleNode.attribute("name").getValue();
					Integer tnum = Integer.parseInt(tableRuleNode.attribute("num").getValue());
					// With more than one database the table number comes from user-id bits, so the
					// count must be a power of two up to 64 (64 itself passes). With one database
					// any count works, because the number is userid % tnum.
					if (dnum > 1 && (tnum > 64 || (tnum & (tnum - 1)) != 0)) {
						throw new IllegalArgumentException("table num must be 2^n and <64!");
					}
					String key = dname + "." + tname;
					tablename2tnum.put(key, tnum);
					tablename2dnum.put(key, dnum);
				}
			}

			// 数据库第一层划分规则生成
			dbCollection = new ArrayList<String>();
			// The database ids are the binary id attributes under /rules/dbCollection, in document
			// order.
			List<Element> dbnodes = document.getRootElement().selectNodes("/rules/dbCollection/db");
			for (Element dbnode : dbnodes) {
				dbCollection.add(dbnode.attributeValue("id"));
			}
			codeGenerator = new DBCodeGenerator(dbCollection);

		} catch (Exception e) {
			// Any read or format error, such as a missing attribute or a non-numeric num, comes
			// out as IllegalStateException.
			throw new IllegalStateException("table rule initial error", e);
		} finally {
			try {
				if (inputStream != null) inputStream.close();
			} catch (Exception e) {
				log.error("table rule initial error", e);
			}
		}
	}

	/**
	 * @param tablename 数据库.表名
	 * @param userid    用户ID
	 * @return 返回对应分表ID的实际表名
	 */
	@Override
	public String getTableName(String tablename, long userid) {
		int tNum = getTableNum(tablename);
		/**
		 * 若表个数为1 ，原样返回
		 */
		if (tNum == 1) {
			return tablename;
		}
		int dNum = getDatabaseNum(tablename);
		int tableNo = calculateTableNo(dNum, tNum, userid);
		//表名称连接
		StringBuilder sb = new StringBuilder(tablename);
		// The number is appended with no separator, e.g. "db.user" with table 3 becomes
		// "db.user3".
		return sb.append(tableNo).toString();
	}

	/**
	 * 根据userid计算表ID
	 *
	 * @param dNum
	 * @param tNum
	 * @param userid
	 * @return
	 */
	public int calculateTableNo(int dNum, int tNum, long userid) {
		if (tNum <= 1) {
			throw new IllegalArgumentException("there is no need to calculate tableNo!");
		}
		int tableNo;
		if (dNum == 1) {//假如只分一个库，模表的个数得到
			// Example: one database, 4 tables and userid 10 give 10 % 4 = 2.
			tableNo = (int) (userid % tNum);
		} else {
			//表ID位于userid第2位起的低位
			tableNo = (int) (tNum - 1 << 2 & userid) >>> 2;
		}
		return tableNo;
	}

	public String calculateDatabaseNo(long userid) {
		return codeGenerator.getDBCode(userid);
	}

	/**
	 * 将实际的userids，通过规则提取出vuid
	 *
	 * @param tableName
	 * @param userids
	 * @return 以计算出来的virturl uid为代表的一组实际用户userids
	 * { 00001010-> {userid1,userid2}
	 */
	public Map<Long, Set<Long>> cutVirtualUids(String tableName,
			Set<Long> userids) {
		int tableNum = getTableNum(tableName);
		int dbNum = getDatabaseNum(tableName);

		int tBitMask = dbNum - 1 & 3;//数据库号低两位掩码
		// Example with 8 databases: dbNum - 1 = 7, the low mask is 3 and the head mask is 4 << 6 =
		// 256, so bit 8 and bits 0-1 pick the database.
		int dHeadBitMask = (dbNum - 1 - tBitMask) << 6;

		int tmask = tableNum - 1 << 2;
		//结果集合
		Map<Long, Set<Long>> vuidPacks = new LinkedHashMap<Long, Set<Long>>();

		Long vuid;//虚拟用户ID
		for (Long userid : userids) {
			// Only the database and table bits are kept. With 8 databases and 4 tables (mask 12),
			// userid 301 gives 256 + 1 + 12 = 269, so all users of one shard share a key, and
			// groups keep first-seen order.
			vuid = dbNum == 1 ? userid % tableNum : (userid & dHeadBitMask) + (userid & tBitMask) + (userid & tmask);
			if (!vuidPacks.containsKey(vuid)) {
				vuidPacks.put(vuid, new LinkedHashSet<Long>());
			}
			vuidPacks.get(vuid).add(userid);
		}
		return vuidPacks;
	}

	/**
	 * 根据表名得到该表的表个数
	 *
	 * @param tableName
	 * @return
	 */
	public int getTableNum(String tableName) {
		if (!tablename2tnum.containsKey(tableName)) {
			return 1;
		}
		return tablename2tnum.get(tableName).intValue();
	}

	/**
	 * 根据表名得到该表对应的数据库个数，一般不配置与表名相关个数默认为1
	 *
	 * @param tableName
	 * @return
	 */
	public int getDatabaseNum(String tableName) {
		if (!tablename2dnum.containsKey(tableName)) {
			return 1;
		}
		return tablename2dnum.get(tableName).intValue();
	}

	/**
	 * 返回按照表ID分类时所有的虚拟userid
	 */
	public Collection<Long> getVirtualUserids(String tableName) {
		int tableNum = getTableNum(tableName);
		if (tableNum > 1 && getDatabaseNum(tableName) == 1) {
			// one database: the table number is userid % tableNum, so each table number stands for its table
			Collection<Long> tableNos = new ArrayList<Long>(tableNum);
			for (long i = 0; i < tableNum; i++) {
				tableNos.add(i);
			}
			return tableNos;
		}
		Collection<Long> virtualUserids = new ArrayList<Long>(dbCollection.size() * tableNum);
		for (String db : dbCollection) {
			int length = db.length();
			String head = db.substring(0, length - 2);
			String tail = db.substring(length - 2, length);
			long startpoint;
			// A two-digit id has an empty head, so only its tail bits are set.
			if (!StringUtils.isEmpty(head)) {
				startpoint = Integer.valueOf(head, 2);
			} else {
				startpoint = 0;
			}
			startpoint = (startpoint << 8) | Integer.valueOf(tail, 2);
			for (int i = 0; i < tableNum; i++) {
				// Example: id "101" gives (1 << 8) | 1 = 257; with 2 tables the virtual ids are
				// 257 and 261.
				long vuid = (startpoint | (i << 2));
				virtualUserids.add(vuid);
			}
		}

		return virtualUserids;
	}

	public static void main(String[] args) {
		SimpleTableRule tc = new SimpleTableRule();
		tc.init();
		System.out.println(tc.getVirtualUserids("FC_Word.wordinfo"));
	}
}
