package pelteno;

import java.util.HashMap;

/**
 * The analyses behind the admin API (run at once, in the caller's thread) and the SQL that
 * extracts one slice of a table.
 */
public class SqlBuilder {

	/**
	 * Counts the table and analyses the column, which becomes the table's slice column.
	 */
	public static CountTask analyzeColumn(String tab, String col) {
		if (col != null && col.length() > 0) {
			ConfigGroup g = Settings.getConfig();
			g.setValue(ConfigGroup.TABLES, tab, "sliceCol", col);
			g.save();
		}
		return runStages(new CountTask(tab, col));
	}

	public static SliceTask analyzePrefix(String tab, String col, int prefixSize, int slices) {
		return runStages(new SliceTask(tab, col, prefixSize, slices));
	}

	public static SliceTask analyzePartitions(String tab, String partitionFolder) {
		return runStages(new SliceTask(tab, partitionFolder));
	}

	/**
	 * Runs the source and post stages of a task and keeps it in the run's task list. Like the
	 * dispatcher, it starts nothing without a valid licence.
	 */
	static <T extends StagedTask> T runStages(T task) {
		task.taskState = TaskState.STATE_RUNNING;
		String error = TaskContext.isLicensed() ? task.runSource(Run.getInstance().context) : TaskContext.getLicenseMessage();
		// An extractor may keep a failure to itself
		if (error == null && task.sourceStage != null)
			error = task.sourceStage.lastError;
		if (error == null) {
			task.stage = TaskStage.STAGE_POST;
			error = task.runPost();
		}
		task.errorMessage = error;
		task.taskState = error == null ? TaskState.STATE_SUCCESS : TaskState.STATE_FAILURE;
		Run.getInstance().finish(task);
		return task;
	}

	/**
	 * @return the SQL that extracts the named slice: a range of the slice column, or a partition
	 */
	public static String buildSliceQuery(String tab, String pkey, String where, String sliceCol, String slices,
			String partitionFolder, String sliceName, int slice) {
		HashMap found = null;
		for (HashMap s : Settings.getStats().getSlices(tab))
			if (s.get("sliceName").equals(sliceName))
				found = s;
		if (found == null)
			return "{\"error\":\"Table " + JsonUtil.escape(tab) + " has no slice " + JsonUtil.escape(sliceName) + "\"}";

		DbExtractor db = DbExtractor.createExtractor("0");
		Object conn = db.connectWithRetry();
		try {
			db.tableInfo = db.readTableInfo(conn, tab.startsWith("default:") ? tab.substring(8) : tab);
		} finally {
			db.closeConnection(conn);
		}
		if (found.get("lo") == null)
			return db.buildSelectSql(db.tableInfo, null, null, null, partitionFolder, sliceName, where);
		return db.buildSelectSql(db.tableInfo, sliceCol, (String) found.get("lo"), (String) found.get("hi"), null, null, where);
	}

	/**
	 * @return the SQL that extracts the slice-th of the selected slices (names separated by blanks)
	 */
	public static String buildColumnSliceQuery(String tab, String pkey, String where, String sliceCol, String slices,
			String partitionFolder, int slice) {
		String[] names = slices == null ? new String[0] : slices.split(" ");
		if (slice < 0 || slice >= names.length || names[slice].length() == 0)
			return "{\"error\":\"Table " + JsonUtil.escape(tab) + " has no selected slice " + slice + "\"}";
		return buildSliceQuery(tab, pkey, where, sliceCol, slices, partitionFolder, names[slice], slice);
	}
}
