/*
 * Stands in for the host platform's part: opens the database named by the setting db.url and
 * applies schema.sql, builds one message from the arguments, calls execute of the component named
 * first, commits on ACM00000 and rolls back otherwise, and prints the message body and the codes
 * added. Arguments: <Component> [GWA.NAME=VALUE]... [NAME=VALUE]...
 */
package runner;

import com.hisun.database.HiDataBaseUtil;
import com.hisun.hilib.HiATLParam;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessage;
import com.hisun.message.HiMessageContext;
import com.zenrivio.actxn.atc.GetDateTime;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

public class Runner {
	public static void main(String[] args) throws Exception {
		HiMessageContext ctx;
		boolean ok = false;
		try (Connection con = open(System.getProperty("db.url", "jdbc:h2:./actxn"))) {
			ctx = context(con, Arrays.copyOfRange(args, 1, args.length));
			try {
				Class.forName("com.zenrivio.actxn.atc." + args[0])
						.getMethod("execute", HiATLParam.class, HiMessageContext.class)
						.invoke(null, new HiATLParam(), ctx);
				ok = "ACM00000".equals(ctx.lastCode());
			} catch (InvocationTargetException e) {
				System.out.println(e.getCause());
			}
			if (ok) {
				con.commit();
			} else {
				con.rollback();
			}
		}
		System.out.println(ctx.getCurrentMsg().getETFBody());
		for (String[] msg : ctx.msgs) {
			System.out.println(msg[0] + " " + msg[1]);
		}
		System.exit(ok ? 0 : 1);
	}

	/** Opens the database without auto-commit and creates the tables that are missing. */
	public static Connection open(String url) throws Exception {
		Connection con = DriverManager.getConnection(url);
		con.setAutoCommit(false);
		String schema = new String(Runner.class.getResourceAsStream("/schema.sql").readAllBytes(),
				StandardCharsets.UTF_8);
		try (Statement st = con.createStatement()) {
			for (String sql : schema.split(";")) {
				if (!sql.isBlank()) {
					st.execute(sql);
				}
			}
		}
		con.commit();
		return con;
	}

	/**
	 * Builds the message: GWA takes the GWA.NAME=VALUE arguments over its defaults (AC_DT today,
	 * JRN_NO now, JRN_SEQ 1) and INP_DAT takes every other NAME=VALUE.
	 */
	public static HiMessageContext context(Connection con, String... args) throws Exception {
		HiETF body = new HiETF("ROOT");
		HiETF gwa = body.appendNode("GWA");
		HiETF inpData = body.appendNode("INP_DAT");
		String now = GetDateTime.getTimeStamp();
		gwa.setChildValue("AC_DT", now.substring(0, 8));
		gwa.setChildValue("JRN_NO", now);
		gwa.setChildValue("JRN_SEQ", "1");
		for (String arg : args) {
			String[] pair = arg.split("=", 2);
			if (pair[0].startsWith("GWA.")) {
				gwa.setChildValue(pair[0].substring(4), pair[1]);
			} else {
				inpData.setChildValue(pair[0], pair[1]);
			}
		}
		return new HiMessageContext(new HiMessage(body), new HiDataBaseUtil(con));
	}
}
