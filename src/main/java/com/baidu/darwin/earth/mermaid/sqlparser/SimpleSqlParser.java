/*
 * Sorts SQL statements by their first keyword, with no real parsing.
 */
package com.baidu.darwin.earth.mermaid.sqlparser;

import org.apache.log4j.Logger;

public class SimpleSqlParser implements SqlParser {
    private static Logger log = Logger.getLogger(SimpleSqlParser.class);

    /**
     * 获取SQL Type，暂时不做语法分析，只判断SQL模版 ，根据sql语句的首个单词
     * 
     * @param sql
     * @return
     */
    public SqlType getSqlType(String sql) {
        // Null is rejected, not sorted as OTHER.
        if (sql == null) {
            throw new IllegalArgumentException("cannot parse sql type:sql is null ");
        }

        // The text is lowercased and trimmed first, so "  Select 1" is SELECT, while a statement
        // that begins with a SQL comment or a parenthesis ends as OTHER.
        String s = sql.toLowerCase().trim();

        if (s.startsWith("select")) {
            return SqlType.SELECT;
        }
        if (s.startsWith("update")) {
            return SqlType.UPDATE;
        }
        if (s.startsWith("insert")) {
            return SqlType.INSERT;
        }
        if (s.startsWith("delete")) {
            return SqlType.DELETE;
        }
        if (s.startsWith("replace")) {
            return SqlType.REPLACE;
        }
        // Only statements that match no keyword are logged, with their original text.
        log.info("[other sql]" + sql);
        return SqlType.OTHER;
    }

}
