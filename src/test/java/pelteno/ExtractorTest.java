/*
 * Runs the source jobs of DbExtractor against several databases: an H2 TCP server in SQL Server
 * mode, in-memory H2 in Oracle mode and in plain mode, and PostgreSQL and MariaDB servers on local
 * ports. Before each test a new settings file is written; extractor() then puts the driver and
 * connection settings into the source group and creates an extractor from them. The parameterised
 * test runs stats, range counts, prefix slicing, partition counts, extracts and masking on each
 * source. The other tests cover timestamp slices, empty tables, quoted PostgreSQL names, DATETIME
 * ranges, connection release after a failure, and SQL Server URLs and partition values.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The source jobs (count, stats, slicing, partitions, extract) through DbExtractor.createExtractor.
 */
class ExtractorTest {

	/**
	 * The URL prefixes let execute and createItems choose the user: postgres, root or sa, each
	 * with a blank password.
	 */
	static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
	static final String MY = "jdbc:mariadb://127.0.0.1:3306/test";
	/**
	 * One H2 TCP server shared by the class; started on port 0, it takes a free port, which the
	 * sources read back through getPort.
	 */
	static Server h2;

	@TempDir
	Path dir;

	@BeforeAll
	static void startH2() throws Exception {
		// SQL Server's bcp stand-in reaches H2 over TCP; bcp writes into ./spool
		h2 = Server.createTcpServer("-tcpPort", "0", "-baseDir", Files.createTempDirectory("ex3h2").toString(), "-ifNotExists").start();
		new File("spool").mkdirs();
	}

	@AfterAll
	static void stopH2() {
		h2.stop();
	}

	@BeforeEach
	void settings() throws Exception {
		File file = Files.createTempFile("settings", ".json").toFile();
		file.delete();
		Settings.config = new ConfigGroup(file);
		// With the codec set to "csv.none", the spool files are read back below as plain lines.
		Settings.getConfig().setValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, ConfigGroup.SERVER_TYPE, "rds.pgres");
		Settings.getConfig().setValue(ConfigGroup.CSV_SECTION, ConfigGroup.CSV_GROUP, ConfigGroup.CSV_CODEC, "csv.none");
	}

	/**
	 * Source: driver token, connection settings, table, JDBC url for the test data, type of ID, and the
	 * literal after the partition column (SQL Server's CONCAT takes two arguments or more, while
	 * MySqlExtractor joins the parts with || and needs one).
	 */
	static Stream<Arguments> sources() {
		// Through the TCP server, database SRC; the table name "SRC:EX3.ITEMS" carries that
		// database as the prefix before ':'.
		String ms = "jdbc:h2:tcp://127.0.0.1:" + h2.getPort() + "/SRC;MODE=MSSQLServer";
		// DB_CLOSE_DELAY=-1 keeps an in-memory H2 database alive after its last connection closes,
		// so tables made through execute are still there when the extractor connects.
		String ora = "jdbc:h2:mem:ex3ora;MODE=Oracle;DB_CLOSE_DELAY=-1";
		String hana = "jdbc:h2:mem:ex3hana;DB_CLOSE_DELAY=-1";
		String jdbc = "jdbc:h2:mem:ex3jdbc;DB_CLOSE_DELAY=-1";
		return Stream.of(
				Arguments.of("rds.ora", Map.of("url", ora, "uid", "sa"), "EX3.ITEMS", ora, "NUMBER(10)", ""),
				// SQL Server-only functions (CONVERT styles, STR) are not in H2: INT, VARCHAR and DECIMAL only
				Arguments.of("rds.mssql", Map.of("url", ms, "host", "127.0.0.1", "port", "" + h2.getPort(), "uid", "sa", "pwd", ""),
						"SRC:EX3.ITEMS", ms, "INT", "_"),
				Arguments.of("rds.mysql", Map.of("host", "127.0.0.1", "port", "3306", "db", "test", "uid", "root", "pwd", ""),
						"test.ex3_items", MY, "INT", ""),
				Arguments.of("rds.pgres", Map.of("host", "127.0.0.1", "port", "5432", "db", "test", "uid", "postgres", "pwd", ""),
						"ex3.items", PG, "INT", ""),
				Arguments.of("rds.hanafe", Map.of("url", hana, "uid", "sa"), "EX3.ITEMS", hana, "INTEGER", ""),
				Arguments.of("rds.jdbcfe", Map.of("drv", "org.h2.Driver", "url", jdbc, "uid", "sa"), "EX3.ITEMS", jdbc, "INTEGER", ""));
	}

	static void execute(String url, String... sql) throws Exception {
		try (Connection c = DriverManager.getConnection(url, url.startsWith(PG) ? "postgres" : url.startsWith(MY) ? "root" : "sa", "")) {
			for (String s : sql)
				c.createStatement().execute(s);
		}
	}

	/**
	 * The part before ':' is dropped to get the table name. The schema is not created on MariaDB,
	 * where "test" is the database. rows[0] sets the number of placeholders for every row, so rows
	 * must not be empty and all rows must have the same width.
	 */
	static void createItems(String url, String table, String columns, Object[][] rows) throws Exception {
		String t = table.substring(table.indexOf(':') + 1);
		if (!url.startsWith(MY))
			execute(url, "CREATE SCHEMA IF NOT EXISTS " + t.split("\\.")[0]);
		execute(url, "DROP TABLE IF EXISTS " + t, "CREATE TABLE " + t + "(" + columns + ")");
		try (Connection c = DriverManager.getConnection(url, url.startsWith(PG) ? "postgres" : url.startsWith(MY) ? "root" : "sa", "");
				PreparedStatement ps = c.prepareStatement("INSERT INTO " + t + " VALUES (?,?,?" + (rows[0].length > 3 ? ",?)" : ")"))) {
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++)
					ps.setObject(i + 1, row[i]);
				ps.executeUpdate();
			}
		}
	}

	/**
	 * These rows cover '|' and '\' inside values, a NULL amount and ids that fall into different
	 * first-digit slices.
	 */
	static final Object[][] ITEMS = { { 1, "A1", 1.5 }, { 12, "B|x", 2.25 }, { 25, "B2", null }, { 40, "C\\d", 4 } };

	/**
	 * Settings only ever get added here, so within one test a later call keeps the keys of an
	 * earlier one that it does not override.
	 */
	static DbExtractor extractor(String driver, Map<String, String> connection) {
		ConfigGroup g = Settings.getConfig();
		g.setValue(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB, ConfigGroup.DRIVER, driver);
		connection.forEach((k, v) -> g.setValue(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB, k, v));
		return DbExtractor.createExtractor("ex3_task");
	}

	static List<String[]> readSpool(Path file) throws Exception {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file))
			rows.add(CsvParser.parse(line));
		return rows;
	}

	@ParameterizedTest
	@MethodSource("sources")
	void jobsRunOnEachSource(String driver, Map<String, String> connection, String table, String url, String idType, String literal) throws Exception {
		createItems(url, table, "ID " + idType + ", CODE VARCHAR(10), AMT DECIMAL(10,2)", ITEMS);
		// slice columns named as PostgreSQL's catalog holds them; the other sources take any case
		Settings.getConfig().setValue(ConfigGroup.TABLES, table, "sliceCol", "id");

		DbExtractor db = extractor(driver, connection);
		// Stats of the four rows: the count is 4 and the slice column runs from "1" to "40", both
		// given as strings.
		db.collectTableStats(table);
		assertNull(db.lastError);
		assertEquals(List.of(4L, "1", "40"), List.of(db.getCount(), db.getSliceMin(), db.getSliceMax()));
		assertNotNull(db.getSliceType());
		assertTrue(db.getAverageSize() > 3);

		// Ids 12 and 25 fall between 10 and 30, and codes "B|x" and "B2" fall between B and C, so
		// both counts are 2.
		db.countRowsInRange(table, "", "id", "10", "30", null);
		assertEquals(2, db.getCount());
		assertEquals(ColumnType.TYPE_NUM, db.getColumnType());
		db.countRowsInRange(table, "", "code", "B", "C", null);
		assertEquals(2, db.getCount());

		// With one leading digit and two slices, ids 1 and 12 fall below bound 20 and ids 25 and
		// 40 fall above it, so the counts are 2 and 2.
		db.computeSlicesByPrefix(table, "id", 1, 2, null);
		assertEquals(List.of("0", "20", "99"), db.getSliceBounds());
		assertEquals(List.of(2L, 2L), db.getSliceCounts());
		db = extractor(driver, connection);
		// Codes begin with A, B or C, so three slices come back although two were asked for, and
		// the last bound is "z".
		db.computeSlicesByPrefix(table, "code", 1, 2, null);
		assertEquals(List.of("A", "B", "C", "z"), db.getSliceBounds());
		assertEquals(List.of(CsvParser.formatRange("A", "B"), CsvParser.formatRange("B", "C"), CsvParser.formatRange("C", "z")),
				db.getPartitionFilters());

		// As the assertion shows, this template makes the first character of CODE, followed by the
		// literal, the partition value; B holds two rows, and A and C one each.
		db.loadPartitionCounts(table, "@2(%1s)" + literal, null);
		assertEquals(List.of("A" + literal, "B" + literal, "C" + literal), db.getPartitionFilters());
		assertEquals(List.of(1L, 2L, 1L), db.getSliceCounts());
		db.countPartition(table, null, null, "@2(%1s)" + literal, "B" + literal);
		assertEquals(2, db.getCount());

		Path spool = dir.resolve("items.dat");
		// Ids 12, 25 and 40 fall between 10 and 99, so 3 records are written.
		assertEquals(3, db.extractPartition(table, "id", "10", "99", null, new FileRecordWriter(table, spool.toString())));
		List<String[]> rows = readSpool(spool);
		// The rows are sorted by id because the source does not fix their order.
		rows.sort((a, b) -> Integer.parseInt(a[1]) - Integer.parseInt(b[1]));
		// The op field is "A", and the '|' inside the code gets a backslash in front.
		assertArrayEquals(new String[] { "A", "12", "B\\|x" }, Arrays.copyOf(rows.get(0), 3));
		// BigDecimal.compareTo ignores scale, so "2.25" matches whatever number of decimals the
		// source writes.
		assertEquals(0, new BigDecimal("2.25").compareTo(new BigDecimal(rows.get(0)[3])));
		// The NULL amount of id 25 is written as an empty field.
		assertEquals("", rows.get(1)[3]);
		assertEquals("C\\\\d", rows.get(2)[2]);
		// op|c1|..|cN|recno, the record numbers counting from 1
		List<String> recnos = new ArrayList<>();
		for (String[] row : rows) {
			// Five fields: the op, the three columns and the record number.
			assertEquals(5, row.length);
			recnos.add(row[4]);
		}
		assertEquals(List.of("1", "2", "3"), recnos.stream().sorted().toList());
		assertEquals(3, db.getRowsWritten());

		// a masked column is extracted as blanks
		Settings.getConfig().setValue(ConfigGroup.TABLES, table, "mask", "AMT");
		// Partition B holds two rows, and its masked AMT fields are compared after trimming.
		assertEquals(2, db.extractSlice(table, "@2(%1s)" + literal, "B" + literal, null, new FileRecordWriter(table, spool.toString())));
		assertEquals(List.of("", ""), readSpool(spool).stream().map(r -> r[3].trim()).toList());
	}

	// Oracle (H2) and PostgreSQL: the other sources' date expressions are not in H2
	static Stream<Arguments> timestampSources() {
		return sources().filter(a -> a.get()[0].equals("rds.ora") || a.get()[0].equals("rds.pgres"));
	}

	@ParameterizedTest
	@MethodSource("timestampSources")
	void timestampSlicesAndDatePartitions(String driver, Map<String, String> connection, String table, String url, String idType, String literal) throws Exception {
		// One row falls in the first month and two in the second, one of them with half a second.
		Timestamp jan = Timestamp.valueOf("2024-01-05 10:00:00"), feb = Timestamp.valueOf("2024-02-10 08:00:00.5");
		createItems(url, table, "ID " + idType + ", CODE VARCHAR(10), AMT DECIMAL(10,2), TS TIMESTAMP",
				new Object[][] { { 1, "A", 1, jan }, { 2, "B", 2, feb }, { 3, "C", 3, feb } });
		DbExtractor db = extractor(driver, connection);
		// A prefix of seven characters of the timestamp gives year-month bounds: one row in the
		// first slice and two in the second.
		db.computeSlicesByPrefix(table, "ts", 7, 2, null);
		assertEquals(ColumnType.TYPE_TSTAMP, db.getColumnType());
		assertEquals(List.of("2024-01", "2024-02", "9999-12"), db.getSliceBounds());
		assertEquals(List.of(1L, 2L), db.getSliceCounts());

		db.countRowsInRange(table, "", "ts", "2024-02", "9999-12", null);
		assertEquals(2, db.getCount());
		// Partition template on column 4 (TS) by year and month gives the same two months as
		// partitions.
		db.loadPartitionCounts(table, "@4(%y-%M)", null);
		assertEquals(List.of("2024-01", "2024-02"), db.getPartitionFilters());
		db.countPartition(table, null, null, "@4(%y-%M)", "2024-02");
		assertEquals(2, db.getCount());

		Path spool = dir.resolve("ts.dat");
		assertEquals(2, db.extractPartition(table, "ts", "2024-02", "2024-03", null, new FileRecordWriter(table, spool.toString())));
		// The timestamp of an extracted record is written with six fractional digits.
		assertEquals("2024-02-10 08:00:00.500000", readSpool(spool).get(0)[4]);

		// the 1900 partition (which takes the NULL dates too) keeps to the filter
		execute(url, "INSERT INTO " + table + " VALUES (4, 'D', 4, TIMESTAMP '1900-06-01 00:00:00')");
		// The only row of that year has CODE 'D', so the extra filter leaves 0.
		db.countPartition(table, null, "CODE = 'A'", "@4(%y)", "1900");
		assertEquals(0, db.getCount());
	}

	@Test
	void slicingEmptyTableOrWithoutColumnFails() throws Exception {
		// The table has a column but no rows, so prefix slicing fails with SLICING_ERROR, and a
		// blank column name fails with SLICE_COLUMN_NOT_SELECTED.
		execute(PG, "CREATE SCHEMA IF NOT EXISTS ex3", "DROP TABLE IF EXISTS ex3.empty", "CREATE TABLE ex3.empty(id int)");
		DbExtractor db = extractor("rds.pgres", Map.of("host", "127.0.0.1", "port", "5432", "db", "test", "uid", "postgres", "pwd", ""));
		TaskException empty = assertThrows(TaskException.class, () -> db.computeSlicesByPrefix("ex3.empty", "id", 1, 2, null));
		assertEquals(ErrorCode.SLICING_ERROR, empty.getErrorCode());
		TaskException noColumn = assertThrows(TaskException.class, () -> db.computeSlicesByPrefix("ex3.empty", "", 1, 2, null));
		assertEquals(ErrorCode.SLICE_COLUMN_NOT_SELECTED, noColumn.getErrorCode());
		// a numeric column holding NULLs is refused, its NULL rows being in no slice
		execute(PG, "INSERT INTO ex3.empty VALUES (1), (NULL)");
		assertThrows(SlicingException.class, () -> db.computeSlicesByPrefix("ex3.empty", "id", 1, 2, null));
	}

	@Test
	void postgresNamesAreQuoted() throws Exception {
		// The mixed-case table and column names, and the reserved word "order", exist only in
		// quoted form.
		execute(PG, "CREATE SCHEMA IF NOT EXISTS ex3", "DROP TABLE IF EXISTS ex3.\"Names\"",
				"CREATE TABLE ex3.\"Names\"(\"Qty\" int, \"order\" varchar(5), \"Made\" date)",
				"INSERT INTO ex3.\"Names\" VALUES (5, 'x', '2024-01-02'), (15, 'y', '2024-02-03'), (25, 'z', '2024-02-04')");
		DbExtractor db = extractor("rds.pgres", Map.of("host", "127.0.0.1", "port", "5432", "db", "test", "uid", "postgres", "pwd", ""));
		Path spool = dir.resolve("names.dat");
		db.extractPartition("ex3.Names", null, null, null, null, new FileRecordWriter("ex3.Names", spool.toString()));
		assertArrayEquals(new String[] { "A", "5", "x" }, Arrays.copyOf(readSpool(spool).get(0), 3));
		// Qty values 15 and 25 fall between 10 and 30; the column is given in its stored case.
		assertEquals(2, db.extractPartition("ex3.Names", "Qty", "10", "30", null, new FileRecordWriter("ex3.Names", spool.toString())));
		assertEquals(List.of("15", "25"), readSpool(spool).stream().map(r -> r[1]).sorted().toList());
		db.countRowsInRange("ex3.Names", "", "Qty", "10", "30", null);
		assertEquals(2, db.getCount());
		db.computeSlicesByPrefix("ex3.Names", "Qty", 1, 2, null);
		// The three Qty values have different first digits, so each one makes a slice of one row.
		assertEquals(List.of(1L, 1L, 1L), db.getSliceCounts());
		db.computeSlicesByPrefix("ex3.Names", "Made", 7, 2, null);
		assertEquals(List.of(1L, 2L), db.getSliceCounts());
		// a character column: the last bound sorts after the 'z' prefix, so its row is in the last slice
		db = extractor("rds.pgres", Map.of("host", "127.0.0.1", "port", "5432", "db", "test", "uid", "postgres", "pwd", ""));
		db.computeSlicesByPrefix("ex3.Names", "order", 1, 2, null);
		assertEquals(List.of("x", "y", "z", "{"), db.getSliceBounds());
		// The range from z to '{' counts the single row whose order value is 'z'.
		db.countRowsInRange("ex3.Names", "", "order", "z", "{", null);
		assertEquals(1, db.getCount());
	}

	@Test
	void mariaDbDatetimeSlices() throws Exception {
		createItems(MY, "test.ex3_dt", "ID INT, CODE VARCHAR(10), TS DATETIME", new Object[][] { { 1, "A", Timestamp.valueOf("2024-01-05 10:00:00") },
				{ 2, "B", Timestamp.valueOf("2024-02-10 08:00:00") }, { 3, "C", Timestamp.valueOf("2024-06-01 00:00:00") }, { 4, "D", Timestamp.valueOf("2024-11-30 23:59:59") } });
		DbExtractor db = extractor("rds.mysql", Map.of("host", "127.0.0.1", "port", "3306", "db", "test", "uid", "root", "pwd", ""));
		// Only the first row falls below the lower month bound, so the other 3 rows are extracted.
		assertEquals(3, db.extractPartition("test.ex3_dt", "TS", "2024-02", "2024-12", null, new FileRecordWriter("test.ex3_dt", dir.resolve("dt.dat").toString())));
	}

	/**
	 * Counts the open H2 sessions of a database, so the failure test can show that the extractor
	 * released its connection.
	 */
	static long sessions(String url) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void oracleUnqualifiedNameAndFailedExtractClosesConnection() throws Exception {
		String ora = "jdbc:h2:mem:ex3ora;MODE=Oracle;DB_CLOSE_DELAY=-1";
		execute(ora, "DROP TABLE IF EXISTS \"EX3/T\"", "CREATE TABLE \"EX3/T\"(ID INT)", "INSERT INTO \"EX3/T\" VALUES (7)");
		DbExtractor db = extractor("rds.ora", Map.of("url", ora, "uid", "sa"));
		String spool = dir.resolve("t.dat").toString();
		// a name with a '/' and no schema is read by a query on the bare quoted name
		assertEquals(1, db.extractPartition("EX3/T", null, null, null, null, new FileRecordWriter("EX3/T", spool)));
		// The session count is taken after a successful extract; the extract with the bad where
		// clause must throw and leave the count unchanged.
		long open = sessions(ora);
		assertThrows(TaskException.class, () -> db.extractPartition("EX3/T", null, null, null, "NOSUCH = 1", new FileRecordWriter("EX3/T", spool)));
		assertEquals(open, sessions(ora));
	}

	@Test
	void jdbcTimestampInMilliseconds() throws Exception {
		String jdbc = "jdbc:h2:mem:ex3jdbc;DB_CLOSE_DELAY=-1";
		createItems(jdbc, "EX3.TS", "ID INT, CODE VARCHAR(10), TS TIMESTAMP", new Object[][] { { 1, "A", Timestamp.valueOf("2024-02-10 08:00:00.5") } });
		DbExtractor db = extractor("rds.jdbcfe", Map.of("drv", "org.h2.Driver", "url", jdbc, "uid", "sa"));
		Path spool = dir.resolve("ts.dat");
		db.extractPartition("EX3.TS", null, null, null, null, new FileRecordWriter("EX3.TS", spool.toString()));
		// This source writes the timestamp with three fractional digits, in field 3 after the op,
		// ID and CODE.
		assertEquals("2024-02-10 08:00:00.500", readSpool(spool).get(0)[3]);
	}

	@Test
	void sqlServerUrlAndTextPart() throws Exception {
		// no url and no options
		assertEquals("jdbc:sqlserver://db1:1433", extractor("rds.mssql", Map.of("host", "db1")).getUrl());
		String ms = "jdbc:h2:tcp://127.0.0.1:" + h2.getPort() + "/SRC;MODE=MSSQLServer";
		createItems(ms, "SRC:EX3.ITEMS", "ID INT, CODE VARCHAR(10), AMT DECIMAL(10,2)", ITEMS);
		// The "host" value db1 from the first call stays in the settings, but an explicit url is
		// given here.
		DbExtractor db = extractor("rds.mssql", Map.of("url", ms, "uid", "sa", "pwd", ""));
		db.loadPartitionCounts("SRC:EX3.ITEMS", "@2(%s)_", null);
		// As the assertion shows, the whole code plus "_" comes back upper-cased and in ascending
		// order, "B2_" before "B|X_".
		assertEquals(List.of("A1_", "B2_", "B|X_", "C\\D_"), db.getPartitionFilters());
	}
}
