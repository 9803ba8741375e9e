/*
 * Moves spool-file data into an Oracle table through a staging table. load connects, drops and
 * recreates an empty staging copy of the target with extra op_, optional source-date and seq_no_
 * columns, and fills it through loadData. It then optionally deletes or end-dates target rows
 * whose keys are missing from the stage, inserts stage rows with new keys, drops the stage and
 * closes the connection. In this class loadData writes a SQL*Loader control file and runs sqlldr
 * with the credentials on stdin. Each step stores its SQL in lastQuery for the error log; load
 * sets the connection field and clears it in its finally block.
 */
package pelteno;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

public class OracleLoader extends JdbcSource {
  @Override
  public String driverClassName() {
    return "oracle.jdbc.driver.OracleDriver";
  }
  /**
   * Without a url setting, a missing or empty port becomes 1521 and a missing db becomes empty; db
   * "SALES" gives a URL ending in host:1521/SALES, while ":SALES" gives host:1521:SALES.
   */
  @Override
  public String jdbcUrl() {
    // An explicit url overrides every other connection setting.
    String url = (String) config.get("url");
    if (url != null && url.length() > 0)
      return url;
    String strPort = (String) config.get("port");
    if (strPort == null || strPort.length() == 0)
      strPort = "1521";
    String strDatabase = (String) config.get("db");
    if (strDatabase == null)
      strDatabase = "";
    // The database field may be given as :MYSID or as MYSERVICE; a leading ':' selects the SID form.
    if (strDatabase.startsWith(":"))
      return "jdbc:oracle:thin:" + (String) config.get("uid") + "/" +
             (String) config.get("pwd") + "@" +
             (String) config.get("host") + ":" +
             strPort + strDatabase;
    // The service form puts a slash between port and database, so an empty db leaves the URL
    // ending in the port and a slash.
    return "jdbc:oracle:thin:" + (String) config.get("uid") + "/" +
                                 (String) config.get("pwd") + "@" +
                                 (String) config.get("host") + ":" +
                                 strPort + "/" +
                                 strDatabase;
  }
  public String getEmptyString() {
    return "";
  }
  /**
   * An empty owner makes parseTableName put "" in the owner slot.
   */
  @Override
  protected String getOwner() {
    return getEmptyString();
  }
  public String getBlankValue(String[] aColumns) {
    return getEmptyString();
  }
  @Override
  public void load(TableInfo targetTable, String alias, String partition,
                        String where,
                        String sliceColumn, String[] sliceBounds, int sliceIndex, String dataFile, String sourceFilter, ColumnType columnType) {
    // Partitioned loads are rejected before any connection is opened.
    if ( partition != null ) throw new TaskException(ErrorCode.PARTITIONS_NOT_SUPPORTED,"Partitions not supported in Snowflake");
    try {
      count = 0;
      // When loading data from a spool file, we identify the final schema where the data goes
      String targetName = resolveOwner(targetTable.getName());
      LoadContext sink = new LoadContext(Settings.getConfig(), targetTable.getName(), partition, targetName);
      // Keeps only the part after the last '/'; a name without a slash is kept whole because
      // lastIndexOf returns -1 and the substring starts at 0.
      sink.setFileName( dataFile.substring(dataFile.lastIndexOf("/")+1));
      int exitCode = 0;
      try {
      	// CancelledTaskException is rethrown as it is, so cancellation is not reported as a
      	// connection error.
      	connection = (Connection) connectWithRetry();
      } catch (CancelledTaskException e) {
        throw e;
      } catch (Exception e) {
        throw new TaskException(ErrorCode.CONNECTION_ERROR,"Error creating connection",e);
      }
      // The slice index keeps staging tables of different slices apart, e.g. ORDERS with
      // sliceIndex 7 gives STX_ORDERS_7.
      String stagingTable = "STX_" + sink.getTable() + "_" + sliceIndex;
      String qualifiedStagingTable = sink.getSchema() + "." + stagingTable;
      // Removes a stage left over from an earlier run of the same slice; dropTable only logs SQL
      // errors, so a stage that is not there is not a failure.
      dropTable(qualifiedStagingTable);
      // we load the column definitions into the class
      loadColumns(targetName, sink);
      Statement stmt = connection.createStatement();
      // CREATE TABLE AS SELECT with the empty filter copies the target's column types but no rows,
      // so the 'X' and 9999999999 literals only fix the types of op_ and seq_no_. The source-date
      // column is included only when Logger.hasSourceDate reports one for the target.
      lastQuery = "CREATE TABLE " + qualifiedStagingTable  + "\n" +
                  getHintClause(sink.getPrimaryKey()) + " AS\n" +
                  "SELECT 'X' op_,\n" +
                  (StringUtil.joinTemplate(columnNames,"\"%\"", ",")) +
                  ((Logger.hasSourceDate(targetTable)) ?
                   "," + srcDate + "\n"
                   : ""
                  ) +
                  ",9999999999 AS " + "seq_no_" + "\n" +
                  "FROM " + sink.getSchema() + "." + sink.getTable() + "\n" +
                  getEmptyFilter();
      stmt.executeUpdate(lastQuery);
      stmt.close();
      try {
        // Fills the stage: through sqlldr in this class, through JDBC inserts in
        // OracleBatchLoader.
        loadData(sink, qualifiedStagingTable);
        Logger.log(3, "Loaded data for "  + sink.getDisplayName());
      } catch (Exception e) {
        throw e;
      }
      if ( exitCode != 0 ) {
        throw new RuntimeException("Copy command failed");
      }
      if ( exitCode == 0 ) {
        // Now we merge into target
        stmt = connection.createStatement();
        String keyList = "";
        String primaryKey = sink.getPrimaryKey();
        // A key is required because both the delete step and the insert step match stage and
        // target rows on it.
        if ( primaryKey == null ) {
          throw new TaskException(ErrorCode.PRIMARY_KEY_NOT_FOUND,"Primary key not found");
        }
        String[] keys = primaryKey.split(",");
        for ( int i = 0;  i < keys.length; i++ ) {
          keys[i] = StringUtil.sanitizeFileName(keys[i]);
          if ( keyList.length() > 0 ) keyList += ",";
          // Keys are upper-cased because the SQL below quotes them, and quoted Oracle identifiers
          // are case-sensitive.
          keyList += keys[i].toUpperCase();
        }
        // Only when delete-on-sync is "Y" are target rows whose keys are missing from the stage
        // removed, or, for history tables, given a histEnd timestamp. The clause from
        // buildRangeClause follows the NOT IN test in both forms.
        if ( Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, ConfigGroup.DELETE_ON_SYNC,"N").equals("Y") ) {
          if ( sink.isHistory() ) {
            lastQuery = "UPDATE " + sink.getSchema() + "." + sink.getTable() + "\n" +
                        "SET " + histEnd + " = CURRENT_TIMESTAMP\n" +
                        "WHERE (" + StringUtil.expandTemplate(keyList,"\"%\"",",") + ") " +
                        "NOT IN (SELECT " + StringUtil.expandTemplate(keyList,"\"%\"",",") + " FROM " +
                        qualifiedStagingTable + ")\n" +
                        buildRangeClause(targetTable, alias, where, sliceColumn, sliceBounds, sliceIndex, sourceFilter, columnType);
          } else {
            lastQuery = "DELETE FROM " + sink.getSchema() + "." + sink.getTable() + " \n" +
                        "WHERE (" + StringUtil.expandTemplate(keyList,"\"%\"",",") + ") " +
                        "NOT IN (SELECT " + StringUtil.expandTemplate(keyList,"\"%\"",",") + " FROM " +
                        qualifiedStagingTable + ")\n" +
                        buildRangeClause(targetTable, alias, where, sliceColumn, sliceBounds, sliceIndex, sourceFilter, columnType);
          }
          count += stmt.executeUpdate(lastQuery);
        }
        // Only stage rows without a matching target row are inserted, detected by the first key
        // being NULL after the left join, so existing keys are never changed here. History tables
        // also get the source date and endDate, the latter as a quoted literal.
        if ( sink.isHistory() ) {
          lastQuery = "INSERT INTO " + sink.getSchema() + "." + sink.getTable() + "\n" +
                      "SELECT " + StringUtil.joinTemplate(columnNames,"a.\"%\"",",") + ",a." + srcDate + ",'" +
                      this.endDate + "'\n" +
                      "FROM " +  qualifiedStagingTable + " a\n" +
                      "LEFT OUTER JOIN " + sink.getSchema() + "." + sink.getTable() + " b\n" +
                      "\tON  " + StringUtil.expandTemplate(keyList,"a.\"%\" = b.\"%\"","\n\tAND ") + "\n" +
                      "WHERE b.\"" + keys[0].toUpperCase() + "\" IS NULL";
        } else {
          lastQuery = "INSERT INTO " + sink.getSchema() + "." + sink.getTable() + "\n" +
                      "SELECT " + StringUtil.joinTemplate(columnNames,"a.\"%\"",",") + "\n" +
                      "FROM " +  qualifiedStagingTable + " a\n" +
                      "LEFT OUTER JOIN " + sink.getSchema() + "." + sink.getTable() + " b\n" +
                      "\tON  " + StringUtil.expandTemplate(keyList,"a.\"%\" = b.\"%\"","\n\tAND ") + "\n" +
                      "WHERE b.\"" + keys[0].toUpperCase() + "\" IS NULL";
        }
        // count also includes the rows touched by the deleted-row step above; insertedRows does not.
        this.insertedRows = stmt.executeUpdate(lastQuery);
        count += this.insertedRows;
        stmt.close();
        // Now drop the stage table
        dropTable(qualifiedStagingTable);

        countRows(targetTable, alias, where, sliceColumn, sliceBounds, sliceIndex, sourceFilter, columnType);
        mergedRows = this.count;
      }
      if ( exitCode == 0 && ! Logger.isDebug() ) {
        // Spool files are kept in debug mode and after a failed load.
        sink.cleanup();
      }
    }  catch (Exception e) {
      Logger.log(0, "Error(ODT319): Error " + e );
      // lastQuery holds the statement of the step that failed, passed through
      // StringUtil.scrambleChars before it is logged.
      Logger.log(0, "Error(ODT319): bindump error " + StringUtil.scrambleChars(lastQuery));
      lastError = e.getMessage();
      throw new TaskException(ErrorCode.UNKNOWN_ERROR,lastError,e);
    } finally {
      // The connection is closed and set to null on every path, so each call to load opens its
      // own.
      try {
        if ( connection != null ) {
          closeConnection(connection);
          connection = null;
        }
      } catch ( Exception e ) {
        Logger.log(0, "Error(RDT090): Error " + e );
      }
    }
  }
  @Override
  public void dropTable(String tableName)  {
    Statement stmt = null;
    try {
      stmt = connection.createStatement();
      boolean tableExists = false;
      try {
        String[] nameParts = parseTableName(tableName);
        String[] targetArray = tableName.split("\\.");
        // Check case-insensitively whether the table exists
        DatabaseMetaData dbm = connection.getMetaData();
        String[] types = { "TABLE" };
        // A schema name containing "_" would act as a wildcard, so no schema filter is used then
        String schemaPattern = nameParts[1].contains("_") ? null : nameParts[1];
        // The table name still acts as a pattern, so the exact comparison in the loop filters out
        // other names that match it and, without a schema filter, tables in other schemas.
        ResultSet tables = dbm.getTables(null, schemaPattern, nameParts[2], types);
        while ( tables.next() ) {
          String schemaName =tables.getString("TABLE_SCHEM");
          String tName = tables.getString("TABLE_NAME");
          // targetArray expects a schema.table name with exactly one dot.
          if ( schemaName.equalsIgnoreCase(targetArray[0]) && tName.equalsIgnoreCase(targetArray[1])) {
            tableExists = true;
            break;
          }
        }
        tables.close();
        if ( tableExists ) {
          Logger.logEvent("LDR", "RSL389","Dropping table " + tableName);
          lastQuery = "DROP TABLE " + tableName;
          stmt.executeUpdate(lastQuery);
          Logger.logEvent("LDR", "RSL389","Dropped table " + tableName);
        } else {
          Logger.logEvent("LDR", "RSL389","Table exists " + tableName);
        }
      } catch (SQLException e) {
        Logger.log(1,"Info(RL797): Drop " + tableName + " caused " + e);
      } finally {
        stmt.close();
      }
    } catch ( Throwable t ) {
      throw sneakyThrow(t);
    }
  }
  /**
   * Truncates the stage unless configured not to, writes a control file under ./spool named after
   * the sanitized table name, and runs sqlldr. The control and log files are deleted on success;
   * any non-zero exit throws.
   */
  public void loadData(LoadContext sink, String tableName) {
    int exitCode = 0;
    try {
      Logger.log(4, "Copy " + sink.getFileName());
      boolean truncateBeforeLoad = ConfigGroup.getBoolean(ConfigGroup.TRUNCATE_BEFORE_LOAD,true);
      String tableToLoad = tableName;
      // The stage's columns are read before loading because the control file lists its fields in
      // that column order.
      TableInfo table = readTableMeta(tableToLoad);
      if ( truncateBeforeLoad ) {
        Statement stmt = connection.createStatement();
        try {
          lastQuery = "TRUNCATE TABLE " + tableToLoad;
          stmt.execute(lastQuery);
          Logger.log(2,"Truncated table " + tableToLoad);
        } finally {
          stmt.close();
        }
      }
      String host = (String) config.get("host");
      String port = (String) config.get("port");
      // A missing or empty port falls back to 1521 and a missing db to "", as in jdbcUrl.
      if ( port == null || port.length() == 0 )
        port = "1521";
      String database = (String) config.get("db");
      if ( database == null )
        database = "";
      String user = (String) config.get("uid");
      String password = (String) config.get("pwd");
      String fileBaseName = StringUtil.sanitizeQualifiedName(tableToLoad);
      writeControlFile(table,fileBaseName,sink.getDataFile());
      // Runtime.exec splits this string on whitespace, so none of the pieces may contain spaces.
      // The userid (with the password) is not on the command line, where other users could read
      // it: sqlldr reads it from stdin when the command line has none.
      String userid = user + "/" + password + "@" + host + ":" + port + "/" + database;
      String cmd = "sqlldr control=" +
                                "./spool" + "/" + fileBaseName +
                                ".ctl" + " log=" + "./spool" + "/" + fileBaseName +
                                ".log bad=" + "./spool" + "/" + fileBaseName +
                                ".bad ";
      try {
        exitCode = runCommand(cmd, userid);
      } catch ( Exception e ) {
        throw e;
      }
      if ( exitCode == 0 ) {
        // The .bad file is never deleted here, and on failure all three files remain.
        new File("./spool" + "/" + fileBaseName + ".ctl").delete();
        new File("./spool" + "/" + fileBaseName + ".log").delete();
        return;
      }
      throw new RuntimeException("Copy command failed");
    } catch ( Throwable t ) {
      throw sneakyThrow(t);
    }
  }
  /**
   * Writes the SQL*Loader control file for the table to ./spool/&lt;fileBaseName&gt;.ctl
   */
  private void writeControlFile(TableInfo table, String fileBaseName, String dataFile) {
    List<ColumnInfo> columns = table.columns;
    String columnList = "";
    for ( ColumnInfo c : columns) {
      // DATE and TIMESTAMP columns both use the six-fraction-digit format that getColumnExpression
      // produces for date columns.
      if ( c.typeName != null && c.typeName.equalsIgnoreCase("DATE") ) {
        columnList += c.name+" TIMESTAMP \"yyyy-mm-dd HH24:MI:SS.ff6\",";
      } else if ( c.typeName != null && c.typeName.startsWith("TIMESTAMP") ) {
        columnList += c.name+" TIMESTAMP \"yyyy-mm-dd HH24:MI:SS.ff6\",";
      } else if ( c.typeName != null && (c.typeName.startsWith("CHAR") || c.typeName.startsWith("VARCHAR") )
          && c.precision > 255) {
        columnList += c.name + " CHAR(" + c.precision + "),";
      } else {
        columnList += c.name + ",";
      }
    }
    // Removes the trailing comma; the column list is never empty because readTableMeta throws for
    // a table without columns.
    columnList = columnList.substring(0,columnList.length()-1);
    String fullControlFile = "./spool" + "/" + fileBaseName + ".ctl";
    // Fields are '|'-separated and may be double-quoted. TRAILING NULLCOLS makes missing trailing
    // fields NULL, and APPEND adds to what the stage holds, which the default truncate leaves
    // empty.
    String controlFileContents = " OPTIONS (ROWS=1000000,bindsize=100000000, readsize=100000000, PARALLEL=TRUE, EMPTY_LOBS_ARE_NULL = TRUE)\n" +
                                 "LOAD DATA CHARACTERSET UTF8 INFILE '" +
                                  dataFile + "'" +
        " APPEND" +
        " PRESERVE BLANKS" +
        " INTO " + "TABLE " + table.schema + "." + table.table +
        " FIELDS TERMINATED BY '|' " +
        "OPTIONALLY ENCLOSED BY '\"' " +
        "TRAILING NULLCOLS (" +
          columnList + ")";
    try {
      PrintWriter pw = new PrintWriter(new FileWriter(fullControlFile));
      pw.println(controlFileContents);
      pw.close();
    } catch (IOException e) {
      // Without its control file sqlldr must not run
      throw sneakyThrow(e);
    }

  }
  /**
   * Runs an external command with the given line on its stdin and returns its exit status. Output
   * is logged on failure or in debug mode.
   */
  protected int runCommand(String command, String input) {
    int exitValue = 0;
    try {
      Process process = Runtime.getRuntime().exec(command);
      OutputStream out = process.getOutputStream();
      // Obtain status and output streams
      StreamGobbler inStream = new StreamGobbler(process.getInputStream());
      inStream.start();
      StreamGobbler errStream = new StreamGobbler(process.getErrorStream());
      errStream.start();
      // Closing stdin after the input line gives the child EOF instead of leaving it waiting.
      out.write((input + "\n").getBytes());
      out.close();
      exitValue = process.waitFor();
      // In debug mode the output is logged under the same "Load error" headings even when the exit
      // status is 0.
      if ( exitValue != 0 || Logger.isDebug() ) {
        String str = inStream.getResponse();
        String [] outArr = str.split("\\n");
        Logger.log(0,"Load error - Standard output of session below");
        for ( int i = 0; i < outArr.length;i++) {
          Logger.log(0,"\t" + outArr[i]);
        }
        str = errStream.getResponse();
        String [] errorArr = str.split("\\n");
        Logger.log(0,"Load error - Standard error of session below");
        for ( int i = 0; i < errorArr.length;i++) {
          Logger.log(0,"\t" + errorArr[i]);
        }
      }
    } catch ( Throwable t ) {
      throw sneakyThrow(t);
    }

    return exitValue;
  }
  /**
   * Returns no hint; its result goes between the stage name and AS in the CREATE TABLE statement
   * in load.
   */
  protected String getHintClause(String primaryKey) {
    return "";
  }
  @Override
  public void addPartition(TableInfo table, String srcCatalog, String partition, String stageSchema) {
    throw new TaskException(ErrorCode.PARTITIONS_NOT_SUPPORTED,"Partitions not supported in Oracle");
  }
  public void replacePartition(TableInfo table, String srcCatalog,String partition, String stageSchema) {
    throw new TaskException(ErrorCode.PARTITIONS_NOT_SUPPORTED,"Partitions not supported in Oracle");
  }
  /**
   * Builds an Oracle expression that renders a column as text, with a fixed default for NULL: 0
   * for integers and for decimals, an epoch timestamp for dates, and a single blank for the
   * remaining types.
   */
  public String getColumnExpression(ColumnInfo column) {
    switch (column.dataType) {
      case Types.BIT:
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.INTEGER:
      case Types.SMALLINT:
        return "nvl(" + column.name + ",0)";
      case Types.NUMERIC:
      case Types.DECIMAL:
        if ( column.colScale == 0 ) {
          return "nvl(" + column.name + ",0)";
        } else if ( column.colScale == -1 ) {
          return "case when mod(" + column.name + ",1) = 0 and " + column.name + " " +
              "BETWEEN -9999999999999 AND 9999999999999" + " then trim(" + column.name + "||'') " +
              "else " +
              "nvl(ltrim(to_char(" + column.name + ",'0.000000EEEE')),'0') " +  // ltrim removes the blank that to_char puts before the number
              "end";
        } else {
          // The mask reserves one '0' before the point so a digit always prints there: precision 7
          // and scale 2 give 4 nines, then "0.", then 2 zeros, i.e. '99990.00'.
          StringBuffer fmtString = new StringBuffer();
          for ( int i = 0 ; i < (column.precision - column.colScale - 1) ; i++) {
            fmtString.append("9");
          }
          fmtString.append("0.");
          for ( int i = 0; i < column.colScale; i++ ) {
            fmtString.append("0");
          }
          return "nvl(ltrim(to_char(" + column.name + ",'" + fmtString + "')),'0')";
        }
      case Types.DOUBLE:
      case Types.REAL:
      case Types.FLOAT:
        return "case when mod(" + column.name + ",1) = 0 and " + column.name + " " +
            "BETWEEN -9999999999999 AND 9999999999999" + " then trim(" + column.name + "||'') " +
            "else " +
            "nvl(ltrim(to_char(" + column.name + ",'0.000000EEEE')),'0') " +
            "end";
      case Types.VARCHAR:
        return "COALESCE(" +
               column.name +
               ",' ')";
      case Types.TIMESTAMP:
      case Types.DATE:
        // NULL dates fall back to the epoch before formatting, the same format writeControlFile
        // expects for DATE and TIMESTAMP fields.
        return "TO_CHAR(nvl(" + column.name + ",'1970-01-01'),'YYYY-MM-DD HH24:MI:SS.FF6')";
      default:
        return "COALESCE(" +
            column.name +
            ",' ')";
    }

  }
  /**
   * Reads the column metadata of a table through a query that returns no rows
   *
   * @param tableName
   */
  @Override
  protected TableInfo readTableMeta(String tableName) {
    try {
      Logger.log(2,"Checking table " + tableName + "...");
      String[] parts = StringUtil.splitPrefixedName(tableName);
      TableInfo tableInfo = new TableInfo(tableName);
      Statement stmt = connection.createStatement();
      try {
        // Closing the statement also closes its result set when reading the columns fails
        ResultSet rs = stmt.executeQuery("SELECT * FROM " + parts[1] + "." + parts[2] + " WHERE 1 = 2");
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
          ColumnInfo ci = new ColumnInfo();
          ci.name = md.getColumnName(i);
          ci.typeName = md.getColumnTypeName(i);
          ci.precision = md.getPrecision(i);
          ci.colScale = md.getScale(i);
          tableInfo.columns.add(ci);
        }
        rs.close();
      } finally {
        stmt.close();
      }
      if (tableInfo.columns.size() == 0) {
        throw new RuntimeException("Unable to get columns for table " + tableName);
      }
      return tableInfo;
    } catch ( Throwable t ) {
      throw sneakyThrow(t);
    }
  }
  /**
   * Splits an Oracle table name into owner, schema and table, all upper case;
   * "_" in the schema is escaped for metadata lookups
   *
   * @param tableName
   */
  @Override
  public String[] parseTableName(String tableName) {
    String[] parts = StringUtil.splitPrefixedName(tableName);
    String[] returnParts = new String[3];
    returnParts[0] = getOwner().toUpperCase();
    returnParts[1] = parts[1].toUpperCase();
    if ( returnParts[1] != null && returnParts[1].contains("_") ) {
      // The replacement string yields a literal backslash before each underscore, so MY_SCHEMA
      // becomes MY\_SCHEMA.
      returnParts[1] = returnParts[1].replaceAll("_","\\\\_");
    }
    returnParts[2] = parts[2].toUpperCase();
    return returnParts;
  }
  @Override
  public String columnExpr(ColumnInfo column) {
    switch (column.dataType) {
      case Types.BIGINT:
      case Types.BIT:
      case Types.DECIMAL:
      case Types.DOUBLE:
      case Types.FLOAT:
      case Types.INTEGER:
      case Types.NUMERIC:
      case Types.REAL:
      case Types.SMALLINT:
      case Types.TINYINT:
        return "-1";
      case Types.TIMESTAMP:
      case Types.DATE:
        return getEpochDateLiteral();
      case Types.VARCHAR:
        return "' '";
      default:
        return "' '";
    }
  }
  public  String getEpochDateLiteral() {
    return "TO_DATE('1970-01-01 00:00:00','YYYY-MM-DD HH24:MI:SS')";
  }
  /**
   * Used in load's CREATE TABLE AS SELECT so that the stage gets the target's columns and no rows.
   */
  protected String getEmptyFilter() {
    return "WHERE 1 = 2";
  }
  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
