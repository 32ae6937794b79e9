/*
 * Declares the JdbcTemplate operations that DAOs use to reach a routed data source, so callers are
 * given a JdbcTemplateProxy rather than the full template. JdbcTemplateAdapter implements every
 * method, mostly by overriding the JdbcTemplate method of the same signature. The adapter chooses
 * the target source from the SQL string of each call, so a method's SQL argument determines where
 * it runs.
 */
package com.baidu.darwin.earth.mermaid.jdbc;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;

public interface JdbcTemplateProxy {

    /**
     * The only method with no JdbcTemplate counterpart: it runs sql with the setter's parameters
     * and fills generatedKeyHolder with the keys the driver returns.
     */
    public int update(String sql, PreparedStatementSetter pss, KeyHolder generatedKeyHolder);

    public int update(String sql, PreparedStatementSetter pss);

    /**
     * Takes no SQL string, so the adapter cannot classify the real statement and routes it on
     * fixed text instead.
     */
    public int update(PreparedStatementCreator psc);

    public int update(PreparedStatementCreator psc, KeyHolder generatedKeyHolder);

    public int update(String sql, Object[] args, int[] argTypes);

    public int update(String sql, Object... args);

    public void execute(String sql);

    public <T> T execute(String sql, PreparedStatementCallback<T> action);

    public int[] batchUpdate(String sql, BatchPreparedStatementSetter pss);

    /**
     * The adapter returns null for a null array, an empty result for an empty one, and routes the
     * whole batch by its first element.
     */
    public int[] batchUpdate(String[] sql);

    public <T> T execute(String callString, CallableStatementCallback<T> action);

    public <T> List<T> query(String sql, Object args[], int argTypes[], RowMapper<T> rowMapper);

    public <T> List<T> query(String sql, Object[] args, RowMapper<T> rowMapper);

    /**
     * The final modifier on sql has no effect on implementations.
     */
    public <T> List<T> query(final String sql, RowMapper<T> rowMapper);

    /**
     * Same result as the three-argument form above, with rowMapper placed before the bound
     * arguments.
     */
    public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object[] args);

    public <T> T query(String sql, PreparedStatementSetter pss, ResultSetExtractor<T> rse);

    public <T> T query(String sql, Object[] args, ResultSetExtractor<T> rse);

    public void query(String sql, Object args[], int argTypes[], RowCallbackHandler rch);

    public void query(String sql, Object[] args, RowCallbackHandler rch);

    public void query(String sql, RowCallbackHandler rch);

    public <T> List<T> queryForList(String sql, Object[] args,
                                    int[] argTypes, Class<T> elementType);

    public <T> List<T> queryForList(String sql, Object[] args,
                                    Class<T> elementType);

    public <T> List<T> queryForList(String sql, Class<T> elementType);

    public List<Map<String, Object>> queryForList(String sql, Object[] args,
                                                  int[] argTypes);

    public List<Map<String, Object>> queryForList(String sql, Object... args);

    public List<Map<String, Object>> queryForList(String sql);

    /**
     * The scalar queryFor methods expect a single value from the result, as in JdbcTemplate.
     */
    public int queryForInt(String sql);

    public int queryForInt(String sql, Object... args);

    public int queryForInt(String sql, Object[] args, int[] argTypes);

    public long queryForLong(String sql);

    public long queryForLong(String sql, Object... args);

    public long queryForLong(String sql, Object[] args, int[] argTypes);

    public Map<String, Object> queryForMap(String sql);

    public Map<String, Object> queryForMap(String sql, Object... args);

    public Map<String, Object> queryForMap(String sql, Object[] args,
                                           int[] argTypes);

    public <T> T queryForObject(String sql, Class<T> requiredType);

    public <T> T queryForObject(String sql, Object[] args,
                                Class<T> requiredType);

    public <T> T queryForObject(String sql, Object[] args,
                                int[] argTypes, Class<T> requiredType);

    public <T> T queryForObject(String sql, Object[] args,
                                int[] argTypes, RowMapper<T> rowMapper);

    public <T> T queryForObject(String sql, Object[] args, RowMapper<T> rowMapper);

    public <T> T queryForObject(String sql, RowMapper<T> rowMapper);

    public SqlRowSet queryForRowSet(String sql);

    public SqlRowSet queryForRowSet(String sql, Object... args);

    public SqlRowSet queryForRowSet(String sql, Object[] args, int[] argTypes);

    /**
     * Sets the JDBC fetch size on the template, which the superclass applies to the statements it
     * creates.
     */
    public void setFetchSize(int fetchSize);

}
