/*
 * Exercises the web admin API of a Jetty server started by Run.startServer against a local
 * PostgreSQL database. That database holds a 250-row source table and an empty destination copy in
 * a second schema. Setup recreates both schemas, writes a settings file that points source and
 * output at the same database, and selects the table with key id. Requests go through send, which
 * insists on HTTP 200. No dispatcher runs the jobs, so the tests call each task's stages directly
 * through stages or runStages. The tests share the server, the settings and the destination table,
 * so rows synced in one test stay for the others.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web admin API's jobs over HTTP against Run's Jetty, with a PostgreSQL source and destination.
 * The dispatcher is not started: sync and compare run their tasks' stages here.
 */
class RunTest {

	/**
	 * Used both as the table's settings group and its id, and as the schema-qualified name the
	 * source is read from.
	 */
	static final String TAB = "run7src.orders";
	static final HttpClient client = HttpClient.newHttpClient();
	static Server server;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		try (Statement st = pg().createStatement()) {
			// Dropping both schemas with CASCADE first lets setup run again on a database left by
			// an earlier run; generate_series fills ids 1..250, cust C0..C6 and amount id * 1.5.
			st.execute("DROP SCHEMA IF EXISTS run7src CASCADE; DROP SCHEMA IF EXISTS run7dst CASCADE;"
					+ "CREATE SCHEMA run7src; CREATE SCHEMA run7dst;"
					+ "CREATE TABLE run7src.orders (id INT PRIMARY KEY, cust VARCHAR(20), amount NUMERIC(10,2));"
					+ "CREATE TABLE run7dst.orders (id INT PRIMARY KEY, cust VARCHAR(20), amount NUMERIC(10,2));"
					+ "INSERT INTO run7src.orders SELECT g, 'C' || (g % 7), g * 1.5 FROM generate_series(1, 250) g");
		}
		File file = Files.createTempDirectory("run").resolve("settings.json").toFile();
		Settings.config = new ConfigGroup(file);
		ConfigGroup g = Settings.getConfig();
		// Key and value pairs; the same fields go to both the source and the output group, so both
		// sides use the one test database with an empty password.
		String[] db = { "host", "127.0.0.1", "port", "5432", "db", "test", "uid", "postgres", "pwd", "" };
		for (int i = 0; i < db.length; i += 2) {
			g.setValue(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB, db[i], db[i + 1]);
			g.setValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, db[i], db[i + 1]);
		}
		g.setValue(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB, ConfigGroup.DRIVER, "rds.pgres");
		g.setValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, ConfigGroup.SERVER_TYPE, "rds.pgres");
		g.setValue(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP, "schema", "run7dst");
		g.setValue(ConfigGroup.CSV_SECTION, ConfigGroup.CSV_GROUP, ConfigGroup.CSV_CODEC, "csv.none");
		for (String kv : new String[] { "select=Y", "id=" + TAB, "pkey=id" })
			g.setValue(ConfigGroup.TABLES, TAB, kv.split("=")[0], kv.split("=")[1]);
		// Saved to disk so the first test can later reread the file through new
		// ConfigGroup(g.file).
		g.save();
		// Port 0 takes any free port; the real one is read back from the first connector to build
		// base.
		server = Run.startServer(0);
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/api/";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * A new JDBC connection on each call, to database test as postgres with an empty password.
	 */
	static Connection pg() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
	}

	static String get(String path) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(base + path)).build());
	}

	static String post(String path, String body) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body)).build());
	}

	/**
	 * Any status other than 200 fails the test and shows the body; trimming lets exact JSON
	 * strings be compared without trailing whitespace.
	 */
	static String send(HttpRequest request) throws Exception {
		HttpResponse<String> r = client.send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode(), r.body());
		return r.body().trim();
	}

	static Map map(Object o) {
		return JsonUtil.toMap(o);
	}

	@Test
	void statusSettingsAndSourceConnection() throws Exception {
		assertEquals("on", map(get("getServerStatus?func=status")).get("status"));
		assertEquals(404, client.send(HttpRequest.newBuilder(URI.create(base + "nosuch")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		assertEquals(TAB, map(JsonUtil.parseList(get("getServerStatus?func=list")).get(0)).get("tableName"));
		// saveSettings takes an array of name and value pairs; the boolean true is stored as "Y",
		// as the next assert checks.
		assertEquals("{\"success\":true}", post("saveSettings", "[{\"name\":\"key\",\"value\":\"K-1\"},{\"name\":\"delete_on_sync\",\"value\":true}]"));
		ConfigGroup g = Settings.getConfig();
		assertEquals("Y", g.getValue(ConfigGroup.DELETE_ON_SYNC, ""));
		// The key is the sixth entry that listSettings returns.
		assertEquals("K-1", map(JsonUtil.parseList(get("listSettings")).get(5)).get("value"));
		// a new key is checked at once: this one is no licence
		assertEquals("Licence expired", TaskContext.getLicenseMessage());
		// An entry without a name makes the whole save report success false.
		assertEquals(false, map(post("saveSettings", "[{\"value\":\"x\"}]")).get("success"));
		// a request without a table fails and leaves the settings file whole
		assertEquals(false, map(post("saveTabConfig", "{\"select\":true}")).get("success"));
		g.save();
		// Rereading the saved file shows the key survived the rejected saveTabConfig.
		assertEquals("K-1", new ConfigGroup(g.file).getValue("key", ""));
		// a failed extract's error text is shown in the status
		ExtractTask failed = new ExtractTask("run7x.c", null, "", "", new String[0], 0, 1);
		failed.errorMessage = "relation \"x.nosuch\" does not exist, spool C:\\spool\\x.dat";
		failed.setTaskState(TaskState.STATE_FAILURE);
		Run.getInstance().finish(failed);
		assertEquals(failed.errorMessage, map(get("getServerStatus?func=status")).get("extractStatusDesc"));
		// The task list turns double quotes into single ones, while the status keeps the text as
		// it was; backslashes pass through both unchanged.
		assertEquals("relation 'x.nosuch' does not exist, spool C:\\spool\\x.dat", map(JsonUtil.parseList(get("listTabTasks?tab=run7x.c")).get(0)).get("error"));

		List<Object> fields = JsonUtil.parseList(get("listDbSettings"));
		assertEquals("127.0.0.1", map(fields.get(0)).get("value"));
		// The fifth field is the password, shown as eight asterisks.
		assertEquals("********", map(fields.get(4)).get("value"));
		g.setValue(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB, "pwd", "secret");
		// Posting the mask back keeps the stored "secret" rather than overwriting it with
		// asterisks.
		assertEquals("{\"success\":true}", post("saveDbSettings", "[{\"name\":\"pwd\",\"value\":\"********\"},{\"name\":\"db\",\"value\":\"test\"}]"));
		assertEquals("secret", g.getValue(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB, "pwd"));
		assertTrue(map(post("saveDbSettings", "[{\"name\":\"pwd\"}]")).get("message").toString().startsWith("Error(CCT331)"));
		// Reset to empty so later connections to the test database still log in.
		g.setValue(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB, "pwd", "");
	}

	@Test
	void tableColumnsAnalysisSlicesAndSliceSql() throws Exception {
		assertEquals(List.of(TAB), JsonUtil.parseList(get("listSelectedTables")));
		assertEquals("N", map(JsonUtil.parseList(get("listSkipFlags")).get(0)).get("skip"));
		assertEquals(List.of("id", "cust", "amount"), JsonUtil.parseList(get("listColumns?tab=" + TAB)));
		// the analyses are tasks: without a licence they are refused, and run here behind the check
		Map refused = map(get("getColumnInfo?tab=" + TAB + "&col=id"));
		// The refusal carries status F and the same licence text that TaskContext reports; stages
		// then runs the count without that check.
		assertEquals(List.of("F", TaskContext.getLicenseMessage()), List.of(refused.get("status"), refused.get("error")));
		Map col = map(stages(new CountTask(TAB, "id")).toJson());
		// Min and max come back as strings, the count as a number: 250 rows, ids 1 to 250.
		assertEquals(List.of(250, "1", "250"), List.of(col.get("count"), col.get("srcMin"), col.get("srcMax")));

		// The request itself is refused with F, yet the slice count 2 is stored, as the next line
		// shows.
		assertEquals("F", map(get("setPartitioning?tab=" + TAB + "&col=id&prf=2&num=2")).get("status"));
		assertEquals("2", Settings.getConfig().getValue(ConfigGroup.TABLES, TAB, "sliceCount", ""));
		// prefix 2 of a number: groups of 100 (99, 100 and 51 rows), about 125 rows a slice
		Map sliced = map(stages(new SliceTask(TAB, "id", 2, 2)).toJson());
		// Bounds 0, 100, 200 and 999 with lower bound included and upper excluded (see the >= / <
		// in the slice SQL): ids 1..99 give 99, 100..199 give 100, 200..250 give 51.
		assertEquals("[{sliceName=0..100, count=99}, {sliceName=100..200, count=100}, {sliceName=200..999, count=51}]",
				sliced.get("slices").toString());
		// Only slice 100..200 is selected, so getTabSlices marks just the second of three.
		assertEquals("{\"success\":true}", post("saveTabConfig", "{\"id\":\"" + TAB + "\",\"select\":true,\"sliceCol\":\"id\",\"sliceList\":[{\"name\":\"100..200\"}]}"));
		Map detail = map(get("getTabDetail?tab=" + TAB));
		assertEquals(List.of(List.of("100..200"), 250, "1", "id"),
				List.of(detail.get("sliceList"), detail.get("recCount"), detail.get("srcMin"), detail.get("sliceCol")));
		List<Object> slices = JsonUtil.parseList(get("getTabSlices?tab=" + TAB));
		assertEquals(List.of(false, true, false), slices.stream().map(s -> map(s).get("selected")).toList());

		// sl counts from zero, so 1 is the 100..200 slice.
		String sql = get("getSliceQuery?tab=" + TAB + "&sl=1");
		assertTrue(sql.contains("FROM \"run7src\".\"orders\"") && sql.contains("\"id\" >= 100\nAND \"id\" < 200"), sql);
		assertEquals(sql, get("getSliceQueryNoPartition?tab=" + TAB + "&sl=0"));
		// Index 3 is past the three slices 0, 1 and 2.
		assertTrue(get("getSliceQuery?tab=" + TAB + "&sl=3").contains("does not have slice 3"));
		// One table, its 250 rows and its three slices; no partitions are set.
		assertEquals(Map.of("tabCount", 1, "recordCount", 250, "sliceCount", 3, "partitionCount", 0), map(get("getStats")));
		assertEquals(3, map(JsonUtil.parseList(get("listTabs")).get(0)).get("sliceCount"));
	}

	/**
	 * Runs the source and post stages in the calling thread; null means success. runDest is
	 * skipped, and the task is returned for chaining.
	 */
	static <T extends StagedTask> T stages(T task) {
		assertNull(task.runSource(Run.getInstance().context));
		assertNull(task.runPost());
		return task;
	}

	/**
	 * Mimics the dispatcher. Each task must still be queued; all three stages run and must return
	 * null. The task is then marked successful at the post stage, so status calls see it
	 * completed.
	 */
	static void runStages(TableJob job) {
		for (StagedTask t : job.tasks) {
			assertEquals(TaskState.STATE_QUEUED, t.getTaskState());
			assertNull(t.runSource(t.context));
			assertNull(t.runDest(t.context));
			assertNull(t.runPost());
			t.setTaskState(TaskState.STATE_SUCCESS);
			t.setStage(TaskStage.STAGE_POST);
		}
	}

	/**
	 * The destination keeps rows between tests, so counts here add up across the sync steps.
	 */
	static long destRows() throws Exception {
		try (ResultSet rs = pg().createStatement().executeQuery("SELECT COUNT(*) FROM run7dst.orders")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void syncSelectedSlicesCompareAllSyncAllThenTaskListRunStatusAndHistory() throws Exception {
		// Boundaries 0, 100, 200 and 999 give three slices; "slices" selects the first and last,
		// so the sync makes two tasks copying 99 + 51 rows.
		Settings.getStats().updateSlices(TAB, true, List.of("0", "100", "200", "999"), null);
		Settings.getConfig().setValue(ConfigGroup.TABLES, TAB, "slices", "0..100 200..999");
		Settings.getConfig().setValue(ConfigGroup.TABLES, TAB, "sliceCol", "id");
		get("syncTab?tab=" + TAB);
		Map job = map(get("getTabStatus?tab=" + TAB));
		assertEquals(List.of("TG_SYNC", 2, 2), List.of(job.get("jobType"), job.get("taskCount"), job.get("queued")));
		runStages(Run.getInstance().getTableJob(TAB));
		assertEquals(99 + 51, destRows());
		StagedTask synced = Run.getInstance().getTableJob(TAB).tasks.get(0);
		// Destination duration is end minus start.
		assertEquals(synced.dstEndTS - synced.dstStartTS, synced.dstDuration);

		get("compareAllTabs?tab=" + TAB);
		runStages(Run.getInstance().getTableJob(TAB));
		Map status = map(get("reloadTabStatus?tab=" + TAB));
		// Compare runs all three slices; the one difference matches slice 100..200, whose 100 rows
		// were not copied (250 against 150).
		assertEquals(List.of(3, 1, 250, 150), List.of(status.get("completed"), status.get("diffCount"), status.get("srcRecCount"), status.get("dstRecCount")));

		get("syncAllTabs?tab=" + TAB);
		runStages(Run.getInstance().getTableJob(TAB));
		// Sync of all slices brings the destination to the full 250.
		assertEquals(250, destRows());
		// a partition task without a partition column takes the whole table
		ExtractTask whole = new ExtractTask(TAB, "", "", "", "p", 0, 1);
		assertNull(whole.runSource(Run.getInstance().context));
		assertNull(whole.runDest(Run.getInstance().context));

		Run.getInstance().dispatch();
		Map list = map(get("listTasks?st=C&limit=0,0"));
		assertEquals(1, ((List) list.get("taskList")).size());
		// At least 8 tasks so far in this test alone: 2 sync, 3 compare and 3 sync-all.
		assertTrue((Integer) list.get("totalCount") >= 8);
		// The two syncs alone wrote 150 + 250 = 400 rows.
		assertTrue(((Number) map(get("getRunStatus")).get("dstRecCount")).longValue() >= 400);
		List<Object> days = JsonUtil.parseList(get("listHistory?limit=1,0"));
		// Entry 1 of the history is today's, as dateDaysAgo(0) formats it.
		assertEquals(AdminServlet.dateDaysAgo(0), map(days.get(1)).get("dateTime"));
		assertTrue((Integer) map(days.get(1)).get("srcRecords") >= 400);
	}

	@Test
	void withoutLicenceNoTaskStartsAndQueuedTasksCancel() throws Exception {
		Run run = Run.getInstance();
		StagedTask a = run.addTask(new CountTask("run7x.a", null));
		StagedTask b = run.addTask(new CountTask("run7x.b", null));
		// Adding a count for a table that already has one returns the queued task instead of a
		// second one.
		assertSame(a, run.addTask(new CountTask("run7x.a", null)));
		assertTrue(get("cancelTask?id=" + b.taskId).contains("SUCCESS"));
		assertTrue(get("cancelTask?id=nosuch").contains("\"FAILURE\",\"message\":\"Task nosuch not found\""));

		assertFalse(TaskContext.isLicensed());
		run.dispatch();
		// Without a licence dispatch never starts the task; its thread stays NEW.
		assertEquals(Thread.State.NEW, a.getState());
		List<Object> tasks = JsonUtil.parseList(get("listTabTasks?tab=run7x.a"));
		assertEquals(List.of("Count", "F", TaskContext.getLicenseMessage()),
				List.of(map(tasks.get(0)).get("taskType"), map(tasks.get(0)).get("status"), map(tasks.get(0)).get("error")));
		assertEquals("Task cancelled", map(JsonUtil.parseList(get("listTabTasks?tab=run7x.b")).get(0)).get("error"));
		TaskSummary s = new TaskSummary(a.toJson());
		// Parsed back from toJson: status F, slice index -1 for a task with no slice, and a key
		// made of type and table followed by an empty field.
		assertEquals(List.of('F', -1, a.taskId, "Count:run7x.a:"), List.of(s.getStatusChar(), s.getSliceIndex(), s.taskId, s.getKey()));
	}
}
