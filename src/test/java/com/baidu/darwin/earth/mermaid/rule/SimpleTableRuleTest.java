/*
 * Tests SimpleTableRule on the shipped rules.xml through a WordDao, and on small rules files read
 * by a private class loader. It covers table and database numbers, virtual user ids, cutting user
 * ids into packs, and failure on a bad number.
 */
package com.baidu.darwin.earth.mermaid.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.darwin.earth.mermaid.jdbc.WordDao;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SimpleTableRuleTest {

    @Test
    public void rulesFromTheShippedRulesXmlThroughTheDao() {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("routing.xml");
        WordDao dao = ctx.getBean(WordDao.class);
        // FC_Word: 8 databases, wordinfo: 4 tables numbered by bits 2..3 of the user id
        assertEquals("FC_Word.wordinfo2", dao.getTableName("FC_Word.wordinfo", 0x108L));
        assertEquals("FC_Word.unsplit", dao.getTableName("FC_Word.unsplit", 0x108L));
        TableRule rule = dao.getRouter().getTableRule();
        // With one database the table number is the user id modulo the table count: 13 mod 5 is 3,
        // and 0x100000003 mod 5 is 4, since 2^32 mod 5 is 1.
        assertEquals(3, rule.calculateTableNo(1, 5, 13));
        assertEquals(4, rule.calculateTableNo(1, 5, 0x100000003L));
        // With 8 databases and 4 tables, 0x108 gives 2, matching the name above; one table for 8
        // databases is refused.
        assertEquals(2, rule.calculateTableNo(8, 4, 0x108L));
        try {
            rule.calculateTableNo(8, 1, 13);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // database code: bit 8 of the user id, then its two lowest bits
        assertEquals("101", rule.calculateDatabaseNo(0x1F1L));
        assertEquals("010", rule.calculateDatabaseNo(0x0F2L));

        Collection<Long> vuids = dao.getVirtualUserids("FC_Word.wordinfo");
        // 8 databases times 4 tables gives 32; 259 is 0x103 and 271 is 0x10F. The unsplit table
        // has one virtual id per database.
        assertEquals(32, vuids.size());
        assertTrue(vuids.containsAll(Arrays.asList(0L, 12L, 259L, 271L)));
        assertEquals(8, dao.getVirtualUserids("FC_Word.unsplit").size());

        Set<Long> userids = new LinkedHashSet<Long>(Arrays.asList(0x10FL, 0x30FL, 0x1L));
        // 0x30F differs from 0x10F only above bit 8, so both fall in the pack of 271; 0x1 is its
        // own virtual id.
        Map<Long, Set<Long>> packs = dao.cutVirtualUids("FC_Word.wordinfo", userids);
        assertEquals(new LinkedHashSet<Long>(Arrays.asList(0x10FL, 0x30FL)), packs.get(271L));
        assertEquals(new LinkedHashSet<Long>(Arrays.asList(0x1L)), packs.get(1L));
        assertEquals(2, packs.size());
        ctx.close();
    }

    @Test
    public void aTableSplitInOneDatabaseIsCutAndListedByTheUseridModulo() throws Exception {
        TableRule rule = rule("<rules><schemaRule name=\"FC_One\" num=\"1\"><tableRule name=\"log\" num=\"3\"/></schemaRule>"
                + "<dbCollection><db id=\"000\"/><db id=\"001\"/></dbCollection></rules>");
        Map<Long, Set<Long>> packs = rule.cutVirtualUids("FC_One.log", new LinkedHashSet<Long>(Arrays.asList(1L, 2L, 4L, 7L)));
        // One database, three tables: 1, 4 and 7 leave 1 modulo 3, and 2 leaves 2. No pack is made
        // for remainder 0, which none of them has.
        assertEquals(new LinkedHashSet<Long>(Arrays.asList(1L, 4L, 7L)), packs.get(1L));
        assertEquals(new LinkedHashSet<Long>(Arrays.asList(2L)), packs.get(2L));
        assertEquals(2, packs.size());
        assertEquals(Arrays.asList(0L, 1L, 2L), rule.getVirtualUserids("FC_One.log"));
        assertEquals("FC_One.log2", rule.getTableName("FC_One.log", 2L));
    }

    @Test
    public void aBadNumberInRulesXmlStopsInit() throws Exception {
        try {
            // init fails on num eight, and reflection wraps that failure in
            // InvocationTargetException.
            rule("<rules><schemaRule name=\"FC_Word\" num=\"eight\"/></rules>");
            fail();
        } catch (InvocationTargetException expected) {
        }
    }

    /** An initialised SimpleTableRule of a class loader of its own, which reads the given rules.xml. */
    private static TableRule rule(String rules) throws Exception {
        // A fresh folder under target holds the rules.xml this rule will read.
        File dir = Files.createTempDirectory(Paths.get("target"), "rules").toFile();
        Files.write(new File(dir, "rules.xml").toPath(), rules.getBytes("UTF-8"));
        URL classes = SimpleTableRule.class.getProtectionDomain().getCodeSource().getLocation();
        // SimpleTableRule is loaded by this loader itself rather than its parent, and resources
        // are looked up only in its own URLs, so that copy reads the temporary rules.xml instead
        // of the shipped one. TableRule still comes from the parent, which lets the result be
        // cast.
        ClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL(), classes }) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals(SimpleTableRule.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
            }

            @Override
            public URL getResource(String name) {
                return findResource(name);
            }
        };
        Object rule = loader.loadClass(SimpleTableRule.class.getName()).newInstance();
        rule.getClass().getMethod("init").invoke(rule);
        return (TableRule) rule;
    }
}
