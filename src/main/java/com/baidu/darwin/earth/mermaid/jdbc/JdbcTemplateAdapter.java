/*
 * Routes each Spring JDBC call to a data source chosen from the SQL text, by subclassing
 * JdbcTemplate and overriding its public operations. Every override first calls locateDataSource,
 * which asks the SQL parser for the statement's SqlType and asks the VirtualDataSource for the
 * matching DataSource given the readMaster flag, then installs it on this template before
 * delegating to the superclass. Many query overrides also take a timestamp and call printLog in a
 * finally block, so a subclass can record the duration of each statement, including failed ones.
 * The installed data source is instance state that each call overwrites.
 */
package com.baidu.darwin.earth.mermaid.jdbc;

import com.baidu.darwin.earth.mermaid.config.VirtualDataSource;
import com.baidu.darwin.earth.mermaid.sqlparser.SimpleSqlParser;
import com.baidu.darwin.earth.mermaid.sqlparser.SqlParser;
import com.baidu.darwin.earth.mermaid.sqlparser.SqlType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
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

/**
 * Also implements JdbcTemplateProxy, so DAOs can hold this template through the narrower
 * interface; the three-argument update with a KeyHolder exists only here and not in JdbcTemplate.
 */
public class JdbcTemplateAdapter extends JdbcTemplate implements JdbcTemplateProxy {

    private static Logger log = Logger.getLogger(JdbcTemplateAdapter.class);
    private static Logger sqllog = Logger.getLogger("sql.log");
    /**
     * Supplies the physical DataSource for each statement type; fixed for the life of the
     * template.
     */
    protected final VirtualDataSource virtualDataSource;
    /**
     * Passed with the statement type to the VirtualDataSource on every lookup, so a caller can ask
     * for reads to go to the master.
     */
    protected final boolean readMaster;
    /**
     * Protected and not final, so a subclass can replace the parser and so change how statements
     * are classified for routing.
     */
    protected SqlParser sqlparser = new SimpleSqlParser();
    /**
     * Stores the user id this template was created for.
     */
    protected long userid;
    final static SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

    public JdbcTemplateAdapter(long userid, boolean readMaster, VirtualDataSource virtualDataSource) {
        this.readMaster = readMaster;
        this.virtualDataSource = virtualDataSource;
        this.userid = userid;
    }

    /**
     * Same as the primitive constructor, but the Long is unboxed on assignment, so a null userid
     * throws NullPointerException.
     */
    public JdbcTemplateAdapter(Long userid, boolean readMaster, VirtualDataSource virtualDataSource) {
        this.readMaster = readMaster;
        this.virtualDataSource = virtualDataSource;
        this.userid = userid;
    }

    /**
     * Must run before each superclass call, because the superclass reads its data source at
     * execution time; skipping it would run the statement against whichever source the previous
     * call installed, or none. Since setDataSource changes this instance, two threads sharing one
     * template could route each other's statements.
     */
    protected void locateDataSource(String sql) {
        SqlType type = sqlparser.getSqlType(sql);
        DataSource dataSource = virtualDataSource.getDataSource(type, readMaster);
        setDataSource(dataSource);
    }

    @Override
    public int[] batchUpdate(String sql, BatchPreparedStatementSetter pss) {
        // Routes the whole batch by the single SQL string that every row reuses.
        locateDataSource(sql);
        return super.batchUpdate(sql, pss);
    }

    @Override
    public int[] batchUpdate(String[] sql) {
        // A null array returns null and an empty array returns an empty result, in both cases
        // without parsing or touching any data source.
        if (sql == null) {
            return null;
        }
        if (sql.length == 0) {
            return new int[0];
        }
        // Only the first statement is classified, so a mixed batch such as {"UPDATE t ...",
        // "SELECT ..."} is sent as a whole to the source chosen for the UPDATE.
        locateDataSource(sql[0]);
        return super.batchUpdate(sql);
    }

    @Override
    public void execute(String sql) {
        // A null statement is ignored silently, so nothing reaches the parser or the superclass.
        if (sql == null) {
            return;
        }
        locateDataSource(sql);
        super.execute(sql);
    }

    @Override
    public <T> T execute(String sql, PreparedStatementCallback<T> action) {
        locateDataSource(sql);

        // Taken after routing, so the time spent parsing the SQL is not counted in what printLog
        // receives.
        long before = System.currentTimeMillis();
        T t;
        try {
            t = super.execute(sql, action);
        } finally {
            printLog(before, sql);
        }
        return t;
    }

    @Override
    public <T> T execute(String callString, CallableStatementCallback<T> action) {
        // The call string is classified like any other SQL; this override does not call printLog.
        locateDataSource(callString);
        return super.execute(callString, action);
    }

    @Override
    public <T> List<T> query(String sql, Object args[], int argTypes[], RowMapper<T> rowMapper) {

        // Each timed query override follows the same order: route, record the start time,
        // delegate, then log in finally.
        locateDataSource(sql);
        long before = System.currentTimeMillis();
        List<T> list;
        try {
            list = super.query(sql, args, argTypes, rowMapper);
        } finally {
            printLog(before, sql);
        }

        return list;
    }

    @Override
    public <T> List<T> query(final String sql, RowMapper<T> rowMapper, Object[] args) {
        locateDataSource(sql);

        long before = System.currentTimeMillis();
        List<T> list;
        try {
            list = super.query(sql, rowMapper, args);
        } finally {
            printLog(before, sql);
        }

        return list;
    }

    @Override
    public <T> List<T> query(String sql, Object[] args, RowMapper<T> rowMapper) {
        locateDataSource(sql);

        long before = System.currentTimeMillis();
        List<T> list;
        try {
            list = super.query(sql, args, rowMapper);
        } finally {
            printLog(before, sql);
        }

        return list;
    }

    @Override
    public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
        locateDataSource(sql);
        long before = System.currentTimeMillis();
        List<T> list;
        try {
            list = super.query(sql, rowMapper);
        } finally {
            printLog(before, sql);
        }

        return list;
    }

    @Override
    public void query(String sql, Object args[], int argTypes[], RowCallbackHandler rch) {
        locateDataSource(sql);
        long before = System.currentTimeMillis();
        try {
            super.query(sql, args, argTypes, rch);
        } finally {
            printLog(before, sql);
        }
    }

    @Override
    public void query(String sql, Object[] args, RowCallbackHandler rch) {
        locateDataSource(sql);
        long before = System.currentTimeMillis();
        try {
            super.query(sql, args, rch);
        } finally {
            printLog(before, sql);
        }
    }

    @Override
    public void query(String sql, RowCallbackHandler rch) {
        locateDataSource(sql);
        long before = System.currentTimeMillis();
        try {
            super.query(sql, rch);
        } finally {
            printLog(before, sql);
        }
    }

    @Override
    public <T> T query(String sql, PreparedStatementSetter pss, ResultSetExtractor<T> rse) {
        locateDataSource(sql);
        long before = System.currentTimeMillis();
        T result;
        try {
            result = super.query(sql, pss, rse);
        } finally {
            printLog(before, sql);
        }
        return result;
    }

    @Override
    public <T> T query(String sql, Object[] args, ResultSetExtractor<T> rse) {
        locateDataSource(sql);
        long before = System.currentTimeMillis();
        T result;
        try {
            result = super.query(sql, args, rse);
        } finally {
            printLog(before, sql);
        }
        return result;
    }

    @Override
    public int queryForInt(String sql) {
        // The queryForInt, queryForLong, queryForObject and queryForRowSet overrides route the
        // statement but do not call printLog themselves.
        locateDataSource(sql);
        return super.queryForInt(sql);
    }

    @Override
    public int queryForInt(String sql, Object... args) {
        locateDataSource(sql);
        return super.queryForInt(sql, args);
    }

    @Override
    public int queryForInt(String sql, Object[] args, int[] argTypes) {
        locateDataSource(sql);
        return super.queryForInt(sql, args, argTypes);
    }

    @Override
    public <T> List<T> queryForList(String sql, Object[] args,
                                    int[] argTypes, Class<T> elementType) {
        // The queryForList and queryForMap overloads are all timed, so a subclass's printLog sees
        // them.
        locateDataSource(sql);
        long before = System.currentTimeMillis();
        List<T> list;
        try {
            list = super.queryForList(sql, args, argTypes, elementType);
        } finally {
            printLog(before, sql);
        }
        return list;
    }

    @Override
    public <T> List<T> queryForList(String sql, Object[] args, Class<T> elementType) {
        locateDataSource(sql);
        long before = System.currentTimeMillis();
        List<T> list;
        try {
            list = super.queryForList(sql, args, elementType);
        } finally {
            printLog(before, sql);
        }
        return list;
    }

    @Override
    public <T> List<T> queryForList(String sql, Class<T> elementType) {
        locateDataSource(sql);
        long before = System.currentTimeMillis();
        List<T> list;
        try {
            list = super.queryForList(sql, elementType);
        } finally {
            printLog(before, sql);
        }
        return list;
    }

    @Override
    public List<Map<String, Object>> queryForList(String sql, Object[] args, int[] argTypes) {
        locateDataSource(sql);
        long before = System.currentTimeMillis();
        List<Map<String, Object>> list;
        try {
            list = super.queryForList(sql, args, argTypes);
        } finally {
            printLog(before, sql);
        }
        return list;
    }

    @Override
    public List<Map<String, Object>> queryForList(String sql, Object... args) {
        locateDataSource(sql);
        long before = System.currentTimeMillis();
        List<Map<String, Object>> list;
        try {
            list = super.queryForList(sql, args);
        } finally {
            printLog(before, sql);
        }
        return list;
    }

    @Override
    public List<Map<String, Object>> queryForList(String sql) {
        locateDataSource(sql);
        long before = System.currentTimeMillis();
        List<Map<String, Object>> list;
        try {
            list = super.queryForList(sql);
        } finally {
            printLog(before, sql);
        }
        return list;
    }

    @Override
    public long queryForLong(String sql) {
        locateDataSource(sql);
        return super.queryForLong(sql);
    }

    @Override
    public long queryForLong(String sql, Object... args) {
        locateDataSource(sql);
        return super.queryForLong(sql, args);
    }

    @Override
    public long queryForLong(String sql, Object[] args, int[] argTypes) {
        locateDataSource(sql);
        return super.queryForLong(sql, args, argTypes);
    }

    @Override
    public Map<String, Object> queryForMap(String sql) {
        locateDataSource(sql);
        long before = System.currentTimeMillis();
        Map<String, Object> map;
        try {
            map = super.queryForMap(sql);
        } finally {
            printLog(before, sql);
        }
        return map;
    }

    @Override
    public Map<String, Object> queryForMap(String sql, Object... args) {
        locateDataSource(sql);
        long before = System.currentTimeMillis();
        Map<String, Object> map;
        try {
            map = super.queryForMap(sql, args);
        } finally {
            printLog(before, sql);
        }
        return map;
    }

    @Override
    public Map<String, Object> queryForMap(String sql, Object[] args, int[] argTypes) {
        locateDataSource(sql);
        long before = System.currentTimeMillis();
        Map<String, Object> map;
        try {
            map = super.queryForMap(sql, args, argTypes);
        } finally {
            printLog(before, sql);
        }
        return map;
    }

    @Override
    public <T> T queryForObject(String sql, Class<T> requiredType) {
        locateDataSource(sql);
        return super.queryForObject(sql, requiredType);
    }

    @Override
    public <T> T queryForObject(String sql, Object[] args, Class<T> requiredType) {
        locateDataSource(sql);
        return super.queryForObject(sql, args, requiredType);
    }

    @Override
    public <T> T queryForObject(String sql, Object[] args,
                                int[] argTypes, Class<T> requiredType) {
        locateDataSource(sql);
        return super.queryForObject(sql, args, argTypes, requiredType);
    }

    @Override
    public <T> T queryForObject(String sql, Object[] args,
                                int[] argTypes, RowMapper<T> rowMapper) {
        locateDataSource(sql);
        return super.queryForObject(sql, args, argTypes, rowMapper);
    }

    @Override
    public <T> T queryForObject(String sql, Object[] args, RowMapper<T> rowMapper) {
        locateDataSource(sql);
        return super.queryForObject(sql, args, rowMapper);
    }

    @Override
    public <T> T queryForObject(String sql, RowMapper<T> rowMapper) {
        locateDataSource(sql);
        return super.queryForObject(sql, rowMapper);
    }

    @Override
    public SqlRowSet queryForRowSet(String sql) {
        // The rowset is built by the superclass from the routed source.
        locateDataSource(sql);
        return super.queryForRowSet(sql);
    }

    @Override
    public SqlRowSet queryForRowSet(String sql, Object... args) {
        locateDataSource(sql);
        return super.queryForRowSet(sql, args);
    }

    @Override
    public SqlRowSet queryForRowSet(String sql, Object[] args, int[] argTypes) {
        locateDataSource(sql);
        return super.queryForRowSet(sql, args, argTypes);
    }

    @Override
    public int update(String sql, PreparedStatementSetter pss) {
        // The update overloads that take SQL text route on that text and are not timed.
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
    public int update(PreparedStatementCreator psc) throws DataAccessException {
        // A PreparedStatementCreator hides its SQL, so the fixed text "update" is handed to the
        // parser to classify the call instead of the real statement.
        locateDataSource("update");
        return super.update(psc);
    }

    @Override
    public int update(PreparedStatementCreator psc, KeyHolder generatedKeyHolder) throws DataAccessException {
        locateDataSource("update");
        return super.update(psc, generatedKeyHolder);
    }

    /**
     * Adds a KeyHolder variant that JdbcTemplate lacks for a SQL string with a setter, by wrapping
     * both in a creator.
     */
    public int update(final String sql, final PreparedStatementSetter pss, KeyHolder generatedKeyHolder) {
        // Routing uses the real SQL here, unlike the two creator-only overloads above, which see
        // only the fixed text "update".
        locateDataSource(sql);
        PreparedStatementCreator psc = new PreparedStatementCreator() {

            @Override
            public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
                // RETURN_GENERATED_KEYS is requested so the driver exposes the keys that the
                // superclass copies into generatedKeyHolder.
                PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                // The setter binds the parameters on the statement just prepared, before it is
                // returned for execution.
                pss.setValues(ps);
                return ps;
            }
        };
        // Calls the superclass directly, which skips this class's creator-based override and so
        // does not route a second time with the fixed "update" text.
        return super.update(psc, generatedKeyHolder);
    }

    @Override
    public void setFetchSize(int fetchSize) {
        // Delegates unchanged, so the method is also reachable through JdbcTemplateProxy.
        super.setFetchSize(fetchSize);
    }

    // Logs nothing by default; subclasses may override.
    protected void printLog(long before, String sql) {
    }

}
