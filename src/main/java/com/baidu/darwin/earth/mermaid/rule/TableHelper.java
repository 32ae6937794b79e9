package com.baidu.darwin.earth.mermaid.rule;

/**
 * 
 * 表名计算工具类
 * 
 */
public class TableHelper {

    /**
     * 原样返回表名
     * 
     * @param table
     * @param userid
     * @return
     */
    public static String getTableName(String table, long userid) {
        return table;
    }
}
