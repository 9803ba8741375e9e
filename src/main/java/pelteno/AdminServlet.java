/*
 * Serves the admin web screens: each public method reads query parameters or a JSON request body
 * and writes a JSON reply to the response writer. Read handlers take data from the shared
 * configuration (Settings.getConfig()), the statistics store (Settings.getStats()) or the Run
 * singleton. Save handlers change values on the ConfigGroup and then call save() once, replying
 * with a success flag or a coded error message. The flat descriptor arrays generalFields and
 * dbFields drive the settings screens, and the job handlers all go through runJob, which checks
 * the table's configuration section before creating a TableJob.
 */
package pelteno;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

public class AdminServlet {
	/**
	 * Only Integer values are formatted; Long, null or any other type yields "0". The grouping
	 * interval is three digits, so 1234567 becomes "1,234,567" with the default locale's
	 * separator, and 0 stays "0".
	 */
	public static String formatNumber(Object n) {
		DecimalFormat df = new DecimalFormat("##,###,###,##0");
		if (n instanceof Integer)
			return df.format(n);
		else
			return "0";
	}

	/**
	 * Writes a sorted JSON array of the section names in the TABLES group that are selected, or
	 * "[]" when the group is absent.
	 */
	@SneakyThrows
	public void listSelectedTables(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		Map<String, Map<String, String>> config = Settings.getConfig().getGroup(ConfigGroup.TABLES);
		if (config == null) {
			out.println("[]");
			return;
		}

		List<String> tabList = new ArrayList<String>();
		for (String tabName : config.keySet()) {
			String select = config.get(tabName).get("select");
			// A table with no "select" entry counts as selected; only the exact string "Y" is
			// accepted otherwise, so "y" excludes the table here.
			if (select == null || select.equals("Y")) {
				tabList.add(tabName);
			}
		}
		// Sorting makes the output order independent of the config map's iteration order.
		Collections.sort(tabList);
		ObjectMapper mapper = new ObjectMapper();
		out.println(mapper.writeValueAsString(tabList));
	}

	/**
	 * Serializes the statistics store's table list directly with Jackson.
	 */
	@SneakyThrows
	public void listTabs(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		ObjectMapper mapper = new ObjectMapper();
		out.println(mapper.writeValueAsString(Settings.getStats().getTableList()));
	}

	/**
	 * Per-date cache of loaded history, keyed by the yyyy-MM-dd string from dateDaysAgo; static,
	 * so every instance of this class shares it.
	 */
	static HashMap dateCache = new HashMap();
	/**
	 * Time in milliseconds of the last forced reload of today's entry; starting at 0 makes the
	 * first request for today reload it.
	 */
	static long lastCacheRefresh = 0;

	/**
	 * The limit parameter is "from,to" in days ago, defaulting to "30,0", and both parts must be
	 * present. For example, "7,0" emits up to eight day objects, from seven days ago through
	 * today.
	 */
	@SneakyThrows
	public synchronized void listHistory(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		String param = request.getParameter("limit");

		if (param == null)
			param = "30,0";
		String[] parts = param.split(",");
		int nDays = Integer.parseInt(parts[0]);
		int nDaysEnd = Integer.parseInt(parts[1]);

		out.print("[");
		boolean first = true;
		HashMap parsedData;

		// Counts down, so the array runs from the oldest day to today; when from is smaller than
		// to the loop does not run and the reply is "[]".
		for (int i = nDays; i >= nDaysEnd; i--) {
			String dateTime = dateDaysAgo(i);

			// Load data for the date and keep it in the cache; today's entry is reloaded every 5 minutes
			parsedData = (HashMap) dateCache.get(dateTime);
			// Only today's entry (i == 0) goes stale: after more than 300000 ms since the last
			// refresh it is dropped and reloaded, while past days stay cached once loaded. The
			// timestamp is set before loading, so if the reload fails the earlier cached map is
			// still served until the next window.
			if (i == 0 && System.currentTimeMillis() - lastCacheRefresh > 5 * 60 * 1000) {
				parsedData = null;
				lastCacheRefresh = System.currentTimeMillis();
			}
			if (parsedData == null) {
				try {
					// A failed load is logged, nothing is cached and the day is left out of the
					// reply, so a later request tries it again.
					parsedData = Settings.getStats().loadDay(dateTime);
					dateCache.put(dateTime, parsedData);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.log(0, "Error(THP040): Error loading previous data - " + e);
				}
			}
			if (parsedData != null) {
				// The comma goes before every emitted entry except the first, so skipped days
				// leave no empty slot in the array.
				if (!first)
					out.print(",");
				first = false;
				// These keys are written into the cached map itself and overwritten on each call,
				// so "id" always holds the current days-ago offset.
				parsedData.put("id", i);
				parsedData.put("dateTime", dateTime);
				out.print(JsonUtil.toJson(parsedData));
			}
		}
		out.print("]");
	}

	/**
	 * Subtracts n calendar days from the current time in the default time zone; Calendar.add rolls
	 * months and years, so n=1 on a month's first day gives the previous month's last day.
	 * Negative n yields future dates.
	 */
	public static String dateDaysAgo(int n) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -n);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(cal.getTime());
	}

	/**
	 * The JSON is built by string concatenation with the four counts unquoted, so their string
	 * forms must be plain numbers for the reply to parse.
	 */
	@SneakyThrows
	public void getStats(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		out.println("{" //
				+ "\"tabCount\":" + Settings.getStats().getTableCount() + "," //
				+ "\"recordCount\":" + Settings.getStats().getRecordCount() + "," //
				+ "\"sliceCount\":" + Settings.getStats().getSliceCount() + "," //
				+ "\"partitionCount\":" + Settings.getStats().getPartitionCount() + "}");
	}

	/**
	 * Serializes the Run singleton's current statistics through JsonUtil.
	 */
	@SneakyThrows
	public void getRunStatus(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		out.println(JsonUtil.toJson(Run.getInstance().getRunStats()));
	}

	/**
	 * The tab parameter is passed unchecked to the statistics store, and the returned slice list
	 * is serialized as is.
	 */
	@SneakyThrows
	public void getTabSlices(HttpServletRequest request, HttpServletResponse response) {
		String tabName = request.getParameter("tab");

		PrintWriter out = response.getWriter();
		ObjectMapper mapper = new ObjectMapper();
		out.println(mapper.writeValueAsString(Settings.getStats().getSlices(tabName)));
	}

	// ------------------- Settings --------------------
	static String[] generalFields = { //
			"home_dir", "text", "Location of CDC installation", "Y", "40"//
			, "web_port", "number", "Web Port", "N", "6"//
			, ConfigGroup.SRC_THREADS, "number", "No. of source threads", "N", "2"//
			, ConfigGroup.DEST_THREADS, "number", "No of destination threads", "N", "2"//
			, "prod_id", "text", "Product Id", "Y", "40"//
			, "key", "text", "Licence Key", "Y", "40"//
			, "expiry", "text", "Expiry", "Y", "40"//
			, ConfigGroup.DELETE_ON_SYNC, "boolean", "Delete on Sync", "N", "N"};

	/**
	 * Flat array of four-entry records (name, input type, label, "Y"/"N" mandatory flag).
	 * listDbSettings steps through it by 4, so every entry needs all four values or the following
	 * records shift.
	 */
	static String[] dbFields = { //
			"host", "text", "Database Host", "Y"//
			, "port", "number", "Database Port", "N"//
			, "db", "text", "Database Name", "Y"//
			, "uid", "text", "User Id.", "Y"//
			, "pwd", "password", "Password", "Y"};

	String tag;

	/**
	 * Alternating key and default-value pairs; the thread defaults are turned into strings by
	 * concatenating them with "".
	 */
	public static String[] defaultSettings = { "home_dir", "../ingest", //
			ConfigGroup.SRC_THREADS, ConfigGroup.DEFAULT_SRC_THREADS + "", //
			ConfigGroup.DEST_THREADS, ConfigGroup.DEFAULT_DEST_THREADS + "" //
	};

	/**
	 * Returns one object per generalFields record in declared order, with values from the GENERAL
	 * section named "". When that section is missing, every setting still appears with an empty or
	 * false value.
	 */
	@SneakyThrows
	public void listSettings(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		ConfigGroup group = Settings.getConfig();
		Map<String, String> config = group.getSection(ConfigGroup.GENERAL, "");

		List<Map<String, Object>> tabList = new ArrayList<Map<String, Object>>();

		// generalFields holds five-entry records (key, type, label, mandatory flag, size), so
		// stepping by 5 visits each key once; a new setting needs all five values or later keys
		// misalign.
		for (int i = 0; i < generalFields.length; i += 5) {
			String key = generalFields[i];
			if (config == null) {
				tabList.add(buildSetting(key, null));
			} else {
				tabList.add(buildSetting(key, config.get(key)));
			}
		}

		ObjectMapper mapper = new ObjectMapper();
		out.println(mapper.writeValueAsString(tabList));
	}

	/**
	 * Finds the key's record by scanning generalFields. A boolean type becomes true only for the
	 * exact value "Y" (so "N" or null gives false), and other types use the value, or "" for null.
	 * A key not found in the table yields a map holding only "name".
	 */
	private HashMap buildSetting(String key, String value) {
		HashMap tab = new HashMap();
		tab.put("name", key);
		for (int i = 0; i < generalFields.length; i += 5) {
			if (key.equals(generalFields[i])) {
				tab.put("type", generalFields[i + 1]);
				tab.put("description", generalFields[i + 2]);
				tab.put("mandatory", generalFields[i + 3].equals("Y"));
				tab.put("size", generalFields[i + 4]);
				if (generalFields[i + 1].equals("boolean")) {
					tab.put("value", value != null && value.equals("Y"));
				} else {
					tab.put("value", value == null ? "" : value);
				}
			}
		}
		return tab;
	}

	/**
	 * Expects a JSON array of {name, value} objects and stores each value in the GENERAL section.
	 * When a "key" field is present it refreshes the license, then saves once. Any exception
	 * produces a reply of success false with code CCT272.
	 */
	@SneakyThrows
	public void saveSettings(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		StringBuffer body = new StringBuffer();
		String line = null;
		try {
			BufferedReader reader = request.getReader();
			// readLine drops line terminators, so a multi-line body is joined without separators;
			// JSON allows this because raw newlines can only appear as whitespace between tokens.
			while ((line = reader.readLine()) != null)
				body.append(line);

			// parse input settings
			List<Object> paramList = JsonUtil.parseList(body.toString());

			boolean keyChanged = false;

			ConfigGroup group = Settings.getConfig();

			for (Object o : paramList) {
				HashMap fieldData = JsonUtil.toMap(o);
				String key = (String) fieldData.get("name");

				// keyChanged becomes true whenever a field named "key" is submitted, even when its
				// value is unchanged.
				if (key.equals("key"))
					keyChanged = true;

				// true to "Y" or false to "N" before saving
				Object value = fieldData.get("value");
				// Booleans from checkbox fields are stored as "Y"/"N", the form buildSetting reads
				// back. Any other non-string value fails the String cast and ends in the error
				// reply.
				if (value instanceof Boolean)
					value = ((Boolean) value).booleanValue() ? "Y" : "N";
				else
					value = (String) fieldData.get("value");

				group.setValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, key, (String) value);
			}

			if (keyChanged)
				TaskContext.setLicense(FileRecordWriter.checkLicense());
			// Saving happens once, after the loop. An exception partway through skips the save,
			// but values already set stay changed on the in-memory group.
			group.save();

			out.println("{\"success\":true}");
		} catch (Exception e) {
			Logger.log(0, "Error(CCT272): Error " + e);
			// The exception text goes through JsonUtil.escape so quotes in it cannot break the
			// JSON string.
			out.println("{\"success\":false,\"message\":\"Error(CCT272): Error " + JsonUtil.escape(e.toString()) + "\"}");
		}
	}

	/**
	 * Lists the fields of the SOURCE_DB connection section in dbFields order. Password fields
	 * always carry a fixed mask instead of the stored value.
	 */
	@SneakyThrows
	public void listDbSettings(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		ConfigGroup group = Settings.getConfig();
		Map<String, String> config = group.getSection(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB);

		List<Object> tabList = new ArrayList<Object>();

		for (int i = 0; i < dbFields.length; i += 4) {
			HashMap tabData = new HashMap();

			String key = dbFields[i];
			tabData.put("name", key);
			tabData.put("type", dbFields[i + 1]);
			tabData.put("description", dbFields[i + 2]);
			tabData.put("mandatory", dbFields[i + 3].equals("Y"));

			// saveDbSettings recognises the mask by its leading "****" and keeps the stored
			// password.
			if (key.equals("pwd") || key.equals("pwd2")) {
				tabData.put("value", "********");
			} else if (dbFields[i + 1].equals("boolean")) {
				tabData.put("value", config.get(key).equals("Y"));
			} else {
				tabData.put("value", config.get(key));
			}
			tabList.add(tabData);
		}

		ObjectMapper mapper = new ObjectMapper();
		out.println(mapper.writeValueAsString(tabList));
	}

	/**
	 * Writes each submitted name/value pair into the map returned by getSection for SOURCE_DB,
	 * then calls group.save(). Errors reply with success false and code CCT331.
	 */
	@SneakyThrows
	public void saveDbSettings(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		StringBuffer body = new StringBuffer();
		String line = null;
		try {
			BufferedReader reader = request.getReader();
			while ((line = reader.readLine()) != null)
				body.append(line);

			// parse input connection details
			List<Object> paramList = JsonUtil.parseList(body.toString());
			ConfigGroup group = Settings.getConfig();
			Map<String, String> config = group.getSection(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB);

			for (Object o : paramList) {
				HashMap fieldData = JsonUtil.toMap(o);
				String key = (String) fieldData.get("name");
				String value = (String) fieldData.get("value");
				// Any password value starting with "****" is taken as the unchanged mask from
				// listDbSettings, and the stored password is kept.
				if ((key.equals("pwd") || key.equals("pwd2")) && value.startsWith("****")) {
					// masked password, keep the stored one
				} else {
					config.put(key, value);
				}
			}
			group.save();

			out.println("{\"success\":true}");
		} catch (Exception e) {
			Logger.log(0, "Error(CCT331): Error " + e);
			out.println("{\"success\":false,\"message\":\"Error(CCT331): Error " + JsonUtil.escape(e.toString()) + "\"}");
		}
	}

	// details of a table for the UI
	@SneakyThrows
	public void getTabDetail(HttpServletRequest request, HttpServletResponse response) {
		// Builds a detail object for one table from its TABLES section and the statistics store,
		// or replies "{}" when the table has no section.
		String tableName = request.getParameter("tab");
		PrintWriter out = response.getWriter();

		HashMap data = new HashMap();

		Map<String, String> config = Settings.getConfig().getSection(ConfigGroup.TABLES, tableName);
		if (config == null) {
			out.println("{}");
			return;
		}
		data.put("id", tableName);

		// Check if it is a partitioned table
		String partitionFolder = config.get("partition_folder");
		// A table counts as partitioned only when partition_folder is present and non-empty; for
		// partitioned tables the slice settings are left out of the reply.
		boolean isPartitioned = partitionFolder != null && partitionFolder.length() > 0;
		data.put("isPartition", isPartitioned);
		data.put("partitionFolder", partitionFolder);

		// Check the table settings in the config
		config = Settings.getConfig().getSection(ConfigGroup.TABLES, tableName);
		if (config != null) {
			String val = config.get("select");
			if (val == null)
				val = "Y";
			// A missing select flag counts as selected, the same rule listSelectedTables uses.
			data.put("select", val.equals("Y"));

			data.put("where", config.get("where"));

			if (!isPartitioned) {
				data.put("sliceCol", config.get("sliceCol"));

				val = config.get("slices");
				if (val != null)
					data.put("sliceList", Arrays.asList(val.split(" ")));

				data.put("prefixSize", config.get("prefixSize"));

				data.put("sliceCount", config.get("sliceCount"));
			}

			// Record count from the staging counters
			Long recCount = Settings.getStats().getTableRecordCount(tableName);
			if (recCount != null) {
				data.put("recCount", recCount);
			}

			// Statistics of the last job
			Map<String, String> statsRow = Settings.getStats().getTableStats(tableName);
			if (statsRow != null) {
				// copyIfPresent keeps statistics the last job did not record out of the reply
				// entirely.
				copyIfPresent(statsRow, data, "sliceType");
				copyIfPresent(statsRow, data, "srcMin");
				copyIfPresent(statsRow, data, "srcMax");
				copyIfPresent(statsRow, data, "srcRowSize");
				copyIfPresent(statsRow, data, "src1KTime");
			}
		} else {
			data.put("select", false);
		}

		// Write the data to the response stream
		ObjectMapper mapper = new ObjectMapper();
		out.println(mapper.writeValueAsString(data));
	}

	/**
	 * Copies a value only when it is non-null, so existing keys in dest are never overwritten with
	 * null.
	 */
	private void copyIfPresent(Map<String, String> src, Map dest, String key) {
		Object obj = src.get(key);
		if (obj != null) {
			dest.put(key, obj);
		}
	}

	/**
	 * Takes a JSON object of table settings. String values are kept under their own keys,
	 * including "id", which names the table; sliceList becomes the space-joined "slices"; and
	 * select becomes "Y"/"N". Each entry is written to the table's section and saved, and if the
	 * slices changed, the statistics store's slices are rebuilt.
	 */
	@SneakyThrows
	public void saveTabConfig(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		StringBuffer body = new StringBuffer();
		String line = null;
		try {
			BufferedReader reader = request.getReader();
			while ((line = reader.readLine()) != null)
				body.append(line);

			// parse input table settings
			HashMap inpData = JsonUtil.parseMap(body.toString());
			HashMap tableConfig = new HashMap();

			for (String key : (Set<String>) inpData.keySet()) {
				Object ob = inpData.get(key);
				// Strings are handled first, so a field sent as text, even "select", is stored
				// unchanged; other non-string keys outside the listed names are dropped.
				if (ob instanceof String) {
					tableConfig.put(key, ob);
				} else if (key.equals("sliceList")) {
					tableConfig.put("slices", joinNames(ob, " "));
				} else if (key.equals("select")) {
					tableConfig.put("select", ((Boolean) ob).booleanValue() ? "Y" : "N");
				} else if (key.equals("where")) {
					tableConfig.put("where", ob);
				} else if (key.equals("sliceCol")) {
					tableConfig.put("sliceCol", ob);
				}
			}
			// table the settings belong to
			String tableName = (String) tableConfig.get("id");

			ConfigGroup group = Settings.getConfig();
			boolean changed = false;
			// store the settings and note whether the slices changed
			for (String key : (Set<String>) tableConfig.keySet()) {
				String keyVal = (String) tableConfig.get(key);
				// The stored value (default "") is read before setValue overwrites it; reversing
				// the order would make the comparison always see the new value.
				if (key.equals("slices")) {
					if (keyVal.equals(group.getValue(ConfigGroup.TABLES, tableName, key, ""))) {
						changed = false;
					} else {
						changed = true;
					}
				}
				group.setValue(ConfigGroup.TABLES, tableName, key, keyVal);
			}

			group.save();

			// Blank slices pass a null list; otherwise the string is split on spaces, so "p1 p2"
			// becomes ["p1","p2"].
			if (changed) {
				String slices = group.getValue(ConfigGroup.TABLES, tableName, "slices", "");
				if (slices == null || slices.trim().length() == 0)
					Settings.getStats().updateSlices(tableName, false, null, null);
				else
					Settings.getStats().updateSlices(tableName, false, Arrays.asList(slices.split(" ")), null);
			}

			out.println("{\"success\":true}");
		} catch (Exception e) {
			Logger.log(0, "Error(CCT354): Error " + e);
			out.println("{\"success\":false,\"message\":\"Error(CCT354): Error " + JsonUtil.escape(e.toString()) + "\"}");
		}
	}

	/**
	 * Expects a list of maps that each have a "name"; [{name:a},{name:b}] with " " gives "a b",
	 * and an empty list gives "".
	 */
	private String joinNames(Object ob, String separator) {
		StringBuffer sbOut = new StringBuffer();
		for (HashMap m : (List<HashMap>) ob) {
			if (sbOut.length() > 0)
				sbOut.append(separator);
			sbOut.append(m.get("name"));
		}
		return sbOut.toString();
	}

	/**
	 * st is a set of status characters, and a task passes when its status char occurs in it. limit
	 * "start,end" is an inclusive index range over the tasks that pass the filter; a missing,
	 * comma-less or unparsable limit returns all of them.
	 */
	@SneakyThrows
	public void listTasks(HttpServletRequest request, HttpServletResponse response) {
		String statusMask = request.getParameter("st");
		String startLimit = request.getParameter("limit");
		PrintWriter out = response.getWriter();

		int startIndex = -1; // from start
		int endIndex = -1; // till end
		if (startLimit != null) {
			int pos = startLimit.indexOf(",");
			if (pos != -1) {
				try {
					startIndex = Integer.parseInt(startLimit.substring(0, pos));
					endIndex = Integer.parseInt(startLimit.substring(pos + 1));
				} catch (Exception e) {
					// ignore an invalid limit
				}
			}
		}

		int index = 0;
		boolean first = true;
		boolean skip = true;
		out.print("{");
		out.print("\"startIndex\":" + startIndex + ",");
		// A null mask is sent as JSON null, meaning no status filter was applied.
		out.print("\"statusMask\":" + (statusMask == null ? "null" : "\"" + statusMask + "\"") + ",");
		out.println("\"taskList\":[");

		for (StagedTask task : Run.getInstance().getAllTasks()) {
			char statusChar = task.getStatusChar();
			if (statusMask != null && statusMask.indexOf(statusChar) == -1)
				continue;

			// index counts only tasks that passed the status mask, so limit "10,19" returns
			// filtered positions 10 through 19; -1 leaves that side of the range open.
			if (startIndex != -1 && index < startIndex)
				skip = true;
			else if (endIndex != -1 && index > endIndex)
				skip = true;
			else
				skip = false;
			if (!skip) {
				if (first)
					first = false;
				else
					out.print(",");
				out.print(task.toJson());
			}
			// index also advances for tasks outside the range, so after the loop totalCount is the
			// number of matching tasks, not the number returned.
			index++;
		}
		out.print("],\"totalCount\":" + index);
		out.println("}");
	}

	/**
	 * Lists tasks whose table name equals the tab parameter. Tasks without a table are skipped,
	 * and a missing tab parameter matches no task.
	 */
	@SneakyThrows
	public void listTabTasks(HttpServletRequest request, HttpServletResponse response) {
		String tabName = request.getParameter("tab");
		PrintWriter out = response.getWriter();

		boolean first = true;
		out.println("[");

		for (StagedTask task : Run.getInstance().getAllTasks()) {
			if (task.getTableName() == null || !task.getTableName().equals(tabName))
				continue;

			if (!first)
				out.println(",");
			else
				first = false;
			out.print(task.toJson());
		}
		out.println();
		out.println("]");
	}

	@SneakyThrows
	public void getColumnInfo(HttpServletRequest request, HttpServletResponse response) {
		String tabName = request.getParameter("tab");
		String columnName = request.getParameter("col");
		// Sends the analysis SqlBuilder returns for the tab and col parameters as its JSON.
		response.getWriter().println(SqlBuilder.analyzeColumn(tabName, columnName).toJson());
	}

	/**
	 * Parses prf and num as integers. A table with a partition_folder gets a partition analysis,
	 * with nothing stored and any parse error ignored. Otherwise valid numbers are saved as
	 * prefixSize and sliceCount before the prefix analysis runs, and a parse failure returns its
	 * message as an error.
	 */
	@SneakyThrows
	public void setPartitioning(HttpServletRequest request, HttpServletResponse response) {
		String tabName = request.getParameter("tab");
		String columnName = request.getParameter("col");
		String errorMsg = null;

		String prefixSize = request.getParameter("prf");
		int prfSize = 0;
		try {
			prfSize = Integer.parseInt(prefixSize);
		} catch (NumberFormatException nfe) {
			errorMsg = nfe.getMessage();
		}

		int nSlices = 0;
		// num is parsed only when prf parsed, so the error names the first bad parameter; a
		// missing parameter also fails, because parseInt throws NumberFormatException on null.
		if (errorMsg == null) {
			String sSlices = request.getParameter("num");
			try {
				nSlices = Integer.parseInt(sSlices);
			} catch (NumberFormatException nfe) {
				errorMsg = nfe.getMessage();
			}
		}

		PrintWriter out = response.getWriter();
		ConfigGroup g = Settings.getConfig();
		String partitionFolder = g.getValue(ConfigGroup.TABLES, tabName, "partition_folder", "");
		if (partitionFolder != null && partitionFolder.length() > 0)
			out.println((SqlBuilder.analyzePartitions(tabName, partitionFolder)).toJson());
		else if (errorMsg == null) {
			// Store partition parameters
			g = Settings.getConfig();
			g.setValue(ConfigGroup.TABLES, tabName, "prefixSize", prfSize + "");
			g.setValue(ConfigGroup.TABLES, tabName, "sliceCount", nSlices + "");
			g.save();

			out.println(SqlBuilder
					.analyzePrefix(tabName, columnName, prfSize, nSlices).toJson());
		} else {
			// Double quotes in the message are replaced by single quotes so it stays inside the
			// JSON string.
			out.println("{\"error\":\"" + errorMsg.replaceAll("\"", "'") + "\"}");
		}
	}

	/**
	 * sl is an index into the statistics store's slice list for the table. When sl fails to parse,
	 * slice stays 0 and the bounds check and lookup still run before the parse error is reported.
	 */
	@SneakyThrows
	public void getSliceQuery(HttpServletRequest request, HttpServletResponse response) {
		String tabName = request.getParameter("tab");
		String sSlice = request.getParameter("sl");
		String errorMsg = null;

		int slice = 0;
		try {
			slice = Integer.parseInt(sSlice);
		} catch (NumberFormatException nfe) {
			errorMsg = nfe.getMessage();
		}

		PrintWriter out = response.getWriter();
		Map<String, String> config = Settings.getConfig().getSection(ConfigGroup.TABLES, tabName);
		if (config == null) {
			out.println("{\"error\":\"Table " + tabName + " not found in config\"}");
			return;
		}
		Map<String, String> tableConfig = Settings.getConfig().getSection(ConfigGroup.TABLES, tabName);
		if (tableConfig == null) {
			out.println("{\"error\":\"Table " + tabName + " not found in Ingest\"}");
			return;
		}

		String pkey = tableConfig.get("pkey");
		String partitionFolder = tableConfig.get("partition_folder");
		String sliceCol = config.get("sliceCol");
		String whereClause = config.get("where");
		String slices = config.get("slices");

		List<HashMap> tableSlices = Settings.getStats().getSlices(tabName);
		// With 3 slices the valid indexes are 0 to 2; slice 3 gives 2 < 3 and an error reply.
		if ((tableSlices.size() - 1) < slice) {
			out.println("{\"error\":\"Table " + tabName + " with " + tableSlices.size() + " slices" + " does not have slice " + slice + "\"}");
			return;
		}

		String sliceName = (String) tableSlices.get(slice).get("sliceName");

		if (errorMsg == null) {
			out.println(SqlBuilder.buildSliceQuery(tabName, pkey,
					whereClause, sliceCol, slices, partitionFolder, sliceName, slice));
		} else {
			out.println("{\"error\":\"" + errorMsg.replaceAll("\"", "'") + "\"}");
		}
	}

	/**
	 * Like getSliceQuery, but it does not look up a slice name in the statistics store and passes
	 * the numeric slice straight to the column-based query builder.
	 */
	@SneakyThrows
	public void getSliceQueryNoPartition(HttpServletRequest request, HttpServletResponse response) {
		String tabName = request.getParameter("tab");
		String sSlice = request.getParameter("sl");
		String errorMsg = null;

		int slice = 0;
		try {
			slice = Integer.parseInt(sSlice);
		} catch (NumberFormatException nfe) {
			errorMsg = nfe.getMessage();
		}

		PrintWriter out = response.getWriter();
		Map<String, String> config = Settings.getConfig().getSection(ConfigGroup.TABLES, tabName);
		if (config == null) {
			out.println("{\"error\":\"Table " + tabName + " not found in config\"}");
			return;
		}
		ConfigGroup g = Settings.getConfig();
		Map<String, String> tableConfig = g.getSection(ConfigGroup.TABLES, tabName);
		if (tableConfig == null) {
			out.println("{\"error\":\"Table " + tabName + " not found in Ingest\"}");
			return;
		}

		String partitionFolder = g.getValue(ConfigGroup.TABLES, tabName, "partition_folder", "");
		// An empty partition_folder is passed to the builder as null.
		if (partitionFolder.equals(""))
			partitionFolder = null;

		String pkey = tableConfig.get("pkey");
		String sliceCol = config.get("sliceCol");
		String where = config.get("where");
		String slices = config.get("slices");

		if (errorMsg == null) {
			out.println(SqlBuilder.buildColumnSliceQuery(tabName, pkey,
					where, sliceCol, slices, partitionFolder, slice));
		} else {
			out.println("{\"error\":\"" + errorMsg.replaceAll("\"", "'") + "\"}");
		}
	}

	@SneakyThrows
	public void cancelTask(HttpServletRequest request, HttpServletResponse response) {
		String taskId = request.getParameter("id");
		PrintWriter out = response.getWriter();
		// Run.cancelTask returns null on success and otherwise an error message, which is placed
		// in the reply unescaped.
		String errorMsg = Run.getInstance().cancelTask(taskId);
		if (errorMsg == null)
			out.println("{\"status\":\"SUCCESS\",\"message\":\"OK\"}");
		else
			out.println("{\"status\":\"FAILURE\",\"message\":\"" + errorMsg + "\"}");
	}

	/**
	 * Starts a TG_SYNC job for one table through runJob.
	 */
	@SneakyThrows
	public void syncTab(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		String tableName = request.getParameter("tab");
		out.println(runJob(JobType.TG_SYNC, tableName));
	}

	/**
	 * Still reads tab, so runJob's configuration check needs a configured table name even for the
	 * all-tables job.
	 */
	@SneakyThrows
	public void syncAllTabs(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		String tableName = request.getParameter("tab");
		out.println(runJob(JobType.TG_SYNC_ALL, tableName));
	}

	/**
	 * Starts a TG_COMPARE job for the named table.
	 */
	@SneakyThrows
	public void compareTab(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		String tableName = request.getParameter("tab");
		out.println(runJob(JobType.TG_COMPARE, tableName));
	}

	/**
	 * Starts a TG_COMPARE_ALL job; the tab parameter must name a configured table for runJob to
	 * proceed.
	 */
	@SneakyThrows
	public void compareAllTabs(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		String tableName = request.getParameter("tab");
		out.println(runJob(JobType.TG_COMPARE_ALL, tableName));
	}

	/**
	 * Refreshes the job's progress before serializing it, unlike getTabStatus, which returns the
	 * last known state; either replies "{}" when the table has no job.
	 */
	@SneakyThrows
	public void reloadTabStatus(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		String tableName = request.getParameter("tab");
		TableJob tableJobProgress = Run.getInstance().getTableJob(tableName);
		if (tableJobProgress == null)
			out.println("{}");
		else {
			tableJobProgress.refresh();
			out.println(tableJobProgress.toJson());
		}
	}

	@SneakyThrows
	public void getTabStatus(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		String tableName = request.getParameter("tab");
		TableJob tableJobProgress = Run.getInstance().getTableJob(tableName);
		if (tableJobProgress == null)
			out.println("{}");
		else
			out.println(tableJobProgress.toJson());
	}

	/**
	 * Returns an error JSON when the table has no TABLES section; otherwise it creates the job and
	 * returns that job's JSON.
	 */
	private String runJob(JobType jobType, String tableName) {
		// verify table exists in config
		Map<String, String> config = Settings.getConfig().getSection(ConfigGroup.TABLES, tableName);
		if (config == null)
			return "{\"error\":\"Table " + tableName + " not found in config\"}";
		// verify table exists in ingest
		ConfigGroup group = Settings.getConfig();
		Map<String, String> tableConfig = group.getSection(ConfigGroup.TABLES, tableName);
		if (tableConfig == null)
			return "{\"error\":\"Table " + tableName + " not found in Ingest\"}";

		// create the job and return its json
		return TableJob.create(jobType, tableName).toJson();
	}

	// -------------- Skip Flags ---------------
	@SneakyThrows
	public void listSkipFlags(HttpServletRequest request, HttpServletResponse response) {
		// Reloads the configuration group before reading it, then lists each selected table as
		// {name, skip}, with skip defaulting to "N". The name comes from the section's "id" entry,
		// not from the map key, and each row is a copy, so the configuration itself is not
		// touched.
		PrintWriter out = response.getWriter();
		ConfigGroup group = Settings.getConfig();
		group.reload();
		Map<String, Map<String, String>> config = group.getGroup(ConfigGroup.TABLES);

		boolean first = true;
		out.print("[");
		if (config != null) {
			for (String name : config.keySet()) {
				Map<String, String> row = new HashMap<String, String>(config.get(name));
				// The select entry must be present and exactly "Y" for the table to be listed.
				if (!row.get("select").equals("Y"))
					continue;
				String skip = row.get("skip");
				if (skip == null) {
					skip = "N";
				}
				out.print((first ? "" : ",") + "\n\t{\"name\":\"" + //
						row.get("id")//
						+ "\",\"skip\":\"" + skip //
						+ "\"}");
				first = false;
			}
		}
		out.println("\n]");
	}

	@SneakyThrows
	public void listColumns(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		String tableName = request.getParameter("tab");
		// Connects through extractor "0" with retries, reads the table's metadata and writes its
		// column names in order as a JSON array.
		TableInfo tableInfo = Run.getTableInfo(DbExtractor.createExtractor("0").connectWithRetry(), tableName);

		boolean first = true;
		out.print("[");
		for (ColumnInfo columnInfo : tableInfo.columns) {
			out.print((first ? "" : ",") + "\n\t\"" + columnInfo.name + "\"");
			first = false;
		}
		out.println("\n]");
	}

	// ------- server status -------
	@SneakyThrows
	public void getServerStatus(HttpServletRequest request, HttpServletResponse response) {
		// func selects the reply: "status" for server health, "list" for selected tables and
		// "event" for an empty object. A missing or unknown func writes nothing.
		String func = request.getParameter("func");
		PrintWriter out = response.getWriter();

		if (func != null && func.equals("status")) {
			// "generated" uses UTC and "localTime" the JVM's default zone; neither carries a zone
			// suffix.
			SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat iso8601Local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			// Get Disk Free
			int diskFree = (int) (new File(".").getFreeSpace() / (1024 * 1024 * 1024.0));
			int memFree = (int) (Runtime.getRuntime().freeMemory() / (1024 * 1024.0));
			ConfigGroup g = Settings.getConfig();
			// An empty instance name is sent as JSON null; otherwise the name is sent with "_XL"
			// appended.
			String instanceName = g.getValue(ConfigGroup.CONNECTIONS, ConfigGroup.INSTANCE, ConfigGroup.INSTANCE_NAME, "");

			out.println("{\"status\":\"on\""
					+ ",\"generated\":\"" + iso8601.format(new Date())
					+ "\",\"localTime\":\"" + iso8601Local.format(new Date())
					+ "\",\"instanceName\":" + (instanceName.length() == 0 ? "null" : ("\"" + instanceName + "_XL\""))
					+ ",\"product\":\"" + AppConfig.product
					+ "\",\"release\":\"" + AppConfig.release
					+ "\",\"build\":\"" + AppConfig.version
					+ "\",\"expiry\":\"" + getExpiry()
					+ "\",\"extractStatus\":\"" + ExtractStatus.extractStatus
					+ "\",\"extractStatusDesc\":\"" + JsonUtil.escape(ExtractStatus.extractStatusDesc)
					+ "\",\"loadStatus\":\"" + ExtractStatus.loadStatus
					+ "\",\"loadStatusDesc\":\"" + JsonUtil.escape(ExtractStatus.loadStatusDesc)
					+ "\",\"diskFreeGB\":" + diskFree //
					+ ",\"memFreeMB\":" + memFree //
					+ (ExtractStatus.lastExtractTime == 0L ? "" : (",\"lastExtract\":\"" + iso8601.format(ExtractStatus.lastExtractTime) + "\"")) //
					+ (ExtractStatus.lastLoadTime == 0L ? "" : (",\"lastLoad\":\"" + iso8601.format(ExtractStatus.lastLoadTime) + "\"")) //
					+ "}");
		} else if (func != null && func.equals("list")) {
			ConfigGroup g = Settings.getConfig();
			Map<String, Map<String, String>> tableSelectMap = g.getGroup(ConfigGroup.TABLES);
			// With no TABLES group the reply body is empty rather than "[]".
			if (tableSelectMap == null)
				return;

			out.print("[");
			boolean first = true;
			for (String tabId : tableSelectMap.keySet()) {
				Map<String, String> config = tableSelectMap.get(tabId);
				String selectFlag = config.get("select");
				String transferType = config.get("xfer");
				String partitionFolder = config.get("partition_folder");
				// Unlike the other table listings, the select flag is compared case-insensitively
				// here.
				if (selectFlag.equalsIgnoreCase("Y")) { // Select = "Y"
					if (first)
						first = false;
					else
						out.print(",");
					out.print("{\"tableName\":\"" + tabId + "\",");
					out.print("\"transfer\":\"" + transferType + "\",");
					out.print("\"isPartitioned\":"
							+ (partitionFolder == null || partitionFolder.length() == 0 ? "false" : "true")
							+ "}");
				}
			}
			out.println("]");
		} else if (func != null && func.equals("event")) {
			out.println("{}");
		}
	}

	/**
	 * Returns the third element of the license check result as text. A RuntimeException yields
	 * null, which the status reply shows as the string "null".
	 */
	private String getExpiry() {
		Object[] retObj = null;
		try {
			retObj = FileRecordWriter.checkLicense();
		} catch (RuntimeException re) {
		}
		return retObj == null ? null : retObj[2].toString();
	}

	// ----------------- Utility functions ---------------------------
	public static HashMap parseJsonMap(String json) {
		// A null input gives an empty map, while unparsable JSON gives null, so callers can tell
		// absent input from invalid input.
		if (json == null)
			return new HashMap();
		try {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.readValue(json, HashMap.class);
		} catch (Exception e) {
			return null;
		}
	}
}
