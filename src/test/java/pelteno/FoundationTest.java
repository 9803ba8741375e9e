/*
 * Tests the table helpers that read ConfigGroup settings. These are the row transform TableInfo
 * builds from col, newcol, delcol and mask specs, the partition folder names that PartitionLookup
 * and FormatParser make and parse back, and StringUtil's file names, prefixed-name split and
 * template join. Each test starts from fresh settings, and tables are built in memory.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FoundationTest {

	File file;

	@BeforeEach
	void settings() throws Exception {
		// A unique path with its file removed, so the ConfigGroup starts on a path with no file.
		file = Files.createTempFile("settings", ".json").toFile();
		file.delete();
		Settings.config = new ConfigGroup(file);
	}

	/**
	 * Sets only names and the VARCHAR type, so the specs stored under the same table name decide
	 * the transform.
	 */
	static TableInfo table(String name, String... columns) {
		TableInfo t = new TableInfo(name);
		for (String c : columns) {
			ColumnInfo ci = new ColumnInfo();
			ci.name = c;
			ci.typeName = "VARCHAR";
			t.columns.add(ci);
		}
		return t;
	}

	@Test
	void rowTransformAppliesColumnSpecs() {
		ConfigGroup g = Settings.getConfig();
		String tab = "src:app.orders";
		g.setValue(ConfigGroup.TABLES, tab, "col.ID", "@I");
		g.setValue(ConfigGroup.TABLES, tab, "col.NAME", "FULLNAME");
		g.setValue(ConfigGroup.TABLES, tab, "newcol1.D", "TS@D(yyyyMMdd)");
		g.setValue(ConfigGroup.TABLES, tab, "newcol2.T", "TS@M(HHmm)");
		g.setValue(ConfigGroup.TABLES, tab, "delcol.SECRET", "");
		g.setValue(ConfigGroup.TABLES, tab, "mask", "name");
		RowTransform rt = table(tab, "ID", "NAME", "D", "T", "SECRET").getRowFormatter();

		StringBuilder layout = new StringBuilder();
		for (Object o : rt.getOutputColumns()) {
			ColumnInfo ci = (ColumnInfo) o;
			layout.append(ci.name).append(':').append(ci.typeName).append(':').append(ci.suppressed).append(' ');
		}
		assertEquals("ID:INT:0 FULLNAME:VARCHAR:1 D:VARCHAR:0 T:VARCHAR:0 TS:TIMESTAMP:0 ", layout.toString());
		// A worked row: D 20240105 and T 1230 merge into TS 2024-01-05 12:30:00, SECRET's xx is
		// dropped, and the trailing 9 past the table's columns is kept at the end.
		assertEquals(List.of("7", "Ann", "20240105", "1230", "2024-01-05 12:30:00", "9"),
				Arrays.asList(rt.transformRaw("7|Ann|20240105|1230|xx|9", false, true, true)));
		// a value that is not an integer is not copied into an @I column
		assertEquals("", rt.transformRaw("x|Ann|20240105|1230|xx|9", false, true, true)[0]);
		// NULL values, as JDBC reads them, leave the row written: an @F column stays empty, a merge with a NULL date takes the time alone
		g.setValue(ConfigGroup.TABLES, "src:app.amounts", "col.AMT", "@F");
		assertEquals("", table("src:app.amounts", "AMT").getRowFormatter().transformValues(new String[] { null, "9" }, false, true, true)[0]);
		// With D null, D's output is empty and TS takes 12:30 on 1970-01-01.
		assertEquals(List.of("7", "Ann", "", "1230", "1970-01-01 12:30:00", "9"), Arrays.asList(rt.transformValues(new String[] { "7", "Ann", null, "1230", "xx", "9" }, false, true, true)));
		// a time shorter than its format merges with the date read before it; a short row keeps what it has
		assertEquals("2024-01-05 09:30:00", rt.transformRaw("7|Ann|20240105|930|xx|9", false, true, true)[4]);
		assertEquals("Ann", rt.transformRaw("7|Ann", false, true, true)[1]);
		// a new column from a time alone is a TIME, and a col spec's time is converted as its; a delcol of a column not in the table deletes nothing
		g.setValue(ConfigGroup.TABLES, "src:app.times", "newcol1.T", "AT@M(HHmm)");
		g.setValue(ConfigGroup.TABLES, "src:app.times", "delcol.GONE", "");
		g.setValue(ConfigGroup.TABLES, "src:app.times", "col.T", "@M(HHmm)");
		RowTransform times = table("src:app.times", "T").getRowFormatter();
		assertEquals("TIME", ((ColumnInfo) times.getOutputColumns().get(1)).typeName);
		// T 1230 read as HHmm becomes 1970-01-01 12:30:00, the new column AT holds the same value,
		// and the trailing x is kept.
		assertEquals(List.of("1970-01-01 12:30:00", "1970-01-01 12:30:00", "x"), Arrays.asList(times.transformRaw("1230|x", false, true, true)));
	}

	@Test
	void partitionNamesFromTheTableTemplateAndBack() {
		Settings.getConfig().setValue(ConfigGroup.TABLES, "default:app.sales", "partition_folder", "/@1(%s)/@2(%y-%M)");
		// The template stored under default:app.sales serves the lookup for app.sales.
		PartitionLookup lookup = new PartitionLookup(Settings.getConfig(), "app.sales");
		assertTrue(lookup.hasPartitionFolder());
		// @1 and @2 take the third and fourth values: EU, and the timestamp's year and month,
		// 2018-07.
		String name = lookup.resolvePartition(new String[] { "tab", "A", "EU", "2018-07-01 12:34:23" });
		assertEquals("/EU/2018-07", name);
		assertNull(new PartitionLookup(Settings.getConfig(), "app.other").resolvePartition(new String[] { "x" }));

		FormatParser parser = new FormatParser("/@1(%s)/@2(%y-%M)");
		// Parsing fills each segment's value, so joining the values gives the name back.
		parser.parseValues(name);
		StringBuilder values = new StringBuilder();
		for (Object t : parser.getSegments())
			values.append(((FormatToken) t).getValue());
		assertEquals("/EU/2018-07", values.toString());
		// text after a group's last conversion, a string shorter than its width, '/', '=' and other letters come back
		parser = new FormatParser("/@1(%4s_v)/@2(%s)");
		// EU is shorter than width 4 and is followed by _v; the second value is upper-cased,
		// keeping / and =.
		name = parser.formatName(new String[] { "tab", "A", "EU", "x/y=\u00e9" });
		assertEquals("/EU_v/X/Y=\u00c9", name);
		parser.parseValues(name);
		assertEquals("EU", ((FormatToken) parser.getSegments().get(1)).getValue());
		assertEquals("X/Y=\u00c9", ((FormatToken) parser.getSegments().get(4)).getValue());

		PrintStream out = System.out;
		ByteArrayOutputStream demo = new ByteArrayOutputStream();
		// System.out goes to a buffer while main prints its demo, and is restored in finally even
		// if main throws.
		System.setOut(new PrintStream(demo));
		try {
			FormatParser.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(demo.toString().contains("Name:/2018-01-01-01-03-01-06-23/00000000-00000001-0/MAJ-MAJ_part_____"));
	}

	@Test
	void fileNamesFollowTheNameFlags() {
		// By default the result is upper-cased, and here the slash and the %2E each end up as a
		// single underscore.
		assertEquals("SALES_ORDER_X", StringUtil.toFileSafeName("sales/order%2Ex"));
		// The same rule is applied, then _, the suffix and .dat are appended.
		assertEquals("APP_ORDERS_1.dat", StringUtil.buildFileName("app.orders", "1"));
		ConfigGroup g = Settings.getConfig();
		g.setValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, ConfigGroup.KEEP_CASE, "Y");
		g.setValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, ConfigGroup.FILENAME_CHARS, "-");
		g.setValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, ConfigGroup.STRIP_LEADING_SLASH, "Y");
		// With the three flags, case is kept, - is allowed and the leading slashes are stripped,
		// while the dot still becomes _.
		assertEquals("sales-order_x", StringUtil.toFileSafeName("//sales-order.x"));
		assertArrayEquals(new String[] { "src", "app", "orders" }, StringUtil.splitPrefixedName("src:app.orders"));
		// A name with neither prefix nor schema gives null for both.
		assertArrayEquals(new String[] { null, null, "orders" }, StringUtil.splitPrefixedName("orders"));
	}

	@Test
	void joinTemplateKeepsPercentInElements() {
		// Each element replaces the % in x%, and a % inside an element stays as it is. The
		// preemptive timeout fails the test instead of letting a join that never returns hang it.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> assertEquals("x5%,xa", StringUtil.joinTemplate(List.of("5%", "a"), "x%", ",")));
	}
}
