/*
 * Base for a task thread that moves through source, destination and post stages by calling the
 * subclass's runSource, runDest and runPost in that order. Another thread drives it by setting
 * taskState to running. run() polls every two seconds, runs the current stage once, then sets the
 * task back to queued on the next stage, so each stage needs its own go-ahead. A stage fails by
 * returning a non-null message or by throwing, which marks the task failed and ends the thread.
 * The same fields feed status characters, a sortable status label and a JSON summary.
 */
package pelteno;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public abstract class StagedTask extends Thread {
	
	protected String tableName;
	
	/**
	 * Assigned once per instance at construction; see getNextId for the format.
	 */
	protected String taskId = getNextId();
	protected Timestamp startTime;
	protected Timestamp endTime;
	protected Timestamp finishTime;
	protected long srcStartTS;
	protected long dstStartTS;
	protected long srcEndTS;
	protected long dstEndTS;
	protected long srcDuration;
	protected long dstDuration;
	
	protected String errorMessage = null;
	protected String stageLabel;
	protected String description;
	protected long dstRecCount = 0;
	protected long srcRecCount = 0;
	protected long dstRecords = -1;
	protected long srcRecords = -1;
	/**
	 * -1 means not a slice; toJson writes null for it, and likewise for sliceCount at -1.
	 */
	protected int sliceIndex = -1;
	protected int sliceCount = -1;
	
	protected DbExtractor sourceStage;
	protected DestStage destStage;
	
	protected TaskContext context;
	
	/**
	 * Volatile because another thread sets it while run() polls it; it starts queued, so nothing
	 * runs until a caller marks it running.
	 */
	protected volatile TaskState taskState = TaskState.STATE_QUEUED;
	protected TaskStage stage = TaskStage.STAGE_SRC;
	/**
	 * Request time in epoch milliseconds, taken when the task is built; read by toJson and
	 * getStatusLabel.
	 */
	protected long	requestTS = System.currentTimeMillis();
	
	/**
	 * Failed and cancelled both map to F, so this character alone cannot tell them apart.
	 */
	public char getStatusChar() {
		char result = '?';
		switch (taskState) {
		case STATE_QUEUED:
			result = 'Q';
			break;
		case STATE_RUNNING:
			result = 'R';
			break;
		case STATE_SUCCESS:
			result = 'C';
			break;
		case STATE_FAILURE:
		case STATE_CANCEL:
			result = 'F';
			break;
		}
		return result;
	}
	
	public TaskState getTaskState() {
		return taskState;
	}
	public void setTaskState(TaskState taskState) {
		this.taskState = taskState;
	}
	
	public char getStageChar() {
		char result = '?';
		switch (stage) {
		case STAGE_SRC:
			result = 'S';
			break;
		case STAGE_DST:
			result = 'D';
			break;
		case STAGE_POST:
			result = 'P';
			break;
		case STAGE_DONE:
			result = 'C';
			break;
		}
		return result;
	}
	
	/**
	 * Stage character then status character, e.g. source stage while running gives "SR"; a done
	 * stage collapses to "C".
	 */
	public String getStageStatus() {
		if (stage == TaskStage.STAGE_DONE) {
			return "C";
		} else {
			return "" + getStageChar() + getStatusChar();
		}
	}
	
	public TaskStage getStage() {
		return stage;
	}
	public void setStage(TaskStage stage) {
		this.stage = stage;
	}
	
	public boolean isSameTask(Object o) {
		if (o instanceof StagedTask) {
			return isSameTask((StagedTask)o);
		} else {
			return false;
		}
	}

	/**
	 * Identity rests on getKey, so this task's key must be non-null; two separate runs with equal
	 * keys count as the same task.
	 */
	public boolean isSameTask(StagedTask task) {
		return getKey().equals(task.getKey());
	}
	
	public abstract String getKey();
	
	/**
	 * Forwards the cancel to the worker of the current stage; the post stage has none, and
	 * taskState is not changed here.
	 */
	public void cancelTask() {
		switch (stage) {
		case STAGE_SRC:
			if (sourceStage != null) {
				sourceStage.cancelTask();
			}
			break;
		case STAGE_DST:
			if (destStage != null) {
				destStage.cancelTask();
			}
			break;
		case STAGE_POST:
		}
	}
	
	/**
	 * Main run, implemented as a state machine
	 * 
	 * A stage runs only while the task is marked running; otherwise wait
	 * and check again.  Stays in post when done
	 */
	@Override
	public void run() {
		while (true) {
			// A task failed or cancelled while it waited ends here
			if (taskState == TaskState.STATE_FAILURE || taskState == TaskState.STATE_CANCEL)
				return;
			// Source stage
			if (stage == TaskStage.STAGE_SRC) {
				// Runs only once another thread has set running; otherwise control falls through
				// to the sleep.
				if (taskState == TaskState.STATE_RUNNING) {
					try {
						errorMessage = runSource(context);
					} catch (Exception e) {
						// An exception becomes the error message, using its toString when it has
						// no message of its own.
						errorMessage = Objects.toString(e.getMessage(), e.toString());
					}
					if (errorMessage != null) {
						taskState = TaskState.STATE_FAILURE;
						Logger.log(0, "Error(TTH172): Source failed - " + errorMessage);
						return;
					}
					// Back to queued, so the destination stage waits for its own go-ahead instead
					// of running straight on.
					taskState = TaskState.STATE_QUEUED;
					stage = TaskStage.STAGE_DST;
				}
			}
			if (stage == TaskStage.STAGE_DST) {
				if (taskState == TaskState.STATE_RUNNING) {
					try {
						errorMessage = runDest(context);
					} catch (NullPointerException e) {
						errorMessage = Objects.toString(e.getMessage(), e.toString());
						e.printStackTrace();
					} catch (Exception e) {
						errorMessage = Objects.toString(e.getMessage(), e.toString());
						e.printStackTrace();
					}
					if (errorMessage != null) {
						taskState = TaskState.STATE_FAILURE;
						Logger.log(0, "Error(TTH190): Dest. failed - " + errorMessage);
						return;
					}
					taskState = TaskState.STATE_QUEUED;
					stage = TaskStage.STAGE_POST;
				}
			}
			if (stage == TaskStage.STAGE_POST) {
				if (taskState == TaskState.STATE_RUNNING) {
					try {
						errorMessage = runPost();
					} catch (NullPointerException e) {
						errorMessage = Objects.toString(e.getMessage(), e.toString());
						e.printStackTrace();
					} catch (Exception e) {
						errorMessage = Objects.toString(e.getMessage(), e.toString());
					}
					if (errorMessage != null) {
						taskState = TaskState.STATE_FAILURE;
						Logger.log(0, "Error(TTH211): Result failed - " + errorMessage);
						return;
					}
					// Stage is left at post, not done, so getStageStatus reports "PC" for a
					// finished task.
					taskState = TaskState.STATE_SUCCESS;
					stage = TaskStage.STAGE_POST;
					return;
				}
			}
			
			try {
				// Two-second poll; an interrupt only cuts the wait short, and the loop then
				// rechecks the state.
				Thread.sleep(2000);
			} catch (InterruptedException e) {}
		}
	}
	
	public static String formatTimestamp(long ts) {
		// Zero means the time was never recorded and gives null. SimpleDateFormat is not
		// thread-safe, so a new one is built on each call.
		if (ts == 0) return null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		return sdf.format(new Date(ts));
	}
	
	/**
	 * Checks run in this order; a TaskSummary reports its own stored taskType.
	 */
	public String getType() {
		if (this instanceof CountTask) return "Count";
		if (this instanceof ExtractTask) return "Sync";
		if (this instanceof QCompTask) return "QComp";
		if (this instanceof SliceTask) return "Slice";
		if (this instanceof TaskSummary) return ((TaskSummary) this).taskType;
		return "Unknown";
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public String toJson() {
		StringBuffer json = new StringBuffer();
		json.append("{");
		json.append("\"taskId\":\"" + taskId + "\",");
		json.append("\"taskType\":\"" + getType() + "\",");
		json.append("\"stage\":\"" + getStageChar() + "\",");
		json.append("\"status\":\"" + getStatusChar() + "\",");
		json.append("\"table\":\"" + JsonUtil.escape(this.getTableName()) + "\",");
		// Slice values of -1 are written as JSON null rather than as a number.
		json.append("\"sliceInx\":" + (getSliceIndex() == -1 ? "null" : getSliceIndex()) + ",");
		json.append("\"sliceCount\":" + (sliceCount == -1 ? "null" : sliceCount) + ",");
		json.append("\"sliceName\":\"" + JsonUtil.escape(this.getSliceName()) + "\",");
		json.append("\"requestTS\":\"" + formatTimestamp(requestTS) + "\",");
		json.append("\"srcStartTS\":\"" + formatTimestamp(srcStartTS) + "\",");
		json.append("\"srcEndTS\":\"" + formatTimestamp(srcEndTS) + "\",");
		json.append("\"srcDuration\":" + srcDuration + ",");
		json.append("\"dstStartTS\":\"" + formatTimestamp(dstStartTS) + "\",");
		json.append("\"dstEndTS\":\"" + formatTimestamp(dstEndTS) + "\",");
		json.append("\"dstDuration\":" + dstDuration + ",");
		json.append("\"srcRecCount\":" + srcRecCount + ",");
		json.append("\"dstRecCount\":" + dstRecCount);
		if (errorMessage != null) {
			// Quotes become apostrophes and line breaks are removed, and the rest is escaped, so the
			// message stays inside one JSON string.
			json.append(",\"error\":\"" + 
				JsonUtil.escape(errorMessage.replaceAll("\"", "'").replaceAll("\n", " ").replaceAll("\r", "")) + "\"");
		}
		json.append("}");
		return json.toString();
	}
	
	
	public int getSliceIndex() {
		return sliceIndex;
	}
	
	public String getSliceName() {
		return "None";
	}
	
	public String getStatusLabel() {
		// The leading digit ranks running 1, queued 2 and finished 0, and this date pattern sorts
		// correctly as text, so comparing labels orders tasks by state group, then by request
		// time.
		String name = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(requestTS));
		String result = "?:" + name;
		switch (taskState) {
		case STATE_QUEUED:
			result = "2:" + name;
			break;
		case STATE_RUNNING:
			result = "1:" + name;
			break;
		case STATE_SUCCESS:
		case STATE_FAILURE:
		case STATE_CANCEL:
			result = "0:" + name;
			break;
		}
		return result;
	}
	
	/**
	 * Each stage returns null on success or an error message on failure; run() treats a thrown
	 * exception the same way as a returned message.
	 */
	public abstract String runSource(TaskContext context);
	
	public abstract String runDest(TaskContext context);
	
	public abstract String runPost();
	
	static long lastMillis = 0;
	static int idCounter = 0;
	/**
	 * Synchronized because lastMillis and idCounter are shared by all tasks. The counter restarts
	 * at 1 in each new millisecond and rises within it, so ids made in the same millisecond still
	 * differ. Both parts are zero-padded hex: millis 255 with counter 2 give
	 * "Run0000000000ff0002".
	 */
	public static synchronized String getNextId() {
		long m = System.currentTimeMillis();
		if (m == lastMillis) {
			idCounter++;
		} else {
			lastMillis = m;
			idCounter = 1;
		}
		String mStr = Long.toHexString(lastMillis);
		mStr = "000000000000".substring(mStr.length()) + mStr;
		String cStr = Integer.toHexString(idCounter);
		cStr = "0000".substring(cStr.length()) + cStr;
		return "Run" + mStr + cStr;
	}
}
