/*
 * Routes every JdbcTemplate operation to a DataSource chosen from its SQL, then logs the choice
 * and delegates to the superclass. Execute, update and batch calls classify the SQL and ask the
 * virtual data source for a source by SQL type and readMaster. Every query method takes a
 * read-only path instead: it accepts only SELECTs on an optlog table with a six-digit yyyyMM
 * suffix, and picks the slave source whose period covers that month, or the main slave source
 * otherwise. The choice is stored on the template itself through setDataSource, so each call
 * overwrites the previous call's choice.
 */
package com.baidu.darwin.earth.mermaid.jdbc;

import com.baidu.darwin.earth.mermaid.config.DBConfigTimecutVDataSource;
import com.baidu.darwin.earth.mermaid.config.VirtualDataSource;
import com.baidu.darwin.earth.mermaid.datasource.MermaidDataSource;
import com.baidu.darwin.earth.mermaid.sqlparser.SimpleSqlParser;
import com.baidu.darwin.earth.mermaid.sqlparser.SqlParser;
import com.baidu.darwin.earth.mermaid.sqlparser.SqlType;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;

public class OptlogJdbcTemplateAdapter extends JdbcTemplate implements JdbcTemplateProxy {
	
	private static Logger log = Logger.getLogger(OptlogJdbcTemplateAdapter.class);
    
    /**
     * Classifies each SQL string into a SqlType; the result drives both the read/write routing in
     * locateDataSource and the SELECT-only check in locateReadOnlyDataSource.
     */
    private SqlParser sqlparser = new SimpleSqlParser(); 

	protected final VirtualDataSource virtualDataSource;

	/**
	 * Passed to the virtual data source only on the execute, update and batch path; the read-only
	 * query path ignores it and picks among the slave sources.
	 */
	protected final boolean readMaster;

	/**
	 * Used only in log lines; the constructor unboxes a Long into it, so a null userid throws
	 * NullPointerException.
	 */
	protected long userid;
	
	public OptlogJdbcTemplateAdapter(Long userid, boolean readMaster,
			DBConfigTimecutVDataSource virtualDataSource) {
		super();
		this.readMaster = readMaster;
		this.virtualDataSource = virtualDataSource;
		this.userid = userid;
	}

	/**
	 * Routes general and write SQL: the parser's type plus readMaster pick a source, which becomes
	 * this template's data source, then one info line records the vdbid, the JDBC URL, the userid
	 * and the SQL.
	 */
	protected void locateDataSource(String sql) {
		SqlType type = sqlparser.getSqlType(sql);
		DataSource dataSource = virtualDataSource.getDataSource(type,
				readMaster);
		this.setDataSource(dataSource);
		StringBuilder sb = new StringBuilder();
		sb.append("[mermaid]");
		sb.append("[dsid]");
		sb.append(this.virtualDataSource.getVdbid());
		sb.append("[database]");
		// The JDBC URL is read from a c3p0 pool directly, or from the pool wrapped by a
		// MermaidDataSource; any other kind of source logs "null".
		if (dataSource instanceof ComboPooledDataSource) {
			String dsid = ((ComboPooledDataSource) dataSource).getJdbcUrl();
			sb.append(dsid);
		} else {
			if (dataSource instanceof MermaidDataSource) {
				String dsid = ((ComboPooledDataSource) ((MermaidDataSource) dataSource)
						.getDataSourceImpl()).getJdbcUrl();
				sb.append(dsid);
			} else {
				sb.append("null");
			}
		}
		sb.append("[userid]");
		sb.append(userid);
		sb.append("[sql]");
		// Only the first 100 characters are logged, so a 250-character statement shows characters
		// 0 to 99; null SQL logs nothing after the [sql] tag.
		if (sql != null) {
			if (sql.length() > 100) {
				sb.append(sql.substring(0, 100));
			} else {
				sb.append(sql);
			}
		}
		log.info(sb.toString());
	}
	
	/**
	 * Matches "from", whitespace, an optional fc_log. schema, then optlog and six digits captured
	 * as group 2 (the yyyyMM month); it runs on lower-cased SQL, so FROM and FC_Log also match.
	 */
	private static Pattern pattern = Pattern.compile("from\\s+(fc_log\\.)?optlog(\\d{6})");
	
	/**
	 * Null SQL is skipped with no routing or logging, so the template keeps whatever data source
	 * was set before; non-SELECT SQL and SQL without a matching optlog table are rejected with
	 * IllegalArgumentException.
	 */
	protected void locateReadOnlyDataSource(String sql) {
		if (sql != null) {
			SqlType type = sqlparser.getSqlType(sql);
			if(type != SqlType.SELECT) {
				throw new IllegalArgumentException("这是一个只读数据源！不支持写型SQL");
			}
			// find() stops at the first match, so when several optlog tables appear, only the
			// first one decides the route.
			Matcher match = pattern.matcher(sql.trim().toLowerCase());
			if (match.find()) {
				
				DBConfigTimecutVDataSource dbcds = (DBConfigTimecutVDataSource)virtualDataSource;
				// The main slave source is set first, so it stays in force when the month matches
				// no period or fails to parse.
				DataSource mds = dbcds.getSlaveDataSource();
				this.setDataSource(mds);
				try {
					// yyyyMM parses to the first day of the month, so comparing times compares
					// whole months.
					DateFormat df = new SimpleDateFormat("yyyyMM");
					Date tableDate = df.parse(match.group(2));
					SortedMap<String,DataSource> timeTails = dbcds.getSlaveDataSourcesByEach();
					boolean useTimeTail = false;
					// Each key is "begin,end" in yyyyMM and both ends are inclusive: a table month
					// equal to end still matches. Keys are tried in the sorted map's order, and
					// the first covering period wins.
					for(String periodStr : timeTails.keySet()) {
						String[] tokens = periodStr.split(",");
						Date beginDate = df.parse(tokens[0]);
						Date endDate = df.parse(tokens[1]);
						if(tableDate.getTime() >= beginDate.getTime() && tableDate.getTime() <= endDate.getTime()){
							this.setDataSource(timeTails.get(periodStr));
							log.info("[use time tail read ds, period="+periodStr+"]");
							useTimeTail = true;
							break;
						}
					}
					if(!useTimeTail) {
						log.info("[use main read ds]");
					}
				} catch (ParseException e) {
					// A bad month or period key is only logged, leaving the main slave source in
					// place; the message says the table must be written optlog{yyyyMM}, with or
					// without the FC_Log. prefix.
					log.error("查询的表名不符合FC_Log.optlog{yyyyMM}或者optlog{yyyyMM}的格式，日期填写有误 ");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				
			} else {
				throw new IllegalArgumentException("必须查询的是optlog表，表名只可以写成FC_Log.optlog{yyyyMM}或者optlog{yyyyMM}!!sql="+sql);
			}
			
			
			StringBuilder sb = new StringBuilder();
			sb.append("[mermaid]");
			sb.append("[dsid]");
			sb.append(this.virtualDataSource.getVdbid());
			sb.append("[database]");
			// Unlike locateDataSource, this path reads a URL only from a direct c3p0 pool; any
			// wrapped source logs "null".
			if (this.getDataSource() instanceof ComboPooledDataSource) {
				String dsid = ((ComboPooledDataSource) this.getDataSource()).getJdbcUrl();
				sb.append(dsid);
			} else {
				sb.append("null");
			}
			sb.append("[userid]");
			sb.append(userid);
			sb.append("[sql]");
			if (sql.length() > 100) {
				sb.append(sql.substring(0, 100));
			} else {
				sb.append(sql);
			}
			log.info(sb.toString());
		}
	}

	@Override
	public int[] batchUpdate(String sql, BatchPreparedStatementSetter pss) {
		// Each override routes first and then delegates, because the superclass runs on the data
		// source just set; reversing the order would run on the previous call's source.
		locateDataSource(sql);
		return super.batchUpdate(sql, pss);
	}

	@Override
	public int[] batchUpdate(String[] sql) {
		// A null array returns null and an empty one returns an empty array, both without routing.
		if (sql == null) {
			return null;
		}
		if (sql.length == 0) {
			return new int[0];
		}

		// Only the first statement is classified, and the whole batch runs on the source chosen
		// for it.
		locateDataSource(sql[0]);
		return super.batchUpdate(sql);
	}

	@Override
	public void execute(String sql) {
		// Null SQL is ignored, with no routing and nothing executed.
		if (sql == null) {
			return;
		}
		locateDataSource(sql);
		super.execute(sql);
	}

	@Override
	public <T> T execute(String sql, PreparedStatementCallback<T> action) {
		locateDataSource(sql);
		return super.execute(sql, action);

	}

	

	@Override
	public <T> T execute(String callString, CallableStatementCallback<T> action) {
		// A stored-procedure call string is classified and routed like any other SQL.
		locateDataSource(callString);
		return super.execute(callString, action);

	}

	
	

	@Override
	public <T> List<T> query(String sql, Object[] args, int[] argTypes,
			RowMapper<T> rowMapper) {
		// Each query variant goes through the read-only path, so it accepts only SELECTs on
		// optlog{yyyyMM} tables.
		locateReadOnlyDataSource(sql);
		return super.query(sql, args, argTypes, rowMapper);
	}

	@Override
	public <T> List<T> query(String sql, Object[] args, RowMapper<T> rowMapper) {
		locateReadOnlyDataSource(sql);
		return super.query(sql, args, rowMapper);
	}

	@Override
	public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object[] args) {
		locateReadOnlyDataSource(sql);
		return super.query(sql, rowMapper, args);
	}

	@Override
	public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
		locateReadOnlyDataSource(sql);
		return super.query(sql, rowMapper);
	}

	@Override
	public void query(String sql, Object[] args, int[] argTypes, RowCallbackHandler rch) {
		locateReadOnlyDataSource(sql);
		super.query(sql, args, argTypes, rch);
	}

	@Override
	public void query(String sql, Object[] args, RowCallbackHandler rch) {
		locateReadOnlyDataSource(sql);
		super.query(sql, args, rch);
	}

	@Override
	public void query(String sql, RowCallbackHandler rch) {
		locateReadOnlyDataSource(sql);
		super.query(sql, rch);
	}

	@Override
	public <T> T query(String sql, PreparedStatementSetter pss, ResultSetExtractor<T> rse) {
		locateReadOnlyDataSource(sql);
		return super.query(sql, pss, rse);
	}
	
	
	@Override
	public <T> T query(String sql, Object[] args, ResultSetExtractor<T> rse) {
		locateReadOnlyDataSource(sql);
		return super.query(sql, args, rse);
	}

	@Override
	public int queryForInt(String sql) {
		locateReadOnlyDataSource(sql);
		return super.queryForInt(sql);
	}

	@Override
	public int queryForInt(String sql, Object... args) {
		locateReadOnlyDataSource(sql);
		return super.queryForInt(sql,args);
	}

	@Override
	public int queryForInt(String sql, Object[] args, int[] argTypes) {
		locateReadOnlyDataSource(sql);
		return super.queryForInt(sql, args, argTypes);
	}

	@Override
	public <T> List<T> queryForList(String sql, Object[] args, int[] argTypes,
			Class<T> elementType) {
		locateReadOnlyDataSource(sql);
		return super.queryForList(sql, args, argTypes, elementType);
	}

	@Override
	public <T> List<T> queryForList(String sql, Object[] args,
			Class<T> elementType) {
		locateReadOnlyDataSource(sql);
		return super.queryForList(sql, args, elementType);
	}

	@Override
	public <T> List<T> queryForList(String sql, Class<T> elementType) {
		locateReadOnlyDataSource(sql);
		return super.queryForList(sql, elementType);
	}

	@Override
	public List<Map<String, Object>> queryForList(String sql, Object[] args,
			int[] argTypes) {
		locateReadOnlyDataSource(sql);
		return super.queryForList(sql, args, argTypes);
	}

	@Override
	public List<Map<String, Object>> queryForList(String sql, Object... args) {
		locateReadOnlyDataSource(sql);
		return super.queryForList(sql, args);
	}

	@Override
	public List<Map<String, Object>> queryForList(String sql) {
		locateReadOnlyDataSource(sql);
		return super.queryForList(sql);
	}

	@Override
	public long queryForLong(String sql) {
		locateReadOnlyDataSource(sql);
		return super.queryForLong(sql);
	}

	@Override
	public long queryForLong(String sql, Object... args) {
		locateReadOnlyDataSource(sql);
		return super.queryForLong(sql, args);
	}

	@Override
	public long queryForLong(String sql, Object[] args, int[] argTypes) {
		locateReadOnlyDataSource(sql);
		return super.queryForLong(sql, args, argTypes);
	}

	@Override
	public Map<String, Object> queryForMap(String sql) {
		locateReadOnlyDataSource(sql);
		return super.queryForMap(sql);
	}

	@Override
	public Map<String, Object> queryForMap(String sql, Object... args) {
		locateReadOnlyDataSource(sql);
		return super.queryForMap(sql, args);
	}

	@Override
	public Map<String, Object> queryForMap(String sql, Object[] args,
			int[] argTypes) {
		locateReadOnlyDataSource(sql);
		return super.queryForMap(sql, args, argTypes);
	}

	@Override
	public <T> T queryForObject(String sql, Class<T> requiredType) {
		locateReadOnlyDataSource(sql);
		return super.queryForObject(sql, requiredType);
	}

	@Override
	public <T> T queryForObject(String sql, Object[] args, Class<T> requiredType) {
		locateReadOnlyDataSource(sql);
		return super.queryForObject(sql, args, requiredType);
	}

	@Override
	public <T> T queryForObject(String sql, Object[] args, int[] argTypes,
			Class<T> requiredType) {
		locateReadOnlyDataSource(sql);
		return super.queryForObject(sql, args, argTypes, requiredType);
	}

	@Override
	public <T> T queryForObject(String sql, Object[] args, int[] argTypes,
			RowMapper<T> rowMapper) {
		locateReadOnlyDataSource(sql);
		return super.queryForObject(sql, args, argTypes, rowMapper);
	}

	@Override
	public <T> T queryForObject(String sql, Object[] args, RowMapper<T> rowMapper) {
		locateReadOnlyDataSource(sql);
		return super.queryForObject(sql, args, rowMapper);
	}

	@Override
	public <T> T queryForObject(String sql, RowMapper<T> rowMapper) {
		locateReadOnlyDataSource(sql);
		return super.queryForObject(sql, rowMapper);
	}

	@Override
	public SqlRowSet queryForRowSet(String sql) {
		locateReadOnlyDataSource(sql);
		return super.queryForRowSet(sql);
	}

	@Override
	public SqlRowSet queryForRowSet(String sql, Object... args) {
		locateReadOnlyDataSource(sql);
		return super.queryForRowSet(sql, args);
	}

	@Override
	public SqlRowSet queryForRowSet(String sql, Object[] args, int[] argTypes) {
		locateReadOnlyDataSource(sql);
		return super.queryForRowSet(sql, args, argTypes);
	}

	@Override
	public int update(String sql, PreparedStatementSetter pss) {
		locateDataSource(sql);
		return super.update(sql, pss);
	}

	@Override
	public int update(String sql, Object[] args, int[] argTypes) {
		locateDataSource(sql);
		return super.update(sql, args, argTypes);
	}

	@Override
	public int update(String sql, Object... args) {
		locateDataSource(sql);
		return super.update(sql, args);
	}

	@Override
	public int update(PreparedStatementCreator pss) {
		// A PreparedStatementCreator exposes no SQL text, so the literal "update" is classified
		// and logged instead.
		locateDataSource("update");
		return super.update(pss);
	}

	@Override
	public int update(PreparedStatementCreator pss, KeyHolder holder) {
		locateDataSource("update");
		return super.update(pss, holder);
	}
	
	/**
	 * Routes on the given SQL, then prepares it with RETURN_GENERATED_KEYS so the driver hands
	 * generated keys to generatedKeyHolder, while pss fills in the parameters.
	 */
	public int update(final String sql, final PreparedStatementSetter pss, KeyHolder generatedKeyHolder){
        locateDataSource(sql);
		PreparedStatementCreator psc = new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
                    PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                    pss.setValues(ps);
                    return ps;
            }
	    };
		return super.update(psc, generatedKeyHolder);		
	}

	
}
