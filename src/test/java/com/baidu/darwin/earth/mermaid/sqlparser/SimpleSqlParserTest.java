/*
 * Checks that SimpleSqlParser takes the SqlType from a statement's first word, whatever its case
 * and any leading whitespace, falls back to OTHER, and throws IllegalArgumentException for null.
 */
package com.baidu.darwin.earth.mermaid.sqlparser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SimpleSqlParserTest {

    @Test
    public void theTypeComesFromTheFirstWord() {
        SimpleSqlParser parser = new SimpleSqlParser();
        assertEquals(SqlType.SELECT, parser.getSqlType("  \n SeLeCt 1"));
        assertEquals(SqlType.UPDATE, parser.getSqlType("UPDATE t set a = 1"));
        assertEquals(SqlType.INSERT, parser.getSqlType("insert into t values(1)"));
        assertEquals(SqlType.DELETE, parser.getSqlType("Delete from t"));
        assertEquals(SqlType.REPLACE, parser.getSqlType("replace into t values(1)"));
        // A JDBC escape call starts with a brace, so no keyword matches and the result is OTHER.
        assertEquals(SqlType.OTHER, parser.getSqlType("{call p()}"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullIsRefused() {
        new SimpleSqlParser().getSqlType(null);
    }
}
