package pelteno;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Per-table statistics, slices and daily history, kept in one JSON file beside the settings file.
 * A table's entry holds "slices" (sliceName, lo, hi, count, selected), "stats" (the table-level
 * figures, e.g. of its last count) and "sliceStats" (the figures of each slice's last task).
 */
public class SliceStore {

	final File file;

	// table -> entry
	Map<String, Map<String, Object>> tables = new TreeMap<>();
	// yyyy-MM-dd -> figures of that day
	Map<String, Map<String, Object>> days = new TreeMap<>();

	public SliceStore(File file) {
		this.file = file;
		try {
			if (file.exists()) {
				Map<String, Map<String, Map<String, Object>>> m = ConfigGroup.mapper.readValue(file,
						new TypeReference<Map<String, Map<String, Map<String, Object>>>>() {});
				tables.putAll(m.get("tables"));
				days.putAll(m.get("days"));
			}
		} catch (Exception e) {
			throw new TaskException("Error reading statistics " + file, e);
		}
	}

	synchronized void save() {
		try {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("tables", tables);
			m.put("days", days);
			ConfigGroup.mapper.writeValue(file, m);
		} catch (Exception e) {
			throw new TaskException("Error writing statistics " + file, e);
		}
	}

	Map<String, Object> entry(String tab) {
		return tables.computeIfAbsent(tab, k -> new LinkedHashMap<>());
	}

	Map<String, Object> part(String tab, String name) {
		return (Map<String, Object>) entry(tab).computeIfAbsent(name, k -> new LinkedHashMap<>());
	}

	/**
	 * @return the configured tables and the tables with statistics, by name
	 */
	TreeSet<String> tableNames() {
		TreeSet<String> names = new TreeSet<>(tables.keySet());
		Map<String, Map<String, String>> config = Settings.getConfig().getGroup(ConfigGroup.TABLES);
		if (config != null)
			names.addAll(config.keySet());
		return names;
	}

	/**
	 * @return a row per table: its last table-level figures, name, recCount and sliceCount
	 */
	public synchronized List<Map<String, Object>> getTableList() {
		List<Map<String, Object>> list = new ArrayList<>();
		for (String tab : tableNames()) {
			Map<String, Object> row = new LinkedHashMap<>();
			Map<String, String> stats = getTableStats(tab);
			if (stats != null)
				row.putAll(stats);
			row.put("name", tab);
			row.put("recCount", getTableRecordCount(tab));
			row.put("sliceCount", getSlices(tab).size());
			list.add(row);
		}
		return list;
	}

	public synchronized int getTableCount() {
		return tableNames().size();
	}

	public synchronized long getRecordCount() {
		long total = 0;
		for (String tab : tableNames()) {
			Long n = getTableRecordCount(tab);
			total += n == null ? 0 : n;
		}
		return total;
	}

	public synchronized int getSliceCount() {
		return countSlices(false);
	}

	public synchronized int getPartitionCount() {
		return countSlices(true);
	}

	int countSlices(boolean partitioned) {
		int n = 0;
		for (Map<String, Object> e : tables.values())
			if (partitioned == Boolean.TRUE.equals(e.get("partitioned")) && e.get("slices") != null)
				n += ((List) e.get("slices")).size();
		return n;
	}

	/**
	 * @return the slices of a table, each with the figures of its last task; empty when it has none
	 */
	public synchronized List<HashMap> getSlices(String tab) {
		List<HashMap> list = new ArrayList<>();
		Map<String, Object> e = tables.get(tab);
		if (e == null || e.get("slices") == null)
			return list;
		Map<String, Object> sliceStats = (Map<String, Object>) e.get("sliceStats");
		for (Map<String, Object> s : (List<Map<String, Object>>) e.get("slices")) {
			HashMap row = new HashMap();
			if (sliceStats != null && sliceStats.get(s.get("sliceName")) != null)
				row.putAll((Map) sliceStats.get(s.get("sliceName")));
			row.putAll(s);
			list.add(row);
		}
		return list;
	}

	/**
	 * @return the record count CountTask stored for the table, or null
	 */
	public Long getTableRecordCount(String tab) {
		try {
			return Long.valueOf(Settings.getConfig().getValue(ConfigGroup.COUNT_SECTION, tab, "recCount"));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * With replace, the slices of the table become the given ones: for a table with a partition
	 * folder, values are the partition values; otherwise the n+1 bounds of n range slices. Without
	 * replace, values names the selected slices (null: none).
	 */
	public synchronized void updateSlices(String tab, boolean replace, List values, List counts) {
		Map<String, Object> e = entry(tab);
		if (replace) {
			boolean partitioned = Settings.getConfig().getValue(ConfigGroup.TABLES, tab, "partition_folder").length() > 0;
			List<Map<String, Object>> slices = new ArrayList<>();
			int n = partitioned ? values.size() : values.size() - 1;
			for (int i = 0; i < n; i++) {
				Map<String, Object> s = new LinkedHashMap<>();
				if (partitioned) {
					s.put("sliceName", values.get(i));
				} else {
					s.put("sliceName", CsvParser.formatRange((String) values.get(i), (String) values.get(i + 1)));
					s.put("lo", values.get(i));
					s.put("hi", values.get(i + 1));
				}
				s.put("count", counts == null || i >= counts.size() ? null : counts.get(i));
				s.put("selected", false);
				slices.add(s);
			}
			e.put("partitioned", partitioned);
			e.put("slices", slices);
			e.remove("sliceStats");
		} else if (e.get("slices") != null) {
			for (Map<String, Object> s : (List<Map<String, Object>>) e.get("slices"))
				s.put("selected", values != null && values.contains(s.get("sliceName")));
		}
		save();
	}

	/**
	 * @return the table-level figures last recorded, or null
	 */
	public synchronized Map<String, String> getTableStats(String tab) {
		Map<String, Object> e = tables.get(tab);
		return e == null ? null : (Map<String, String>) e.get("stats");
	}

	/**
	 * Records the table-level figures of a task (name, value pairs).
	 */
	public synchronized void record(String table, String type, Object[] values) {
		put(part(table, "stats"), type, values);
		addToDay(type, values);
		save();
	}

	/**
	 * Records the figures of a task on one slice.
	 */
	public synchronized void record(String table, String type, String sliceName, String lo, String hi, Object[] values) {
		Map<String, Object> s = (Map<String, Object>) part(table, "sliceStats").computeIfAbsent(sliceName, k -> new LinkedHashMap<>());
		put(s, type, values);
		s.put("lo", lo);
		s.put("hi", hi);
		addToDay(type, values);
		save();
	}

	void put(Map<String, Object> m, String type, Object[] values) {
		m.put("type", type);
		for (int i = 0; i < values.length; i += 2)
			m.put((String) values[i], values[i + 1] == null ? null : values[i + 1].toString());
	}

	/**
	 * Adds a task to today's figures: the count of tasks, of tasks of its type, and the records.
	 */
	void addToDay(String type, Object[] values) {
		Map<String, Object> day = days.computeIfAbsent(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), k -> new LinkedHashMap<>());
		day.merge("tasks", 1L, (a, b) -> ((Number) a).longValue() + 1);
		day.merge(type, 1L, (a, b) -> ((Number) a).longValue() + 1);
		List<Object> kv = Arrays.asList(values);
		for (String key : new String[] { "srcRecords", "dstRecords" }) {
			int i = kv.indexOf(key);
			if (i >= 0 && values[i + 1] instanceof Number && ((Number) values[i + 1]).longValue() > 0)
				day.merge(key, values[i + 1], (a, b) -> ((Number) a).longValue() + ((Number) b).longValue());
		}
	}

	/**
	 * @return a copy of the figures of a day ("yyyy-MM-dd"); zero tasks when none was recorded
	 */
	public synchronized HashMap loadDay(String day) {
		HashMap m = new HashMap();
		m.put("tasks", 0L);
		m.put("srcRecords", 0L);
		m.put("dstRecords", 0L);
		if (days.get(day) != null)
			m.putAll(days.get(day));
		return m;
	}
}
