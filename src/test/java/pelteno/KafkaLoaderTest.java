/*
 * Runs the Kafka destination end to end. Each test points fresh settings at the local broker and
 * at a topic of its own, loads spool lines through the loader DestStage.create returns, and reads
 * the topic back with a consumer in a new group. The tests cover the JSON layout, a per-table
 * template, failing publishes and the rejection of partitioned loads.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Needs the Kafka broker on 127.0.0.1:9092 (.ci/services/start-kafka.sh).
 */
class KafkaLoaderTest {

	/**
	 * JUnit makes a new instance for each test method, so each test publishes to a topic no other
	 * test has used.
	 */
	String topic = "kt_" + System.nanoTime();

	@BeforeEach
	void settings() throws Exception {
		File file = Files.createTempFile("settings", ".json").toFile();
		file.delete();
		Settings.config = new ConfigGroup(file);
		Settings.config.setValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, ConfigGroup.SERVER_TYPE, "rds.kafka");
		Settings.config.setValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, KafkaLoader.BROKER_KEY, "127.0.0.1:9092");
		Settings.config.setValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, KafkaLoader.CLIENT_KEY, "kt");
		Settings.config.setValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, KafkaLoader.TOPIC_KEY, topic);
	}

	static TableInfo table(String name) {
		TableInfo t = new TableInfo(name);
		String[][] cols = { { "id", "NUMERIC" }, { "name", "VARCHAR" }, { "born", "DATE" } };
		for (String[] c : cols) {
			ColumnInfo ci = new ColumnInfo();
			ci.name = c[0];
			ci.typeName = c[1];
			t.columns.add(ci);
		}
		return t;
	}

	/** Loads the spool lines through DestStage.create and reads the topic back. */
	static List<String> publish(DestStage dest, TableInfo t, String topic, String... lines) throws Exception {
		// The spool lives in the spool directory, but load gets another directory with the same
		// file name. The assertion checks that the load removed the file from the spool directory.
		File spool = new File(StringUtil.getSpoolDir(), "kt_" + System.nanoTime() + ".dat");
		spool.getParentFile().mkdirs();
		Files.write(spool.toPath(), List.of(lines));
		dest.load(t, t.getName(), null, null, null, null, 0, "/somewhere/" + spool.getName(), null, null);
		assertFalse(spool.exists());

		Properties props = new Properties();
		props.put("bootstrap.servers", "127.0.0.1:9092");
		// The topic doubles as the group id, so the group has no committed offsets and earliest
		// reads the topic from its start.
		props.put("group.id", topic);
		props.put("auto.offset.reset", "earliest");
		props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		List<String> messages = new ArrayList<>();
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
			consumer.subscribe(List.of(topic));
			long end = System.currentTimeMillis() + 20000;
			// Polls until as many messages as the loader counted have arrived or 20 seconds pass,
			// so a slow broker gives a short list instead of a hang.
			while (messages.size() < dest.getRecordCount() && System.currentTimeMillis() < end)
				for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500)))
					messages.add(r.value());
		}
		return messages;
	}

	@Test
	void eachRowIsPublishedAsJsonAndDeletedRowsAreSkipped() throws Exception {
		DestStage dest = DestStage.create("t1");
		assertTrue(dest instanceof KafkaLoader);
		// The ops are I, d, U, D and A; the lower-case d line is not published, which leaves four
		// records.
		List<String> messages = publish(dest, table("kt:sch.people"), topic,
				"I|1|ann|2001-02-03|1", "d|2|bob||2", "U|3.50|cy||3", "D|4|||4", "A|5|pipe\\|in back\\\\slash||5");

		assertEquals(4, dest.getRecordCount());
		assertEquals(4, messages.size());
		List<String> ops = new ArrayList<>();
		for (String m : messages) {
			Map meta = (Map) JsonUtil.parseMap(m).get("metaData");
			ops.add((String) meta.get("operation"));
			assertEquals("kt:sch.people", meta.get("tableName"));
			assertEquals(20, meta.get("transactionId").toString().length());
		}
		// The ops keep the spool's order.
		assertEquals(List.of("INSERT", "UPDATE", "DELETE", "READ"), ops);
		Map data = (Map) JsonUtil.parseMap(messages.get(0)).get("data");
		// NUMERIC 1 comes back as a JSON number and the DATE as text. In the D message, the empty
		// name field becomes null.
		assertEquals(1, data.get("id"));
		assertEquals("ann", data.get("name"));
		assertEquals("2001-02-03", data.get("born"));
		data = (Map) JsonUtil.parseMap(messages.get(2)).get("data");
		assertNull(data.get("name"));
		// 3.50 is published as the number 3.5, and the escaped pipe and backslash come back
		// unescaped.
		assertEquals(3.5, ((Map) JsonUtil.parseMap(messages.get(1)).get("data")).get("id"));
		assertEquals("pipe|in back\\slash", ((Map) JsonUtil.parseMap(messages.get(3)).get("data")).get("name"));
	}

	@Test
	void aTableTemplateMakesTheMessageText() throws Exception {
		String name = "kt:ksch.kt" + System.nanoTime();
		File template = new File("template", name + ".vm");
		template.getParentFile().mkdirs();
		// The message is $operation, $tableName and the name value from $colvalObj, joined by
		// spaces.
		Files.writeString(template.toPath(), "$operation $tableName $colvalObj.get(\"name\")");
		try {
			List<String> messages = publish(DestStage.create("t2"), table(name), topic, "I|1|ann||1");
			assertEquals(List.of("INSERT " + name + " ann"), messages);
		} finally {
			template.delete();
			// Removes the template, then its folder; File.delete removes a folder only when it is
			// empty.
			template.getParentFile().delete();
		}
	}

	@Test
	void aFailedPublishThrowsAndClosesItsProducer() throws Exception {
		KafkaLoader dest = (KafkaLoader) DestStage.create("t4");
		TableInfo t = table("kt:s.bad");
		// With the born column's type null, the x in that field still publishes, and one record is
		// counted.
		t.columns.get(2).typeName = null;
		File spool = Files.createTempFile("kt", ".dat").toFile();
		Files.write(spool.toPath(), List.of("I|1|ann|x|1"));
		dest.publishFile(t, spool.getPath());
		assertEquals(1, dest.getRecordCount());

		// A missing spool fails with UncheckedIOException, and a non-numeric NUMERIC value fails
		// with NumberFormatException.
		assertThrows(UncheckedIOException.class, () -> dest.publishFile(t, spool.getPath() + ".missing"));
		Files.write(spool.toPath(), List.of("I|one|ann||1"));
		assertThrows(NumberFormatException.class, () -> dest.publishFile(t, spool.getPath()));
		spool.delete();
		// After both failed publishes, no live thread may have a name ending in | kt, kt being the
		// client id in the settings.
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(th -> th.getName().endsWith("| kt")));
	}

	@Test
	void partitionedLoadsAreRejected() {
		TaskException e = assertThrows(TaskException.class,
				() -> DestStage.create("t3").load(table("kt:s.t"), "kt:s.t", "2024", null, null, null, 0, "f.dat", null, null));
		assertEquals(ErrorCode.PARTITIONS_NOT_SUPPORTED, e.getErrorCode());
	}
}
