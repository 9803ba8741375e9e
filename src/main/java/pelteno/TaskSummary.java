package pelteno;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

//===============================================================================================
/**
 * This class wraps on object stored as a JSON string to represent a task that
 * has either completed or is in progress.
 *
 */
//===============================================================================================
public class TaskSummary extends StagedTask {

    String rawInfo;
    String taskType = "";
    String sliceName;

    /**
     * Build a task summary from the string JSON parameter
     * 
     * @param task
     *            String - JSON string representing task
     */
    public TaskSummary(String task) {
        // The stage is set to done before parsing, so even a summary that cannot be parsed shows
        // as done.
        rawInfo = task;
        stage = TaskStage.STAGE_DONE;
        // Any parse failure is swallowed. Fields assigned before the failure keep their values and
        // the rest keep their defaults.
        try {
            HashMap summaryMap = JsonUtil.toMap(task);
            taskId = (String) summaryMap.get("taskId");
            taskType = (String) summaryMap.get("taskType");
            tableName = (String) summaryMap.get("table");
            sliceName = (String) summaryMap.get("sliceName");
            // Older summaries may hold the table under "tabName" instead of "table".
            if (tableName == null)
                tableName = (String) summaryMap.get("tabName");

            // Get the times
            requestTS = parseTimestamp(summaryMap.get("requestTS"));
            srcStartTS = parseTimestamp(summaryMap.get("srcStartTS"));
            srcEndTS = parseTimestamp(summaryMap.get("srcEndTS"));
            dstStartTS = parseTimestamp(summaryMap.get("dstStartTS"));
            dstEndTS = parseTimestamp(summaryMap.get("dstEndTS"));
            // Get times and counts
            srcDuration = JsonUtil.getLong(summaryMap, "srcDuration");
            dstDuration = JsonUtil.getLong(summaryMap, "dstDuration");
            Long val = JsonUtil.getLong(summaryMap, "srcRecCount");
            if (val != null)
                srcRecCount = val;
            val = JsonUtil.getLong(summaryMap, "dstRecCount");
            if (val != null)
                dstRecCount = val;
            val = JsonUtil.getLong(summaryMap, "sliceInx");
            // A missing slice index or count becomes -1, and the long value is narrowed to int.
            sliceIndex = val == null ? -1 : (int) val.longValue();
            val = JsonUtil.getLong(summaryMap, "sliceCount");
            sliceCount = val == null ? -1 : (int) val.longValue();

            // Get the error message, if any
            errorMessage = (String) summaryMap.get("error");

            // The state depends only on whether an "error" entry is present.
            taskState = errorMessage == null ? TaskState.STATE_SUCCESS
                    : TaskState.STATE_FAILURE;
        } catch (Exception ex) {
            // If we get a problem, just ignore the exception
        }
    }

    /**
     * Parse a time string into a timestamp.
     * 
     * @param val
     *            String containing date and time in format yyyy-MM-dd'T'HH:mm:ss.sss
     * @return Long representing timestamp or 0 if invalid
     */
    public static long parseTimestamp(Object val) {
        // A missing value gives 0. A non-String value throws ClassCastException, which this method
        // does not catch.
        if (val == null)
            return 0;
        try {
            // A new SimpleDateFormat is built per call because instances are not thread-safe. The
            // text is read in the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS");
            Date date = sdf.parse((String) val);
            return date.getTime();
        } catch (ParseException ex) {
            return 0;
        }
    }

    /**
     * @return The task type
     */
    @Override
    public String getType() {
        return taskType;
    }

    @Override
    public String getSliceName() {
        return sliceName;
    }

    /**
     * @return Returns the key which is created using the object type and the table name.
     */
    @Override
    public String getKey() {
        StringBuffer buf = new StringBuffer();
        buf.append(getType());
        buf.append(":");
        buf.append(tableName);
        buf.append(":");
        // Unlike other task keys, this one ends with a trailing ':'.
        return buf.toString();
    }

    /**
     * Summary tasks should not be run in a thread
     */
    @Override
    public String runSource(TaskContext runContext) {
        return null;
    }

    /**
     * Summary tasks should not be run in a thread
     */
    @Override
    public String runDest(TaskContext runContext) {
        return null;
    }

    /**
     * Returns false as this is a monitoring task used for display purposes
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * No post run action required
     */
    @Override
    public String runPost() {
        return null;
    }

}
