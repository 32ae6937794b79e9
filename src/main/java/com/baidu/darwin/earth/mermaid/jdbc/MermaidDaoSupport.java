/*
 * Base for DAOs that pick a database per user through a Router: each getJdbcTemplate call asks the
 * router for the user's VirtualDataSource and wraps it in a new JdbcTemplateAdapter. The router's
 * table rule also maps logical table names and user ids to physical tables and groups of virtual
 * user ids. checkDaoConfig requires a router to be set before use.
 */
package com.baidu.darwin.earth.mermaid.jdbc;

import com.baidu.darwin.earth.mermaid.config.VirtualDataSource;
import com.baidu.darwin.earth.mermaid.router.Router;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.springframework.dao.support.DaoSupport;

public abstract class MermaidDaoSupport extends DaoSupport {

    private Router router;

    public void setRouter(Router router) {
        this.router = router;
    }

    public Router getRouter() {
        return router;
    }

    protected JdbcTemplateProxy getJdbcTemplate(long userid) {
        return getJdbcTemplate(userid, false);
    }

    /**
     * A new adapter is built on every call, so the data source it installs is never shared with
     * another call; callers should not cache a result across user ids.
     */
    protected JdbcTemplateProxy getJdbcTemplate(long userid, boolean readMaster) {
        VirtualDataSource virtualDataSource = router.getTargetDataSource(userid);
        return new JdbcTemplateAdapter(userid, readMaster, virtualDataSource);
    }

    @Deprecated
    protected JdbcTemplateProxy getJdbcTemplate() {
        return null;
    }

    @Override
    protected void checkDaoConfig() throws IllegalArgumentException {
        if (router == null) {
            router = getRouter();
        }
        if (router == null) {
            throw new IllegalArgumentException("dataSources is required");
        }
    }

    public String getTableName(String tablename, long userid) {
        // Delegates to the router's table rule.
        return router.getTableRule().getTableName(tablename, userid);
    }

    public Collection<Long> getVirtualUserids(String tableName) {
        return router.getTableRule().getVirtualUserids(tableName);
    }

    public Map<Long, Set<Long>> cutVirtualUids(String tableName, Set<Long> userids) {
        return router.getTableRule().cutVirtualUids(tableName, userids);
    }
}
