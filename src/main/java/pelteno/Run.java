package pelteno;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The run: the task list, the dispatcher that moves queued tasks through their stages within the
 * source and destination thread limits, and the start of the program.
 */
public class Run {

	// Host name and web port; the licence key is bound to them
	public static String host = "localhost";
	public static int port = AppConfig.REQUIRED_PORT;

	static Run instance;

	// Queued and running tasks
	final List<StagedTask> tasks = new ArrayList<>();
	// JSON of the tasks that ended, oldest first
	final List<String> finished = new ArrayList<>();
	// The last job of each table
	final Map<String, TableJob> jobs = new HashMap<>();
	// Ids of tasks cancelled while running
	final Set<String> cancelled = new HashSet<>();
	final TaskContext context = new TaskContext();
	final long startTime = System.currentTimeMillis();
	long srcRecords, dstRecords, completed, failed;

	public static synchronized Run getInstance() {
		if (instance == null)
			instance = new Run();
		return instance;
	}

	/**
	 * Queues a task unless the same task is queued or running already.
	 *
	 * @return the queued task
	 */
	public synchronized StagedTask addTask(StagedTask task) {
		for (StagedTask t : tasks)
			if (t.isSameTask(task) && (t.taskState == TaskState.STATE_QUEUED || t.taskState == TaskState.STATE_RUNNING))
				return t;
		task.context = context;
		tasks.add(task);
		return task;
	}

	synchronized void addJob(TableJob job) {
		jobs.put(job.tableName, job);
	}

	public synchronized TableJob getTableJob(String tab) {
		return jobs.get(tab);
	}

	/**
	 * One pass of the dispatcher: sets queued tasks running while the thread limits allow, and
	 * moves the tasks that ended to the finished list. Without a valid licence no task starts.
	 */
	synchronized void dispatch() {
		ConfigGroup g = Settings.getConfig();
		int srcLimit = Integer.parseInt(g.getValue(ConfigGroup.SRC_THREADS, ConfigGroup.DEFAULT_SRC_THREADS + ""));
		int dstLimit = Integer.parseInt(g.getValue(ConfigGroup.DEST_THREADS, ConfigGroup.DEFAULT_DEST_THREADS + ""));
		int src = 0, dst = 0;
		for (StagedTask t : tasks)
			if (t.taskState == TaskState.STATE_RUNNING) {
				if (t.stage == TaskStage.STAGE_SRC)
					src++;
				else if (t.stage == TaskStage.STAGE_DST)
					dst++;
			}
		for (Iterator<StagedTask> it = tasks.iterator(); it.hasNext();) {
			StagedTask t = it.next();
			if (t.taskState == TaskState.STATE_QUEUED) {
				if (cancelled.remove(t.taskId)) {
					t.errorMessage = "Task cancelled";
					t.taskState = TaskState.STATE_CANCEL;
				} else if (!TaskContext.isLicensed()) {
					t.errorMessage = TaskContext.getLicenseMessage();
					t.taskState = TaskState.STATE_FAILURE;
				} else if (t.stage == TaskStage.STAGE_SRC ? src < srcLimit : t.stage != TaskStage.STAGE_DST || dst < dstLimit) {
					if (t.stage == TaskStage.STAGE_SRC)
						src++;
					else if (t.stage == TaskStage.STAGE_DST)
						dst++;
					// A started task takes its next stage when it next polls
					t.taskState = TaskState.STATE_RUNNING;
					if (t.getState() == Thread.State.NEW)
						t.start();
				}
			}
			if (t.taskState != TaskState.STATE_QUEUED && t.taskState != TaskState.STATE_RUNNING && !t.isAlive()) {
				it.remove();
				finish(t);
			}
		}
		for (TableJob job : jobs.values())
			job.refresh();
	}

	/**
	 * Keeps an ended task as JSON and counts it; a failed extract sets the extract or load status.
	 */
	synchronized void finish(StagedTask t) {
		finished.add(t.toJson());
		cancelled.remove(t.taskId);
		srcRecords += t.srcRecCount;
		dstRecords += t.dstRecCount;
		if (t.taskState == TaskState.STATE_SUCCESS) {
			completed++;
		} else {
			failed++;
			if (t instanceof ExtractTask && t.stage == TaskStage.STAGE_DST) {
				ExtractStatus.loadStatus = "error";
				ExtractStatus.loadStatusDesc = t.errorMessage;
			} else if (t instanceof ExtractTask) {
				ExtractStatus.extractStatus = "error";
				ExtractStatus.extractStatusDesc = t.errorMessage;
			}
		}
	}

	void startDispatcher() {
		Thread th = new Thread(() -> {
			while (true) {
				try {
					dispatch();
				} catch (Exception e) {
					Logger.logException(e);
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "dispatcher");
		th.setDaemon(true);
		th.start();
	}

	/**
	 * @return the tasks that ended (read back from their JSON), then the running and the queued
	 *         ones, each group by request time
	 */
	public synchronized List<StagedTask> getAllTasks() {
		List<StagedTask> list = new ArrayList<>();
		for (String json : finished)
			list.add(new TaskSummary(json));
		list.addAll(tasks);
		list.sort(Comparator.comparing(StagedTask::getStatusLabel));
		return list;
	}

	/**
	 * @return null when the task is cancelled, else the reason it is not
	 */
	public synchronized String cancelTask(String id) {
		for (StagedTask t : tasks)
			if (t.taskId.equals(id)) {
				if (t.taskState == TaskState.STATE_RUNNING) {
					cancelled.add(id);
					t.cancelTask();
				} else if (t.taskState == TaskState.STATE_QUEUED) {
					t.errorMessage = "Task cancelled";
					t.taskState = TaskState.STATE_CANCEL;
				} else
					return "Task " + id + " has ended";
				return null;
			}
		return "Task " + id + " not found";
	}

	public synchronized Map<String, Object> getRunStats() {
		int queued = 0, running = 0;
		for (StagedTask t : tasks)
			if (t.taskState == TaskState.STATE_RUNNING)
				running++;
			else if (t.taskState == TaskState.STATE_QUEUED)
				queued++;
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("startTime", StagedTask.formatTimestamp(startTime));
		m.put("licensed", TaskContext.isLicensed());
		m.put("queued", queued);
		m.put("running", running);
		m.put("completed", completed);
		m.put("failed", failed);
		m.put("srcRecCount", srcRecords);
		m.put("dstRecCount", dstRecords);
		m.put("srcThreads", Settings.getConfig().getValue(ConfigGroup.SRC_THREADS, ConfigGroup.DEFAULT_SRC_THREADS + ""));
		m.put("destThreads", Settings.getConfig().getValue(ConfigGroup.DEST_THREADS, ConfigGroup.DEFAULT_DEST_THREADS + ""));
		return m;
	}

	/**
	 * Reads the columns of a source table the way its extractor reads them, and closes the connection.
	 *
	 * @param conn a connection to the source (Object, as the extractors hand it out)
	 * @param tab  table name, "prefix:schema.table"; the prefix "default" names no catalog
	 */
	public static TableInfo getTableInfo(Object conn, String tab) {
		DbExtractor db = DbExtractor.createExtractor("0");
		try {
			return db.readTableInfo(conn, tab.startsWith("default:") ? tab.substring(8) : tab);
		} finally {
			db.closeConnection(conn);
		}
	}

	/**
	 * Serves AdminServlet's handlers: GET or POST /api/name calls the handler of that name.
	 */
	static class ApiServlet extends HttpServlet {
		static final long serialVersionUID = 0L;
		final AdminServlet admin = new AdminServlet();

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
			Method m;
			try {
				m = AdminServlet.class.getMethod(name, HttpServletRequest.class, HttpServletResponse.class);
			} catch (NoSuchMethodException e) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "No handler " + name);
				return;
			}
			if (!request.getMethod().equals("GET") && !request.getMethod().equals("POST")) {
				response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				return;
			}
			response.setContentType("application/json;charset=UTF-8");
			try {
				m.invoke(admin, request, response);
			} catch (InvocationTargetException | IllegalAccessException e) {
				Throwable cause = e.getCause() == null ? e : e.getCause();
				Logger.log(0, "Error(RUN201): " + name + " - " + cause);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				response.getWriter().println("{\"error\":\"" + JsonUtil.escape(cause.toString()) + "\"}");
			}
		}
	}

	/**
	 * Starts the web admin API on 127.0.0.1 and the port (0: any free port).
	 */
	public static Server startServer(int webPort) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", webPort));
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(new ApiServlet()), "/api/*");
		server.setHandler(handler);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		ConfigGroup g = Settings.getConfig();
		host = InetAddress.getLocalHost().getHostName();
		port = Integer.parseInt(g.getValue("web_port", AppConfig.REQUIRED_PORT + ""));
		TaskContext.setLicense(FileRecordWriter.checkLicense());
		Logger.log(1, AppConfig.product + " " + AppConfig.version + " on port " + port + ": " + TaskContext.getLicenseMessage());
		getInstance().startDispatcher();
		startServer(port).join();
	}
}
