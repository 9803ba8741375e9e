/*
 * Checks the spool files FileRecordWriter writes. A two-row H2 table is extracted through
 * DbExtractor into a spool file, read back through the decompressor its codec setting calls for,
 * and compared line by line. A shutdown with no records must leave only the end-marker line, and
 * with no key in the settings the licence check must come back invalid.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The spool files: compression by the CSV codec setting, S-Store escaping, record numbers; and the
 * licence check.
 */
class FileRecordWriterTest {

	static {
		// Set in the static initializer, so the property is in place before any test of the class
		// runs.
		System.setProperty("com.amazonaws.sdk.disableEc2Metadata", "true");
	}

	@TempDir
	Path dir;

	@BeforeEach
	void settings() throws Exception {
		// A unique temp path whose file is removed again, so each test's ConfigGroup starts on a
		// path with no file.
		File file = Files.createTempFile("settings", ".json").toFile();
		file.delete();
		Settings.config = new ConfigGroup(file);
	}

	/**
	 * Each row gives the codec, the destination type and the expected first line. The pipe in
	 * 'x|y' is escaped with a backslash, and W's NULL is an empty field except for S-Store, which
	 * writes \N. The last field is the record number.
	 */
	@ParameterizedTest
	@CsvSource({ "csv.none, rds.pgres, A|1|x\\|y||1", "csv.gzip, rds.pgres, A|1|x\\|y||1", "'', rds.pgres, A|1|x\\|y||1",
			"csv.bzip2, rds.pgres, A|1|x\\|y||1", "csv.none, rds.sstore, A|1|x\\|y|\\N|1" })
	void extractWritesSpoolFile(String codec, String destination, String firstLine) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
		// inserted rows are still there for the extractor.
		String url = "jdbc:h2:mem:ex3spool;DB_CLOSE_DELAY=-1";
		ExtractorTest.execute(url, "DROP TABLE IF EXISTS T", "CREATE TABLE T(ID INTEGER, V VARCHAR(5), W VARCHAR(5))",
				"INSERT INTO T VALUES (1, 'x|y', NULL), (2, 'z', 'w')");
		ConfigGroup g = Settings.getConfig();
		g.setValue(ConfigGroup.CSV_SECTION, ConfigGroup.CSV_GROUP, ConfigGroup.CSV_CODEC, codec);
		g.setValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, ConfigGroup.SERVER_TYPE, destination);
		g.setValue(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB, ConfigGroup.DRIVER, "rds.jdbcts");
		g.setValue(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB, "drv", "org.h2.Driver");
		g.setValue(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB, "url", url);
		g.setValue(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB, "uid", "sa");

		Path spool = dir.resolve("t.dat");
		FileRecordWriter writer = new FileRecordWriter("PUBLIC.T", spool.toString());
		assertEquals(2, DbExtractor.createExtractor("ex3_task").extractPartition("PUBLIC.T", null, null, null, null, writer));

		// An empty codec falls back to the gzip flag, which defaults to "y"
		InputStream in = Files.newInputStream(spool);
		if (codec.equals("csv.gzip") || codec.isEmpty())
			in = new GZIPInputStream(in);
		else if (codec.equals("csv.bzip2"))
			in = new BZip2CompressorInputStream(in);
		// split drops a trailing empty string, so a final newline adds no third element.
		String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
		assertEquals(List.of(firstLine, "A|2|z|w|2"), List.of(lines));
	}

	@Test
	void shutdownWritesTheEndMarkerAndCloses() throws Exception {
		FileRecordWriter writer = new FileRecordWriter("T", dir.resolve("e.dat").toString());
		writer.openWriter(null);
		writer.shutdown();
		// No codec is set, so the file is read as gzip, and it holds only the end-marker line.
		assertEquals("X|1\n", new String(new GZIPInputStream(Files.newInputStream(dir.resolve("e.dat"))).readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void licenceWithoutKeyIsInvalid() {
		// Fresh settings carry no licence key: elements 0 and 3 come back false, and element 2
		// holds the message.
		Object[] licence = FileRecordWriter.checkLicense();
		assertEquals(false, licence[0]);
		assertEquals("Licence expired", licence[2]);
		assertEquals(false, licence[3]);
	}
}
