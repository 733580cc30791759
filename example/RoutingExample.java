/*
 * Seeds the router database with one environment, one server and two shard databases. It then
 * wires a loader, a depository, the exact match function and a user strategy into a
 * RoutingDataSource, and prints where each user's connection lands. Each bean gets its setters
 * before afterPropertiesSet, and the loader is ready before the depository and the function are
 * given it. Expected output: 7 goes to ds_shard2 by its pin, 8 and 10 go to ds_shard1 (8 % 2 + 1 =
 * 1), and 9 goes to ds_shard2 (9 % 2 + 1 = 2).
 */
import com.meizu.datasource.v2.RoutingDataSource;
import com.meizu.datasource.v2.creator.RawConnDataSourceCreator;
import com.meizu.datasource.v2.depository.DefaultDataSourceDepository;
import com.meizu.datasource.v2.fun.ExactMatchFunction;
import com.meizu.datasource.v2.router.UserRoutingStrategy;
import com.meizu.datasource.v2.support.RoutingHelper;
import com.meizu.datasource.v2.support.RoutingResourceLoader;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Scanner;

/**
 * Routes users to their shard databases on the local MariaDB (see README.md, Example): user 7 is
 * pinned to ds_shard2, the others go by the expression userId % 2 + 1.
 */
public class RoutingExample {

	/**
	 * Each setting can be overridden with -Ddb.host, -Ddb.user or -Ddb.password; the defaults are
	 * the same as TestDb's.
	 */
	static final String HOST = System.getProperty("db.host", "127.0.0.1:3306");
	static final String USER = System.getProperty("db.user", "meizu");
	static final String PASSWORD = System.getProperty("db.password", "meizu_test");

	static String url(String db) {
		return "jdbc:mysql://" + HOST + "/" + db + "?useSSL=false";
	}

	static void update(Connection conn, String sql, Object... params) throws Exception {
		PreparedStatement stmt = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			stmt.setObject(i + 1, params[i]);
		}
		stmt.executeUpdate();
		stmt.close();
	}

	public static void main(String[] args) throws Exception {
		// The schema and a few router rows: environment "example" with one server and two shard databases.
		Connection router = DriverManager.getConnection(url("ds_router"), USER, PASSWORD);
		InputStream schema = RoutingResourceLoader.class.getResourceAsStream("/com/meizu/datasource/schema.sql");
		// The \A delimiter reads the whole script as one token. Whole-line -- comments are
		// stripped before splitting on semicolons, so a semicolon in a comment cannot cut a
		// statement.
		for (String sql : new Scanner(schema, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "").split(";")) {
			// Skips the blank piece that follows the last semicolon.
			if (!sql.trim().isEmpty()) {
				update(router, sql);
			}
		}
		// Emptying every router table first lets the example run again with the same fixed ids.
		for (String table : new String[] {"T_ROUTER_ENVIRONMENT", "T_ROUTER_SERVER_MAPPING", "T_ROUTER_DATABASE",
				"T_ROUTER_SHARD_USER", "T_ROUTER_SHARD_DEVICE", "T_ROUTER_SHARD_EXPRESSION"}) {
			update(router, "DELETE FROM " + table);
		}
		// FPROPERTIES holds key=value lines from which the server's data source is built; its URL
		// names ds_shard1.
		update(router, "INSERT INTO T_ROUTER_ENVIRONMENT(FID, FNAME, FENVIRONMENT, FPROPERTIES) VALUES (1, 'server1', 'example', ?)",
				"url=" + url("ds_shard1") + "\nusername=" + USER + "\npassword=" + PASSWORD);
		update(router, "INSERT INTO T_ROUTER_SERVER_MAPPING(FSERVERID, FENVIRONMENTID) VALUES (1, 1)");
		// Both databases sit on server 1. ds_shard2 has FNEED_USEDB set because the server URL
		// already names ds_shard1, so reaching ds_shard2 needs a catalog switch.
		update(router, "INSERT INTO T_ROUTER_DATABASE(FID, FNAME, FSERVERID, FNEED_USEDB) VALUES (1, 'ds_shard1', 1, 0), (2, 'ds_shard2', 1, 1)");
		update(router, "INSERT INTO T_ROUTER_SHARD_USER(FUSERID, FDATABASEID) VALUES (7, 2)");
		// Category 1 with no database id: the expression's value is the database id itself.
		update(router, "INSERT INTO T_ROUTER_SHARD_EXPRESSION(FEXPRESSION, FCATEGORY, FGROUP) VALUES ('userId % 2 + 1', 1, 0)");
		router.close();

		// The wiring a caller does, in Spring or by hand.
		System.setProperty("yard.env", "example");
		RoutingResourceLoader loader = new RoutingResourceLoader();
		loader.setDbUrl(url("ds_router"));
		loader.setDbUsername(USER);
		loader.setDbPassword(PASSWORD);
		loader.afterPropertiesSet();
		DefaultDataSourceDepository depository = new DefaultDataSourceDepository();
		depository.setRoutingResourceLoader(loader);
		depository.setDataSourceCreator(new RawConnDataSourceCreator());
		depository.afterPropertiesSet();
		ExactMatchFunction exactMatch = new ExactMatchFunction();
		exactMatch.setRoutingResourceLoader(loader);
		exactMatch.afterPropertiesSet();
		UserRoutingStrategy strategy = new UserRoutingStrategy(1000);
		strategy.setRoutingResourceLoader(loader);
		strategy.setFunctions(Collections.<String, Object>singletonMap("exactMatch", exactMatch));
		RoutingDataSource dataSource = new RoutingDataSource();
		dataSource.setRoutingStrategies(strategy);
		dataSource.setDataSourceDepository(depository);

		for (int userId : new int[] {7, 8, 9, 10}) {
			// Stores the user as this thread's routing condition for the next getConnection.
			RoutingHelper.executeByUser(userId);
			Connection conn = dataSource.getConnection();
			ResultSet rs = conn.createStatement().executeQuery("SELECT DATABASE()");
			rs.next();
			System.out.println("user " + userId + " -> " + rs.getString(1));
			conn.close();
		}
	}
}
