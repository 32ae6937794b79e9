/*
 * Sorts a SQL statement into a SqlType.
 */
package com.baidu.darwin.earth.mermaid.sqlparser;

public interface SqlParser {
    public SqlType getSqlType(String sql);
}
