package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SAP OData source (rds.hanaod) against the OData stand-in on 127.0.0.1:18081, which the test
 * starts when nothing answers there. The source spaces its requests 1 s apart.
 */
class ODataTest {

	static final String TABLE = "ZSALES_SRV.SalesOrders";
	static Process server;

	@TempDir
	Path dir;

	static boolean answering() {
		try (Socket s = new Socket("127.0.0.1", 18081)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		if (answering())
			return;
		server = new ProcessBuilder("stubs/odata-server", "18081", "stubs/odata", "user", "secret")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 120 && !answering(); i++)
			Thread.sleep(250);
		assertTrue(answering(), "OData stand-in did not start");
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	@BeforeEach
	void settings() throws Exception {
		File file = Files.createTempFile("settings", ".json").toFile();
		file.delete();
		Settings.config = new ConfigGroup(file);
		ConfigGroup g = Settings.getConfig();
		g.setValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, ConfigGroup.SERVER_TYPE, "rds.pgres");
		g.setValue(ConfigGroup.CSV_SECTION, ConfigGroup.CSV_GROUP, ConfigGroup.CSV_CODEC, "csv.none");
		// 12 rows a page: the 30 rows come in 3 pages
		g.setValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "sodata_page", "12");
		String[][] source = { { ConfigGroup.DRIVER, "rds.hanaod" }, { "host", "127.0.0.1" }, { "port", "18081" },
				{ "uid", "user" }, { "pwd", "secret" }, { "client", "100" }, { "ssl", "N" } };
		for (String[] kv : source)
			g.setValue(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB, kv[0], kv[1]);
	}

	@Test
	void columnsAndCounts() {
		DbExtractor ex = DbExtractor.createExtractor("od_task");
		// as listColumns reads them
		TableInfo info = Run.getTableInfo(ex.connectWithRetry(), TABLE);
		List<String> names = new ArrayList<>();
		for (ColumnInfo ci : info.columns)
			names.add(ci.name);
		// the change-tracking properties are no columns
		assertEquals(List.of("SalesOrder", "SoldToParty", "OrderType", "Status", "CreatedOn", "CreatedAt", "NetAmount",
				"Currency", "Quantity", "Blocked", "Note"), names);
		ColumnInfo order = info.getColumn("SalesOrder");
		assertEquals("VARCHAR", order.typeName);
		assertEquals(10, order.precision);
		assertEquals("TIMESTAMP", info.getColumn("CreatedOn").typeName);

		ex.collectTableStats(TABLE);
		assertEquals(30, ex.getCount());
		// a compare of the whole table counts it the same way
		ex.countRowsInRange(TABLE, "", null, null, null, "");
		assertEquals(30, ex.getCount());
		// from the first day up to, not including, the last: the 1st to the 13th of January
		ex.countRowsInRange(TABLE, null, "CreatedOn", "2024-01-01", "2024-01-15", null);
		assertEquals(7, ex.getCount());
	}

	@Test
	void extractAcrossPages() throws Exception {
		DbExtractor ex = DbExtractor.createExtractor("od_task");
		Path spool = dir.resolve("od.dat");
		ex.extractPartition(TABLE, null, null, null, null, new FileRecordWriter(TABLE, spool.toString()));
		assertEquals(30, ex.getRowsWritten());
		List<String> lines = Files.readAllLines(spool);
		assertEquals(30, lines.size());
		for (int i = 0; i < 30; i++) {
			String[] f = CsvParser.parse(lines.get(i));
			// flag, 11 columns, load time, record number
			assertEquals(14, f.length, lines.get(i));
			assertEquals(String.format("00050000%02d", i + 1), f[1]);
			// ODQ_CHANGEMODE U and D give their flag, no mode a full-load "A"
			assertEquals(i == 11 || i == 26 ? "U" : i == 19 ? "D" : "A", f[0], lines.get(i));
			assertTrue(f[12].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"), f[12]);
			assertEquals("" + (i + 1), f[13]);
		}
		String[] second = CsvParser.parse(lines.get(1));
		assertEquals("2024-01-03 00:00:00", second[5]);
		// Edm.Time PT09H07M13S
		assertEquals("1900-01-01 09:07:13.000", second[6]);
		assertEquals("137.29", second[7]);
		// '|' and '\' in a value become blanks
		assertEquals("a b c", CsvParser.parse(lines.get(5))[11]);

		// a masked column is written as the blank placeholder, every other field where it was
		String masked = "masked:" + TABLE;
		Settings.getConfig().setValue(ConfigGroup.TABLES, masked, "mask", "Note");
		DbExtractor.createExtractor("od_task").extractPartition(masked, null, null, null, null, new FileRecordWriter(masked, spool.toString()));
		String[] first = CsvParser.parse(Files.readAllLines(spool).get(0)), unmasked = CsvParser.parse(lines.get(0));
		assertEquals(" ", first[11]);
		assertArrayEquals(Arrays.copyOf(unmasked, 11), Arrays.copyOf(first, 11));

		// a page that fails on all its tries is asked for again, not the pages before it
		SapODataSource flaky = new SapODataSource() {
			int calls;

			@Override
			public String parseFeed(InputStream in, LoadResult res, TableInfo t, boolean full) {
				if (++calls > 1 && calls < 5)
					throw new IllegalStateException("page lost");
				return super.parseFeed(in, res, t, full);
			}
		};
		flaky.properties = Settings.getConfig().getSection(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB);
		flaky.extractPartition(TABLE, null, null, null, null, new FileRecordWriter(TABLE, spool.toString()));
		assertEquals(30, flaky.getRowsWritten());
		assertEquals(30, Files.readAllLines(spool).size());
	}

	@Test
	void rowsOfOneFeed() throws Exception {
		// each row pads its own missing columns and has its own change type and cancel flag
		Settings.getConfig().setValue(ConfigGroup.TABLES, "od", "pkey", "SalesOrder");
		List<String> rows = new ArrayList<>();
		FileRecordWriter writer = new FileRecordWriter("od", null) {
			@Override
			public void write(String line) {
				rows.add(line);
			}
		};
		String feed = "<feed><m:properties><d:SalesOrder/><d:Note>a</d:Note></m:properties>"
				+ "<m:properties><d:SalesOrder>2</d:SalesOrder><d:Note>b</d:Note><d:ODQ_CHANGEMODE>U</d:ODQ_CHANGEMODE></m:properties>"
				+ "<m:properties><d:SalesOrder>3</d:SalesOrder><d:Note>c</d:Note><d:ROCANCEL>R</d:ROCANCEL><d:ODQ_CHANGEMODE>D</d:ODQ_CHANGEMODE></m:properties></feed>";
		ODataXmlRowHandler h = new ODataXmlRowHandler(null, new LoadResult(), FoundationTest.table("od", "SalesOrder", "Status", "Note"), true,
				new LinkedList<>(List.of("SalesOrder", "Status", "Note")), writer);
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(feed.getBytes()), h);
		assertTrue(rows.get(0).startsWith("od|A| | |a|"), rows.get(0));
		assertTrue(rows.get(1).startsWith("od|U|2| |b|"), rows.get(1));
		assertTrue(rows.get(2).startsWith("od|I|3| |c|"), rows.get(2));
		// a date column whose value is no number, or shorter than its format, is not read as a date
		HashMap formats = new HashMap(Map.of("D", "yyyyMMddHHmmss"));
		assertNull(h.formatDateColumn(formats, "d:D", "n/a"));
		assertNull(h.formatDateColumn(formats, "d:D", "2024"));
		assertEquals("2024-01-05 12:34:56.000", h.formatDateColumn(formats, "d:D", "20240105123456"));
	}

	@Test
	void wrongPassword() {
		Settings.getConfig().setValue(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB, "pwd", "wrong");
		DbExtractor ex = DbExtractor.createExtractor("od_task");
		RuntimeException e = assertThrows(RuntimeException.class, () -> ex.collectTableStats(TABLE));
		assertTrue(e.getMessage().contains("Error(CDS965): Response code is 401"), e.getMessage());
	}
}
