/*
 * Loads spool files into each destination and checks the target rows, the counts the loader
 * reports and the files it leaves. Each test starts from fresh settings with delete on sync on.
 * The JVM zone is Tokyo and H2's calendar is reset, both put back after the test. The helpers set
 * output settings, run SQL, read two columns as a|b and write spool lines with record numbers.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.h2.tools.Server;
import org.h2.util.DateTimeUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The destinations, each through DestStage.create(..).load(..) as ExtractTask calls it. Needs the
 * local PostgreSQL and MariaDB (db test), and stubs/ on PATH for sqlldr and bcp (as surefire sets it).
 */
class LoaderTest {

	/**
	 * Local servers, reached as postgres and root with empty passwords.
	 */
	static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
	static final String MARIA = "jdbc:mariadb://127.0.0.1:3306/test";

	/**
	 * The current test's settings, written by dest and by the tests directly.
	 */
	ConfigGroup g;

	@BeforeEach
	void settings() throws Exception {
		File file = Files.createTempFile("settings", ".json").toFile();
		file.delete();
		Settings.config = g = new ConfigGroup(file);
		// With this flag, rows of the loaded slice that are missing from the spool are removed, as
		// the PostgreSQL test expects for id 9.
		g.setValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, ConfigGroup.DELETE_ON_SYNC, "Y");
		// spool times are wall-clock times, whatever the JVM's zone
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		DateTimeUtils.resetCalendar(); // H2 keeps the zone it saw first
	}

	@AfterEach
	void zone() {
		// null restores the JVM's own default zone, and H2 is reset again so it picks that zone
		// up.
		TimeZone.setDefault(null);
		DateTimeUtils.resetCalendar();
	}

	/**
	 * Takes key, value pairs for the output server group; an odd count ends in
	 * ArrayIndexOutOfBoundsException.
	 */
	void dest(String... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2)
			g.setValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, keyValues[i], keyValues[i + 1]);
	}

	static void sql(Connection c, String... statements) throws Exception {
		try (Statement s = c.createStatement()) {
			for (String q : statements)
				s.execute(q);
		}
	}

	/**
	 * Reads exactly two columns, so queries that need only one add a constant such as 0 or 'kept'.
	 */
	static List<String> rows(Connection c, String query) throws Exception {
		List<String> out = new ArrayList<>();
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
			while (rs.next())
				out.add(rs.getString(1) + "|" + rs.getString(2));
		}
		return out;
	}

	/** Writes the spool file in FileRecordWriter's format "op|c1|..|cN|recno". */
	static File spool(String... records) throws Exception {
		File f = new File(StringUtil.getSpoolDir(), "ldr_" + System.nanoTime() + ".dat");
		f.getParentFile().mkdirs();
		List<String> lines = new ArrayList<>();
		// Appends the record number counted from 1, so spool("I|1|one") writes I|1|one|1; with no
		// records, the file is empty.
		for (int i = 0; i < records.length; i++)
			lines.add(records[i] + "|" + (i + 1));
		Files.write(f.toPath(), lines);
		return f;
	}

	/** Loads the spool file as ExtractTask does: the whole table, or the slice from bounds[0] to bounds[1]. */
	DestStage load(String table, File spool, String column, String... bounds) {
		DestStage dest = DestStage.create("ldr_task");
		// Only the file name is passed, under ./spool/. The bounds go with a column and are
		// dropped when column is null, and the slice column is numeric.
		dest.load(new TableInfo(table), table, null, "", column, column == null ? null : bounds, 0, "./spool/" + spool.getName(), null, ColumnType.TYPE_NUM);
		return dest;
	}

	@Test
	void postgresMergesASliceByKeyDeletesItsMissingRowsAndCounts() throws Exception {
		try (Connection c = DriverManager.getConnection(PG, "postgres", "")) {
			sql(c, "DROP SCHEMA IF EXISTS ldr CASCADE", "CREATE SCHEMA ldr",
					"CREATE TABLE ldr.orders (id INT PRIMARY KEY, name VARCHAR(20), made TIMESTAMP)",
					"INSERT INTO ldr.orders VALUES (1, 'old'), (9, 'gone'), (20, 'other slice')");
			dest("type", "rds.pgres", "host", "127.0.0.1", "port", "5432", "db", "test", "uid", "postgres", "pwd", "");
			g.setValue(ConfigGroup.TABLES, "s:ldr.orders", "pkey", "id");
			// The second record has an escaped pipe and a timestamp with microseconds; the first
			// leaves made empty.
			File f = spool("I|1|one|", "I|2|tw\\|o|2024-03-04 05:06:07.250000");

			DestStage dest = load("s:ldr.orders", f, "id", "0", "10");

			// After the load, 9 is gone, 2 is in with its pipe unescaped, 20 outside the slice is
			// untouched, and 1 still reads old.
			assertEquals(List.of("1|old", "2|tw|o", "20|other slice"), rows(c, "SELECT id, name FROM ldr.orders ORDER BY id"));
			// The time is stored as written in the spool, although the JVM zone is Tokyo.
			assertEquals(List.of("2|05:06:07.250"), rows(c, "SELECT id, to_char(made, 'HH24:MI:SS.MS') FROM ldr.orders WHERE id = 2"));
			assertEquals(2, dest.getRecordCount());
			assertEquals(2, dest.getLastUpdate());
			assertFalse(f.exists());
			// Counting the slice 2 to 30 finds ids 2 and 20.
			dest.countRows(new TableInfo("s:ldr.orders"), "s:ldr.orders", "", "id", new String[] { "2", "30" }, 0, null, ColumnType.TYPE_NUM);
			assertEquals(2, dest.getRecordCount());
			// a slice without source rows, as the slicer makes when it repeats a bound
			assertEquals(0, load("s:ldr.orders", spool(), "id", "30", "40").getRecordCount());
		}
	}

	@Test
	void historyTableClosesMissingRowsAndCountsOpenOnes() throws Exception {
		// These settings name the source-date and history-end columns and the open end date; the
		// table gets xfer Y and key id.
		g.setValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "src_date", "src_date");
		g.setValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_end", "hist_end");
		g.setValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "end_date", "9999-12-31 00:00:00");
		g.setValue(ConfigGroup.TABLES, "s:ldr.hist", "pkey", "id");
		g.setValue(ConfigGroup.TABLES, "s:ldr.hist", "xfer", "Y");
		try (Connection c = DriverManager.getConnection(PG, "postgres", "")) {
			sql(c, "DROP SCHEMA IF EXISTS ldr CASCADE", "CREATE SCHEMA ldr",
					"CREATE TABLE ldr.hist (id INT, name VARCHAR(20), src_date TIMESTAMP, hist_end TIMESTAMP)",
					"INSERT INTO ldr.hist VALUES (1, 'old', '2024-01-01', '9999-12-31'), (9, 'gone', '2024-01-01', '9999-12-31')");
			dest("type", "rds.pgres", "host", "127.0.0.1", "port", "5432", "db", "test", "uid", "postgres", "pwd", "");

			// With no column, the whole table is loaded.
			DestStage dest = load("s:ldr.hist", spool("I|1|one|2024-02-01 00:00:00", "I|2|two|2024-02-01 00:00:00"), null);

			// Row 1 stays open with old, row 2 is added open, and row 9, missing from the spool,
			// gets an end before 9999-12-31.
			assertEquals(List.of("1|old", "2|two"), rows(c, "SELECT id, name FROM ldr.hist WHERE hist_end = '9999-12-31' ORDER BY id"));
			assertEquals(List.of("9|gone"), rows(c, "SELECT id, name FROM ldr.hist WHERE hist_end < '9999-12-31'"));
			assertEquals(2, dest.getRecordCount());
		}
	}

	@Test
	void oracleLoadersFillStagingWithSqlldrAndWithBatches() throws Exception {
		// on sqlldr's default port, as the port setting is left empty
		Server h2 = Server.createTcpServer("-tcpPort", "1521", "-ifNotExists").start();
		String url = "jdbc:h2:tcp://127.0.0.1:" + h2.getPort() + "/mem:ldr;MODE=Oracle";
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			for (String type : new String[] { "rds.ora", "rds.orabatch" }) {
				// The schema is rebuilt for each loader type, so both loaders start from ids 1 and
				// 9.
				sql(c, "DROP SCHEMA IF EXISTS LDR CASCADE", "CREATE SCHEMA LDR",
						"CREATE TABLE LDR.ORDERS (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(20), MADE TIMESTAMP)",
						"INSERT INTO LDR.ORDERS (ID, NAME) VALUES (1, 'old'), (9, 'gone')");
				// The url setting points the loader at the H2 server in Oracle mode.
				dest("type", type, "host", "127.0.0.1", "port", "", "db", "mem:ldr", "uid", "sa", "pwd", "", "url", url);
				g.setValue(ConfigGroup.TABLES, "s:ldr.orders", "pkey", "id");

				DestStage dest = load("s:ldr.orders", spool("I|1|one|", "I|2|two|2024-03-04 05:06:07.250000"), null);

				// The type is the failure message, naming the loader whose assertion failed.
				assertEquals(List.of("1|old", "2|two"), rows(c, "SELECT ID, NAME FROM LDR.ORDERS ORDER BY ID"), type);
				assertEquals(List.of("2|05:06:07.250"), rows(c, "SELECT ID, TO_CHAR(MADE, 'HH24:MI:SS.FF3') FROM LDR.ORDERS WHERE ID = 2"), type);
				assertEquals(2, dest.getRecordCount(), type);
			}
		} finally {
			// Stopping in finally frees port 1521 even when an assertion fails.
			h2.stop();
		}
	}

	@Test
	void sqlServerLoaderBcpsIntoStagingMergesByKeyAndCounts() throws Exception {
		// PostgreSQL runs the loader's SELECT .. INTO as SQL Server does; db "pg:test" sends the bcp stand-in there too
		try (Connection c = DriverManager.getConnection(PG, "postgres", "")) {
			sql(c, "DROP SCHEMA IF EXISTS ldrms CASCADE", "CREATE SCHEMA ldrms",
					"CREATE TABLE ldrms.orders (id INT PRIMARY KEY, name VARCHAR(20))",
					"INSERT INTO ldrms.orders VALUES (1, 'old'), (20, 'other slice')");
			// no port: bcp takes its default (the stand-in's PostgreSQL one)
			dest("type", "rds.ms", "host", "127.0.0.1", "port", "", "db", "pg:test", "uid", "postgres", "pwd", "", "url", PG);
			g.setValue(ConfigGroup.TABLES, "s:ldrms.orders", "pkey", "id");
			// Two records, loaded below with no slice column.
			File f = spool("I|1|one", "I|2|tw\\|o");

			DestStage dest = load("s:ldrms.orders", f, null);

			// Row 1 keeps old, 2 arrives with its pipe unescaped, and 20 is kept.
			assertEquals(List.of("1|old", "2|tw|o", "20|other slice"), rows(c, "SELECT id, name FROM ldrms.orders ORDER BY id"));
			assertEquals(1, dest.getRecordCount());
			// Neither the spool nor a file of its name plus .dat may be left.
			assertFalse(f.exists() || new File(f.getPath() + ".dat").exists());
			// No table besides orders may remain in the schema after the load.
			assertEquals(List.of(), rows(c, "SELECT table_name, 0 FROM information_schema.tables WHERE table_schema = 'ldrms' AND table_name <> 'orders'"));
			dest.countRows(new TableInfo("s:ldrms.orders"), "s:ldrms.orders", "", "id", new String[] { "2", "30" }, 0, null, ColumnType.TYPE_NUM);
			assertEquals(2, dest.getRecordCount());
		}
	}

	@Test
	void singleStoreLoadsWithLoadDataLocalInfile() throws Exception {
		try (Connection c = DriverManager.getConnection(MARIA, "root", "")) {
			// local_infile is enabled on the server here, and allowLocalInfile on the driver
			// through the options setting.
			sql(c, "SET GLOBAL local_infile = 1", "DROP TABLE IF EXISTS ldr_orders",
					"CREATE TABLE ldr_orders (id INT PRIMARY KEY, name VARCHAR(20))",
					"INSERT INTO ldr_orders VALUES (1, 'old'), (9, 'gone')");
			dest("type", "rds.sstore", "host", "127.0.0.1", "port", "3306", "db", "test", "uid", "root", "pwd", "",
					"options", "allowLocalInfile=true");
			g.setValue(ConfigGroup.TABLES, "s:test.ldr_orders", "pkey", "id");

			DestStage dest = load("s:test.ldr_orders", spool("I|1|one", "I|2|tw\\|o"), null);

			assertEquals(List.of("1|old", "2|tw|o"), rows(c, "SELECT id, name FROM ldr_orders ORDER BY id"));
			assertEquals(2, dest.getRecordCount());

			// a missing data file fails the load and leaves no connection open
			sql(c, "CREATE DATABASE IF NOT EXISTS ldrss", "CREATE OR REPLACE TABLE ldrss.t (id INT PRIMARY KEY)");
			// Only the db key changes; the rest stays from the first load.
			dest("db", "ldrss");
			g.setValue(ConfigGroup.TABLES, "s:ldrss.t", "pkey", "id");
			assertThrows(TaskException.class, () -> load("s:ldrss.t", new File("nosuch.dat"), null));
			// After the failure, the process list must show no session on ldrss.
			assertEquals(List.of("0|0"), rows(c, "SELECT COUNT(*), 0 FROM information_schema.PROCESSLIST WHERE DB = 'ldrss'"));
		}
	}

	@Test
	void mariaDbCreatesAMissingTableOnceAndCountsItsRows() throws Exception {
		try (Connection c = DriverManager.getConnection(MARIA, "root", "")) {
			sql(c, "DROP TABLE IF EXISTS ldr_made");
			dest("type", "rds.mysql", "host", "127.0.0.1", "port", "3306", "db", "test", "uid", "root", "pwd", "", "schema", "test");
			DestStage maria = DestStage.create("t");

			// The first call creates the table. The second, with the name in lower case, leaves
			// the table and its two rows in place.
			maria.ensureTable("LDR_MADE", "CREATE TABLE ldr_made (id INT PRIMARY KEY)");
			sql(c, "INSERT INTO test.ldr_made VALUES (7), (12)");
			maria.ensureTable("ldr_made", "CREATE TABLE ldr_made (id INT PRIMARY KEY)");
			// The slice 0 to 10 holds only id 7 of the two rows, so the count is 1.
			maria.countRows(new TableInfo("s:x.ldr_made"), "s:x.ldr_made", "", "id", new String[] { "0", "10" }, 0, null, ColumnType.TYPE_NUM);

			assertEquals(List.of("7|kept", "12|kept"), rows(c, "SELECT id, 'kept' FROM ldr_made ORDER BY id"));
			assertEquals(1, maria.getRecordCount());
		}
	}

	@Test
	void loadErrors() throws Exception {
		try (Connection c = DriverManager.getConnection(PG, "postgres", "")) {
			sql(c, "DROP SCHEMA IF EXISTS ldr CASCADE", "CREATE SCHEMA ldr", "CREATE TABLE ldr.nokey (id INT, name VARCHAR(20))");
			dest("type", "rds.pgres", "host", "127.0.0.1", "port", "5432", "db", "test", "uid", "postgres", "pwd", "");
			File f = spool("I|1|one");

			TaskException e = assertThrows(TaskException.class, () -> load("s:ldr.nokey", f, null));
			// The table has no primary key and no pkey setting; the error code sits on the cause
			// of the thrown exception.
			assertEquals(ErrorCode.PRIMARY_KEY_NOT_FOUND, ((TaskException) e.getCause()).getErrorCode());
			// Removed here whether or not the failed load removed it.
			f.delete();

			e = assertThrows(TaskException.class, () -> DestStage.create("t").load(new TableInfo("s:ldr.nokey"), "s:ldr.nokey", "2024", "", null, null, 0, "x.dat", null, ColumnType.TYPE_CHAR));
			assertEquals(ErrorCode.PARTITIONS_NOT_SUPPORTED, e.getErrorCode());

			dest("type", "rds.nosuch");
			// An unknown type fails in create itself, before any load.
			e = assertThrows(TaskException.class, () -> DestStage.create("t"));
			assertEquals(ErrorCode.NO_DRIVER, e.getErrorCode());
		}
	}
}
