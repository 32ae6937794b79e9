package com.baidu.darwin.earth.mermaid.jdbc;

/**
 * An application's operation-log DAO.
 */
public class OptlogDao extends OptlogMermaidDaoSupport {
}
