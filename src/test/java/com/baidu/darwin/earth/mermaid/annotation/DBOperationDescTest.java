/*
 * Reads DBOperationDesc back by reflection from a method of the test itself, showing it is kept at
 * run time, and checks that TableHelper.getTableName returns FC_Word.wordinfo unchanged for user
 * id 5.
 */
package com.baidu.darwin.earth.mermaid.annotation;

import static org.junit.Assert.assertEquals;

import com.baidu.darwin.earth.mermaid.rule.TableHelper;

import org.junit.Test;

public class DBOperationDescTest {

    @DBOperationDesc(sqlType = "WRITE")
    public void save(long userid) {
    }

    @Test
    public void theAnnotationIsKeptAtRunTimeAndTableHelperKeepsTheName() throws Exception {
        DBOperationDesc desc = getClass().getMethod("save", long.class).getAnnotation(DBOperationDesc.class);
        // userid is not set on save, so this is the annotation's default.
        assertEquals("{0}", desc.userid());
        assertEquals("WRITE", desc.sqlType());
        assertEquals("FC_Word.wordinfo", TableHelper.getTableName("FC_Word.wordinfo", 5L));
    }
}
