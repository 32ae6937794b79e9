/*
 * Hands out read data sources from two sets: the main read pools it inherits, and per-period slave
 * pools built from the rows of a time-cut table reached through the first read pool. setReadPools
 * drives setup in a fixed order: it stores the list, builds the period pools and their
 * availability maps, and then starts a daemon timer whose task flags each pool as available or
 * not. Choosing a pool happens in two steps. generateIdx picks an index at random or round robin,
 * and checkIdx then moves away from an index flagged unavailable. The counter `current` is shared
 * by the main pools and all periods. flush rebuilds the period pools and closes the old ones.
 */
package com.baidu.darwin.earth.mermaid.config;

import com.baidu.darwin.earth.mermaid.datasource.MermaidDataSource;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public class DBConfigTimecutVDataSource extends VirtualDataSource {

    private static Logger log = Logger.getLogger(DBConfigTimecutVDataSource.class);

    private static final long serialVersionUID = 3784493099635950005L;

    /**
     * Read only when the timer is scheduled, so a change after setReadPools does not alter the
     * running check period.
     */
    private int detectInterval = 60000; // 检测周期，毫秒为单位
    // detect table
    private String detectTableName = "FC_Log.underopmark";
    /**
     * Each row holds beginmonth, endmonth, host and port; it has no setter, so the name is fixed.
     */
    private String timeCutTableName = "FC_Log.timecut";
    private Timer timer;
    /**
     * Maps a position in availReadPools to its latest availability flag; the timer task writes it
     * and checkIdx reads it.
     */
    private Map<Integer, Boolean> readDSAvailable;
    /**
     * Keyed by "beginmonth,endmonth"; the TreeMap keeps the keys in string order.
     */
    private SortedMap<String, List<DataSource>> timeTailDS;
    /**
     * Holds the same keys as timeTailDS, each mapping a list position to an availability flag.
     */
    private Map<String, Map<Integer, Boolean>> timeTailsAvailable;

    public String getDetectTableName() {
        return detectTableName;
    }

    public void setDetectTableName(String detectTableName) {
        this.detectTableName = detectTableName;
    }

    public int getDetectInterval() {
        return detectInterval;
    }

    public void setDetectInterval(int detectInterval) {
        this.detectInterval = detectInterval;
    }

    private static Pattern pattern = Pattern.compile("//([^:]*):(\\d+)");

    /**
     * The detectorStart guard makes sure only one timer runs, even if setReadPools is called again;
     * flush cancels it and starts another over the new period pools.
     */
    private void initDetector() {
        if (detectorStart) {
            return;
        }
        // The timer runs as a daemon, so it does not keep the JVM alive.
        timer = new Timer(true);
        readDSAvailable = new ConcurrentHashMap<Integer, Boolean>();
        List<DataSource> readDS = availReadPools;
        // Every index starts out available, so selection works before the first check has
        // finished.
        for (int i = 0; i < readDS.size(); i++) {
            readDSAvailable.put(i, true);
        }
        // init available
        TimerTask task = new DSAvailableTimerTask(detectTableName, readDS, readDSAvailable, timeTailDS, timeTailsAvailable);
        // A delay of 0 runs the first check at once on the timer thread, then once every
        // detectInterval milliseconds.
        timer.schedule(task, 0, detectInterval);
        detectorStart = true;
    }

    private boolean detectorStart = false;

    /**
     * Uses the first read pool as a template for every period pool. A MermaidDataSource wrapper is
     * unwrapped first, and anything other than a ComboPooledDataSource fails the cast.
     * setReadPools has already made sure the list is not empty.
     */
    private void initTimeTail() {
        DataSource mds = availReadPools.iterator().next();
        if (mds instanceof MermaidDataSource) {
            mds = ((MermaidDataSource) mds).getDataSourceImpl();
        }
        ComboPooledDataSource sampleDs = (ComboPooledDataSource) mds;
        timeTailDS = initTimetailDss(sampleDs);
        // init available
        timeTailsAvailable = initTimeTailsAvailable();
    }

    /**
     * Builds one ConcurrentHashMap per period that marks each position in that period's list as
     * true; the outer map is a plain HashMap.
     */
    private Map<String, Map<Integer, Boolean>> initTimeTailsAvailable() {
        Map<String, Map<Integer, Boolean>> ret = new HashMap<String, Map<Integer, Boolean>>();
        for (String key : timeTailDS.keySet()) {
            int n = timeTailDS.get(key).size();
            ret.put(key, new ConcurrentHashMap<Integer, Boolean>());
            for (int i = 0; i < n; i++) {
                ret.get(key).put(i, true);
            }
        }
        return ret;
    }

    /**
     * Reads every time-cut row through the template pool and groups the rows by period. Each row
     * becomes a new c3p0 pool that copies the template's driver, user, password and pool sizing.
     * Only the template URL's host and port are swapped: a host "h2" and port 3307 turn
     * "//db-test.example:58580" into "//h2:3307". With no rows the map is empty and is returned
     * without any check.
     */
    private SortedMap<String, List<DataSource>> initTimetailDss(final ComboPooledDataSource sampleDs) {
        final SortedMap<String, List<DataSource>> timeTailDS = new TreeMap<String, List<DataSource>>();
        JdbcTemplate jdbc = new JdbcTemplate(sampleDs);
        jdbc.query("SELECT beginmonth,endmonth,host,port FROM " + timeCutTableName, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String quartStr = rs.getString("beginmonth") + "," + rs.getString("endmonth");
                // The key is created before the row is checked, so a period whose rows all fail
                // the checks keeps an empty list and later trips the two-pool check.
                if (!timeTailDS.containsKey(quartStr)) {
                    timeTailDS.put(quartStr, new ArrayList<DataSource>());
                }
                String ip = rs.getString("host");
                int port = rs.getInt("port");
                try {
                    ComboPooledDataSource ds = new ComboPooledDataSource();
                    String sampleJdbcUrl = sampleDs.getJdbcUrl();
                    Matcher m = pattern.matcher(sampleJdbcUrl);
                    if (m.find()) {
                        String sampleHost = m.group(1);
                        String samplePort = m.group(2);
                        // The parsed dates are thrown away. The calls only check the yyyyMM
                        // format, and on a ParseException the row is logged and skipped.
                        DateFormat df = new SimpleDateFormat("yyyyMM");
                        df.parse(rs.getString("beginmonth"));
                        df.parse(rs.getString("endmonth"));
                        ds.setDriverClass(sampleDs.getDriverClass());
                        // String.replace swaps every occurrence of the template host text and of
                        // ":"+port in the URL, not only the first one.
                        ds.setJdbcUrl(sampleJdbcUrl.replace(sampleHost, ip).replace(":" + samplePort, ":" + port));
                        ds.setUser(sampleDs.getUser());
                        ds.setPassword(sampleDs.getPassword());
                        ds.setMaxPoolSize(sampleDs.getMaxPoolSize());
                        ds.setMinPoolSize(sampleDs.getMinPoolSize());
                        ds.setInitialPoolSize(sampleDs.getInitialPoolSize());
                        ds.setIdleConnectionTestPeriod(sampleDs.getIdleConnectionTestPeriod());
                        ds.setMaxIdleTime(sampleDs.getMaxIdleTime());
                        // use sample datasource to initialize the datasource
                        timeTailDS.get(quartStr).add(ds);
                    } else {
                        // This exception is not caught in processRow, so it leaves the callback
                        // and ends the whole query.
                        throw new IllegalArgumentException("本vdb从库中有非法的jdbcURL！");
                    }
                } catch (ParseException e) { // Incorrect Format
                    log.error("请dba同学注意，配置库" + timeCutTableName + "中字段beginmonth或者endmonth的格式不对，必须为yyyyMM" + e, e);
                } catch (PropertyVetoException e) {
                    log.error("初始化失败" + e, e);
                }
            }
        });

        // 每个时间段至少需要两个从库
        for (Map.Entry<String, List<DataSource>> entry : timeTailDS.entrySet()) {
            String quartStr = entry.getKey();
            int size = entry.getValue().size();
            // Uses Error rather than an exception so that the failure passes ordinary
            // catch(Exception) blocks and stops startup; a period with one working row and one
            // bad-format row ends here.
            if (size < 2) {
                throw new Error("5959从库的db配置，时间段=" + quartStr + " 的从库少于2个，请配置两个以上（ip可以重复），否则无法启动本服务！！！");
            }
        }
        return timeTailDS;
    }

    /**
     * generate a map key is the starat and end time，value is datasource for each range time value is a list for it can
     * have more then one slave for these times
     * 
     * @return
     */
    public SortedMap<String, DataSource> getSlaveDataSourcesByEach() throws Exception {
        SortedMap<String, DataSource> map = new TreeMap<String, DataSource>();
        if (timeTailDS == null || timeTailDS.size() == 0) {
            return map;
        }
        // don't have the time tail query
        if (timeTailDS.values().iterator().next().size() == 0) {
            return map;
        }

        for (String quartStr : timeTailDS.keySet()) {
            List<DataSource> v = timeTailDS.get(quartStr);
            int N = v.size();
            int idx = generateIdx(N, 0);
            // If the period has no availability map, the call throws a NullPointerException.
            idx = checkIdx(N, idx, timeTailsAvailable.get(quartStr));
            map.put(quartStr, v.get(idx));
        }
        return map;
    }

    @Override
    public DataSource getSlaveDataSource() {
        if (availReadPools == null || availReadPools.size() == 0) {
            log.error("read datasource is null");
            throw new IllegalArgumentException("read datasource is null");
        }

        int N = availReadPools.size();
        int idx = generateIdx(N, 0);
        idx = checkIdx(N, idx, readDSAvailable);
        return availReadPools.get(idx);
    }

    /**
     * loadbalance 1 gives a random index in [0,N); 2 gives current % N and then moves the counter
     * (current 5, N 3 gives 2 and leaves current at 6); any other value leaves idx at 0.
     */
    private int generateIdx(int N, int idx) {
        if (loadbalance == 1) {
            idx = randomprovider.nextInt(N);
            log.debug("use random read datasource.");
        } else if (loadbalance == 2) {
            idx = current % N;
            current++;
            log.debug("user polling read datasource.");
        }
        return idx;
    }

    /**
     * An index with no entry counts as available. In random mode, adding 1..N-1 modulo N always
     * lands on a different index: with N 3, idx 1 and nextInt(2)=1, the result is (1+1+1)%3 = 0.
     * The new index is not checked again in either mode.
     */
    private int checkIdx(int N, int idx, Map<Integer, Boolean> availableMap) {
        if (availableMap.get(idx) != null) {
            boolean available = availableMap.get(idx);
            if (!available) { // available check GO!
                if (loadbalance == 1) {
                    if (N > 1) {
                        idx = (idx + randomprovider.nextInt(N - 1) + 1) % N;
                    } else {
                        throw new IllegalArgumentException("[single ip error]"
                                + "任何一组读库必须至少有2个ip的配置，请dba注意从库ip配置表的配置！！！");
                    }
                } else { // go to next
                    // Round robin just takes the counter's next slot, which may be the same index
                    // when N is 1.
                    idx = current % N;
                    current++;
                }
            }
        }
        return idx;
    }

    @Override
    public void setReadPools(List<DataSource> readPools) {
        if (readPools.size() < 2) {
            throw new Error("5959当前组上从库的spring xml配置，从库个数少于2个，请配置两个以上（ip可以重复），否则无法启动本服务！！！");
        }
        // The list must be stored first because initTimeTail reads availReadPools. initTimeTail
        // must run before initDetector because the timer task captures the timeTailDS and
        // timeTailsAvailable references that exist at that moment.
        super.setReadPools(readPools);
        initTimeTail();
        initDetector();
    }

    /**
     * Prints the host group captured from a sample URL.
     */
    public static void main(String[] args) {
        Matcher m = pattern.matcher("jdbc:mysql://db-test.example:58580?characterEncoding=gbk");
        m.find();
        System.out.println(m.group(1));
    }

    /**
     * The new period pools are in place, and a new timer checks them, before the old ones are closed.
     * Each old pool is closed through a reflective no-argument close call, and an error on one pool
     * is logged and the loop goes on to the next.
     */
    public void flush() {
        log.info("begin to flush 59");
        Map<String, List<DataSource>> tmp = this.timeTailDS;
        initTimeTail();
        timer.cancel();
        detectorStart = false;
        initDetector();
        // release resource
        for (Map.Entry<String, List<DataSource>> entry : tmp.entrySet()) {
            for (DataSource ds : entry.getValue()) {
                try {
                    // use reflection to call close
                    Method destroyMethod = ds.getClass().getMethod("close");
                    destroyMethod.invoke(ds);
                } catch (Exception e) {
                    log.error("while flush 59", e);
                }
            }

        }

    }

}
