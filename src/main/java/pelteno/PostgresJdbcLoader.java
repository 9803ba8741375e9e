/*
 * Loads a delimited data file into a Postgres table through a per-slice staging table, then merges
 * the staged rows into the target. load opens the connection and drops any leftover staging table.
 * It then creates the staging table as an empty copy of the target's columns and fills it with
 * loadFromFile, which uses copyCsvFile. Optionally it deletes or end-dates target rows whose key
 * is missing from staging, then inserts staged rows whose key is new. The connection and lastQuery
 * fields are shared by every step, so dropTable, loadFromFile and readTableMeta need load, or
 * another caller, to have opened the connection first. Each step commits when auto-commit is off,
 * so completed steps persist even if a later one fails.
 */
package pelteno;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import lombok.SneakyThrows;

/**
 * Supplies the Postgres driver, URL and SQL fragments that JdbcSource needs, and implements the
 * stage-and-merge load.
 */
public class PostgresJdbcLoader extends JdbcSource
{
	@Override
	public String driverClassName()
	{
		return "org.postgresql.Driver";
	}
	@Override
	public String jdbcUrl()
	{
		String options = (String)config.get("options");
		String port = (String)config.get("port");
		String db = (String)config.get("db");
		return 
			"jdbc:postgresql://" 
			+ (String)config.get("host") 
			+ (port == null ? "" : ":" + port)
			+ "/" + db 
			+ (options == null || options.length() == 0 ? "" : "?" + options);
	}

	public String getEmptyString()
	{
		return "";
	}
	@Override
	protected String getOwner()
	{
		// An empty owner is returned, so no owner prefix is added for this database.
		return getEmptyString();
	}
	public String getPartitionClause(String[] mainTableData)
	{
		return getEmptyString();
	}
	@Override
	public void load(
		TableInfo mainTable, 
		String alias,
		String partition,
		String where,
		String sliceColumn,
		
		String[] sliceBounds, 
		int sliceIndex, 
		String sourceFile,
		String filter, 
		ColumnType columnType
	)
	{
		// Any non-null partition is rejected before the connection is opened.
		if (partition != null)
			throw new TaskException(ErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Postgres");
		try
		{
			// count is reset per call because the delete and insert steps add to it.
			count = 0;
			String targetName = resolveOwner(mainTable.getName());
			LoadContext context = new LoadContext(Settings.getConfig(), mainTable.getName(), partition, targetName);
			// Keeps only the last path component; with no slash, lastIndexOf returns -1 and the
			// whole name is kept.
			context.setFileName(sourceFile.substring(sourceFile.lastIndexOf("/") + 1));
			try
			{
				connection = (Connection)connectWithRetry();
				try
				{
					// A failure here is only logged, so the load continues in whatever commit mode
					// the connection already has.
					connection.setAutoCommit(false);
				}
				catch (Exception e)
				{
					Logger.log(0, "Error(PJD090): " + e);
				}
			}
			catch (CancelledTaskException e)
			{
				// Cancellation is rethrown unchanged so it isn't reported as a connection error.
				throw e;
			}
			catch (Exception e)
			{
				throw new TaskException(ErrorCode.CONNECTION_ERROR, "Error creating connection", e);
			}
			
			
			// Each slice gets its own staging table, e.g. table ORDERS, slice 3 becomes
			// STX_ORDERS_3 in the staging schema.
			String stagingName = "STX_" + context.getTable() + "_" + sliceIndex;
			String stagingFullName = context.getSchema() + "." + stagingName;
			
			// Removes a staging table left from an earlier run of the same slice, because CREATE
			// TABLE AS would fail if it existed.
			dropTable(stagingFullName);
			
			// Fills columnNames from the target, which the staging and insert SQL below depend on.
			loadColumns(targetName, context);

			Statement stx = connection.createStatement();

			// Create the staging table with the target's columns so that
			// it can be filled from the data file
			
			lastQuery =
				"CREATE TABLE " + stagingFullName + "\n"
				+ getDistributionClause(context.getPrimaryKey()) + " AS\n"
				+ "SELECT 'X' op_,\n"
				+ StringUtil.joinTemplate(columnNames, "\"%\"", ",")
				+ (Logger.hasSourceDate(mainTable) ? "," + this.srcDate + "\n" : "")
				+ ",9999999999 AS " + "seq_no_" + "\n"
				+ "FROM " + context.getSchema() + "." + context.getTable() + "\n" 
				+ this.getNoRowsClause();
			// Besides the target's columns, the staging table gets a leading op_ column and a
			// trailing seq_no_ column, plus the source-date column when the table has one; the
			// no-rows clause makes it an empty copy.
			stx.executeUpdate(lastQuery);
			stx.close();
			
			// Committing here keeps the staging table even if the file load later fails and is
			// rolled back.
			if (!connection.getAutoCommit())
				connection.commit();
			int retval = 0;
			
			// Load from the data file
			try
			{
				loadFromFile(context, stagingFullName);
				if (!connection.getAutoCommit())
					connection.commit();
				Logger.log(3, "Loaded data for " + context.getDisplayName());
			}
			catch (Exception e)
			{
				throw e;
			}
			if (retval != 0)
				throw new RuntimeException("Copy command failed");
				
			String primaryKey = "";
			if (retval == 0)
			{
			
				// Now apply the staged rows to the target table
				
				Statement dstx = connection.createStatement();
				String pkString = context.getPrimaryKey();
				if (pkString == null)
				{
					// Both merge statements join on the key, so a table without one cannot be
					// merged.
					throw new TaskException(ErrorCode.PRIMARY_KEY_NOT_FOUND, "Primary key not found");
				}
				
					String[] pks = pkString.split(",");
					for (int i=0; i<pks.length; i++)
					{
						// Each key column passes through sanitizeFileName before being upper-cased
						// and rejoined with commas, and this cleaned list is used in every merge
						// query.
						pks[i] = StringUtil.sanitizeFileName(pks[i]);
						if (primaryKey.length() > 0)
							primaryKey += ",";
						primaryKey += pks[i].toUpperCase();
					}
							
					// Delete (or end-date) rows not in the staging table
					
					if (Settings.getConfig().getValue(
						ConfigGroup.GENERAL, 
						ConfigGroup.GENERAL_SECTION,
						ConfigGroup.DELETE_ON_SYNC,
						"N"
					).equals("Y"))
					{
						// Reached only when DELETE_ON_SYNC is "Y" (default "N"). Otherwise target
						// rows missing from the file are kept.
						if (context.isHistory())
						{
							lastQuery =
								"UPDATE " + context.getSchema() + "." + context.getTable() + "\n"
								+ "SET " + histEnd + " = CURRENT_TIMESTAMP\n"
								+ "WHERE (" + StringUtil.expandTemplate(primaryKey, "%", ",") + ") NOT IN (SELECT "
									+ StringUtil.expandTemplate(primaryKey, "%", ",") 
								+ " FROM " + stagingFullName + ")\n"
								+ buildRangeClause(mainTable, alias, where, sliceColumn, sliceBounds, 
									sliceIndex, filter, columnType);
						}
						else
						{
							lastQuery =
								"DELETE FROM " + context.getSchema() + "." + context.getTable() + " \n"
								+ "WHERE (" + StringUtil.expandTemplate(primaryKey, "%", ",") + ") NOT IN (SELECT "
									+ StringUtil.expandTemplate(primaryKey, "%", ",") 
								+ " FROM " + stagingFullName + ")\n"
								+ buildRangeClause(mainTable, alias, where, sliceColumn, sliceBounds, 
									sliceIndex, filter, columnType);
						}
						// The range clause from buildRangeClause is appended to the WHERE, so what
						// it returns decides which target rows this slice may delete or end-date.
						count += dstx.executeUpdate(lastQuery);
					}

					// Insert all new rows
					
					if (context.isHistory())
					{
						// This is an anti-join: only staged rows whose key is not yet in the
						// target are inserted, so existing keys are never changed here. A key
						// column of b is null only when nothing matched, because equality never
						// matches null. The new row is open-ended with endDate as its end.
						lastQuery =
							"INSERT INTO " + context.getSchema() + "." + context.getTable() + "\n"
							+ "SELECT " + StringUtil.joinTemplate(columnNames, "a.%", ",") 
							+ ",a." + this.srcDate + ",'" + endDate + "'\n"
							+ "FROM " + stagingFullName + " a\n"
							+ "LEFT OUTER JOIN " + context.getSchema() + "." + context.getTable() + " b\n"
							+ "\tON  " + StringUtil.expandTemplate(primaryKey, "a.% = b.%", "\n\tAND ")+ "\n"
							+ "WHERE b." + pks[0].toUpperCase() + " IS NULL";
					}
					else
					{
						lastQuery =
							"INSERT INTO " + context.getSchema() + "." + context.getTable() + "\n"
							+ "SELECT " + StringUtil.joinTemplate(columnNames, "a.%", ",") + "\n"
							+ "FROM " + stagingFullName + " a\n"
							+ "LEFT OUTER JOIN " + context.getSchema() + "." + context.getTable() + " b\n"
							+ "\tON  " + StringUtil.expandTemplate(primaryKey, "a.% = b.%", "\n\tAND ") + "\n"
							+ "WHERE b." + pks[0].toUpperCase() + " IS NULL";
					}
				// count is the sum of the deleted or end-dated rows and the inserted rows;
				// insertedRows holds the inserted rows alone.
				insertedRows = dstx.executeUpdate(lastQuery);
				count += insertedRows;
				dstx.close();

				// Delete the staging table if nothing failed

				dropTable(stagingFullName);
				// The inserts and the staging drop are committed together before counting.
				if (!connection.getAutoCommit())
					connection.commit();
									
				// Runs after the merge so the count reflects the rows just inserted or removed.
				countRows(mainTable, alias, where, sliceColumn, sliceBounds, sliceIndex, 
					filter, 
					columnType);
				mergedRows = count;
			}
			
			// Leave the temporary table in place if anything failed

			if (retval == 0 && !Logger.isDebug())
			{
				// And clean up any temp files
				context.cleanup();
			}
		}
		catch (Exception e)
		{
			// Every failure inside the load ends up here: it is logged, its message is kept in
			// lastError and it is rethrown wrapped with UNKNOWN_ERROR.
			Logger.log(0, "Error(PDT319): Error " + e);
			Logger.log(0, "Error(PDT319): bindump error " + StringUtil.scrambleChars(lastQuery));
			lastError = e.getMessage();
			throw new TaskException(ErrorCode.UNKNOWN_ERROR, lastError, e);
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					// Commits even after an error, so statements that already succeeded stay
					// applied; the field is then cleared so no later call reuses the closed
					// connection.
					if (!connection.getAutoCommit())
						connection.commit();
					this.closeConnection(connection);
					connection = null;
				}
				catch (Exception e)
				{
					Logger.log(0, "Error(RDT090): Error " + e);
				}
			}
		}
	}
	
	@Override
	@SneakyThrows
	public void dropTable(String fullName)
	{
		// Looks the table up in the database metadata first, so the DROP runs only when an exact
		// schema and table match exists.
		Statement stx = connection.createStatement();
		try
		{
			boolean tableExists = false;
			String tableNameArray[] = parseTableName(fullName);
			String schemaAndTable[] = fullName.split("\\.");
			DatabaseMetaData dmd = connection.getMetaData();
			String types[] = {
				"TABLE"
			};
			// An underscore is a single-character wildcard in metadata patterns, so a schema name
			// containing one is not used as a filter at all and the exact comparison below does
			// the matching instead.
			ResultSet rs = dmd.getTables(null, tableNameArray[1].contains("_") ? null : tableNameArray[1], tableNameArray[2], types);
			for (; rs.next();)
			{   
				String schemaName = rs.getString("TABLE_SCHEM");
				String tableName = rs.getString("TABLE_NAME");
				// Comparison ignores case because parseTableName lowercases the names while
				// fullName may not be.
				if (!schemaName.equalsIgnoreCase(schemaAndTable[0]) || !tableName.equalsIgnoreCase(schemaAndTable[1]))
					continue; 
				tableExists = true;
				break;
			}

			rs.close();
			if(tableExists)
			{
				Logger.logEvent("LDR", "RSL389", "Dropping table " + fullName);
				lastQuery = "DROP TABLE " + fullName;
				stx.executeUpdate(lastQuery);
				Logger.logEvent("LDR", "RSL389", "Dropped table " + fullName);
			} 
			else
			{
				Logger.logEvent("LDR", "RSL389", "Table exists " + fullName);
			}
		}
		catch (SQLException e)
		{
			// SQL errors are logged at level 1 and swallowed, so a failed drop does not stop the
			// caller.
			Logger.log(1, 
				"Info(RL797): Drop " + fullName + " caused " + e
			);
			
		}
		finally
		{
			stx.close();
			if (!connection.getAutoCommit())
				connection.commit();
		}
	}
	
	protected String getDistributionClause(String keyColumns)
	{
		// No distribution clause is used, so the staging table is created without one.
		return "";
	}
	@Override
	public void addPartition(TableInfo table, String srcCatalog, String partition, String stageSchema)
	{
		throw new TaskException(ErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Oracle");
	}
	
	public void rejectPartitionedLoad(TableInfo table, String srcCatalog, String partition, String stageSchema)
	{
		throw new TaskException(ErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Oracle");
	}
	
	public String getNullSafeColumn(ColumnInfo colInfo)
	{
		// Builds an SQL expression that replaces null with a type-specific default.
		switch (colInfo.dataType)
		{
		case java.sql.Types.BIT:
		case java.sql.Types.TINYINT:
		case java.sql.Types.SMALLINT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.BIGINT:
			return "nvl(" + colInfo.name +",0)";
			
		case java.sql.Types.REAL:
		case java.sql.Types.FLOAT:
		case java.sql.Types.DOUBLE:
			return "case when mod(" + colInfo.name + ",1) = 0 and "
				+ colInfo.name + " BETWEEN -9999999999999 AND 9999999999999"
				+ " then trim(" + colInfo.name + "||'') " 
				+ "else nvl(ltrim(to_char(" + colInfo.name + ",'0.000000EEEE')),'0') end";
						
		case java.sql.Types.DECIMAL:
		case java.sql.Types.NUMERIC:
			// Scale 0 is treated like an integer, and scale -1 like a floating-point value.
			if (colInfo.colScale == 0)
				return "nvl(" + colInfo.name +",0)";
			else if (colInfo.colScale == -1)
				return "case when mod(" + colInfo.name + ",1) = 0 and "
					+ colInfo.name + " BETWEEN -9999999999999 AND 9999999999999"
					+ " then trim(" + colInfo.name + "||'') " 
					+ "else nvl(ltrim(to_char(" + colInfo.name + ",'0.000000EEEE')),'0') end";
			else
			{
				StringBuffer s = new StringBuffer();
				// Builds a format mask from precision and scale; precision 8 and scale 2 give five
				// nines, then "0.", then two zeros, that is 999990.00.
				for (int i = 0; i < colInfo.precision - colInfo.colScale - 1; i++)
					s.append("9");
				s.append("0.");
				for (int i = 0; i < colInfo.colScale; i++)
					s.append("0");
				return "nvl(ltrim(to_char(" + colInfo.name + ",'" + s + "')),'0')";
			}
				
		case java.sql.Types.VARCHAR:
			return "COALESCE(" + colInfo.name +",' ')";

		case java.sql.Types.DATE:
		case java.sql.Types.TIMESTAMP:
			return "TO_CHAR(nvl(" + colInfo.name + ",'1970-01-01'),'YYYY-MM-DD HH24:MI:SS.FF6')";
		}
		// VARCHAR and every unlisted type fall back to a single space.
		return "COALESCE(" + colInfo.name +",' ')";
	}


	@Override
	@SneakyThrows
	protected TableInfo readTableMeta(String fullName)
	{
		Logger.log(2, "Checking table " + fullName + "...");
		String nameParts[] = StringUtil.splitPrefixedName(fullName);
		TableInfo tableInfo = new TableInfo(fullName);
		Statement stx = connection.createStatement();
		try
		{
			// WHERE 1 = 2 returns no rows but still yields the column metadata. Closing the
			// statement also closes the result set when reading the columns fails.
			ResultSet rs = stx.executeQuery("SELECT * FROM " + nameParts[1] + "." + nameParts[2] + " WHERE 1 = 2");
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
			{
				ColumnInfo colInfo = new ColumnInfo();
				colInfo.name = md.getColumnName(i);
				colInfo.typeName = md.getColumnTypeName(i);
				colInfo.precision = md.getPrecision(i);
				colInfo.colScale = md.getScale(i);
				
				tableInfo.columns.add(colInfo);
			}
			rs.close();
		}
		finally
		{
			stx.close();
		}
		// An empty column list means the lookup failed, and this is reported as an error instead
		// of returning an empty table.
		if (tableInfo.columns.size() == 0)
		{
			throw new RuntimeException("Unable to get columns for table " + fullName);
		}
		return tableInfo;
	}
	@SneakyThrows
	public void loadFromFile(LoadContext context, String target)
	{
		Logger.log(4, "Copy " + context.getFileName());
		// Truncation is on unless configured off, so the staging table holds only this file's
		// rows.
		boolean truncate = ConfigGroup.getBoolean(ConfigGroup.TRUNCATE_BEFORE_LOAD, true);
		if (truncate)
		{
			Statement stx = connection.createStatement();
			try
			{
				lastQuery = "TRUNCATE TABLE " + target;
				stx.execute(lastQuery);
				Logger.log(2, "Truncated table " + target);
			}
			finally
			{
				stx.close();
			}
		}
		// copyCsvFile reports failure with -1 instead of throwing, and here that is turned into an
		// exception.
		int result = copyCsvFile(connection, target, context.getDataFile());
		if (result != 0)
		{
			throw new RuntimeException("Copy command failed");
		}
	}
	@SneakyThrows
	protected int copyCsvFile(Connection connection2, String target, String dataFile)
	{
			BufferedReader in = null;
			PreparedStatement ins = null;
			try
			{
				// Column types come from the target table's metadata, and the i-th value on a line
				// is bound to the i-th column by position.
				TableInfo table = ConfigReader.readTableInfo(connection2, this.parseTableName(target));
				
				in = new BufferedReader(
					new InputStreamReader(
						new FileInputStream(dataFile), "utf-8")
					);
				
				String line;

				int rowCount = 0;
				// With a batch size of 1, rowCount % 1 is always 0, so every row is sent as soon
				// as it is added.
				int batchSize = 1;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");				
				SimpleDateFormat sdfd = new SimpleDateFormat("yyyy-MM-dd");				
				while ((line = in.readLine()) != null)
				{
					// The insert is prepared from the first line's value count, so later lines
					// bind the same number of placeholders.
					String vals[] = splitLine(line);
					if (ins == null)
					{
						String query = "INSERT INTO " + target + " VALUES (";
						for (int i=0; i<vals.length; i++)
						{
							if (i > 0)
								query += ",";
							query += "?";
						}
						query += ")";
						ins = connection.prepareStatement(query);
					}
					for (int i=0; i<vals.length; i++)
					{
						// A line with more values than the table has columns fails at this lookup;
						// the exception is caught below and the method returns -1.
						int columnType = table.columns.get(i).dataType;
						switch (columnType)
						{
						case java.sql.Types.INTEGER:
						case java.sql.Types.SMALLINT:
						case java.sql.Types.TINYINT:
							if (vals[i] == null || vals[i].length() == 0)
								ins.setNull(i + 1, columnType);
							else
								ins.setInt(i + 1, Integer.parseInt(vals[i]));
							break;
							
						case java.sql.Types.BIGINT:
							if (vals[i] == null || vals[i].length() == 0)
								ins.setNull(i + 1, columnType);
							else
								ins.setLong(i + 1, Long.parseLong(vals[i]));
							break;
							
						case java.sql.Types.DECIMAL:
						case java.sql.Types.FLOAT:
						case java.sql.Types.NUMERIC:
						case java.sql.Types.REAL:
						case java.sql.Types.DOUBLE:
							if (vals[i] == null || vals[i].length() == 0)
								ins.setNull(i + 1, columnType);
							else
								ins.setDouble(i + 1, Double.parseDouble(vals[i]));
							break;
							
						case java.sql.Types.BLOB:
							if (vals[i] == null || vals[i].length() == 0)
								ins.setNull(i + 1, columnType);
							else
								ins.setBinaryStream(i + 1, getStream(vals[i]));
							break;
							
						case java.sql.Types.CLOB:
							if (vals[i] == null || vals[i].length() == 0)
								ins.setNull(i + 1, columnType);
							else
								ins.setCharacterStream(i + 1, new StringReader(vals[i]));
							break;
							
						case java.sql.Types.TIMESTAMP:
						case java.sql.Types.DATE:
							if (vals[i] == null || vals[i].length() == 0)
								ins.setNull(i + 1, columnType);
							else
							{
								// The length picks the format: 19 characters is "yyyy-MM-dd
								// HH:mm:ss", 10 is "yyyy-MM-dd", and anything else needs
								// a fraction, read to milliseconds. All three use the default time
								// zone, in which setTimestamp sends the value.
								if (vals[i].length() == 19)
									ins.setTimestamp(i + 1, new Timestamp(sdfs.parse(vals[i]).getTime()));
								else if (vals[i].length() == 10)
									ins.setTimestamp(i + 1, new Timestamp(sdfd.parse(vals[i]).getTime()));
								else
									ins.setTimestamp(i + 1, new Timestamp(sdf.parse((vals[i] + "000").substring(0, 23)).getTime()));
							}
							break;
							
						default:
							// VARCHAR and unlisted types are bound as strings as they are,
							// including empty strings.
							ins.setString(i + 1, vals[i]);
							
						}
					}
					ins.addBatch();
					rowCount++;
					// A file with no lines never prepares a statement, inserts nothing and still
					// returns 0.
					if (rowCount % batchSize == 0)
					{
						ins.executeBatch();
					}
				}
				if (ins != null)
					ins.executeBatch();
				in.close();
				// Commits the staged rows before returning, when auto-commit is off.
				if (!connection.getAutoCommit())
					connection.commit();
			}
			catch (Exception e)
			{	
				Logger.log(0, "Error(PDT078): Error loading " + target + " with file " + dataFile + " - " + e);
				// Any parse, I/O or SQL error is logged with the file and target, and the caller
				// gets -1.
				return -1;
			}
			finally
			{
				// The insert statement and the file are released on every path.
				if (ins != null)
					ins.close();
				if (in != null)
					in.close();
			}
			return 0;
	}

	// Decodes a hex string into a byte stream
	protected InputStream getStream(String s)
	{
		// Two hex digits make one byte; with an odd length the final digit is dropped, since the
		// array has length / 2 entries.
		byte[] bytes = new byte[s.length() / 2];
		for (int i=0; i<s.length() - 1; i += 2)
		{
			// For example "1F" gives (1 << 4) + 15 = 31.
			bytes[i / 2] = (byte)((hexDigitValue(s.charAt(i)) << 4) + hexDigitValue(s.charAt(i+1)));
		}
		return new ByteArrayInputStream(bytes);
	}
	public static byte hexDigitValue(char n)
	{
		// Digits map to n - '0', uppercase letters to n - 55 and lowercase to n - 87, so both 'A'
		// and 'a' give 10.
		return n <= '9' ? (byte)(n - '0' & 255) : n <= 'F' ? (byte)(n - 55 & 255) : (byte)(n - 87 & 255);
	}
	@Override
	public String[] parseTableName(String fullName)
	{
		String input[] = StringUtil.splitPrefixedName(fullName);
		String output[] = new String[3];
		// All three parts are lowercased, and a null prefix stays null.
		output[0] = input[0] == null ? null : input[0].toLowerCase();
		output[1] = input[1].toLowerCase();
		output[2] = input[2].toLowerCase();
		return output;
	}

	@Override
	public DatabaseType getDatabaseType()
	{
		return DatabaseType.DAT_JDBC;
	}
	
	@Override
	public String columnExpr(ColumnInfo colInfo)
	{
		String colExpr;
		switch (colInfo.dataType)
		{
		case java.sql.Types.BIT:
		case java.sql.Types.TINYINT:
		case java.sql.Types.SMALLINT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.BIGINT:
			
		case java.sql.Types.REAL:
		case java.sql.Types.FLOAT:
		case java.sql.Types.DOUBLE:
						
		case java.sql.Types.DECIMAL:
		case java.sql.Types.NUMERIC:
			// All numeric types fall through to the same -1 placeholder.
			colExpr = "-1";
			break;
		case java.sql.Types.VARCHAR:
			colExpr = "' '";
			break;
		case java.sql.Types.DATE:
		case java.sql.Types.TIMESTAMP:
			// Dates and timestamps use the epoch literal as their placeholder.
			colExpr = getEpochDateLiteral();
			break;
		default:
			colExpr = "' '";
		}
		return colExpr;
	}

	public String getEpochDateLiteral()
	{
		return "TO_DATE('1970-01-01 00:00:00','YYYY-MM-DD HH24:MI:SS')";
	}

	protected String getNoRowsClause()
	{
		// A false predicate, so CREATE TABLE AS copies the column layout without copying any rows.
		return "WHERE 1 = 2";
	}

}
