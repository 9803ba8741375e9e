/*
 * Loads a delimited data file into an existing target table through a JDBC connection made with
 * the MariaDB driver, and merges it by primary key. load opens the main connection, clears and
 * recreates a per-slice staging table shaped like the target, and bulk-loads the file into it
 * through runLoadDataInfile on a second connection. When the DELETE_ON_SYNC setting is on, it then
 * deletes or end-dates target rows whose keys are missing from staging, and it inserts staging
 * rows whose keys are new. State is shared through inherited fields: connection is opened by load
 * and used by dropTable, lastQuery is updated before each step so the error handler can log it,
 * and count, insertedRows and mergedRows receive the row totals. quoteReservedWord builds its
 * lookup set from getReservedWords on first use.
 */
package pelteno;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;

public class SingleStoreLoader extends JdbcSource {

    @Override
    public String driverClassName() {
		// The jdbc:mariadb scheme that jdbcUrl builds must match this driver class, or no driver
		// will accept the URL.
		return "org.mariadb.jdbc.Driver";                   
    }
    
    @Override
    public String jdbcUrl() {
		String port = (String) config.get("port");
		String db = (String) config.get("db");
		String options = (String) config.get("options");
		StringBuilder result = new StringBuilder();
		result.append("jdbc:mariadb://");
		result.append((String) config.get("host"));
		result.append( ((port != null && port.length() > 0)?":"+port:"") );
		result.append( ((db != null && db.length() > 0)?"/"+db:"") );
		result.append("?useUnicode=true&characterEncoding=UTF-8");
		// allowLoadLocalInfile=true is what lets runLoadDataInfile send a client-side file.
		result.append("&allowLoadLocalInfile=true&enabledTLSProtocols=TLSv1.2");
		// Options are appended after an ampersand, so the config value must already be in
		// name=value&name=value form, with no leading question mark or ampersand.
		result.append( ((options != null && options.length() > 0)?"&"+options:"") );
		return result.toString();
    }
 
	public String getDatabaseName()
	{
		// load passes this value to setCatalog, so the db key also chooses the database for every
		// unqualified name in the statements that follow.
		return (String) config.get("db");
	} 
	          
    @Override
    public String columnExpr(ColumnInfo column)
    {
		// The type name is upper-cased and then tested mostly by prefix, so DECIMAL(10,2) and
		// INTEGER both return -1, and DOUBLE PRECISION matches DOUBLE. DATE must match exactly, so
		// DATETIME falls through the date branch and gets the single-space string literal instead.
		String dataType = column.typeName.toUpperCase();
		if (dataType.startsWith("DECIMAL") || dataType.startsWith("NUMERIC")
			|| dataType.startsWith("FLOAT") || dataType.startsWith("INT")
			|| dataType.startsWith("BIGINT")|| dataType.startsWith("NUMBER")
			|| dataType.startsWith("DOUBLE")) {
			return "-1";
		} else if (dataType.equals("DATE") || dataType.startsWith("TIMESTAMP")) {
			return getEpochDateLiteral();
		} else if (dataType.startsWith("CHAR")  ||
		   dataType.startsWith("VARCHAR") || dataType.startsWith("BPCHAR")) {
			// The character branch and the final else return the same single-space literal, so
			// every type outside the numeric and date groups gets it.
			return  "' '";
		} else {
			return  "' '";
		}
    }

	public String getEpochDateLiteral()
	{
		// This is a SQL expression, not a value: a TO_DATE call with an explicit format that
		// yields midnight at the start of the Unix epoch.
		return "TO_DATE('1970-01-01 00:00:00','YYYY-MM-DD HH24:MI:SS')";
	}	

    @Override
    public String[] parseTableName(String tbl)
    {
		// The second and third elements of the split become the first and third slots, with null
		// in the middle. This gives the catalog, schema, table order that dropTable passes
		// straight to DatabaseMetaData.getTables.
		String parts[] = StringUtil.splitPrefixedName(tbl);
		return new String[] { parts[1], null, parts[2] };
    }

    @Override
    public void load(TableInfo table, String alias, 
		String partition, String where,
		String sliceColumn,	String[] sliceBounds,
		int sliceIndex, String fileName, String filter,
		ColumnType columnType)
    {
		// Any non-null partition is refused before a connection is opened, so nothing needs to be
		// closed.
		if (partition != null) {
			throw new TaskException(ErrorCode.PARTITIONS_NOT_SUPPORTED,
				"Partitions not supported in Snowflake");
		}
		try {
			// count is reset on each call because the delete and insert steps below add to it.
			count = 0;
			String targetName = resolveOwner(table.getName());
			LoadContext context = new LoadContext(Settings.getConfig(),
				table.getName(), partition, targetName);
			// Only the text after the last slash is kept. Example: /tmp/spool/orders.dat gives
			// orders.dat. A name with no slash gives lastIndexOf -1, which becomes 0, so the whole
			// name is kept.
			context.setFileName(fileName.substring(fileName.lastIndexOf("/") + 1));
			try {
				// Step labels go into lastQuery as well as SQL text, so the final catch can report
				// a connection step that failed before any statement was sent.
				lastQuery = "Create Connection" ;
				connection = (Connection) connectWithRetry();
				lastQuery = "Set DB to " + getDatabaseName();
				// Setting the catalog here means any name without a database prefix resolves
				// against the db config value.
				connection.setCatalog(getDatabaseName());
			} catch (CancelledTaskException cte) {
				// Cancellation passes through unchanged instead of being reported as a
				// CONNECTION_ERROR with a printed stack trace.
				throw cte;
			} catch (Exception e) {
				e.printStackTrace();
				throw new TaskException(ErrorCode.CONNECTION_ERROR,
					"Error creating connection", e);
			}
			
			// Adding the slice index to the name keeps slices with different indexes from sharing a
			// staging table. Example: table ORDERS and slice 7 give STX_ORDERS_7.
			String stagingName = "STX_"+context.getTable()+"_"+sliceIndex;
			// This schema-qualified name is what the create, delete, insert and drop statements
			// use. runLoadDataInfile receives the same name built again from the same parts.
			String stagingTable = context.getSchema()+"."+ stagingName;
			// This clears a staging table left by an earlier run with the same index. The failure path
			// below does not drop it.
			dropTable(stagingTable);
			// loadColumns runs on the new connection before the CREATE and INSERT statements that
			// read columnNames.
			loadColumns(targetName, context);
			Statement stmt = connection.createStatement();
			// CREATE TABLE AS SELECT with the no-rows clause copies the column layout of the
			// target into the staging table without copying data. LOAD DATA without a column list
			// fills fields by position, so the data file must follow this order: op_, the listed
			// columns, the source date when the table has one, and seq_no_ last.
			lastQuery =  "CREATE TABLE "+stagingTable+"\n"
				+ getCreateTableOptions(context.getPrimaryKey()) +" AS\n"
				+ "SELECT 'X' op_,\n"
				+ StringUtil.joinTemplate(columnNames, "%", ",")
				+ ((Logger.hasSourceDate(table)) ?
				"," + srcDate+"\n" : "")
				+ ",9999999999 AS " + "seq_no_" + "\n"
				+ "FROM "+context.getSchema()+"."+context.getTable()+"\n"
				+ getNoRowsClause();
			// Even with no rows copied, the staging columns take their types from the select list.
			// The seq_no_ literal is larger than a 32-bit integer, so that column gets a type that
			// holds such values.
			stmt.executeUpdate(lastQuery);
			stmt.close();
			// result stays 0 after a completed load because runLoadDataInfile either returns 0 or
			// throws.
			int result = 0;
			
			try {
				// The load runs on a separate connection that commits its own work, so the main
				// connection sees the staged rows in the merge statements that follow.
				result = runLoadDataInfile(
					context.getSchema()+"."+stagingName, context.getDataFile());
				Logger.log(3, "Loaded data for " +
					context.getDisplayName());
			} catch (Exception we) {
				// Rethrowing unchanged leaves lastQuery set to the LOAD DATA text, which the outer
				// handler then logs.
				throw we;
			}
			// runLoadDataInfile only returns 0, so a completed load always passes this test and
			// the one below.
			if (result != 0) throw new RuntimeException("Copy command failed");

			if (result == 0) {
				stmt = connection.createStatement();
				String primaryKey = context.getPrimaryKey();
				// Without a primary key the staging rows cannot be matched to target rows, so the
				// load stops here.
				if (primaryKey == null) {
					throw new TaskException(
						ErrorCode.PRIMARY_KEY_NOT_FOUND, "Primary key not found");
				}
				// The key is a comma-separated list. Each name is sanitized and then upper-cased
				// into keyList. Example: id,region gives keyList ID,REGION, while pkCols keeps the
				// sanitized names and upper-cases them where they are used.
				String[] pkCols = primaryKey.split(",");
				String keyList = "";
				for (int i = 0; i < pkCols.length; i++) {
					pkCols[i] = StringUtil.sanitizeFileName(pkCols[i]);
					if (keyList.length() > 0)
						keyList = keyList + ",";
					keyList = keyList + pkCols[i].toUpperCase();
				}
				
				
				// The comparison is case-sensitive, so only an exact Y turns on removal of
				// unmatched rows. The default N and any other value, including a lowercase y, skip
				// it.
				if (Settings.getConfig().getValue(
					ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION,
					ConfigGroup.DELETE_ON_SYNC,"N").equals("Y")) {
					// In history mode, unmatched target rows are kept and their histEnd column is
					// set to the current time. The same NOT IN subquery and range clause as the
					// delete decide which rows are affected.
					if (context.isHistory()) {
						lastQuery = "UPDATE "+context.getSchema()+"."+context.getTable()+"\n"
							+ "SET "+histEnd+" = CURRENT_TIMESTAMP\n"
							+ "WHERE ("+StringUtil.expandTemplate(keyList,
							"%", ",")
							+ ") NOT IN (SELECT "
							+ StringUtil.expandTemplate(keyList,
							"%", ",")
							+ " FROM "+stagingTable+")\n"
							+ buildRangeClause(table,alias,
							where, sliceColumn,sliceBounds,
							sliceIndex, filter,columnType);
					} else {
					// Target rows whose key tuple is absent from the staging table are deleted,
					// limited by the range clause. Under SQL NOT IN rules, a NULL in any staging key
					// column makes the test unknown for every row, and then nothing is deleted.
					lastQuery = "DELETE FROM "+context.getSchema()+"."
						+ context.getTable()+" \n"
						+ "WHERE (" + StringUtil.expandTemplate(keyList,
						"%", ",") + ") NOT IN (SELECT "
						+ StringUtil.expandTemplate(keyList,
						"%", ",")
						+ " FROM "+stagingTable+")\n"
						+ buildRangeClause(table,alias,
						where, sliceColumn,sliceBounds,
						sliceIndex, filter,columnType) ;
					}
					// executeUpdate returns the number of rows updated or deleted, and that number
					// is added to count before the insert runs.
					count += stmt.executeUpdate(lastQuery);
				}
				// The insert runs whether or not DELETE_ON_SYNC is on, so new keys are added in
				// every mode.
				if (context.isHistory()) {
					// The history variant also copies the source date and fills the end column
					// with the endDate literal for each new row.
					lastQuery = "INSERT INTO "+context.getSchema()+"."+context.getTable()+"\n"
						+ "SELECT " + StringUtil.joinTemplate(columnNames,
						"a.%", ",")
						+ ",a."+srcDate+",'"+endDate+"'\n"
						+ "FROM "+stagingTable+" a\n"
						+ "LEFT OUTER JOIN "+context.getSchema()+"."+context.getTable()+" b\n"
						+ "\tON  " + StringUtil.expandTemplate(
						keyList,"a.% = b.%" ,
						"\n\tAND ") + "\n"
						+ "WHERE b."+pkCols[0].toUpperCase()+" IS NULL";
				} else {
					// Anti-join insert: only staging rows whose key has no match in the target are
					// added, and existing keys are not updated. Testing only the first key column
					// for NULL works because a joined row carries a non-null value there when key
					// columns hold no nulls.
					lastQuery = "INSERT INTO "+context.getSchema()+"."+context.getTable()+"\n"
						+ "SELECT " + StringUtil.joinTemplate(columnNames,
						"a.%", ",") + "\n"
						+ "FROM "+stagingTable+" a\n"
						+ "LEFT OUTER JOIN "+context.getSchema()+"."+context.getTable()+" b\n"
						+ "\tON  " + StringUtil.expandTemplate(keyList,
						"a.% = b.%" ,"\n\tAND ")
						+ "\n"
						+ "WHERE b."+pkCols[0].toUpperCase()+" IS NULL";
				}
				// At this point count holds the deleted or closed rows plus the inserted rows, and
				// insertedRows the inserts alone.
				insertedRows = stmt.executeUpdate(lastQuery);
				count += insertedRows;

				// dropTable uses the shared connection, so the staging table must be dropped here,
				// before the finally block closes it. A failure at any earlier step leaves the
				// staging table in place.
				stmt.close();
				dropTable(stagingTable);
				// countRows receives the same table, range and slice arguments that
				// buildRangeClause received for the delete or update, so both work on the same
				// slice.
				countRows(table,alias, where, 
				sliceColumn,sliceBounds,sliceIndex, filter,
				columnType);
				// mergedRows receives the combined total of changed and inserted rows, not only
				// the inserts.
				mergedRows = count;
			}
			// With debug logging on, cleanup is skipped, and whatever the context would remove
			// stays available to inspect after the run.
			if (result == 0 && ! Logger.isDebug()) {
				context.cleanup();
			}
		} catch (Exception se) {
			// Every failure inside the try ends here. The exception is logged, the last SQL text
			// or step label is logged after it has passed through scrambleChars, the message is
			// kept in lastError, and the cause is rethrown inside an UNKNOWN_ERROR TaskException.
			Logger.log(0, "Error(SDT319): Error " + se);
			Logger.log(0, "Error(SDT319): bindump error "
				+StringUtil.scrambleChars(lastQuery)) ;
			lastError = se.getMessage();
			throw new TaskException(ErrorCode.UNKNOWN_ERROR, lastError, se);
		}
		finally
		{
			// The main connection is closed on success and on failure, and it is set to null so
			// later calls do not find a closed connection in the field.
			if (connection != null) {
				try {
					closeConnection(connection);
					connection= null;
				} catch (Exception ouch) {
					// A failure while closing is only logged, so it cannot replace an exception
					// already thrown from the try block.
					Logger.log(0, "Error(RDT090): Error " + ouch);
				}
			}
		}
    }

	@Override
	public void addPartition(TableInfo table, String srcCatalog,
		String partition, String stageSchema)
	{
		// This method always throws, whatever the arguments are.
		throw new TaskException("Partitions not supported in SingleStore");
	}  	
       
	@Override
	public void dropTable(String tbl)
	{
		try {
			// The statement comes from the shared connection, so load must have opened that
			// connection before this is called. The finally block below closes the statement on
			// every path through the inner try.
			Statement stmt = connection.createStatement();
			try {
				boolean exists = false;
				String parts[] = parseTableName(tbl);
				// tbl must have the form schema.table. The metadata lookup uses parseTableName,
				// while the name comparison uses the text after the first dot. With no dot,
				// dotParts has one element, and the index error skips the SQLException handler and
				// is rethrown by the outer catch.
				String dotParts[] = tbl.split("\\.");
				DatabaseMetaData md = connection.getMetaData();
				String[] types = {"TABLE"};
				ResultSet rs = md.getTables(parts[0], parts[1], parts[2], types);
				while (rs.next()) {
					String tableName = rs.getString("TABLE_NAME");
					// The comparison is exact and case-sensitive against TABLE_NAME, so a table
					// whose stored name differs in case counts as absent and is not dropped.
					if (tableName.equals(dotParts[1]) ) {
						exists = true;
						break;
					} 
				} 
				rs.close();

				if (exists) {
					Logger.logEvent("LDR", "RSL389", "Dropping table "+ tbl);
					lastQuery =  "DROP TABLE " + tbl;
					stmt.executeUpdate(lastQuery);
					Logger.logEvent("LDR", "RSL389", "Dropped table "+ tbl);
				} else {
					Logger.logEvent("LDR", "RSL389", "Table exists "+ tbl);
				}
			} catch (SQLException ex) {
				// A SQLException from the lookup or the DROP is logged at level 1 and swallowed,
				// so a failed drop does not stop the load that called it.
				Logger.log(1, "Info(RL797): Drop " + tbl
					+ " caused " + ex);
			} finally {
				stmt.close();
			}
		} catch (Exception ie) {
			// sneakyThrow rethrows any other exception, checked ones included, without wrapping it
			// and without a throws clause on the method.
			throw sneakyThrow(ie);
		}		
	} 
           
	/**
	 * Opens its own connection, runs one LOAD DATA LOCAL INFILE into the given table, commits, and
	 * returns 0. Any failure is rethrown unchanged, and the connection is closed on both paths.
	 */
	private int runLoadDataInfile(String targetTable, String fullFileName)
	{
		Connection conn = null;
		try {
			// This connection is separate from the shared connection field, so dropTable and the
			// merge statements in load are not affected by its use or by its closing.
			conn= (Connection) connectWithRetry();
			// LOCAL INFILE reads the file on the client side and needs allowLoadLocalInfile=true
			// from jdbcUrl. Fields must be separated by '|' and lines must end as the spool writer
			// ends them (the platform line separator), or columns shift.
			lastQuery = "LOAD DATA LOCAL INFILE "
				+"'"+fullFileName+"' INTO TABLE "+targetTable+
				" FIELDS TERMINATED BY '|'" +
				" LINES TERMINATED BY '" + (System.lineSeparator().equals("\r\n") ? "\\r\\n" : "\\n") + "'";
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(lastQuery);
			stmt.close();
			// The commit comes before returning, so the staged rows are committed before load
			// reads them on its own connection.
			conn.commit();
			conn.close();
			return 0;
		} catch (Exception aee) {
			throw sneakyThrow(aee);
		} finally {
			// A failed load closes the connection (and its statement) too.
			if (conn != null)
				closeConnection(conn);
		}
	}


	/**
	 * Whatever this returns is inserted between the staging table name and AS. The empty default
	 * adds nothing, and a subclass can override it to use the primary key list it receives.
	 */
	protected String getCreateTableOptions(String keys)
	{
		return "";
	}

	/**
	 * The predicate is never true, so the CREATE TABLE AS SELECT in load copies the structure of
	 * the target and none of its rows.
	 */
	protected String getNoRowsClause()
	{
		return "WHERE 1 = 2";
	}

	@Override
	public String quoteReservedWord(String word)
	{
		// The set is built on the first call and reused afterwards. Every entry is upper-cased, so
		// the lookup below does not depend on case.
		if (reservedWords == null) {
			reservedWords = new HashSet<String>();
			String[] words = getReservedWords();
			for (int i = 0; i < words.length; i++)
				reservedWords.add(words[i].toUpperCase());
		}
		// Only reserved words are changed. When QUOTE_RESERVED_WORDS is y or Y, the word is
		// wrapped in backticks, and otherwise an underscore is appended. Example: order gives
		// `order` in the first case and order_ in the second, while a non-reserved name such as
		// amount comes back unchanged.
		if (reservedWords.contains(word.toUpperCase())) {
			String quoteRule =  Settings.getConfig().getValue(
				ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION,
				ConfigGroup.QUOTE_RESERVED_WORDS,"N").toLowerCase();			
			return (quoteRule.equals("y")) ? "`"+word+"`" : word+"_";
		} else
			return word;
	}


	@Override
	protected String[] getReservedWords()
	{
		// Each entry is matched after upper-casing, and a duplicate would only collapse into one
		// set member. A name is changed when it equals an entry in full, not when it merely
		// contains one.
		return new String[] {
		"_2PC",
		"ABI",
		"ABORT",
		"ABS",
		"ACCOUNT",
		"ACOS",
		"ACTION",
		"ACTIVATE",
		"ADD",
		"ADDDATE",
		"ADDTIME",
		"AES_DECRYPT",
		"AES_ENCRYPT",
		"AFTER",
		"AGAINST",
		"AGGREGATE",
		"AGGREGATES",
		"AGGREGATOR",
		"AGGREGATOR_ID",
		"AGGREGATOR_PLAN_HASH",
		"AGGREGATORS",
		"ALGORITHM",
		"ALL",
		"ALTER",
		"ANALYZE",
		"AND",
		"ANTI_JOIN",
		"ANY_VALUE",
		"APPROX_COUNT_DISTINCT",
		"APPROX_COUNT_DISTINCT_ACCUMULATE",
		"APPROX_COUNT_DISTINCT_COMBINE",
		"APPROX_COUNT_DISTINCT_ESTIMATE",
		"APPROX_GEOGRAPHY_INTERSECTS",
		"APPROX_PERCENTILE",
		"ARGHISTORY",
		"ARRANGE",
		"ARRANGEMENT",
		"ARRAY",
		"AS",
		"ASC",
		"ASCII",
		"ASENSITIVE",
		"ASIN",
		"ASM",
		"AST",
		"ASYNC",
		"AT",
		"ATAN",
		"ATAN2",
		"ATTACH",
		"ATTRIBUTE",
		"AUTHORIZE",
		"AUTO",
		"AUTO_INCREMENT",
		"AUTO_REPROVISION",
		"AUTOSTATS",
		"AUTOSTATS_CARDINALITY_MODE",
		"AUTOSTATS_ENABLED",
		"AUTOSTATS_HISTOGRAM_MODE",
		"AUTOSTATS_SAMPLING",
		"AVAILABILITY",
		"AVG",
		"AVG_ROW_LENGTH",
		"AVRO",
		"AZURE",
		"BACKGROUND",
		"BACKGROUND_MERGER",
		"_BACKGROUND_THREADS_FOR_CLEANUP",
		"BACKTRACE",
		"BACKUP",
		"BACKUP_HISTORY",
		"BACKUP_ID",
		"BASE64",
		"BASIC",
		"BATCH",
		"BATCHES",
		"BATCH_INTERVAL",
		"_BATCH_SIZE_LIMIT",
		"BEFORE",
		"BEGIN",
		"_BEGIN_SUBPARTITION",
		"BETWEEN",
		"BIGINT",
		"BIN",
		"BINARY",
		"_BINARY",
		"BIT",
		"BIT_AND",
		"BIT_COUNT",
		"BIT_OR",
		"BIT_XOR",
		"BLOB",
		"BLOBCACHE",
		"BM25",
		"BM25_GLOBAL",
		"BOOL",
		"BOOLEAN",
		"BOOTSTRAP",
		"BOTH",
		"BOTTOMLESS",
		"BOTTOMLESS_PLANCACHE",
		"BREAK",
		"BROKEN",
		"_BT",
		"BSON",
		"BSON_ARRAY_CONTAINS_BSON",
		"BSON_ARRAY_PUSH",
		"BSON_ARRAY_SLICE",
		"BSON_BUILD_ARRAY",
		"BSON_BUILD_OBJECT",
		"BSON_COMPARE",
		"BSON_EXCLUDE_MASK",
		"BSON_EXTRACT_ALL_BSON",
		"BSON_EXTRACT_BIGINT",
		"BSON_EXTRACT_BINARY",
		"BSON_EXTRACT_BOOL",
		"BSON_EXTRACT_BSON",
		"BSON_EXTRACT_DATETIME",
		"BSON_EXTRACT_DOUBLE",
		"BSON_EXTRACT_STRING",
		"BSON_GET_TYPE",
		"BSON_INCLUDE_MASK",
		"BSON_LENGTH",
		"BSON_MATCH_ANY",
		"BSON_MATCH_ANY_EXISTS",
		"BSON_MERGE",
		"BSON_NORMALIZE",
		"BSON_NORMALIZE_ASC",
		"BSON_NORMALIZE_DESC",
		"BSON_NORMALIZE_NO_ARRAY",
		"BSON_SET_BSON",
		"BSON_UPDATE",
		"BTREE",
		"BUCKET",
		"BUCKET_COUNT",
		"BY",
		"BYTE",
		"BYTE_LENGTH",
		"CACHE",
		"CALL",
		"CALL_FOR_PIPELINE",
		"CALLFUNC",
		"CANONICAL",
		"CASCADE",
		"CASE",
		"CAST",
		"CATALOG",
		"CATALOGS",
		"CDC",
		"CEIL",
		"CEILING",
		"CHAIN",
		"CHANGE",
		"CHAR",
		"CHARACTER",
		"CHARACTER_LENGTH",
		"CHAR_LENGTH",
		"CHARSET",
		"CHECK",
		"_CHECK_CAN_CONNECT",
		"_CHECK_CONSISTENCY",
		"_CHECK_PITR",
		"CHECKSUM",
		"_CHECKSUM",
		"CLEANUP",
		"CLEAR",
		"_CLEAR_LEAKED_BLOBS",
		"CLIENT",
		"CLIENT_FOUND_ROWS",
		"CLONE",
		"CLOUD",
		"CLUSTER",
		"CLUSTERED",
		"CNF",
		"COALESCE",
		"COEFFICIENT",
		"COERCIBILITY",
		"COLLATE",
		"COLLATION",
		"COLLECT",
		"COLLOCATED",
		"COLUMN",
		"COLUMN_FORMAT",
		"COLUMNAR",
		"COLUMNS",
		"COLUMNSTORE",
		"COLUMNSTORE_SEGMENT_ROWS",
		"COMMENT",
		"COMMIT",
		"_COMMIT_LOG_TAIL",
		"_COMMIT_TIMESTAMP",
		"COMMITTED",
		"COMPACT",
		"COMPILE",
		"COMPRESSED",
		"COMPRESSION",
		"COMPUTE",
		"COMPUTEID",
		"CONCAT",
		"CONCAT_WS",
		"CONCURRENT",
		"CONDITION",
		"CONNECTION",
		"CONNECTION_ADMIN",
		"CONNECTION_ID",
		"CONNECTIONS",
		"CONFIG",
		"CONSTRAINT",
		"CONTINUE",
		"_CONTINUE_REPLAY",
		"CONV",
		"CONVERT",
		"CONVERT_TZ",
		"COPY",
		"COPYMERGE",
		"_CORE",
		"CORRELATION",
		"CORRELATE",
		"COS",
		"COT",
		"COUNT",
		"CREATE",
		"CREDENTIALS",
		"CROSS",
		"CUBE",
		"CSV",
		"CUME_DIST",
		"CURDATE",
		"CURRENT",
		"CURRENT_DATE",
		"CURRENT_SECURITY_GROUPS",
		"CURRENT_SECURITY_ROLES",
		"CURRENT_TIME",
		"CURRENT_TIMESTAMP",
		"CURRENT_USER",
		"CURSOR",
		"CURTIME",
		"DATA",
		"DATABASE",
		"DATABASES",
		"DATE",
		"DATE_ADD",
		"DATEDIFF",
		"DATE_FORMAT",
		"DATE_SUB",
		"DATE_TRUNC",
		"DATETIME",
		"DAY",
		"DAY_HOUR",
		"DAY_MICROSECOND",
		"DAY_MINUTE",
		"DAYNAME",
		"DAYOFMONTH",
		"DAYOFWEEK",
		"DAYOFYEAR",
		"DAY_SECOND",
		"_DDL",
		"DEACTIVATE",
		"DEBUG",
		"_DEBUGCTL",
		"DEC",
		"DECIMAL",
		"DECLARE",
		"DECODE",
		"DEEP",
		"DEFAULT",
		"DEFINED",
		"DEFINER",
		"DEGREES",
		"DELAYED",
		"DELAY_KEY_WRITE",
		"DELETE",
		"DELTA_STREAM",
		"DENSE_RANK",
		"DESC",
		"DESCRIBE",
		"DESCRIPTION",
		"DESERIALIZE",
		"DESTROY",
		"DETACH",
		"DETACHED",
		"DETERMINISTIC",
		"DIFFERENTIAL",
		"DIRECTORY",
		"DISABLE",
		"DISCARD",
		"_DISCONNECT",
		"DISK",
		"DISTINCT",
		"DISTINCTROW",
		"DISTRIBUTED_JOINS",
		"DIV",
		"DO",
		"DOT_PRODUCT",
		"DOUBLE",
		"DOWNLOAD",
		"DROP",
		"DROPPED",
		"_DROP_PROFILE",
		"_DRAIN_CONNECTIONS",
		"DSTREE",
		"DUAL",
		"DUMP",
		"DUPLICATE",
		"DURATION_THRESHOLD_MS",
		"DYNAMIC",
		"EACH",
		"EARLIEST",
		"_EAT_MEMORY",
		"ECHO",
		"ELECTION",
		"ELSE",
		"ELSEIF",
		"ELT",
		"ENABLE",
		"ENABLE_OVERWRITE",
		"ENCLOSED",
		"END",
		"_END_SUBPARTITION",
		"ENGINE",
		"ENGINES",
		"ENSURE_ONLINE_NODES",
		"ENSURE_PARTITION_SAFETY",
		"ENUM",
		"ERRORS",
		"ERROR_IF_GREATER_THAN_1",
		"ESCAPED",
		"ESTIMATE",
		"EUCLIDEAN_DISTANCE",
		"EVENT",
		"EVENTS",
		"_EVICT",
		"EXCEPT",
		"EXECUTE",
		"_EXECUTE_IMMEDIATE",
		"EXISTS",
		"EXIT",
		"EXP",
		"EXPLAIN",
		"EXPORT",
		"EXTENDED",
		"EXTENSION",
		"EXTENSIONS",
		"EXTERNAL",
		"EXTERNAL_HOST",
		"EXTERNAL_PORT",
		"EXTRACT",
		"EXTRACTOR",
		"EXTRACTORS",
		"EGRESS",
		"EXTRA_JOIN",
		"_FAILOVER",
		"FAILED",
		"FAILED_LOGIN_ATTEMPTS",
		"FAILURE",
		"FALSE",
		"FAULT",
		"FETCH",
		"FIELD",
		"FIELDS",
		"FILE",
		"FILES",
		"FILL",
		"FIRST",
		"FIRST_VALUE",
		"FIX_ALTER",
		"FIX_FULLTEXT",
		"FIXED",
		"F32",
		"F64",
		"FLOAT",
		"FLOAT4",
		"FLOAT8",
		"FLOOR",
		"FLUSH",
		"FOLLOWING",
		"FOR",
		"FORCE",
		"FORCE_COMPILED_MODE",
		"FORCE_INTERPRETER_MODE",
		"FOREGROUND",
		"FOREIGN",
		"FORMAT",
		"FORWARD",
		"FOUND_ROWS",
		"FREQ",
		"FROM",
		"FROM_BASE64",
		"FROM_DAYS",
		"FROM_UNIXTIME",
		"FS",
		"_FSYNC",
		"FULL",
		"FULLTEXT",
		"FUNCTION",
		"FUNCTIONS",
		"GC",
		"GCS",
		"GET_FORMAT",
		"_GC",
		"_GCX",
		"GENERATE",
		"GEOGRAPHY",
		"GEOGRAPHY_AREA",
		"GEOGRAPHY_CONTAINS",
		"GEOGRAPHY_DISTANCE",
		"GEOGRAPHY_INTERSECTS",
		"GEOGRAPHY_LATITUDE",
		"GEOGRAPHY_LENGTH",
		"GEOGRAPHY_LONGITUDE",
		"GEOGRAPHYPOINT",
		"GEOGRAPHY_POINT",
		"GEOGRAPHY_WITHIN_DISTANCE",
		"GEOMETRY",
		"GEOMETRY_AREA",
		"GEOMETRY_CONTAINS",
		"GEOMETRY_DISTANCE",
		"GEOMETRY_FILTER",
		"GEOMETRY_INTERSECTS",
		"GEOMETRY_LENGTH",
		"GEOMETRYPOINT",
		"GEOMETRY_POINT",
		"GEOMETRY_WITHIN_DISTANCE",
		"GEOMETRY_X",
		"GEOMETRY_Y",
		"GIN",
		"GLOBAL",
		"GLUE",
		"GRANT",
		"GRANTS",
		"GREATEST",
		"GROUP",
		"GROUPING",
		"GROUPS",
		"GROUP_CONCAT",
		"GROW",
		"GVN",
		"GZIP",
		"HADOOP",
		"HANDLE",
		"HARD_CPU_LIMIT_PERCENTAGE",
		"HASH",
		"HAS_TEMP_TABLES",
		"HAVING",
		"HDFS",
		"HEARTBEAT_NO_LOGGING",
		"HEX",
		"HIGHLIGHT",
		"HIGH_PRIORITY",
		"HIVE",
		"HOLD",
		"HOLDING",
		"HOST",
		"HOSTS",
		"HOUR",
		"HOUR_MICROSECOND",
		"HOUR_MINUTE",
		"HOUR_SECOND",
		"HTTP",
		"I8",
		"I16",
		"I32",
		"I64",
		"ICEBERG",
		"IDENTIFIED",
		"IF",
		"IFNULL",
		"IGNORE",
		"IMPORT",
		"IN",
		"INCREMENTAL",
		"INDEX",
		"INDEXES",
		"INDEX_OPTIONS",
		"INET_ATON",
		"INET_NTOA",
		"INET6_ATON",
		"INET6_NTOA",
		"INFER",
		"INFERRED",
		"INFILE",
		"_INIT_PROFILE",
		"INIT",
		"INITCAP",
		"INITIALIZE",
		"INJECT",
		"INNER",
		"INOUT",
		"INSENSITIVE",
		"INSERT",
		"INSERT_METHOD",
		"INSTANCE",
		"INSTR",
		"INT",
		"INT1",
		"INT2",
		"INT3",
		"INT4",
		"INT8",
		"INTEGER",
		"_INTERNAL_DYNAMIC_TYPECAST",
		"_INTERNAL_FIRST_COLUMN",
		"_INTERNAL_TEXT_TO_JSON",
		"INTERPRETER_MODE",
		"INTERSECT",
		"INTERVAL",
		"INTO",
		"INVOKER",
		"IS",
		"IS_BSON_NULL",
		"_IS_DELETED",
		"ISNULL",
		"ISNUMERIC",
		"ISOLATION",
		"ITERATE",
		"JAVA",
		"JOIN",
		"JSON",
		"JSON_AGG",
		"JSON_ARRAY_CONTAINS_DOUBLE",
		"JSON_ARRAY_CONTAINS_JSON",
		"JSON_ARRAY_CONTAINS_STRING",
		"JSON_ARRAY_PUSH_DOUBLE",
		"JSON_ARRAY_PUSH_JSON",
		"JSON_ARRAY_PUSH_STRING",
		"JSON_BUILD_OBJECT",
		"JSON_BUILD_ARRAY",
		"JSON_DELETE_KEY",
		"JSON_EXCLUDE_MASK",
		"JSON_EXTRACT",
		"JSON_EXTRACT_DOUBLE",
		"JSON_EXTRACT_JSON",
		"JSON_EXTRACT_STRING",
		"JSON_EXTRACT_BIGINT",
		"JSON_GET_TYPE",
		"JSON_INCLUDE_MASK",
		"JSON_LENGTH",
		"JSON_KEYS",
		"JSON_MATCH_ANY",
		"JSON_MATCH_ANY_EXISTS",
		"JSON_MERGE_PATCH",
		"JSON_SET_DOUBLE",
		"JSON_SET_JSON",
		"JSON_SET_STRING",
		"JSON_SPLICE_DOUBLE",
		"JSON_SPLICE_JSON",
		"JSON_SPLICE_STRING",
		"KAFKA",
		"KEY",
		"KEY_BLOCK_SIZE",
		"KEYS",
		"KILL",
		"KILLALL",
		"LAG",
		"LAST",
		"_LAST_COMMIT_TIMESTAMP",
		"LAST_DAY",
		"LAST_INSERT_ID",
		"LAST_VALUE",
		"LATERAL",
		"LATEST",
		"LCASE",
		"LEAD",
		"LEADING",
		"LEAF",
		"LEAST",
		"LEAVE",
		"LEAVES",
		"LEFT",
		"LENGTH",
		"LEVEL",
		"LICENSE",
		"LIKE",
		"LIMIT",
		"LIMITS",
		"LINES",
		"LINK",
		"LINKS",
		"LLVM",
		"LN",
		"LOAD",
		"LOADDATA_WHERE",
		"_LOAD",
		"LOCAL",
		"LOCALTIME",
		"LOCALTIMESTAMP",
		"LOCATE",
		"LOCATION",
		"LOCK",
		"LOCKFREE",
		"LOG",
		"LOG10",
		"LOG2",
		"LONG",
		"LONGBLOB",
		"LONGTEXT",
		"LOOP",
		"LOWER",
		"LOW_PRIORITY",
		"LPAD",
		"_LS",
		"LTRIM",
		"LZ4",
		"MANAGEMENT",
		"_MANAGEMENT_THREAD",
		"MASTER",
		"MATCH",
		"MATCH_ELEMENTS",
		"MATCH_PARAM_BIGINT_STRICT",
		"MATCH_PARAM_BINARY_STRICT",
		"MATCH_PARAM_BOOL_STRICT",
		"MATCH_PARAM_BSON",
		"MATCH_PARAM_DATETIME_STRICT",
		"MATCH_PARAM_DOUBLE_STRICT",
		"MATCH_PARAM_JSON",
		"MATCH_PARAM_STRING_STRICT",
		"MATERIALIZED",
		"MAX",
		"MAXVALUE",
		"MAX_CONCURRENCY",
		"MAX_ERRORS",
		"MAX_OFFSETS_PER_BATCH_PARTITION",
		"MAX_PARTITIONS_PER_BATCH",
		"MAX_QUEUE_DEPTH",
		"MAX_RETRIES_PER_BATCH_PARTITION",
		"MAX_ROWS",
		"MBC",
		"MD5",
		"MPL",
		"MEDIAN",
		"MEDIUMBLOB",
		"MEDIUMINT",
		"MEDIUMTEXT",
		"MEMBER",
		"MEMO",
		"MEMORY",
		"MEMORY_PERCENTAGE",
		"MEMSQL",
		"MEMSQL_DESERIALIZE",
		"MEMSQL_IMITATING_KAFKA",
		"MEMSQL_SERIALIZE",
		"MERGE",
		"METADATA",
		"METADATA_ONLY",
		"METRICS",
		"MICROSECOND",
		"MIDDLEINT",
		"MIGRATE",
		"MILESTONE",
		"MIN",
		"MIN_ROWS",
		"MINUS",
		"MINUTE",
		"MINUTE_MICROSECOND",
		"MINUTE_SECOND",
		"MOD",
		"MODE",
		"MODEL",
		"MODIFIES",
		"MODIFY",
		"MONGODB",
		"MONTH",
		"MONTHNAME",
		"MONTHS_BETWEEN",
		"MOVE",
		"MYSQL",
		"NAMES",
		"NAMED",
		"NAMESPACE",
		"NATIONAL",
		"NATURAL",
		"NCHAR",
		"NO",
		"NODE",
		"NONE",
		"NO_QUERY_REWRITE",
		"NOPARAM",
		"NOT",
		"NOW",
		"NO_WRITE_TO_BINLOG",
		"NORELY",
		"NTH_VALUE",
		"NTILE",
		"NULL",
		"NULLCOLS",
		"NULLIF",
		"NULLS",
		"NUMERIC",
		"NVARCHAR",
		"OBJECT",
		"OBSERVE",
		"OCTET_LENGTH",
		"OFF",
		"OFFLINE",
		"OFFSET",
		"OFFSETS",
		"ON",
		"ONLINE",
		"ONLY",
		"OPEN",
		"OPTIMIZATION",
		"OPTIMIZE",
		"OPTIMIZER",
		"OPTIMIZER_STATE",
		"OPTION",
		"OPTIONALLY",
		"OPTIONS",
		"OR",
		"ORDER",
		"ORDERED_SERIALIZE",
		"ORPHAN",
		"OUT",
		"OUTBOUND",
		"OUT_OF_ORDER",
		"OUTER",
		"OUTFILE",
		"OVER",
		"OVERWRITE",
		"PACK_KEYS",
		"PAIRED",
		"PARQUET",
		"PARTITION",
		"PARTITION_ID",
		"PARTITION_ROW_ID",
		"PARTITIONING",
		"PARTITIONS",
		"PASSWORD",
		"PASSWORD_LOCK_TIME",
		"PARSER",
		"PAUSE",
		"_PAUSE_REPLAY",
		"PERCENT_RANK",
		"PERCENTILE_CONT",
		"PERCENTILE_DISC",
		"PERIODIC",
		"PERSISTED",
		"PI",
		"PIN",
		"PIPELINE",
		"PIPELINES",
		"PIVOT",
		"PLAN",
		"PLANCACHE",
		"METRIC",
		"PLUGINS",
		"POOL",
		"POOLS",
		"PORT",
		"POSITION",
		"POW",
		"POWER",
		"PRE_REWRITE",
		"PRECEDING",
		"PRECISION",
		"PREPARE",
		"PRIMARY",
		"PRIVILEGES",
		"PROCEDURE",
		"PROCEDURES",
		"PROCESS",
		"PROCESSLIST",
		"PROFILE",
		"PROFILES",
		"PROJECTION",
		"PROJECTIONS",
		"PROMETHEUS_EXPORTER",
		"PROMOTE",
		"PROXY",
		"PURGE",
		"QUARTER",
		"QUERIES",
		"QUERY",
		"QUERY_COMPLETION",
		"QUERY_MEMORY_PERCENTAGE",
		"QUERY_TEXT",
		"QUERY_TIMEOUT",
		"QUEUE",
		"RADIANS",
		"RAND",
		"RANGE",
		"RANGE_SEARCH_OPTIONS",
		"RANK",
		"READ",
		"_READ",
		"READS",
		"REAL",
		"REBALANCE",
		"RECORD",
		"RECURSIVE",
		"REDUCE",
		"REDUCE_ACC",
		"REDUCE_INDEX",
		"REDUCE_VALUE",
		"REDUNDANCY",
		"REDUNDANT",
		"REFERENCE",
		"REFERENCES",
		"REGEXP",
		"REGEXP_MATCH",
		"REGISTRY",
		"RELEASE",
		"RELOAD",
		"RELY",
		"REMOTE",
		"REMOVE",
		"RENAME",
		"REOPTIMIZE",
		"REPAIR",
		"_REPAIR_TABLE",
		"REPEAT",
		"REPEATABLE",
		"_REPL",
		"_REPROVISIONING",
		"REPLACE",
		"REPLICATE",
		"REPLICATING",
		"REPLICATION",
		"REPRO",
		"REPRODUCTION",
		"DURABILITY",
		"REQUIRE",
		"RESOURCE",
		"RESOURCE_POOL",
		"RESET",
		"RESTART",
		"RESTORE",
		"RESTRICT",
		"RESULT",
		"_RESURRECT",
		"RETRY",
		"RETURN",
		"RETURNS",
		"REVERSE",
		"REVOKE",
		"RG_POOL",
		"RIGHT",
		"RIGHT_ANTI_JOIN",
		"RIGHT_SEMI_JOIN",
		"RIGHT_STRAIGHT_JOIN",
		"RLIKE",
		"ROLE",
		"ROLES",
		"ROLLBACK",
		"ROLLUP",
		"ROOT",
		"ROUND",
		"ROUTINE",
		"ROW",
		"ROWDAT_1",
		"ROW_COUNT",
		"ROW_FORMAT",
		"ROW_NUMBER",
		"ROWS",
		"ROWSTORE",
		"ROWTYPE",
		"RPAD",
		"_RPC",
		"RTRIM",
		"RUNNING",
		"S3",
		"SAFE",
		"SAMPLE",
		"SAVE",
		"SAVEPOINT",
		"SCALAR",
		"SCHEMA",
		"SCHEMAS",
		"SCHEMA_BINDING",
		"SEARCH_OPTIONS",
		"SECOND",
		"SECOND_MICROSECOND",
		"SECRET",
		"SEC_TO_TIME",
		"SECURITY",
		"SELECT",
		"SEMI_JOIN",
		"SEGMENT_ID",
		"_SEND_THREADS",
		"_SET_QUERIABLE",
		"SENSITIVE",
		"SEPARATOR",
		"SERIAL",
		"SERIALIZABLE",
		"SERIALIZE",
		"SERIES",
		"SERVICE",
		"SERVICE_USER",
		"SESSION",
		"SESSION_USER",
		"SET",
		"SECURITY_LISTS_INTERSECT",
		"SHA",
		"SHALLOW",
		"SHALLOW_COPY_TABLE",
		"SHA1",
		"SHA2",
		"SHARD",
		"SHARDED",
		"SHARDED_ID",
		"SHARE",
		"SHOW",
		"SHUTDOWN",
		"SIGMOID",
		"SIGN",
		"SIGNAL",
		"SITE",
		"SIGNED",
		"SIMULATE",
		"SIN",
		"SIZE",
		"SKIP",
		"SKIPPED_BATCHES",
		"SLAVE",
		"_SLAVES",
		"SLEEP",
		"_SLEEP",
		"SMALLINT",
		"SNAPSHOT",
		"_SNAPSHOT",
		"_SNAPSHOTS",
		"SNOWFLAKE",
		"SOFT_CPU_LIMIT_PERCENTAGE",
		"SONAME",
		"SORT",
		"SPARSE",
		"SPATIAL",
		"SPATIAL_CHECK_INDEX",
		"SPECIFIC",
		"SPLIT",
		"SQL",
		"SQL_BIG_RESULT",
		"SQL_BUFFER_RESULT",
		"SQL_CACHE",
		"SQL_CALC_FOUND_ROWS",
		"SQLEXCEPTION",
		"SQL_MODE",
		"SQL_NO_CACHE",
		"SQL_NO_LOGGING",
		"SQL_SMALL_RESULT",
		"SQLSTATE",
		"SQLWARNING",
		"SQRT",
		"SSL",
		"SSL_RELOAD",
		"STAGE",
		"START",
		"_START_TIMESTAMP",
		"STARTING",
		"STATE",
		"STATISTICS",
		"_STATEMENT",
		"STATS",
		"STATUS",
		"STD",
		"STDDEV",
		"STDDEV_POP",
		"STDDEV_SAMP",
		"STOP",
		"STOP_ON_ERROR",
		"STORAGE",
		"STORAGEID",
		"STR_TO_DATE",
		"STRAIGHT_JOIN",
		"STRING",
		"SUBDATE",
		"SUB_PARTITIONS",
		"SUBSTR",
		"SUBSTRING",
		"SUBSTRING_INDEX",
		"SUCCESS",
		"SUM",
		"SUPER",
		"SYNC_SNAPSHOT",
		"SYNC",
		"_SYNC",
		"_SYNC2",
		"_SYNC_PARTITIONS",
		"_SYNC_PLANS",
		"_UPDATE_PERMISSIONS_CACHE",
		"_SYNC_SNAPSHOT",
		"SYNCHRONIZE",
		"SYSTEM_VARIABLES_ADMIN",
		"SYS_GUID",
		"TABLE",
		"TABLE_CHECKSUM",
		"TABLES",
		"TABLESPACE",
		"TAGS",
		"TAIL",
		"TAN",
		"TARGET_SIZE",
		"TASK",
		"TELEMETRY",
		"TEMPLATE",
		"TEMPORARY",
		"TEMPTABLE",
		"TERM",
		"_TERM_BUMP",
		"TERMINATE",
		"TERMINATED",
		"TEST",
		"TEXT",
		"THEN",
		"TIME",
		"TIMEDIFF",
		"TIME_BUCKET",
		"TIME_FORMAT",
		"TIMEOUT",
		"TIMESTAMP",
		"TIMESTAMPADD",
		"TIMESTAMPDIFF",
		"TIMEZONE",
		"TIME_TO_SEC",
		"TINYBLOB",
		"TINYINT",
		"TINYTEXT",
		"TO",
		"TO_BASE64",
		"TO_CHAR",
		"TO_DATE",
		"TO_DAYS",
		"TO_JSON",
		"TO_NUMBER",
		"TO_SECONDS",
		"TO_TIMESTAMP",
		"TRACE",
		"TRACE_ALL_FAILED_EXECUTIONS",
		"TRADITIONAL",
		"TRAILING",
		"TRANSFERABLE",
		"TRANSFORM",
		"TRANSACTION",
		"_TRANSACTIONS_EXPERIMENTAL",
		"TRIGGER",
		"TRIGGERS",
		"TRIM",
		"TRUE",
		"TRUNC",
		"TRUNCATE",
		"TWO_PHASE",
		"_TWOPCID",
		"_TX_ID",
		"TYPE",
		"UCASE",
		"UI",
		"UNBOUNDED",
		"UNCOMMITTED",
		"UNDEFINED",
		"UNDO",
		"UNENFORCED",
		"UNHEX",
		"UNHOLD",
		"UNICODE",
		"UNION",
		"UNIQUE",
		"_UNITTEST",
		"UNIX_TIMESTAMP",
		"UNKNOWN",
		"_UNLOAD",
		"UNLOCK",
		"UNPIVOT",
		"UNSIGNED",
		"UPDATE",
		"UPGRADE",
		"UPPER",
		"USAGE",
		"USE",
		"USER",
		"USERS",
		"USING",
		"UTC_DATE",
		"UTC_TIME",
		"UTC_TIMESTAMP",
		"_UTF8",
		"UUID",
		"VALUE",
		"VALUES",
		"VARBINARY",
		"VARCHAR",
		"VARCHARACTER",
		"_VARIABLE_COLLECT",
		"_VARIABLE_SCALAR",
		"VARIABLES",
		"VARIANCE",
		"VAR_POP",
		"VAR_SAMP",
		"VARYING",
		"VECTOR",
		"VECTOR_INDEX",
		"VECTOR_KTH_ELEMENT_I8",
		"VECTOR_KTH_ELEMENT_I16",
		"VECTOR_KTH_ELEMENT_I32",
		"VECTOR_KTH_ELEMENT_I64",
		"VECTOR_KTH_ELEMENT_F32",
		"VECTOR_KTH_ELEMENT_F64",
		"VECTOR_KTH_ELEMENT",
		"VECTOR_SUBVECTOR_I8",
		"VECTOR_SUBVECTOR_I16",
		"VECTOR_SUBVECTOR_I32",
		"VECTOR_SUBVECTOR_I64",
		"VECTOR_SUBVECTOR_F32",
		"VECTOR_SUBVECTOR_F64",
		"VECTOR_SUBVECTOR",
		"VECTOR_SORT_I8",
		"VECTOR_SORT_I16",
		"VECTOR_SORT_I32",
		"VECTOR_SORT_I64",
		"VECTOR_SORT_F32",
		"VECTOR_SORT_F64",
		"VECTOR_SORT",
		"VECTOR_NUM_ELEMENTS_I8",
		"VECTOR_NUM_ELEMENTS_I16",
		"VECTOR_NUM_ELEMENTS_I32",
		"VECTOR_NUM_ELEMENTS_I64",
		"VECTOR_NUM_ELEMENTS_F32",
		"VECTOR_NUM_ELEMENTS_F64",
		"VECTOR_NUM_ELEMENTS",
		"VECTOR_SUB",
		"VECTOR_SUM_I8",
		"VECTOR_SUM_I16",
		"VECTOR_SUM_I32",
		"VECTOR_SUM_I64",
		"VECTOR_SUM_F32",
		"VECTOR_SUM_F64",
		"VECTOR_SUM",
		"VERSION",
		"VIEW",
		"VOID",
		"VOTING",
		"WAIT",
		"_WAKE",
		"WARM",
		"WARNINGS",
		"WASM",
		"WEBSERVICE",
		"WEEK",
		"WEEKDAY",
		"WEEKOFYEAR",
		"WHEN",
		"WHERE",
		"WHILE",
		"WINDOW",
		"WIT",
		"WITH",
		"WITH_TEMPORAL_CONVERSION",
		"WITHIN",
		"_WM_HEARTBEAT",
		"WM_MEMORY_MB",
		"WORK",
		"WORKLOAD",
		"WORKSPACE",
		"WORKSPACE_ID",
		"WRITE",
		"_XACT",
		"XACT_ID",
		"XOR",
		"YEAR",
		"YEAR_MONTH",
		"ZEROFILL",
		"_MEMSQL_TABLE_ID_LOOKUP",
		"ORIGINALLY_PRIMARY_KEY"
		}; 
		 

	}	           	

	// Rethrows any throwable unchanged, without declaring or wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Because of type erasure the cast checks nothing at run time, so the original throwable
		// is thrown as it is. The RuntimeException return type lets callers write throw
		// sneakyThrow(e), so the compiler treats that branch as ending.
		throw (T) thrown;
	}

}
