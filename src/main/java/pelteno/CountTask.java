package pelteno;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

//===============================================================================================
/**
 * Task implementation to count records in a source table, and collect the
 * minimum and maximum values in the slice column, the slice column type, the
 * average row size and the estimated time for 1 K rows.
 */
//===============================================================================================
public class CountTask extends StagedTask {
    
    // Private data members
    //-----------------------------------------------------------------------------------------------
    String sliceColumn;       // COlumn name for slices
    String sliceType;         // Data type of selected slice column
    long count;               // Number of records in table
    String minValue;          // Minimum value in slice column
    String maxValue;          // Maximum value in slice column
    int rowSize;              // Average row size
    long oneKTime;            // Estimated time for 1 K rows
    
    // Constructor
    //-----------------------------------------------------------------------------------------------
    
    /**
     * Create a new count task for the specified table.
     * 
     * @param name
     *            Name of source table.
     * @param column
     *            Column to be used for slicing. May be null.
     */
    public CountTask(String name, String column) {
        tableName = name;
        sliceColumn = column;
    }
    
    // Public methods
    //-----------------------------------------------------------------------------------------------
    
    @Override
    public String runSource(TaskContext cntx) {
        // runSource returns null on success. On cancellation or error it returns the stage label.
        context = cntx;
        try {
            // Create Access object
            DbExtractor db = DbExtractor.createExtractor(taskId);
            sourceStage = db;
            
            // Start the SQL task
            srcStartTS = System.currentTimeMillis();
            
            // Execute the task and get counts
            db.collectTableStats(tableName);
            count = db.getCount();
            minValue = db.getSliceMin();
            maxValue = db.getSliceMax();
            // The slice column chosen by the extractor replaces the constructor argument, so a
            // null column is filled in here.
            sliceColumn = db.getSliceColumn();
            sliceType = db.getSliceType();
            rowSize = db.getAverageSize();
            oneKTime = db.getAverageTime();
            srcEndTS = System.currentTimeMillis();
            srcDuration = srcEndTS - srcStartTS;
            return null;
        } catch (CancelledTaskException ex) {
            stageLabel = "Task cancelled";
        } catch (Exception ex) {
            Logger.log(0, "Error(CTH034): " + ex);
            stageLabel = Objects.toString(ex.getMessage(), ex.toString());
        }
        return stageLabel;
    }
    
    @Override
    public String runDest(TaskContext cntx) {
        return null;
    }
    
    /**
     * A count task never reports itself ready.
     */
    public boolean isReady() {
        return false;
    }
    
    /**
     * runPost records stats even after a failed runSource, using the zero or null fields. The
     * count is then stored as a string under the count section, keyed by table name.
     */
    @Override
    public String runPost() {
        // Record the stats
        Settings.getStats().record(tableName, getType(),
                new Object[] { "srcCount", new Long(count),
                        "srcRunTime", formatTimestamp(srcStartTS),
                        "srcEndTime", formatTimestamp(srcEndTS),
                        "srcDuration", new Long(srcDuration),
                        "srcMin", minValue,
                        "srcMax", maxValue,
                        "sliceCol", sliceColumn,
                        "sliceType", sliceType,
                        "srcRowSize", new Integer(rowSize),
                        "src1KTime", new Long(oneKTime) });
        
        ConfigGroup config = Settings.getConfig();
        config.setValue(ConfigGroup.COUNT_SECTION, tableName, "recCount", "" + count);
        config.save();
        return null;
    }
    
    public boolean sameTask(StagedTask other) {
        // other must be a CountTask or this cast throws. Two null slice columns count as the same
        // column.
        CountTask that = (CountTask) other;
        
        // Same table name
        if (!this.tableName.equals(that.tableName))
            return false;
        
        // Same slice column
        if ((this.sliceColumn == null && that.sliceColumn == null)
                || (this.sliceColumn != null && that.sliceColumn != null && this.sliceColumn
                        .equals(that.sliceColumn)))
            return true;
        
        return false;
    }
    
    @Override
    public String getKey() {
        // The key leaves out the slice column, so counts of one table on different columns share a
        // key even though sameTask tells them apart.
        return getType() + ":" + tableName;
    }
    
    @Override
    public String getType() {
        return "Count";
    }
    
    /**
     * The task's JSON with the figures counted.
     */
    @Override
    public String toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("count", count);
        m.put("sliceCol", sliceColumn);
        m.put("sliceType", sliceType);
        m.put("srcMin", minValue);
        m.put("srcMax", maxValue);
        m.put("srcRowSize", rowSize);
        m.put("src1KTime", oneKTime);
        String json = super.toJson();
        return json.substring(0, json.length() - 1) + "," + JsonUtil.toJson(m).substring(1);
    }
    
    /**
     * Return string summary of task.
     * 
     * @return String with basic details of the task in progress.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Task:");
        buf.append(getType());
        buf.append(",tab=");
        buf.append(tableName);
        return buf.toString();
    }
    
}
