/*
 * The statement kinds a parser reports; OTHER covers any unmatched statement.
 */
package com.baidu.darwin.earth.mermaid.sqlparser;

public enum SqlType {
    SELECT, INSERT, UPDATE, DELETE, REPLACE, 
    OTHER
}
