/*
 * Runs once per timer tick and checks every main read pool and every period pool by counting the
 * rows of a marker table on that pool. One or more rows sets that position's flag to false, and
 * zero rows sets it to true. The flags go into maps handed over by reference, so the data source
 * that chooses pools sees the updates. Each map is keyed by position in its list. A failed check
 * is logged and leaves the flag as it was.
 */
package com.baidu.darwin.earth.mermaid.config;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimerTask;

import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * @Description: 定时检测各从库是否可用
 */

public class DSAvailableTimerTask extends TimerTask {

    /**
     * The marker table counted on every pool.
     */
    private String tableName;
    private List<DataSource> readDS;
    private Map<Integer, Boolean> readDSAvailable;
    private SortedMap<String, List<DataSource>> timeTailDS;
    private Map<String, Map<Integer, Boolean>> timeTailsAvailable;

    private static Logger log = Logger.getLogger(DSAvailableTimerTask.class);

    /**
     * Stores the given references, not copies, so later changes to these lists or maps are visible
     * to the next run.
     */
    public DSAvailableTimerTask(String tableName, List<DataSource> readDS, Map<Integer, Boolean> readDSAvailable,
            SortedMap<String, List<DataSource>> timeTailDS, Map<String, Map<Integer, Boolean>> timeTailsAvailable) {
        this.tableName = tableName;
        this.readDS = readDS;
        this.readDSAvailable = readDSAvailable;
        this.timeTailDS = timeTailDS;
        this.timeTailsAvailable = timeTailsAvailable;
    }

    @Override
    public void run() {

        // main detector
        for (int i = 0; i < readDS.size(); i++) {
            DataSource ds = readDS.get(i);
            updateStatus(i, ds, readDSAvailable, true, "");
        }

        // time tail detector
        for (Map.Entry<String, List<DataSource>> entry : timeTailDS.entrySet()) {
            String key = entry.getKey();
            List<DataSource> eachOne = entry.getValue();
            for (int i = 0; i < eachOne.size(); i++) {
                DataSource ds = eachOne.get(i);
                Map<Integer, Boolean> availTable = timeTailsAvailable.get(key);
                // If a period has no flag map, the put inside updateStatus throws; that is caught
                // and logged as a failed check.
                updateStatus(i, ds, availTable, false, key);
            }
        }
    }

    /**
     * The flag is written before the log line, so an error from the log line's cast to
     * ComboPooledDataSource still leaves the new flag in place. A pool that cannot be reached
     * keeps its last flag, which starts out as true.
     */
    private void updateStatus(int i, DataSource ds, Map<Integer, Boolean> readDSAvailable, boolean isMain, String info) {
        try {
            JdbcTemplate jdbc = new JdbcTemplate(ds);
            int c = jdbc.queryForInt("SELECT COUNT(*) FROM " + tableName + "");
            if (c > 0) {
                readDSAvailable.put(i, false);
            } else {
                readDSAvailable.put(i, true);
            }
            if (isMain) {
                log.debug("[Available Check Main ReadDs" + i + "][ds=" + ((ComboPooledDataSource) ds).getJdbcUrl() + "][available="
                        + (c <= 0) + "]");
            } else {
                log.debug("[Available Check Extra ReadDs" + i + "][ds=" + ((ComboPooledDataSource) ds).getJdbcUrl() + "][available="
                        + (c <= 0) + "][period=" + info + "]");
            }
        } catch (Exception e) {
            log.error("[DS Available Detector ERROR][Current " + (isMain ? "Main" : ("Extra(period=" + info + ")")) + " Slave DB][DS=" + ds
                    + "][index=" + i + "]" + e, e);
        }
    }

    /**
     * Prints the HTML-unescaped form of the literal.
     */
    public static void main(String[] args) {
        System.out.println(StringEscapeUtils.unescapeHtml("&amp;amp;"));
    }

}
