package pelteno;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A job on one table: a task per slice, queued in the run, and the progress of those tasks.
 */
public class TableJob {

	final JobType jobType;
	final String tableName;
	final long requestTS = System.currentTimeMillis();
	final List<StagedTask> tasks = new ArrayList<>();
	int queued, running, completed, failed, diffCount;
	long srcRecCount, dstRecCount;

	TableJob(JobType jobType, String tableName) {
		this.jobType = jobType;
		this.tableName = tableName;
	}

	/**
	 * Queues the tasks of a job: TG_SYNC and TG_COMPARE take the table's selected slices (table
	 * setting "slices", names separated by blanks), the _ALL types all its slices. A table without
	 * slices is one full-table task. Sync tasks extract and load, compare tasks count.
	 */
	public static TableJob create(JobType type, String tab) {
		TableJob job = new TableJob(type, tab);
		ConfigGroup g = Settings.getConfig();
		String where = g.getValue(ConfigGroup.TABLES, tab, "where");
		String sliceCol = g.getValue(ConfigGroup.TABLES, tab, "sliceCol");
		String partitionFolder = g.getValue(ConfigGroup.TABLES, tab, "partition_folder");
		boolean compare = type == JobType.TG_COMPARE || type == JobType.TG_COMPARE_ALL;
		boolean all = type == JobType.TG_SYNC_ALL || type == JobType.TG_COMPARE_ALL;
		List<String> selected = Arrays.asList(g.getValue(ConfigGroup.TABLES, tab, "slices").split(" "));

		List<HashMap> slices = Settings.getStats().getSlices(tab);
		int n = slices.size();
		// Range slice i spans bounds[i] to bounds[i + 1]
		String[] bounds = new String[n == 0 ? 0 : n + 1];
		for (int i = 0; i < n; i++) {
			bounds[i] = (String) slices.get(i).get("lo");
			bounds[i + 1] = (String) slices.get(i).get("hi");
		}
		if (n == 0)
			job.add(compare ? new QCompTask(tab, sliceCol, bounds, where, 0, 1)
					: new ExtractTask(tab, sliceCol, "", where, bounds, 0, 1));
		for (int i = 0; i < n; i++) {
			String name = (String) slices.get(i).get("sliceName");
			if (!all && !selected.contains(name))
				continue;
			if (bounds[i] == null)
				job.add(compare ? new QCompTask(tab, partitionFolder, name, where, i, n)
						: new ExtractTask(tab, "", where, partitionFolder, name, i, n));
			else
				job.add(compare ? new QCompTask(tab, sliceCol, bounds, where, i, n)
						: new ExtractTask(tab, sliceCol, "", where, bounds, i, n));
		}
		Run.getInstance().addJob(job);
		job.refresh();
		return job;
	}

	void add(StagedTask task) {
		tasks.add(Run.getInstance().addTask(task));
	}

	/**
	 * Counts the tasks by status, their records, and the ended compares whose counts differ.
	 */
	public synchronized void refresh() {
		queued = running = completed = failed = diffCount = 0;
		srcRecCount = dstRecCount = 0;
		for (StagedTask t : tasks) {
			switch (t.getStatusChar()) {
			case 'Q':
				queued++;
				break;
			case 'R':
				running++;
				break;
			case 'C':
				completed++;
				if (t instanceof QCompTask && t.srcRecCount != t.dstRecCount)
					diffCount++;
				break;
			default:
				failed++;
			}
			srcRecCount += t.srcRecCount;
			dstRecCount += t.dstRecCount;
		}
	}

	public synchronized String toJson() {
		StringBuffer json = new StringBuffer();
		json.append("{\"table\":\"" + JsonUtil.escape(tableName) + "\",");
		json.append("\"jobType\":\"" + jobType + "\",");
		json.append("\"requestTS\":\"" + StagedTask.formatTimestamp(requestTS) + "\",");
		json.append("\"taskCount\":" + tasks.size() + ",");
		json.append("\"queued\":" + queued + ",\"running\":" + running + ",");
		json.append("\"completed\":" + completed + ",\"failed\":" + failed + ",");
		json.append("\"srcRecCount\":" + srcRecCount + ",\"dstRecCount\":" + dstRecCount + ",");
		json.append("\"diffCount\":" + diffCount + ",\"tasks\":[");
		for (int i = 0; i < tasks.size(); i++)
			json.append((i == 0 ? "" : ",") + tasks.get(i).toJson());
		json.append("]}");
		return json.toString();
	}
}
