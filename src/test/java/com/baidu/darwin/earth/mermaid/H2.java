package com.baidu.darwin.earth.mermaid;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2.tools.Server;

/**
 * Starts H2's TCP server on the port held by a system property, which the test contexts read as a
 * placeholder; the first start picks a free port. Each start has a new base folder under target/, so that
 * a database named by path lives on one server (in-memory ones are shared by the servers of the JVM).
 * Also makes the operation-log databases.
 */
public class H2 {

    /** Each connection runs the shipped FC_Log schema and works in it. */
    public static final String FC_LOG = ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:fc_log.sql'\\;SET SCHEMA FC_LOG";

    public static Server start(String property) throws Exception {
        if (System.getProperty(property) == null) {
            ServerSocket socket = new ServerSocket(0);
            System.setProperty(property, String.valueOf(socket.getLocalPort()));
            socket.close();
        }
        String dir = Files.createTempDirectory(Paths.get("target"), "h2").toString();
        return Server.createTcpServer("-tcpPort", System.getProperty(property), "-ifNotExists", "-baseDir", dir).start();
    }

    public static String url(String server, String db) {
        return "jdbc:h2:tcp://localhost:" + System.getProperty(server) + "/./" + db + FC_LOG;
    }

    public static void exec(String url, String sql, Object... args) throws SQLException {
        Connection conn = DriverManager.getConnection(url, "sa", "");
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.execute();
        } finally {
            conn.close();
        }
    }

    /**
     * Made once: read pools ol_r1 and ol_r2 on server tcpMain (optlog tables say 'main'; ol_r1's
     * timecut has two rows for 201801-201806 on server tcpPeriod, ol_r2's one row), the period
     * database on tcpPeriod (says 'period'), and the master ol_m in memory.
     */
    public static synchronized void optlogDatabases() throws Exception {
        if (System.getProperty("tcpPeriod") != null) {
            return;
        }
        start("tcpMain");
        start("tcpPeriod");
        Integer port = Integer.valueOf(System.getProperty("tcpPeriod"));
        String tables = "create table optlog201803(v varchar(9)) as select 'main';"
                + "create table optlog201901(v varchar(9)) as select 'main'";
        String row = "insert into timecut values('201801', '201806', 'localhost', ?)";
        exec(url("tcpMain", "ol_r1"), tables);
        exec(url("tcpMain", "ol_r1"), row, port);
        exec(url("tcpMain", "ol_r1"), row, port);
        exec(url("tcpMain", "ol_r2"), tables);
        exec(url("tcpMain", "ol_r2"), row.replace("2018", "2017"), port);
        exec(url("tcpPeriod", "ol_r1"), "create table optlog201803(v varchar(9)) as select 'period'");
        exec("jdbc:h2:mem:ol_m" + FC_LOG, "create table optlog201803(v varchar(9))");
    }
}
