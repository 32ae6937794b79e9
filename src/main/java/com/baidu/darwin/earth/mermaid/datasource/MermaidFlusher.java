/*
 * Registers data sources by database name and by write or read slice, then listens to a properties
 * file in the configuration center and pushes changed values into them. setDataSources registers
 * sources whose database name is in includes; afterInit then adds the listener, and a change can
 * only reach sources that are already registered. On each change the listener compares the new
 * properties with the last seen ones and sends every changed key through parseKey to the matching
 * sources' pending properties. It then flushes each source it touched once. When a changed key
 * contains both read and 59, it also flushes every DBConfigTimecutVDataSource bean in the
 * application context.
 */
package com.baidu.darwin.earth.mermaid.datasource;

import com.baidu.darwin.earth.mermaid.config.DBConfigTimecutVDataSource;
import com.baidu.fengchao.ether.api.ChangedCallBack;
import com.baidu.fengchao.ether.api.IConfCenterClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * 美人鱼刷新器.<br>
 * 监听配置中心数据库相关配置变化并自动刷新, 刷新时使新的数据源属性, 重新创建数据源,
 * 并且旧的数据源将被destroy掉
 *
 */
public class MermaidFlusher {

	/**
	 * Database name to slice (for example write or write0001) to source, for slices containing
	 * write; innerSlave holds those containing read.
	 */
	private Map<String, Map<String, MermaidDataSource>> innerMaster = new ConcurrentHashMap<String, Map<String, MermaidDataSource>>();

	private Map<String, Map<String, MermaidDataSource>> innerSlave = new ConcurrentHashMap<String, Map<String, MermaidDataSource>>();

	private IConfCenterClient confCenter;

	private String propFile;

	/**
	 * Database names to register; when the set is null, setDataSources registers nothing.
	 */
	protected Set<String> includes = new HashSet<String>();

	protected ApplicationContext ctx;

	private static final Logger LOGGER = Logger
			.getLogger(MermaidFlusher.class);

	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}

	public void setConfCenter(IConfCenterClient confCenter) {
		this.confCenter = confCenter;
	}

	public IConfCenterClient getConfCenter() {
		return this.confCenter;
	}

	public void setPropFile(String propFile) {
		this.propFile = propFile;
	}

	public String getPropFile() {
		return this.propFile;
	}

	public void setIncludes(Set<String> includes) {
		this.includes = includes;
	}

	public void setDataSources(Map<String, MermaidDataSource> rds) {
		if (includes == null) {
			return;
		}
		for (Map.Entry<String, MermaidDataSource> entry : rds.entrySet()) {
			String name = entry.getKey();
			MermaidDataSource mds = entry.getValue();
			try {
				// For example, db5858_read0001_4 registers as database db5858, slice read0001_4. A
				// name that splits into neither two nor three underscore parts, or whose slice has
				// neither write nor read, is logged and skipped.
				String[] keys = parseKey(name);
				if (includes.contains(keys[0])) {
					this.registerDataSource(mds, keys[0], keys[1]);
				}
			} catch (IllegalArgumentException e) {
				LOGGER.warn("error parse key with name: " + name);
			}
		}
	}

	public void afterInit() {

		// Without a client or file name no listener is added, so changes are never applied.
		if (confCenter == null || propFile == null) {
			return;
		}

		// 添加监听器并处理
		confCenter.addConfListener(propFile, new ChangedCallBack() {

			// Baseline read when the listener is built and replaced at the end of each handled
			// change, so each diff is taken against the last version seen.
			private Properties oldValue = confCenter
					.getConfProperty(propFile);

			public void fileChanged(byte[] newValue) {
				InputStream is = new ByteArrayInputStream(newValue);
				Properties prop = new Properties();
				try {
					// A file that cannot be parsed is dropped, and the baseline is kept.
					prop.load(is);
				} catch (IOException ioe) {
					LOGGER.error("while converting byte[] to Properties", ioe);
					return;
				}

				final Map<Object, Object> diff = new HashMap<Object, Object>();

				for (Map.Entry<Object, Object> entry : prop.entrySet()) {
					// Only new or changed keys count; a key removed from the file produces no diff
					// entry and leaves the sources as they are.
					if (entry.getValue().equals(oldValue.get(entry.getKey()))) {
						continue;
					}

					diff.put(entry.getKey(), entry.getValue());
					LOGGER.info("changed attr: " + entry.getKey() + "="
							+ entry.getValue());
				}

				// A set, so a source touched by several changed keys is flushed once with all of
				// its new values.
				Set<MermaidDataSource> beans = new HashSet<MermaidDataSource>();
				boolean flush59 = false;
				for (Map.Entry<Object, Object> entry : diff.entrySet()) {
					String name = (String) entry.getKey();
					try {
						MermaidFlusher.this.flush(name, entry.getValue(), beans);
					} catch (IllegalArgumentException e) {
						LOGGER.warn("error parse key with name: " + name);
					}
					// For example, db59_read.url or db59_read0001_4.url sets this flag; it is set
					// even if routing that key failed.
					if (name.contains("read") && name.contains("59")) {
						flush59 = true;
					}
				}

				for (MermaidDataSource mds : beans) {
					// A failing flush is only logged, so the remaining sources are still flushed.
					try {
						mds.flush();
						LOGGER.info("flush datasource: " + mds.getJdbcUrl()
								+ " done ");
					} catch (Exception e) {
						LOGGER.info("flush fail: ", e);
					}
				}

				if (flush59) {
					Map<String, DBConfigTimecutVDataSource> db59s = ctx.getBeansOfType(DBConfigTimecutVDataSource.class);
					for (DBConfigTimecutVDataSource ds : db59s.values()) {
						ds.flush();
					}
				}

				// Updated even when some flushes failed, so a failed value is not retried until it
				// changes again.
				this.oldValue = prop;
			}

			public void fileChanged(String newValue) {
			}

			public void folderChanged(Object[] newvalue) {
			}

			public String getType() {
				return "bytes";
			}

		});
	}

	private void flushDataSource(MermaidDataSource mds, String attr,
			Object value) throws Exception {
		// Any attribute containing url becomes jdbcUrl, so db5858_read.url sets jdbcUrl, while a
		// name such as username passes through unchanged.
		if (attr.contains("url")) {
			attr = "jdbcUrl";
		}
		mds.setProperty(attr, value);
	}

	private void flush(String key, Object value, Set<MermaidDataSource> beans) {
		// A bare write or read type sends the value to every slice of that database, while a slice
		// type such as read0001_4 reaches only that registered source. An unknown database or
		// slice is logged and ignored. A key without exactly one dot leaves attr null, which fails
		// inside flushDataSource and is only logged.
		if (key == null || value == null) {
			return;
		}
		String[] result = parseKey(key);
		String dbName = result[0];
		String type = result[1];
		String attr = result[2];
		LOGGER.info(key + " dbname: " + dbName + " type: " + type + " attr: "
				+ attr);

		Map<String, MermaidDataSource> targetMap = null;
		MermaidDataSource targetDs = null;

		if (type.contains("write")) {
			targetMap = innerMaster.get(dbName);
			if (targetMap != null && !type.equals("write")) {
				targetDs = targetMap.get(type);
			}
		} else if (type.contains("read")) {
			targetMap = innerSlave.get(dbName);
			if (targetMap != null && !type.equals("read")) {
				targetDs = targetMap.get(type);
			}
		}

		if (targetMap == null || (targetDs == null && !type.equals("write") && !type.equals("read"))) {
			LOGGER.warn("no datasource registered for key: " + key);
			return;
		}
		if (targetDs != null) {
			try {
				this.flushDataSource(targetDs, attr, value);
				LOGGER.info("flush dataSource" + type + "attr: " + attr
						+ " with value: " + value.toString());
				beans.add(targetDs);
			} catch (Exception e) {
				LOGGER.error("flush attr " + attr + " fail", e);
			}
		} else {
			for (Map.Entry<String, MermaidDataSource> entry : targetMap.entrySet()) {
				try {
					this.flushDataSource(entry.getValue(), attr, value);
					LOGGER.info("flush dataSource " + entry.getKey() + " attr "
							+ attr + " with value: " + value.toString());
					beans.add(entry.getValue());
				} catch (Exception e) {
					LOGGER.error("Flush attr " + attr + "fail", e);
				}
			}
		}
	}

	/**
	 * x_y_z 类型的key处理方法
	 * 
	 */
	private String[] parseKey(String key) {
		// db5858_read0001_4.url gives [db5858, read0001_4, url] and db5858_write.username gives
		// [db5858, write, username]. Without exactly one dot the third slot stays null.
		String[] result = new String[3];
		String[] levelOne = key.split("\\.");
		if (levelOne.length == 2) {
			result[2] = levelOne[1];
		}

		String[] level2 = levelOne[0].split("_");
		if (level2.length == 2) {// dbname_write || dbname_read
			result[0] = level2[0];
			result[1] = level2[1];
		} else if (level2.length == 3) {// dbname_read0001_4
			result[0] = level2[0];
			result[1] = level2[1] + "_" + level2[2];
		} else {
			throw new IllegalArgumentException("key error");
		}

		return result;
	}

	private void registerDataSource(MermaidDataSource mds, String dbName,
			String slice) {
		Map<String, Map<String, MermaidDataSource>> target = null;
		Map<String, MermaidDataSource> inner = null;
		LOGGER.info("registering datasource: " + dbName + " " + slice);
		// Throws IllegalArgumentException when the slice has neither write nor read, which
		// setDataSources catches. The per-database map is created on first use, and a repeated
		// slice replaces the earlier source.
		if (slice.contains("write")) {
			target = innerMaster;
		} else if (slice.contains("read")) {
			target = innerSlave;
		} else {
			throw new IllegalArgumentException("db type error " + slice);
		}

		inner = target.get(dbName);
		if (inner == null) {
			target.put(dbName,
					inner = new ConcurrentHashMap<String, MermaidDataSource>());
		}
		inner.put(slice, mds);
	}

	/**
	 * 测试main
	 */
	public static void main(String[] args) {
		// Prints the three parsed parts of each sample key, one per line.
		for (String str : new MermaidFlusher().parseKey("db5858_read0001_4.url")) {
			System.out.println(str);
		}
		for (String str : new MermaidFlusher().parseKey("db5858_write0001.url")) {
			System.out.println(str);
		}
		for (String str : new MermaidFlusher()
				.parseKey("db5858_write.username")) {
			System.out.println(str);
		}
	}
}
