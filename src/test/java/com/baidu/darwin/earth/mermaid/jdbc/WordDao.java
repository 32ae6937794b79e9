package com.baidu.darwin.earth.mermaid.jdbc;

/**
 * An application's DAO over table T(ID) of each shard.
 */
public class WordDao extends MermaidDaoSupport {

    public int insert(long userid) {
        return getJdbcTemplate(userid).update("insert into T(ID) values(?)", userid);
    }

    public long count(long userid) {
        return getJdbcTemplate(userid, true).queryForLong("select count(*) from T where ID = ?", userid);
    }
}
