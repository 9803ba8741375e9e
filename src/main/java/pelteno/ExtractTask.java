package pelteno;

//===============================================================================================
/**
 * Task implementation for table records extraction
 */
//===============================================================================================
public class ExtractTask extends StagedTask {
    
	/**
	 * The spool directory is relative to the process working directory.
	 */
	public static final String SPOOL_DIR = "./spool";
	
    // Private data members
    // -----------------------------------------------------------------------------------------------
    /** Slice column name. May be null. */
    String sliceColumn;
    /** Slice range values. May be null. */
    String sliceBounds[];
    
    // Optional filter column and value
    String filterColumn = null;
    String filterValue = null;
    
    String sliceName;
    /** Filter of the table's rows */
    String where;
    /** Slice range specification */
    String sliceSpec;
    /** Table column information from the extractor */
    TableInfo rowMeta;
    /** Writer to create extract file details */
    FileRecordWriter writer;
    /** File name for extract */
    String fileName;
    /** Count of rows written from extract */
    long rowsWritten;
    /** Type of data in slice column */
    ColumnType dataType = ColumnType.TYPE_CHAR;
    
    // Constructor
    // -----------------------------------------------------------------------------------------------
    
    /**
     * Create a new extract task
     * 
     * @param name
     *            Table name
     * @param column
     *            Column name, may be null
     * @param sliceRange
     *            Specification for slice
     * @param filter
     *            Filter of the table's rows
     * @param bounds
     *            Slice boundary values as derived from slice range evaluation
     * @param slicenum
     *            Slice number for this task
     * @param slices
     *            Total number of slices
     */
    public ExtractTask(String name, String column, String sliceRange,
            String filter, String bounds[], int slicenum, int slices) {
        tableName = name;
        sliceColumn = column;
        where = filter;
        sliceSpec = sliceRange;
        sliceBounds = bounds;
        sliceIndex = slicenum;
        sliceCount = slices;
        // For "default:" tables with a task id longer than 12, the 8-character prefix and the
        // first 9 characters of the id are dropped. For example, "default:orders" gives "orders_"
        // followed by the id from index 9.
        if (tableName.startsWith("default:")
                && taskId.length() > 12) {
            taskId = tableName
                    .substring(8)
                    + "_" + taskId.substring(9);
        } else {
            taskId = tableName + "_" + taskId;
            // Only the first ':' is replaced, so the id can be used in the spool file name.
            int pos = taskId.indexOf(":");
            if (pos != -1)
                taskId = taskId.substring(0, pos) + "_"
                        + taskId.substring(pos + 1);
        }
    }
    
    /**
     * Create a filtered extract task
     * 
     * @param name Table name
     * @param sliceRange Name of filtered slice
     * @param filter Filter of the table's rows
     * @param column Name of filter column
     * @param sliceFilter Value of filter column
     * @param sliceNum Slice number for this task
     * @param slices Total number of slices
     */
    public ExtractTask(String name, String sliceRange, String filter,
            String column, String sliceFilter, int sliceNum, int slices) {
        tableName = name;
        sliceSpec = sliceRange;
        where = filter;
        filterColumn = column;
        // An empty filter column is normalised to null. Without bounds such a task takes the
        // whole table.
        if (filterColumn != null && filterColumn.length() == 0)
            filterColumn = null;
        sliceBounds = new String[0];
        filterValue = sliceFilter;
        sliceIndex = sliceNum;
        sliceCount = slices;
        // Unlike the sliced constructor, this one does not replace ':' in the task id.
        taskId = tableName + "_" + taskId;
    }
    
    // Public methods
    // -----------------------------------------------------------------------------------------------
    
    @Override
    public String runSource(TaskContext cntx) {
        context = cntx;
        String parts[] = StringUtil.splitPrefixedName(tableName);
        if (parts[0] == null)
            parts[0] = "default";
        // The spool file name is unique per task id. runDest later reads the same file.
        fileName = SPOOL_DIR + "/" + taskId + ".dat";
        try {
            DbExtractor db = DbExtractor.createExtractor(taskId);
            sourceStage = db;
            // Create a new record writer
            srcStartTS = System.currentTimeMillis();
            new java.io.File(SPOOL_DIR).mkdirs();
            writer = new FileRecordWriter(tableName, fileName);
            
            // Perform the extract according to the slicing method
            if (filterColumn == null || filterColumn.length() == 0) {
                // One bound or none means the whole table. Slice i spans bounds[i] to bounds[i+1],
                // so n slices need n+1 bounds and sliceIndex must stay below length minus 1.
                if (sliceBounds.length <= 1)
                    rowsWritten = db.extractPartition(tableName, null, null,
                            null, where, writer);
                else
                    rowsWritten = db.extractPartition(tableName, sliceColumn,
                            sliceBounds[sliceIndex],
                            sliceBounds[sliceIndex + 1], where, writer);
            } else
                rowsWritten = db.extractSlice(tableName, filterColumn,
                        filterValue, where, writer);
            srcEndTS = System.currentTimeMillis();
            dataType = db.getColumnType();
            srcDuration = srcEndTS - srcStartTS;
            srcRecCount = rowsWritten;
            // srcRecords takes the extractor's own row count, while srcRecCount keeps the value
            // returned by the extract call.
            srcRecords = db.getRowsWritten();
            rowMeta = db.getTableInfo();
            ExtractStatus.setSrcEnd(srcEndTS);
        } catch (CancelledTaskException ex) {
            stageLabel = "Task cancelled";
        } catch (Exception ex) {
            Logger.log(0, "Error(ELT082): " + "Error " + ex);
            ex.printStackTrace();
            return ex.toString();
        }
        
        return null;
    }
    
    @Override
    public String runDest(TaskContext cntx) {
        context = cntx;
        try {
            // runDest relies on rowMeta, dataType and fileName set by runSource, so it must run
            // after a successful runSource.
            DestStage dest = DestStage.create(taskId);
            destStage = dest;
            dstStartTS = System.currentTimeMillis();
            
            // Now load to destination DB according to type
            if (filterColumn == null || filterColumn.length() == 0) {
                if (sliceBounds.length <= 1)
                    dest.load(rowMeta, tableName, null, sliceSpec, null, null,
                            sliceIndex, fileName, where, dataType);
                else
                    dest.load(rowMeta, tableName, null, sliceSpec, sliceColumn,
                            sliceBounds, sliceIndex, fileName, where, dataType);
            } else
                dest.load(rowMeta, tableName, filterValue, sliceSpec, null,
                        null, 0, fileName, where, dataType);
            dstEndTS = System.currentTimeMillis();
            dstDuration = dstEndTS - dstStartTS;
            dstRecCount = dest.getRecordCount();
            dstRecords = dest.getLastUpdate();
            // A last-update value of -2 from the destination is replaced by the source row count.
            if (dstRecords == -2)
                dstRecords = srcRecords;
            ExtractStatus.setDestEnd(dstEndTS);
        } catch (CancelledTaskException ex) {
            return "Task cancelled";
        } catch (Exception ex) {
            Logger.log(0, "Error(ELT137): " + "Error " + ex);
            return ex.toString();
        }
        
        return null;
    }
    
    @Override
    public String runPost() {
        // Sliced tasks record their slice bounds, and all other tasks record null bounds with the
        // same fields.
        if (sliceBounds != null && sliceBounds.length > 1) {
            Settings.getStats().record(
                    tableName,
                    getType(),
                    getSliceName(),
                    sliceBounds[sliceIndex],
                    sliceBounds[sliceIndex + 1],
                    new Object[] { "srcRecords", new Long(srcRecords),
                            "srcRunTime", formatTimestamp(srcStartTS),
                            "srcEndTime", formatTimestamp(srcEndTS),
                            "srcDuration", new Long(srcDuration),
                            "dstRecords", new Long(dstRecords),
                            "dstRunTime", formatTimestamp(dstStartTS),
                            "dstEndTime", formatTimestamp(dstEndTS),
                            "dstDuration", new Long(dstDuration) });
        } else {
            Settings.getStats().record(
                    tableName,
                    getType(),
                    getSliceName(),
                    null,
                    null,
                    new Object[] { "srcRecords", new Long(srcRecords),
                            "srcRunTime", formatTimestamp(srcStartTS),
                            "srcEndTime", formatTimestamp(srcEndTS),
                            "srcDuration", new Long(srcDuration),
                            "dstRecords", new Long(dstRecords),
                            "dstRunTime", formatTimestamp(dstStartTS),
                            "dstEndTime", formatTimestamp(dstEndTS),
                            "dstDuration", new Long(dstDuration) });
        }
        return null;
    }
    
    @Override
    public String getKey() {
        // The unsliced key ends with "::", which gives it the same shape as a sliced key such as
        // "Extract:tab:col:10:20" with empty bounds.
        if (filterColumn == null || filterColumn.length() == 0) {
            // Unsliced table must be a single extract task
            if (sliceBounds.length <= 1)
                return getType() + ":" + tableName + ":" + sliceColumn
                        + "::";
            
            // Otherwise build fancy slice key
            return getType() + ":" + tableName + ":" + sliceColumn + ":"
                    + sliceBounds[sliceIndex] + ":"
                    + sliceBounds[sliceIndex + 1];
        }
        return getType() + ":" + tableName + ":" + filterValue;
    }
    
    @Override
    public String getSliceName() {
        if (filterColumn == null || filterColumn.length() == 0) {
            if (sliceBounds.length <= 1)
                return "Full Table";
            return CsvParser.formatRange(sliceBounds[sliceIndex],
                    sliceBounds[sliceIndex + 1]);
        }
        return filterValue;
    }
    
}
