package pelteno;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Task that slices a table by the prefix of a column, or counts the partitions of a table with a
 * partition folder, and stores the slices.
 */
public class SliceTask extends StagedTask {

	String sliceColumn;
	int prefixSize;
	int slices;
	/** Partition folder template, or null when slicing by prefix */
	String partitionFolder;
	/** The slice bounds, or the partition values */
	List values;
	/** Names and record counts of the slices */
	List names;
	List counts;

	/**
	 * Slice by the first prefixSize characters (digits dropped, for a number) of the column into
	 * about the given number of slices.
	 */
	public SliceTask(String name, String column, int prefixSize, int slices) {
		tableName = name;
		sliceColumn = column;
		this.prefixSize = prefixSize;
		this.slices = slices;
	}

	/**
	 * Count the partitions of the table.
	 */
	public SliceTask(String name, String partitionFolder) {
		tableName = name;
		this.partitionFolder = partitionFolder;
	}

	@Override
	public String runSource(TaskContext cntx) {
		context = cntx;
		String where = Settings.getConfig().getValue(ConfigGroup.TABLES, tableName, "where");
		try {
			DbExtractor db = DbExtractor.createExtractor(taskId);
			sourceStage = db;
			srcStartTS = System.currentTimeMillis();
			if (partitionFolder != null) {
				db.loadPartitionCounts(tableName, partitionFolder, where.length() == 0 ? null : where);
				if (db.lastError != null)
					return db.lastError;
				values = db.getPartitionFilters();
			} else {
				db.computeSlicesByPrefix(tableName, sliceColumn, prefixSize, slices, where.length() == 0 ? null : where);
				values = db.getSliceBounds();
			}
			names = db.getPartitionFilters();
			counts = db.getSliceCounts();
			for (Object c : counts)
				srcRecCount += ((Number) c).longValue();
			srcEndTS = System.currentTimeMillis();
			srcDuration = srcEndTS - srcStartTS;
		} catch (CancelledTaskException ex) {
			return "Task cancelled";
		} catch (Exception ex) {
			Logger.log(0, "Error(SLT061): " + ex);
			return Objects.toString(ex.getMessage(), ex.toString());
		}
		return null;
	}

	@Override
	public String runDest(TaskContext cntx) {
		return null;
	}

	/**
	 * Stores the slices; slicing by prefix makes the column the table's slice column.
	 */
	@Override
	public String runPost() {
		Settings.getStats().updateSlices(tableName, true, values, counts);
		if (sliceColumn != null) {
			ConfigGroup g = Settings.getConfig();
			g.setValue(ConfigGroup.TABLES, tableName, "sliceCol", sliceColumn);
			g.save();
		}
		return null;
	}

	@Override
	public String getKey() {
		return getType() + ":" + tableName;
	}

	/**
	 * The task's JSON with its slices: sliceName and count of each.
	 */
	@Override
	public String toJson() {
		List<Map<String, Object>> list = new ArrayList<>();
		for (int i = 0; names != null && i < names.size(); i++) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("sliceName", names.get(i));
			m.put("count", i < counts.size() ? counts.get(i) : null);
			list.add(m);
		}
		String json = super.toJson();
		return json.substring(0, json.length() - 1) + "," + JsonUtil.toJson(Map.of("slices", list)).substring(1);
	}
}
