/*
 * Runs EmrLoader against local S3 and EMR endpoints. Before each test a new settings file is
 * written that points the output server at those endpoints and at one bucket per run. The tests
 * check three things: the Hive, Parquet and JSON structures built for a table; that a full load
 * leaves data, a manifest and a structure file that a new loader reads back; and that failed EMR
 * steps leave no data behind. All tests share the static Settings.config and
 * EmrLoader.initialized, so each one sets what it needs before calling DestStage.create.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3ObjectSummary;

/**
 * Needs the S3 stand-in on 127.0.0.1:9000 (.ci/services/start-s3.sh) and the EMR stand-in on
 * 127.0.0.1:9010 started with --fail-marker FAILME (.ci/services/start-emr.sh).
 */
class EmrLoaderTest {

	/**
	 * The bucket name carries the start time of the run, so keys left by earlier runs never appear
	 * in the listings. All tests in the class share it, which is why each test loads a table of
	 * its own name.
	 */
	static final String BUCKET = "emr-test-" + System.currentTimeMillis();

	AmazonS3 s3;

	@BeforeEach
	void settings() throws Exception {
		// A unique temporary path is made and its file removed, so the ConfigGroup starts with no
		// file on disk and no settings from an earlier test.
		File file = Files.createTempFile("settings", ".json").toFile();
		file.delete();
		Settings.config = new ConfigGroup(file);
		// The assertions below rely on "dir" and "tdir": the step resource is looked for under
		// "work/", and the loaded data and manifests under "data/".
		String[][] server = { { ConfigGroup.SERVER_TYPE, "rds.s3" }, { "endpoint", "http://127.0.0.1:9000" },
				{ "emr_endpoint", "http://127.0.0.1:9010" }, { "access_key", "local" }, { "secret_key", "local-secret" },
				{ "bucket", BUCKET }, { "dir", "work" }, { "tdir", "data" }, { "emrid", "j-LOCAL" } };
		for (String[] kv : server)
			Settings.config.setValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, kv[0], kv[1]);
		s3 = AwsClients.getS3Client();
		// The bucket is created only when missing, since every test of the class runs this setup
		// against the same name.
		if (!s3.doesBucketExistV2(BUCKET))
			s3.createBucket(BUCKET);
	}

	/**
	 * Builds four columns with type, precision and scale. The expected structures map NUMBER(10,0)
	 * to bigint/int64, DECIMAL(8,2) to float/double, VARCHAR to string/UTF8 binary and TIMESTAMP
	 * to timestamp/TIMESTAMP_MILLIS.
	 */
	static TableInfo table(String name) {
		TableInfo t = new TableInfo(name);
		String[][] cols = { { "id", "NUMBER", "10", "0" }, { "price", "DECIMAL", "8", "2" }, { "name", "VARCHAR", "20", "0" },
				{ "made", "TIMESTAMP", "0", "0" } };
		for (String[] c : cols) {
			ColumnInfo ci = new ColumnInfo();
			ci.name = c[0];
			ci.typeName = c[1];
			ci.precision = Integer.parseInt(c[2]);
			ci.colScale = Integer.parseInt(c[3]);
			t.columns.add(ci);
		}
		return t;
	}

	/**
	 * A load context for the whole table (null partition) with the target name "s.t", bound to the
	 * given TableInfo.
	 */
	static LoadContext context(TableInfo t) {
		LoadContext context = new LoadContext(Settings.getConfig(), t.getName(), null, "s.t");
		context.setTableInfo(t);
		return context;
	}

	/**
	 * S3 lists keys in ascending order, so the tests compare whole lists, for example the manifest
	 * before the struct file.
	 */
	List<String> keys(String prefix) {
		List<String> keys = new ArrayList<>();
		for (S3ObjectSummary os : s3.listObjects(BUCKET, prefix).getObjectSummaries())
			keys.add(os.getKey());
		return keys;
	}

	@Test
	void structuresAddTheHashAndHistoryColumns() {
		TableInfo t = table("e:s.plain");
		EmrLoader emr = (EmrLoader) DestStage.create("e0");
		ConfigGroup config = Settings.getConfig();
		// The table has no "pkey" setting, so the structures hold only its four columns.
		assertEquals("struct<id:bigint,price:float,name:string,made:timestamp>", EmrLoader.buildHiveStructure(config, t, context(t)));
		assertEquals("message:t{optional:int64:id:;optional:double:price:;optional:binary:name:(UTF8);"
				+ "optional:int64:made:(TIMESTAMP_MILLIS);}", EmrLoader.buildParquetSchema(config, t, context(t)));
		List<Object> json = JsonUtil.parseList(emr.buildJsonStructure(t, context(t)));
		assertEquals(Map.of("name", "price", "type", "FLOAT"), json.get(1));
		assertEquals(4, json.size());

		// With a primary key set, pkey_hash and rec_hash are appended after the columns, so the
		// JSON structure grows from four entries to six.
		config.setValue(ConfigGroup.TABLES, "e:s.keyed", "pkey", "id");
		t = table("e:s.keyed");
		assertTrue(EmrLoader.buildHiveStructure(config, t, context(t)).endsWith(",made:timestamp,pkey_hash:string,rec_hash:string>"));
		assertEquals(6, JsonUtil.parseList(emr.buildJsonStructure(t, context(t))).size());

		// Setting "xfer" to Y, together with the general hist_start and hist_end names, adds
		// required curr_flag, valid_from and valid_to fields, with the names lower-cased.
		config.setValue(ConfigGroup.TABLES, "e:s.hist", "xfer", "Y");
		config.setValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_start", "Valid_From");
		config.setValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_end", "Valid_To");
		t = table("e:s.hist");
		assertTrue(EmrLoader.buildParquetSchema(config, t, context(t)).endsWith("required:binary:curr_flag;"
				+ "required:int64:valid_from:(TIMESTAMP_MILLIS);required:int64:valid_to:(TIMESTAMP_MILLIS);}"));
		json = JsonUtil.parseList(emr.buildJsonStructure(t, context(t)));
		assertEquals(Map.of("name", "valid_to", "type", "TIMESTAMP"), json.get(8));
	}

	@Test
	void aLoadLeavesDataManifestAndStructureThatAreReadBack() throws Exception {
		TableInfo t = table("e:s.orders");
		// in debug mode the step resource is not extracted; it is once debug is off
		s3.deleteObject(BUCKET, "work/" + EmrLoader.jarFileName);
		Settings.getConfig().setValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "debug", "Y");
		// The flag is cleared, so the next create runs the initialization again under the new
		// debug setting.
		EmrLoader.initialized = false;
		DestStage.create("e0");
		assertEquals(List.of(), keys("work/"));
		Settings.getConfig().setValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "debug", "N");
		EmrLoader.initialized = false;
		EmrLoader emr = (EmrLoader) DestStage.create("e1");
		// before the first load there is no structure file: the fallback map stands in
		emr.loadStructure(context(t));
		assertFalse(emr.isManifestFound());
		assertNull(EmrLoader.readPreviousDataPath(t.getName(), null));

		File spool = new File(StringUtil.getSpoolDir(), "e_orders.dat");
		spool.getParentFile().mkdirs();
		// Each record is op|id|price|name|made|record number; the second one leaves the timestamp
		// empty.
		Files.write(spool.toPath(), List.of("I|1|2.50|nut|2024-01-02 03:04:05|1", "I|2|3.00|bolt||2"));
		emr.load(t, t.getName(), null, null, null, null, 0, spool.getPath(), null, null);
		// The load consumes the spool file, deleting it, and counts its two records.
		assertFalse(spool.exists());
		assertEquals(2, emr.getRecordCount());

		String path = EmrLoader.readPreviousDataPath(t.getName(), null);
		// The data path is tdir plus the table name with ':' and '.' turned to '_' and upper-cased
		// ("e:s.orders" becomes E_S_ORDERS), plus a folder of 14 digits.
		assertTrue(path.matches("s3://" + BUCKET + "/data/E_S_ORDERS/\\d{14}/"), path);
		String prefix = FileUtils.splitBucketPath(path)[1];
		assertEquals(List.of(prefix + "part-r-00000"), keys(prefix));
		// The single part file holds the spool lines as they were written, each one ending in a
		// newline.
		assertEquals("I|1|2.50|nut|2024-01-02 03:04:05|1\nI|2|3.00|bolt||2\n", s3.getObjectAsString(BUCKET, prefix + "part-r-00000"));
		assertEquals(List.of("data/manifest/E_S_ORDERS.manifest", "data/manifest/E_S_ORDERS.struct"), keys("data/manifest/E_S_ORDERS"));
		assertEquals(List.of("work/" + EmrLoader.jarFileName), keys("work/"));

		// A second loader finds the manifest and reads back the output format, the column
		// structure and the "dstFile" value.
		EmrLoader next = (EmrLoader) DestStage.create("e2");
		next.loadStructure(context(t));
		assertTrue(next.isManifestFound());
		assertEquals("csv.bzip2", next.getOutputFormat());
		List<ColumnInfo> columns = EmrLoader.parseStructure(next.tableInfo);
		assertEquals("made", columns.get(3).name);
		assertEquals("TIMESTAMP", columns.get(3).typeName);
		assertEquals("s.orders", next.tableInfo.get("dstFile"));

		emr.clearOutput(path);
		assertEquals(List.of(), keys(prefix));

		// a partition's manifest lists the data the load wrote, and the data is written only there
		Files.write(spool.toPath(), List.of("I|3|1.00|cog||1"));
		// This is a context for partition "2024" of the same table, whose data file is the spool
		// file just written.
		LoadContext part = new LoadContext(Settings.getConfig(), t.getName(), "2024", "s.t");
		part.setTableInfo(t);
		part.setFileName(spool.getName());
		String target = PartitionWriter.write(s3, EmrLoader.loadTargetConfig(), null, StringUtil.getSpoolDir(), part);
		Thread.sleep(1000);
		emr.writeManifests(s3, EmrLoader.loadTargetConfig(), null, target, t, part, null, "csv");
		// The partition's data goes under the table name followed by '_' and the partition value,
		// and holds only the part file of this load.
		assertEquals(List.of(FileUtils.splitBucketPath(target)[1] + "part-r-00000"), keys("data/E_S_ORDERS_2024/"));
		spool.delete();
	}

	@Test
	void aFailedStepGivesItsErrorAndAFailedLoadLeavesNoData() throws Exception {
		EmrLoader emr = (EmrLoader) DestStage.create("e3");
		// The FAILME table name matches the fail marker the EMR endpoint was started with, so its
		// step fails.
		TableInfo t = table("e:s.FAILME");
		File spool = new File(StringUtil.getSpoolDir(), "e_failme.dat");
		spool.getParentFile().mkdirs();
		Files.write(spool.toPath(), List.of("I|1|2.50|nut||1"));
		TaskException e = assertThrows(TaskException.class, () -> emr.load(t, t.getName(), null, null, null, null, 0, spool.getPath(), null, null));
		assertTrue(e.getMessage().startsWith("EMR process failed"), e.getMessage());
		// A failed load leaves no object under the table's data prefix.
		assertEquals(List.of(), keys("data/E_S_FAILME"));

		// a step the service refuses ends the load with the service's error
		Settings.getConfig().setValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, "emrid", "j-GONE");
		TableInfo gone = table("e:s.gone");
		e = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(TaskException.class,
				() -> DestStage.create("e4").load(gone, gone.getName(), null, null, null, null, 0, spool.getPath(), null, null)));
		assertTrue(e.getMessage().contains("'j-GONE' is not valid"), e.getMessage());
		assertEquals(List.of(), keys("data/E_S_GONE"));
		spool.delete();
	}
}
