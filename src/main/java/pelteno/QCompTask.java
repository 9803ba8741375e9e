package pelteno;

/**
 * Task that counts the rows of one slice in the source and in the destination.
 */
public class QCompTask extends StagedTask {

	/** Slice column, or null */
	String sliceColumn;
	/** Slice bounds; one value or none for the whole table. Null for a partition. */
	String sliceBounds[];
	/** Partition folder template and the partition value, or null */
	String filterColumn;
	String filterValue;
	/** Filter of the table's rows */
	String where;
	/** Columns of the source table, and type of the slice column, from the source count */
	TableInfo rowMeta;
	ColumnType dataType = ColumnType.TYPE_CHAR;

	/**
	 * Compare a range slice, or the whole table when bounds has one value or none.
	 */
	public QCompTask(String name, String column, String bounds[], String filter, int slice, int slices) {
		tableName = name;
		sliceColumn = column;
		sliceBounds = bounds;
		where = filter;
		sliceIndex = slice;
		sliceCount = slices;
	}

	/**
	 * Compare a partition.
	 */
	public QCompTask(String name, String partitionFolder, String partition, String filter, int slice, int slices) {
		tableName = name;
		filterColumn = partitionFolder;
		filterValue = partition;
		where = filter;
		sliceIndex = slice;
		sliceCount = slices;
	}

	boolean isRange() {
		return filterColumn == null && sliceBounds.length > 1;
	}

	@Override
	public String runSource(TaskContext cntx) {
		context = cntx;
		try {
			DbExtractor db = DbExtractor.createExtractor(taskId);
			sourceStage = db;
			srcStartTS = System.currentTimeMillis();
			if (filterColumn != null)
				db.countPartition(tableName, null, where, filterColumn, filterValue);
			else if (isRange())
				db.countRowsInRange(tableName, "", sliceColumn, sliceBounds[sliceIndex], sliceBounds[sliceIndex + 1], where);
			else
				db.countRowsInRange(tableName, "", null, null, null, where);
			// The counts keep their errors
			if (db.lastError != null)
				return db.lastError;
			srcRecCount = db.getCount();
			dataType = db.getColumnType();
			rowMeta = db.getTableInfo();
			srcEndTS = System.currentTimeMillis();
			srcDuration = srcEndTS - srcStartTS;
		} catch (CancelledTaskException ex) {
			return "Task cancelled";
		} catch (Exception ex) {
			Logger.log(0, "Error(QCT064): " + ex);
			return ex.toString();
		}
		return null;
	}

	@Override
	public String runDest(TaskContext cntx) {
		context = cntx;
		try {
			DestStage dest = DestStage.create(taskId);
			destStage = dest;
			dstStartTS = System.currentTimeMillis();
			if (filterColumn != null) {
				// The partition's filter as the source builds it; the columns are the same
				String filter = sourceStage.buildDateRangeFilter(rowMeta, filterColumn, filterValue);
				dest.countRows(rowMeta, tableName, "", null, null, 0,
						where.length() == 0 ? filter : where + "\nAND " + filter, dataType);
			} else if (isRange())
				dest.countRows(rowMeta, tableName, "", sliceColumn, sliceBounds, sliceIndex, where, dataType);
			else
				dest.countRows(rowMeta, tableName, "", null, null, 0, where, dataType);
			dstRecCount = dest.getRecordCount();
			dstEndTS = System.currentTimeMillis();
			dstDuration = dstEndTS - dstStartTS;
		} catch (CancelledTaskException ex) {
			return "Task cancelled";
		} catch (Exception ex) {
			Logger.log(0, "Error(QCT090): " + ex);
			return ex.toString();
		}
		return null;
	}

	/**
	 * Records both counts with the slice.
	 */
	@Override
	public String runPost() {
		Settings.getStats().record(tableName, getType(), getSliceName(),
				isRange() ? sliceBounds[sliceIndex] : null, isRange() ? sliceBounds[sliceIndex + 1] : null,
				new Object[] { "srcCount", srcRecCount, "dstCount", dstRecCount,
						"compareTime", formatTimestamp(dstEndTS) });
		return null;
	}

	@Override
	public String getKey() {
		return getType() + ":" + tableName + ":" + getSliceName();
	}

	@Override
	public String getSliceName() {
		if (filterColumn != null)
			return filterValue;
		return isRange() ? CsvParser.formatRange(sliceBounds[sliceIndex], sliceBounds[sliceIndex + 1]) : "Full Table";
	}
}
