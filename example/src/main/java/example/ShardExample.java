package example;

import com.baidu.darwin.earth.mermaid.jdbc.JdbcTemplateProxy;
import com.baidu.darwin.earth.mermaid.jdbc.MermaidDaoSupport;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Wires the library as an application does (example.xml): for a few user ids it writes a row, reads it
 * back and prints the shard and the pool that served each statement.
 */
public class ShardExample {

    public static void main(String[] args) {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("example.xml");
        UserDao dao = ctx.getBean(UserDao.class);
        for (long userid = 1; userid <= 4; userid++) {
            System.out.println("userid " + userid + " -> " + dao.getRouter().getTargetDataSource(userid).getVdbid());
            System.out.println("  write   " + dao.save(userid, "user" + userid));
            System.out.println("  read    " + dao.find(userid));
            System.out.println("  select  " + dao.whichDatabase(userid));
        }
        ctx.close();
    }

    public static class UserDao extends MermaidDaoSupport {

        /** An INSERT or REPLACE goes to the shard's master. */
        public String save(long userid, String name) {
            JdbcTemplateProxy jdbc = getJdbcTemplate(userid);
            jdbc.update("replace into users(id, name) values(?, ?)", userid, name);
            return "id=" + userid + " name=" + name + "  on " + pool(jdbc);
        }

        /** Reads the row back from the master (readMaster): here the read pools are no replicas of it. */
        public String find(long userid) {
            JdbcTemplateProxy jdbc = getJdbcTemplate(userid, true);
            String name = jdbc.queryForObject("select name from users where id = ?", new Object[] { userid }, String.class);
            return "id=" + userid + " name=" + name + "  on " + pool(jdbc);
        }

        /** Any other SELECT goes to one of the shard's read pools, round robin. */
        public String whichDatabase(long userid) {
            JdbcTemplateProxy jdbc = getJdbcTemplate(userid);
            return "database()=" + jdbc.queryForObject("select database()", String.class) + "  on " + pool(jdbc);
        }

        /** The pool that the adapter located for its last statement. */
        private static String pool(JdbcTemplateProxy jdbc) {
            return ((ComboPooledDataSource) ((JdbcTemplate) jdbc).getDataSource()).getJdbcUrl();
        }
    }
}
