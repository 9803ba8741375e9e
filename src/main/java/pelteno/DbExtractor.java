/*
 * Extracts a table's rows over JDBC as pipe-delimited text lines, and computes the statistics and
 * slice bounds used to split one extraction into smaller pieces. createExtractor picks a dialect
 * subclass from the configured driver token and gives it the connection settings. The counting,
 * slicing and extraction methods each open their own connection through connectWithRetry, read
 * column metadata with readTableInfo, build SQL from the dialect hooks and close the connection in
 * a finally block. Results stay in instance fields (count, sliceMin, sliceMax, sliceBounds,
 * sliceCounts, partitionValues, tableInfo, sql), so the getters must be called after the method
 * that fills them.
 */
package pelteno;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Class DbExtractor connects to a database via a JDBC driver and extracts
 * the data of a table.
 */
public abstract class DbExtractor extends Task {

    public static final int BUFFER_SIZE = 4 * 1024;

    public static final int MAX_IDENTIFIER_LENGTH = 62;

    /**
     * Number of rows that collectTableStats reads through buildSampleSql to estimate the average
     * row size and the fetch time per row.
     */
    public static final int SAMPLE_ROW_LIMIT = 1000;

    /**
     * connectWithRetry waits 150 polls of RETRY_POLL_MS, which equals this value; in this class
     * the constant itself only supplies the seconds shown in the retry log line.
     */
    public static final long RETRY_DELAY_MS = 300000L;          // 5 mins between attempts

    /**
     * Interval between checks of the cancelled flag during the retry wait, so a cancel is noticed
     * within about two seconds of being set.
     */
    public static final long RETRY_POLL_MS = 2000;              // Poll for cancel

    /**
     * Keys into the properties map that createExtractor copies from the source-database connection
     * section; in this class openConnection reads only UID_KEY and PWD_KEY.
     */
    public static final String HOST_KEY = "host";

    public static final String PORT_KEY = "port";

    public static final String DB_KEY = "db";

    public static final String UID_KEY = "uid";

    public static final String PWD_KEY = "pwd";

    public static final String DRIVER_KEY = "drv";

    public static final String URL_KEY = "url";

    public static final String OPTIONS_KEY = "options";

    public String state = "start";

    // Readable character string of last error message, possibly null
    //
    String lastError;

    /**
     * Row count from the last collectTableStats, countRowsInRange or countPartition call; it keeps
     * its earlier value when the query fails or returns no row.
     */
    long count;

    /**
     * Rows written by the last extractData run; it is assigned only when that run ends without an
     * exception.
     */
    long rowsWritten = 0;

    /**
     * Minimum and maximum of the slice column as strings, read by collectTableStats only when the
     * table has a sliceCol setting.
     */
    String sliceMin;

    String sliceMax;

    // Average number of bytes per row
    //
    int averageSize = 1;

    // Average time per row in microseconds
    long averageTime = 0;

    // List of potential partitions
    //
    List sliceBounds;

    // List of real partition values. If present, overrides sliceBounds
    //
    List partitionValues;

    // Record counts for potential partitions
    //
    List sliceCounts;

    /**
     * Column metadata of the table that readTableInfo last read; each operation refreshes it, and
     * buildSelectSql and buildDateRangeFilter read this field for their type tests, so it must be
     * set before they run.
     */
    TableInfo tableInfo;

    /**
     * Last SQL text built, kept in a field so the error handlers can log it through
     * StringUtil.scrambleChars.
     */
    protected String sql;

    String taskId;

    /**
     * Set by collectTableStats from the table's sliceCol setting, or by countRowsInRange from its
     * argument.
     */
    String sliceColumn;

    /**
     * Upper-cased type name of the slice column, filled by collectTableStats after it reads the
     * metadata.
     */
    String sliceColumnType;

    /**
     * Type class of the slice column as chosen by the last range or prefix SQL build; it defaults
     * to character, and the character branches leave it unchanged.
     */
    ColumnType columnType = ColumnType.TYPE_CHAR;

    /**
     * Set by cancelTask; in this class it is read only during the wait between connection
     * attempts.
     */
    protected boolean cancelled = false;

    // Field delimiter for the text feed
    //
    public static final char DELIMITER = '|';

    /**
     * Built lazily on the first quoteIdentifier call from getReservedWords, with every word
     * upper-cased so the lookup ignores case.
     */
    protected HashSet reservedWords = null;

    // Identifiers matching this pattern need no quoting unless reserved
    //
    static String IDENTIFIER_PATTERN = "[A-Za-z][A-Za-z_0-9]*";


    @Override
    public String[][] getKeyColumns() {
        return null;
    }

    /**
     * Return true if this task supports slicing
     */
    @Override
    public boolean supportsSlicing() {
        return true;
    }

    public ColumnType getColumnType() {
        return columnType;
    }

    /**
     * Chooses the dialect subclass by matching the configured driver token, some by prefix and
     * others by exact value, and throws TaskException with NO_DRIVER for any other token. The
     * chosen extractor receives the whole connection section as its properties, plus the task id
     * and service variables. Credentials in openConnection come from those properties, so an
     * extractor must be made here before it connects.
     */
    public static DbExtractor createExtractor(String taskId) {

        // Determine token and driver class
        //
        Map confMap = Settings.getConfig().getSection(ConfigGroup.CONNECTIONS, ConfigGroup.SOURCE_DB);
        String driver = (String) confMap.get(ConfigGroup.DRIVER);

        DbExtractor ex = null;

        // Prefix tests come first, so any token that starts with one of these prefixes maps to
        // that dialect whatever its suffix.
        if (driver.startsWith("rds.ora"))
            ex = new OracleDialect();
        else
            if (driver.startsWith("rds.ms"))
                ex = new SqlServerExtractor();
            else
                if (driver.startsWith("rds.mysql"))
                    ex = new MySqlExtractor();
                else
                    if (driver.startsWith("rds.pgres"))
                        ex = new PostgresExtractor();
                    else
                        if (driver.equals("rds.hanafe") || driver.equals("rds.hanats") ||
                                driver.equals("rds.hanactm"))
                            ex = new HanaExtractor();
                        else
                            if (driver.equals("rds.jdbcfe") || driver.equals("rds.jdbcts"))
                                ex = new SqlDialect(driver);
                            else
                                if (driver.equals("rds.hanaod"))
                                    ex = new SapODataSource();
                                else
                                    throw new TaskException(ErrorCode.NO_DRIVER, "No driver for " + driver);

        // Set connection properties
        //
        if (ex != null) {
            // Every branch above either assigns ex or throws, so this block always runs.
            ex.properties = confMap;
            ex.taskId = taskId;

            // Set the service variables
            //
            ex.serviceVariables = Service.forName("null").getVariables();
        }

        return ex;
    }

    /**
     * Create a connection to the database with the user and password from the properties.
     */
    public Object openConnection() {

        // Loads the driver class first so DriverManager can find it, then connects with the
        // dialect's URL and the uid and pwd properties.
        try {
            // Get the class
            //
            try {
                Class.forName(getDriverClassName());
            }
            catch (ClassNotFoundException cnfe) {
                // The message prefix matters: connectWithRetry recognises it and returns at once
                // instead of waiting to retry.
                throw new Exception("Driver not found for " + cnfe.getMessage());
            }

            return DriverManager.getConnection(getUrl(), (String) properties.get(UID_KEY), (String) properties.get(PWD_KEY));
        }
        catch (Throwable ex) {
            // rethrow throws the caught object itself, so a checked SQLException from the driver
            // reaches the caller unwrapped.
            throw rethrow(ex);
        }
    }

    /**
     * Close a connection to the database.
     */
    public void closeConnection(Object cx) {

        // The object is cast to java.sql.Connection; any failure, including a ClassCastException
        // for another object type, is rethrown unwrapped.
        try {
            Connection conx = (Connection) cx;
            conx.close();
        }
        catch (Throwable ex) {
            throw rethrow(ex);
        }

    }

    /**
     * Connect to the database, retrying until the task is cancelled.
     */
    public Object connectWithRetry() {

        // Loops until a connection opens, the driver class is missing, or a cancel is seen during
        // a wait; there is no upper limit on attempts.
        int attempts = 1;

        // Keep trying forever until cancel is clicked
        //
        while (true) {
            try {
                // openConnection rethrows unwrapped, so checked SQLExceptions from the driver are
                // also caught by the Exception handler below.
                return (Connection) openConnection();
            }
            catch (Exception ex) {

                // A missing driver class cannot be fixed by waiting, so this returns null at once;
                // callers then work with a null connection.
                if (ex.getMessage().startsWith("Driver not found for ")) {
                    Logger.log(0, "Error(DBE33): " + ex);
                    return null;
                }

                Logger.log(0, "Error(DBE78): Connection error " + ex);
                Logger.log(0, "Retry connection attempt " + attempts + " in "
                        + (RETRY_DELAY_MS / 1000) + " seconds...");

            }

            // Wait and then retry but check for cancel every 2 seconds
            //
            int polls = 150;
            // 150 polls of 2000 ms give the five-minute pause between attempts, while still
            // checking for a cancel every two seconds.
            for (int ix = 0; ix < polls; ix++) {
                try {
                    Thread.sleep(RETRY_POLL_MS);
                }
                catch (InterruptedException ie) {
                }

                // Abort if cancel is requested
                //
                if (cancelled) {
                    Logger.log(2, "Info(RDT108): Cancel task received, no more retries");
                    // The cancel is checked only in the pause after a failed attempt, so it is not
                    // seen while a connection attempt itself is running.
                    throw new CancelledTaskException();
                }
            }

            attempts++;
        }
    }

    /**
     * Collects table stats required for slicing: row count, slice column range and average row size.
     *
     * @param table
     *            the table to collect stats for
     */
    public void collectTableStats(String table) {

        // Get slicing column name and operator
        //
        Map tabMap = Settings.getConfig().getSection(ConfigGroup.TABLES, table);

        // Reads the table's sliceCol and pkey settings, then runs two queries on one connection: a
        // count with the slice column's minimum and maximum, and a sample select that measures the
        // average row length and the fetch time per row.
        String sliceCol = null;
        String pkeyCol = null;

        if (tabMap != null) {
            sliceCol = (String) tabMap.get("sliceCol");
            sliceColumn = sliceCol;
        }

        // The same TABLES section is read again; its pkey entry picks the column to count.
        Map sysTabMap = Settings.getConfig().getSection(ConfigGroup.TABLES, table);

        if (sysTabMap != null) {

            // Ignore MANDT column
            //
            String tempPkey = (String) sysTabMap.get("pkey");
            if (tempPkey != null) {
                String[] keyList = tempPkey.split(",");
                // The first key column is counted, skipping a leading MANDT when another key
                // follows; e.g. pkey MANDT,VBELN counts VBELN, while MANDT alone keeps MANDT.
                pkeyCol = keyList[0];
                if (pkeyCol.equalsIgnoreCase("mandt") && keyList.length > 1)
                    pkeyCol = keyList[1];
            }
        }

        // Create a table object
        //
        Connection conx = null;
        // -1 means no fetch size is set on the statement unless the setting parses to a positive
        // number.
        int fetchSize = -1;

        try {

            // Strips the 8-character default: prefix so the name reaches qualifyTableName as
            // schema.table.
            if (table.startsWith("default:"))
                table = table.substring(8);

            conx = (Connection) connectWithRetry();

            // Select a count of recs (and columns if so requested)
            //
            Statement stmt = conx.createStatement();

            // Build SQL for binary dump
            //
            sql = "SELECT COUNT(" + (pkeyCol == null ? "*" : pkeyCol) + ")" +
                    (sliceCol == null ? "" : ", MIN(" + formatIdentifier(sliceCol) + "), " +
                    "MAX(" + formatIdentifier(sliceCol) + ")") + "\nFROM " + qualifyTableName(table);

            // Submit SQL
            //
            ResultSet rs = stmt.executeQuery(sql);
            // With pkey ID and sliceCol CREATED the query is SELECT COUNT(ID), MIN(CREATED),
            // MAX(CREATED) FROM the qualified table; the minimum and maximum are read as strings
            // whatever the column type.
            if (rs.next()) {
                count = rs.getLong(1);
                if (sliceCol != null) {
                    sliceMin = rs.getString(2);
                    sliceMax = rs.getString(3);
                }
            }
            rs.close();

            // Metadata is read after the count; getColumnTypeName below needs it to find the slice
            // column's type.
            tableInfo = readTableInfo(conx, table);

            if (sliceCol != null)
                sliceColumnType = getColumnTypeName(tableInfo, sliceColumn);

            // Select a row average length
            //
            sql = buildSampleSql(tableInfo, SAMPLE_ROW_LIMIT);

            // Build the statement
            //
            String fetchString = Settings.getConfig().getValue(ConfigGroup.EXTRACT_SECTION, ConfigGroup.EXTRACT_ENTRY,
                    ConfigGroup.FETCH_SIZE, "5000");

            // An empty setting leaves fetchSize at -1; a non-numeric one is logged and also leaves
            // it there.
            if (fetchString.length() > 0)
                try {
                    fetchSize = Integer.parseInt(fetchString);
                }
                catch (Exception e) {
                    Logger.log(0, "Error(OCT204): Parameter " + ConfigGroup.FETCH_SIZE
                            + " must be numeric but set to " + fetchString);
                }

            // The fetch size is set on the same statement after the count query has run, so it
            // applies to the sample query only.
            if (fetchSize > 0)
                stmt.setFetchSize(fetchSize);

            // Submit SQL
            //
            long tTot = 0;
            long totLen = 0;
            long totRecs = 0;
            // The measured time covers running the sample query and reading every row of it.
            long st = System.currentTimeMillis();
            rs = stmt.executeQuery(sql);
            ResultSetMetaData metaData = rs.getMetaData();

            while (rs.next()) {
                // Row length is the sum of the getString character lengths of the non-null
                // columns, including the constant 'A' column that buildSampleSql puts first.
                for (int ix = 0; ix < metaData.getColumnCount(); ix++) {
                    String value = rs.getString(ix + 1);
                    if (value != null) {
                        totLen += value.length();
                    }
                }
                totRecs++;
            }
            tTot = System.currentTimeMillis() - st;
            rs.close();

            // An empty sample gives both averages as 0 and avoids dividing by zero.
            if (totRecs == 0) {
                averageSize = 0;
                averageTime = 0;
            }
            else {
                // E.g. 1000 rows totalling 250000 characters read in 400 ms give averageSize 250
                // and averageTime 400 microseconds per row (400*1000/1000).
                averageSize = (int) (totLen / totRecs);
                averageTime = ((tTot * 1000L) / totRecs);
            }

            // The logged Count is the number of sample rows, not the table count held in count.
            Logger.log(3, "Info(SRD169): Stats: " + tableInfo.getName() + "." + sliceColumn + "(" + sliceColumnType
                    + "),Count=" + totRecs + ",Min=" + sliceMin + ",Max=" + sliceMax + ",Size=" + averageSize);

            // Close the stmt
            //
            stmt.close();
        }

        catch (CancelledTaskException cx) {
            // A cancel passes through so the task stops; any other failure is only logged and kept
            // in lastError, and fields not yet reached keep their earlier values.
            throw cx;
        }

        catch (Exception ex) {
            Logger.log(0, "Error(SDR145): Error " + ex);
            // The SQL is logged through StringUtil.scrambleChars rather than as plain text.
            Logger.log(0, "Error(SDR145): bindump error " + StringUtil.scrambleChars(sql));
            lastError = ex.getMessage();
        }

        finally {
            // The connection is closed on every path; a failure to close is logged, not thrown.
            if (conx != null) {
                try {
                    closeConnection(conx);
                }
                catch (Exception ex) {
                    Logger.log(0, "Error(SDR090): Error " + ex);
                }
            }
        }
    }

    /**
     * Select the row count for a data slice, possibly using a date
     */
    public void countRowsInRange(String table, String columns, String sliceColumn, String startRange,
            String endRange, String filter) {

        // Builds and runs a single COUNT with a half-open range (start <= column < end) on the
        // slice column, shaped by the dialect's type tests, plus an optional filter; the result
        // goes to count.
        Connection conx = null;
        String columnList[] = null;

        // Stored before connecting, so getSliceColumn reflects this call even when the query
        // fails.
        this.sliceColumn = sliceColumn;

        try {

            if (table.startsWith("default:"))
                table = table.substring(8);

            conx = (Connection) connectWithRetry();
            tableInfo = readTableInfo(conx, table);

            // Substitute blank columns list with a *
            //
            columnList = columns == null ? new String[0] : columns.split(",");

            // Prepare the statement
            //
            Statement stmt = conx.createStatement();

            // Column name is optional
            //
            String columnName = (columns == null || columns.length() == 0 ? "*" : columnList[0]);

            // E.g. columns ID,NAME counts ID; a null or empty columns value counts *.
            sql = "SELECT COUNT(" + columnName + ")" + "\nFROM " + qualifyTableName(table);

            if (sliceColumn != null) {

                // Slice between from and to values after checking type
                //
                if (isNumeric(tableInfo, sliceColumn)) {
                    // Numeric bounds are put in unquoted, so startRange and endRange must already
                    // be valid numeric literals.
                    columnType = ColumnType.TYPE_NUM;
                    sql += "\nWHERE " + formatIdentifier(sliceColumn) + " >= " + startRange + "\n" + "AND "
                            + formatIdentifier(sliceColumn) + " < " + endRange;
                }
                else
                    if (isBinary(tableInfo, sliceColumn)) {
                        columnType = ColumnType.TYPE_RAW;
                        // Binary bounds are hex text passed to HEXTORAW, with single quotes
                        // doubled by literalText.
                        sql += "\nWHERE " + formatIdentifier(sliceColumn) + " >= HEXTORAW('" + literalText(startRange) + "')"
                                + " AND " + formatIdentifier(sliceColumn) + " < HEXTORAW('" + literalText(endRange) + "')";

                    }
                    else
                        if (isTimestamp(tableInfo, sliceColumn)) {
                            // Timestamp bounds go through toDateExpression, which pads a partial
                            // date such as '2021-06' to '2021-06-01'.
                            columnType = ColumnType.TYPE_TSTAMP;
                            sql += "\nWHERE "
                                    + formatIdentifier(sliceColumn)
                                    + " >= "
                                    + toDateExpression("'"
                                            + literalText(startRange) + "'")
                                    + " AND "
                                    + formatIdentifier(sliceColumn) + " < "
                                    + toDateExpression("'" + literalText(endRange) + "'");
                        }
                        else {
                            // Other types compare as quoted strings, so the range follows the
                            // database's string ordering.
                            sql += "\nWHERE " + formatIdentifier(sliceColumn) + " >= '" + literalText(startRange) + "'\n" + "AND "
                                    + formatIdentifier(sliceColumn) + " < '" + literalText(endRange) + "'";
                        }

                // The filter is raw SQL; it joins with AND after a range and with WHERE when no
                // slice column is given.
                if (filter != null && filter.length() > 0)
                    sql += "\nAND " + filter;
            }
            else
                if (filter != null && filter.length() > 0)
                    sql += "\nWHERE " + filter;

            // Submit SQL
            //
            ResultSet rs = stmt.executeQuery(sql);
            // If the query returns no row, count keeps its previous value.
            if (rs.next())
                count = rs.getLong(1);
            rs.close();

            // Close the stmt
            //
            stmt.close();
        }

        catch (CancelledTaskException cx) {
            throw cx;
        }

        catch (Exception ex) {
            Logger.log(0, "Error(SDR205): Error " + ex);
            Logger.log(0, "Error(SDR205): bindump error " + StringUtil.scrambleChars(sql));
            lastError = ex.getMessage();
        }

        finally {
            if (conx != null) {
                try {
                    closeConnection(conx);
                }
                catch (Exception ex) {
                    Logger.log(0, "Error(SDR090): Error " + ex);
                }
            }
        }
    }

    /**
     * Slices the table by prefix into a number of slices, and builds the lists of slice bounds and counts.
     *
     * @param table
     *            to be sliced
     * @param sliceColumn
     *            to slice on
     * @param prefixSize
     *            size of the prefix to group by
     * @param numberOfSlices
     *            number of slices to split into
     * @param filter
     *            clause for records to be sliced
     */
    public void computeSlicesByPrefix(String table, String sliceColumn, int prefixSize, int numberOfSlices, String filter) {

        // Create a table object
        //
        Connection conx = null;
        int fetchSize = -1;

        // A slice column is required; this check runs before any connection is opened.
        if (sliceColumn == null || sliceColumn.length() == 0)
            throw new TaskException(ErrorCode.SLICE_COLUMN_NOT_SELECTED, "Slice column not selected");

        // Call the slicer
        //
        try {

            if (table.startsWith("default:"))
                table = table.substring(8);

            conx = (Connection) connectWithRetry();
            tableInfo = readTableInfo(conx, table);

            // Prepare SQL to generate slices
            //
            sql = null;

            // Each type branch groups the rows by a prefix of the slice column and returns one row
            // per prefix with its count, ordered by prefix; only the prefix expression differs
            // between branches.
            if (isNumeric(tableInfo, sliceColumn)) {

                // Prefix size is number to be trimmed. Limit to 1,10,100,1000 etc
                //
                if (prefixSize > 10)
                    throw new TaskException(ErrorCode.BAD_PREFIX_SIZE, "Prefix size of " + prefixSize
                            + " exceeds 10 for number column");
                // For numbers, prefixSize is the number of trailing digits to drop, and sizes
                // above 10 were rejected just above.
                columnType = ColumnType.TYPE_NUM;

                // Compute prefix divisor, 1, 10, 100, 1000 etc
                //
                long prefixDivisor = 1;
                // E.g. prefixSize 3 gives divisor 1000, so FLOOR(col/1000)*1000 maps 123456 to
                // 123000.
                for (int i = 0; i < prefixSize; i++) {
                    prefixDivisor *= 10;
                }

                String sliceExpression = "FLOOR(" + formatIdentifier(sliceColumn) + "/"
                        + prefixDivisor + ")*" + prefixDivisor;

                sql = "SELECT " + sliceExpression + ",COUNT(*)\n" + "FROM "
                        + qualifyTableName(table)
                        + "\n" + (filter == null ? "" : "WHERE " + filter + "\n") + "GROUP BY " + sliceExpression
                        + "\n" + "ORDER BY " + sliceExpression + "";
            }

            else
                if (isBinary(tableInfo, sliceColumn)) {
                    // Binary columns group by the first prefixSize units of the dialect's raw
                    // expression, cut with the dialect's substring function.
                    columnType = ColumnType.TYPE_RAW;

                    String sliceExpression = getSubstringFunction()
                            + "("
                            + getRawColumnExpression(tableInfo, sliceColumn)
                            + ",1,"
                            + prefixSize
                            + ")";

                    sql = "SELECT " + sliceExpression + ",COUNT(*)\n" + "FROM "
                            + qualifyTableName(table)
                            + "\n" + (filter == null ? "" : "WHERE " + filter + "\n") + "GROUP BY " + sliceExpression
                            + "\n" + "ORDER BY " + sliceExpression + "";
                }

                else
                    if (isTimestamp(tableInfo, sliceColumn)) {
                        // Timestamps become YYYY-MM-DD text through toCharExpression and are cut
                        // to prefixSize characters; e.g. prefix 7 groups by year and month such as
                        // 2021-06.
                        columnType = ColumnType.TYPE_TSTAMP;

                        String sliceExpression = getSubstringFunction()
                                + "("
                                + toCharExpression(formatIdentifier(sliceColumn))
                                + ",1,"
                                + prefixSize + ")";

                        sql = "SELECT " + sliceExpression + ",COUNT(*)\n" + "FROM "
                                + qualifyTableName(table)
                                + "\n" + (filter == null ? "" : "WHERE " + filter + "\n") + "GROUP BY " + sliceExpression
                                + "\n" + "ORDER BY " + sliceExpression + "";
                    }

                    else {

                        // Slice column is character
                        //
                        String sliceExpression = getSubstringFunction() + "(" + formatIdentifier(sliceColumn) + ",1," + prefixSize + ")";

                        // Character columns group by their first prefixSize characters.
                        sql = "SELECT " + sliceExpression + ",COUNT(*)\n" + "FROM "
                                + qualifyTableName(table)
                                + "\n" + (filter == null ? "" : "WHERE " + filter + "\n") + "GROUP BY " + sliceExpression
                                + "\n" + "ORDER BY " + sliceExpression + "";
                    }

            // Build slice statement
            //
            String fetchString = Settings.getConfig().getValue(ConfigGroup.EXTRACT_SECTION, ConfigGroup.EXTRACT_ENTRY,
                    ConfigGroup.FETCH_SIZE, "5000");

            if (fetchString.length() > 0)
                try {
                    fetchSize = Integer.parseInt(fetchString);
                }
                catch (Exception e) {
                    Logger.log(0, "Error(OCT204): Parameter " + ConfigGroup.FETCH_SIZE
                            + " must be numeric but set to " + fetchString);
                }
            Statement stmt = conx.createStatement();
            if (fetchSize > 0)
                stmt.setFetchSize(fetchSize);

            // Submit SQL
            //
            ResultSet rs = stmt.executeQuery(sql);
            // Prefix values and counts are added in query order, so both lists stay aligned index
            // by index.
            List sliceValues = new ArrayList();
            List sliceCountList = new ArrayList();

            long totalCount = 0;

            while (rs.next()) {

                if (columnType == ColumnType.TYPE_NUM) {

                    long sliceValue = rs.getLong(1);
                    // A NULL numeric prefix is stored as null and rejected later when the upper
                    // bound is added; other types store getString, which may also be null.
                    sliceValues.add(rs.wasNull() ? null : "" + sliceValue);
                }
                else {
                    // Return the unquoted value
                    sliceValues.add(rs.getString(1));
                }
                long sliceCount = rs.getLong(2);
                sliceCountList.add(sliceCount);

                totalCount += sliceCount;
            }

            // Close the recordset
            //
            rs.close();
            // The connection is closed once the rows are read; the slice arithmetic below needs no
            // database.
            conx.close();

            // Process counts into more slices if needed
            //
            long recordsPerSlice = totalCount / numberOfSlices;

            // recordsPerSlice is the integer target per slice; e.g. 1,000,000 rows in 8 slices
            // target 125,000. A numberOfSlices of 0 throws ArithmeticException on the division,
            // which the generic handler wraps.
            Logger.log(0, String.format("%,d", totalCount) + " records found, to be split into "
                    + numberOfSlices + " or " + String.format("%,d", recordsPerSlice) + " recs/slice");

            // Handle errors
            //
            if (totalCount == 0)
                throw new TaskException(ErrorCode.SLICING_ERROR, "No records found");

            // More slices than rows makes the integer target 0, which is rejected.
            if (recordsPerSlice == 0)
                throw new TaskException(ErrorCode.SLICING_ERROR, "Too many slices");

            // Earlier bounds and counts are replaced; partitionValues is left as it is, and
            // getPartitionFilters prefers it whenever it is set.
            sliceBounds = new ArrayList();
            sliceCounts = new ArrayList();

            // Get bounds and counts for all possible slice values. sliceValues is a List of
            // string values of the actual slice prefix found. sliceCounts is a list of
            // counts per prefix value.
            //
            long subTotalCount = 0;
            // Greedy packing: prefixes join the current slice until the next one would exceed the
            // target, then a new slice starts at that prefix. E.g. with target 100 and prefix
            // counts A=60, B=30, C=50, D=70, the bounds become A, C, D and the counts 90 and 50,
            // with 70 added after the loop.
            if (sliceValues.size() != 1) {
                sliceBounds.add((String) sliceValues.get(0));

                for (int i = 0; i < sliceValues.size(); i++) {
                    long sliceCount = ((Long) sliceCountList.get(i)).longValue();

                    if (subTotalCount + sliceCount > recordsPerSlice) {
                        // A prefix that alone exceeds the target still becomes its own slice; the
                        // warning only suggests another prefix size.
                        if (subTotalCount == 0)
                            Logger.log(0, "Single slice at " + ((String) sliceValues.get(i))
                                    + " has " + String.format("%,d", sliceCount) + " records. Try "
                                    + (columnType == ColumnType.TYPE_NUM ? "smaller" : "bigger") + " prefix?");
                        sliceBounds.add((String) sliceValues.get(i));
                        sliceCounts.add(subTotalCount);
                        subTotalCount = sliceCount;
                        continue;
                    }
                    subTotalCount += sliceCount;
                }

                // The running total of the last open slice is added after the loop, so sliceCounts
                // holds one entry per lower bound and, once the upper bound is added below,
                // sliceBounds has one more entry than sliceCounts.
                sliceCounts.add(subTotalCount);
            }
            else {

                // With a single prefix, it is the only lower bound and its count the only count.
                sliceBounds.add((String) sliceValues.get(0));
                sliceCounts.add((Long) sliceCountList.get(0));
            }

            // Add the maximum bound. For numeric create a 999 value for maximum bound
            //
            int i;
            // The upper bound closes the last slice: numbers get as many 9s as the last bound has
            // characters, e.g. last bound 123000 gives 999999; timestamps get 9999-12-31 cut to
            // the last bound's length; binary gets the same number of F hex digits.
            if (columnType == ColumnType.TYPE_NUM) {
                String greatest = (String) sliceBounds.get(sliceBounds.size() - 1);
                // Any NULL prefix stops numeric slicing, since a null cannot serve as a range
                // bound.
                if (sliceValues.contains(null))
                    throw new SlicingException("Slicing column has null values");
                String maxBound = "";
                for (i = 0; i < greatest.length(); i++) {
                    maxBound += "9";
                }
                sliceBounds.add(maxBound);
            }
            else
                if (columnType == ColumnType.TYPE_TSTAMP) {

                    String greatest = (String) sliceBounds.get(sliceBounds.size() - 1);
                    if (greatest == null)
                        throw new SlicingException("Slicing column has null values");

                    // E.g. a last bound of 2021-06 gives 9999-12.
                    sliceBounds.add("9999-12-31".substring(0, greatest.length()));
                }
                else
                    if (columnType == ColumnType.TYPE_RAW) {
                        String greatest = (String) sliceBounds.get(sliceBounds.size() - 1);
                        if (greatest == null)
                            throw new SlicingException("Slicing column has null values");
                        String maxBound = "";
                        for (i = 0; i < greatest.length(); i++) {
                            maxBound += "F";
                        }
                        sliceBounds.add(maxBound);
                    }
                    else {
                        // 'z' closes the last slice unless the last prefix sorts at or after it: then that prefix
                        // with its last character raised does, so its values stay in the slice
                        String greatest = (String) sliceBounds.get(sliceBounds.size() - 1);
                        // E.g. a last bound of ab gives z, while zz gives z followed by the
                        // character one code point above z.
                        if (greatest == null || greatest.compareToIgnoreCase("z") < 0)
                            sliceBounds.add("z");
                        else
                            sliceBounds.add(greatest.substring(0, greatest.length() - 1) + (char) (greatest.charAt(greatest.length() - 1) + 1));
                    }

            // Close the stmt (and conx)
            //
            stmt.close();

        }

        catch (SlicingException sx) {
            // SlicingException is logged and rethrown, other TaskExceptions pass through unlogged,
            // and any other failure is logged with the SQL, kept in lastError and wrapped in a
            // RuntimeException, so every failure here reaches the caller.
            Logger.log(0, "Error(SDR543): Error " + sx);
            throw sx;
        }

        catch (TaskException cx) {
            throw cx;
        }

        catch (Exception ex) {
            Logger.log(0, "Error(SDR329): Error " + ex);
            Logger.log(0, "Error(SDR329): bindump error (" + columnType + ") " + StringUtil.scrambleChars(sql));
            lastError = ex.getMessage();
            throw new RuntimeException("Error(SDR329): Error "+ ex, ex);
        }

        finally {
            if (conx != null) {
                try {
                    closeConnection(conx);
                }
                catch (Exception ex) {
                    Logger.log(0, "Error(SDR090): Error " + ex);
                }
            }
        }
    }

    /**
     * Create a list of distinct partition values and a list of corresponding counts.
     *
     * @param table
     *            to be sliced
     * @param partitionColumn
     *            to partition on
     * @param filter
     *            clause for records to be counted
     */
    public void loadPartitionCounts(String table, String partitionColumn, String filter) {

        // Create a table object
        //
        Connection conx = null;
        int fetchSize = -1;

        // Groups the table by the dialect's expression for partitionColumn and stores each
        // distinct value with its row count, in value order; getPartitionFilters then returns
        // these values instead of range filters.
        try {

            if (table.startsWith("default:"))
                table = table.substring(8);

            conx = (Connection) connectWithRetry();
            tableInfo = readTableInfo(conx, table);

            Logger.log(0, "Getting partition counts...");

            // Get partition column
            //
            String partitionExpression = getColumnExpression(tableInfo, partitionColumn);

            // Prepare SQL to generate partitions
            //
            sql = "SELECT " + partitionExpression + ",COUNT(*)\n" + "FROM " + qualifyTableName(table) + "\n"
                    + (filter == null ? "" : "WHERE " + filter + "\n") + "GROUP BY " + partitionExpression + "\n"
                    + "ORDER BY " + partitionExpression + "";

            // Build stmt for slice
            //
            String fetchString = Settings.getConfig().getValue(ConfigGroup.EXTRACT_SECTION, ConfigGroup.EXTRACT_ENTRY,
                    ConfigGroup.FETCH_SIZE, "5000");
            if (fetchString.length() > 0)
                try {
                    fetchSize = Integer.parseInt(fetchString);
                }
                catch (Exception e) {
                    Logger.log(0, "Error(OCT204): Parameter " + ConfigGroup.FETCH_SIZE
                            + " must be numeric but set to " + fetchString);
                }
            Statement stmt = conx.createStatement();
            if (fetchSize > 0)
                stmt.setFetchSize(fetchSize);

            // Submit SQL
            //
            ResultSet rs = stmt.executeQuery(sql);
            // The lists are recreated only once the query has run, so a failure before that leaves
            // the earlier lists; failures are logged and kept in lastError, not thrown.
            partitionValues = new ArrayList();
            sliceCounts = new ArrayList();

            while (rs.next()) {

                // Values are read with getString, so a NULL group becomes a null entry.
                String partition = rs.getString(1);
                partitionValues.add(partition);
                long partitionCount = rs.getLong(2);
                sliceCounts.add(partitionCount);
            }

            // Close the recordset and the statement
            //
            rs.close();
            stmt.close();

            conx.close();
        }

        catch (TaskException cx) {
            throw cx;
        }

        catch (Exception ex) {
            Logger.log(0, "Error(SDR402): Error " + ex);
            lastError = ex.getMessage();
        }

        finally {
            if (conx != null) {
                try {
                    closeConnection(conx);
                }
                catch (Exception ex) {
                    Logger.log(0, "Error(SDR090): Error " + ex);
                }
            }
        }
    }

    /**
     * Count records for a partition
     */
    public void countPartition(String table,
            String partminString,
            String filter,
            String partitionColumn,
            String partitionValue) {

        // Create a table object
        //
        Connection conx = null;

        // Counts the rows of one partition value: buildDateRangeFilter turns a date-keyed value
        // into a half-open date range, or else an equality test, and the optional filter comes
        // first, joined with AND.
        try {

            if (table.startsWith("default:"))
                table = table.substring(8);

            conx = (Connection) connectWithRetry();
            tableInfo = readTableInfo(conx, table);

            Logger.log(0, "Getting partition count...");

            // Prepare SQL to count rows in partition
            //
            String partitionFilter = buildDateRangeFilter(tableInfo, partitionColumn, partitionValue);
            // E.g. filter STATUS='A' gives WHERE STATUS='A' AND followed by the partition filter;
            // with no filter the partition filter follows WHERE directly.
            sql = "SELECT COUNT(*)\n" +
                    "FROM " + qualifyTableName(table) + "\n" +
                    (filter == null || filter.length() == 0 ? "WHERE " :
                    "WHERE " + filter + "\n" + "AND   ") + partitionFilter;

            Statement stmt = conx.createStatement();
            ResultSet rs = stmt.executeQuery(sql);

            // Read the count
            //
            if (rs.next())
                count = rs.getLong(1);

            // Close the recordset and statement
            //
            rs.close();
            stmt.close();

            conx.close();
        }

        catch (TaskException cx) {
            throw cx;
        }

        catch (Exception ex) {
            Logger.log(0, "Error(SDR456): Error " + ex);
            lastError = ex.getMessage();
        }

        finally {
            if (conx != null) {
                try {
                    closeConnection(conx);
                }
                catch (Exception ex) {
                    Logger.log(0, "Error(SDR090): Error " + ex);
                }
            }
        }
    }

    /**
     * Execute the select statement
     */
    public long extractPartition(String table, String sliceColumn, String startRange, String endRange, String filter,
            FileRecordWriter writer) {
        // Delegates with a slice-column range and no partition value, so buildSelectSql uses the
        // typed range condition.
        return extractData(table, sliceColumn, startRange, endRange, null, null, filter, writer);
    }

    /**
     * Execute the select statement
     */
    public long extractSlice(String table, String partitionColumn, String partitionValue, String filter,
            FileRecordWriter writer) {
        // Delegates with a partition column and value and no slice range, so buildSelectSql uses
        // buildDateRangeFilter.
        return extractData(table, null, null, null, partitionColumn, partitionValue, filter, writer);
    }

    /**
     * Execute the select statement
     */
    protected long extractData(String table,
            String sliceColumn,
            String startRange,
            String endRange,
            String partitionColumn,
            String partitionValue,
            String filter,
            FileRecordWriter writer) {

        // Set up the count
        long counter = 0;
        ResultSet rslt = null;
        Connection conx = null;

        // stage tracks progress and is put into the logged error code; e.g. 84.2.10 means column
        // index 2 of the row after the first 10 complete rows was the last value appended.
        String stage = "1";
        String rawSql = null;

        Statement stmt = null;

        // Get the batch-size
        //
        String batch = Settings.getConfig().getValue(ConfigGroup.EXTRACT_SECTION, ConfigGroup.EXTRACT_ENTRY, ConfigGroup.BATCH_SIZE, "0");

        try {
            // A non-numeric batch setting leaves batchSize at its current value.
            batchSize = Integer.parseInt(batch);
        }
        catch (Exception ex) {
        }

        // Initialise the base class output
        //
        initOutput(writer);

        // DONT set console sticky since all data goes to the file
        //
        setConsoleSticky("0");

        // Handle default database name
        //
        String[] pieces;

        if (table.startsWith("default:"))
            table = table.substring(8);

        try {
            conx = (Connection) connectWithRetry();

            pieces = table.split("\\.");
            if (pieces[0].indexOf(":") != -1)
                pieces[0] = pieces[0].substring(pieces[0].indexOf(":") + 1);

            tableInfo = readTableInfo(conx, table);

            // Prepare the statement
            //
            conx.setAutoCommit(false);

            Logger.log(4, "Connected EXT (" + conx + ")");

            stage = "3";

            // The select lists the constant 'A' first, then the dialect's columns, then the slice
            // or partition condition and the filter.
            rawSql = buildSelectSql(tableInfo, sliceColumn, startRange, endRange, partitionColumn, partitionValue,
                    filter);

            stage = "5";

            // Build the statement
            //
            String fetchString = Settings.getConfig().getValue(ConfigGroup.EXTRACT_SECTION, ConfigGroup.EXTRACT_ENTRY,
                    ConfigGroup.FETCH_SIZE, "5000");

            int fetchSize = -1;
            if (fetchString.length() > 0)
                try {
                    fetchSize = Integer.parseInt(fetchString);
                }
                catch (Exception e) {
                    Logger.log(0, "Error(OCT204): Parameter " + ConfigGroup.FETCH_SIZE
                            + " must be numeric but set to " + fetchString);
                }

            // A forward-only, read-only cursor with a fetch size lets the driver deliver rows in
            // batches rather than as a scrollable set.
            stmt = conx.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);

            if (fetchSize > 0)
                stmt.setFetchSize(fetchSize);

            // Synchronous data extraction
            rslt = stmt.executeQuery(rawSql);
            int nCols = rslt.getMetaData().getColumnCount();
            // The last slot of a transformed row is the trailer: the source date, or empty and left out
            int emptyTrailer = Logger.hasSourceDate(tableInfo) ? 0 : 1;
            stage = "8";

            // Each row becomes one line: the table name, then a delimiter and each value followed
            // by a delimiter; e.g. values v1 and v2 give NAME|v1|v2|, and the final | is removed
            // unless the table keeps it, giving NAME|v1|v2.
            while (rslt.next()) {

                // Each record starts with the delimiter
                //
                StringBuffer record = new StringBuffer();
                record.append(DELIMITER);
                // transformRow gets the result set and column count; emptyTrailer drops its last
                // slot when the table has no source date.
                String[] strToks = tableInfo.getRowFormatter().transformRow(rslt, nCols, true, true, true);

                for (int i = 0; i < strToks.length - emptyTrailer; i++) {
                    String str = strToks[i];

                    // Convert nulls to empties
                    //
                    if (str == null)
                        str = "";

                    if (i == 0)
                        switch (str.charAt(0)) {
                        default:
                            break;
                        }

                    try {
                        // Each value goes through encodeValue before its delimiter; a failure is
                        // logged with the raw value and aborts the whole extraction.
                        record.append(encodeValue(str));
                    }
                    catch (Exception ex) {
                        Logger.log(0, "Error(OCT225): Error " + ex + " processing line " + str);
                        throw ex;
                    }
                    record.append(DELIMITER);
                    stage = "84." + i + "." + counter;
                }

                // Console and file output
                //
                counter++;

                // Get rid of trailing pipe unless the table keeps it
                //
                if (!Logger.keepsTrailingDelimiter(tableInfo))
                    record.delete(record.length() - 1, record.length());

                stage = "81." + counter;
                // One line per row goes to the output through the synchronized write.
                write(tableInfo.getName() + record.toString());
                stage = "82." + counter;
            }

            // Close the recordset
            //
            rslt.close();

            // Close the stmt
            //
            stage = "9";
            stmt.close();

            // Close the conx
            //
            conx.close();

        }

        catch (TaskException cx) {
            // TaskExceptions pass through; any other failure is logged with the stage and the
            // scrambled SQL and wrapped as a TaskException with UNKNOWN_ERROR.
            throw cx;
        }

        catch (Exception ex) {
            Logger.log(0, "Error(SD191-" + stage + "): Error extracting " + ex);
            Logger.log(0, "Error(SD191): bindump error " + StringUtil.scrambleChars(rawSql));
            throw new TaskException(ErrorCode.UNKNOWN_ERROR, "Error extracting data", ex);
        }

        finally {
            // Close the file, and the conx with its stmt and recordset, on a failure too
            //
            close();
            // An exception from closeConnection here is rethrown and replaces any exception
            // already on its way out.
            if (conx != null)
                closeConnection(conx);
        }

        // Return the result
        //
        rowsWritten = counter;

        return counter;
    }

    /**
     * Synchronized on this extractor, so calls to write run one at a time and each line reaches
     * the output whole.
     */
    protected synchronized void write(String data) {
        output.write(data);
    }

    /**
     * Get the table info set by a previous call
     */
    public TableInfo getTableInfo() {
        return tableInfo;
    }

    /**
     * Get the record count for this slice
     */
    public long getCount() {
        return count;
    }

    public long getRowsWritten() {
        return rowsWritten;
    }

    /**
     * Get the minimum value of the slice column at time of last count
     */
    public String getSliceMin() {
        return sliceMin;
    }

    /**
     * Get the maximum value of the slice column at time of last count
     */
    public String getSliceMax() {
        return sliceMax;
    }

    /**
     * Get the column used for slicing. May be null.
     */
    public String getSliceColumn() {
        return sliceColumn;
    }

    /**
     * Get the column type name used for slicing. May be null.
     */
    public String getSliceType() {
        return sliceColumnType;
    }

    /**
     * Get the average size of records for this table
     */
    public int getAverageSize() {
        return averageSize;
    }

    /**
     * Get the average fetch time
     */
    public long getAverageTime() {
        return averageTime;
    }

    /**
     * Get a list of partition filter strings
     */
    public List getPartitionFilters() {

        // Without partition values, builds one range filter for each adjacent pair of bounds, so n
        // bounds give n-1 filters; e.g. bounds A, C, D, z give filters for (A,C), (C,D) and (D,z).
        // sliceBounds must already be filled by computeSlicesByPrefix.
        if (partitionValues == null) {
            List filters = new ArrayList();
            for (int i = 0; i < sliceBounds.size() - 1; i++) {
                filters.add(CsvParser.formatRange((String) sliceBounds.get(i), (String) sliceBounds.get(i + 1)));
            }
            return filters;
        }
        else
            return partitionValues;
    }

    /**
     * Get the list of slice bounds for calculating partitions
     */
    public List getSliceBounds() {
        return sliceBounds;
    }

    /**
     * Get a list of partition counts for progress
     */
    public List getSliceCounts() {
        return sliceCounts;
    }

    // *** Drivers should override stuff below here ***

    /**
     * Get column metadata for this table
     */
    public TableInfo readTableInfo(Object conx, String table) {

        // Reads JDBC column metadata for the catalog, schema and table names chosen by
        // getMetadataNames, and keeps name, type name, JDBC type, size and scale for each column
        // in the order the driver returns them.
        try {

            Connection conn = (Connection) conx;

            TableInfo info = new TableInfo(table);
            ResultSet rsColumns = null;

            DatabaseMetaData meta = conn.getMetaData();

            String[] nameTriple = getMetadataNames(info);
            // A null column pattern means getColumns does not narrow the result by column name.
            String columnNamePattern = null;

            // Get column info
            //
            rsColumns = meta.getColumns(nameTriple[0], nameTriple[1], nameTriple[2], columnNamePattern);

            while (rsColumns.next()) {

                ColumnInfo ci = new ColumnInfo();

                ci.name = rsColumns.getString("COLUMN_NAME");
                ci.typeName = rsColumns.getString("TYPE_NAME");
                ci.dataType = rsColumns.getInt("DATA_TYPE");
                // E.g. TYPE_NAME int IDENTITY becomes int; the 9 characters removed are the space
                // and IDENTITY.
                if (ci.typeName.endsWith(" IDENTITY"))
                    ci.typeName = ci.typeName.substring(0, ci.typeName.length() - 9);

                // Record that clobs were found
                //
                if (ci.typeName.equals("CLOB"))
                    info.hasClob = true;

                // COLUMN_SIZE and DECIMAL_DIGITS hold precision and scale for numbers; for other
                // types COLUMN_SIZE holds the length.
                ci.precision = rsColumns.getInt("COLUMN_SIZE");
                ci.colScale = rsColumns.getInt("DECIMAL_DIGITS");

                info.columns.add(ci);
            }

            rsColumns.close();

            // Finding no columns is treated as an error rather than returning an empty table.
            if (info.columns.size() == 0)
                throw new TaskException(ErrorCode.UNKNOWN_ERROR, "No columns found for table " + table);

            // The mask setting is applied before the info is returned, so every caller sees the
            // masked columns.
            return applyMask(info);
        }
        catch (Throwable ex) {
            // TaskException and SQL errors alike leave through rethrow unwrapped.
            throw rethrow(ex);
        }
    }

    /**
     * Blank the columns named in the table's mask setting
     */
    protected TableInfo applyMask(TableInfo info) {
        // The table's mask setting is looked up by the TableInfo's name; when it is absent the
        // info is returned unchanged.
        String mask = (String) new ConfigReader(Settings.getConfig()).getTableConfig(info.getName()).get("mask");
        if (mask != null)
            info.setMask(mask);
        return info;
    }

    /**
     * Location of metadata may be surprising and depends on driver
     */
    protected String[] getMetadataNames(TableInfo info) {
        // The catalog is passed as is, while schema and table are upper-cased for the metadata
        // lookup.
        String[] out = new String[3];
        out[0] = info.catalog;
        out[1] = info.schema.toUpperCase();
        out[2] = info.table.toUpperCase();
        return out;
    }

    /**
     * Build the SELECT statement with the column aliases
     */
    protected String buildSelectSql(TableInfo info, String sliceColumn, String startRange, String endRange,
            String partitionColumn, String partitionValue, String filter) {

        // hasWhere decides whether the filter starts with WHERE or with AND.
        boolean hasWhere = false;

        StringBuffer stmtBuff = new StringBuffer();
        stmtBuff.append("SELECT\n");
        // The constant 'A' is the first selected column, ahead of the dialect's columns from
        // appendColumns.
        stmtBuff.append("'A'");
        appendColumns(stmtBuff, info);

        // Append WHERE clause with the partition filter first
        //
        if (sliceColumn != null) {

            // Slice between from and to values after checking type
            //
            if (isNumeric(tableInfo, sliceColumn)) {
                // The same typed half-open range as in countRowsInRange; the type tests read the
                // tableInfo field.
                columnType = ColumnType.TYPE_NUM;
                stmtBuff.append("\nWHERE " + formatIdentifier(sliceColumn) + " >= " + startRange + "\n"
                        + "AND " + formatIdentifier(sliceColumn) + " < " + endRange);
            }
            else
                if (isBinary(tableInfo, sliceColumn)) {
                    columnType = ColumnType.TYPE_RAW;
                    stmtBuff.append("\nWHERE " + formatIdentifier(sliceColumn) + " >= HEXTORAW('" + literalText(startRange) + "')"
                            + " AND " + formatIdentifier(sliceColumn) + " < HEXTORAW('" + literalText(endRange) + "')");
                }
                else
                    if (isTimestamp(tableInfo, sliceColumn)) {
                        columnType = ColumnType.TYPE_TSTAMP;
                        stmtBuff.append("\nWHERE " + formatIdentifier(sliceColumn)
                                + " >= "
                                + toDateExpression("'" + literalText(startRange) + "'") + " AND "
                                + formatIdentifier(sliceColumn) + " < "
                                + toDateExpression("'" + literalText(endRange) + "'"));
                    }

                    else {
                        stmtBuff.append("\nWHERE " + formatIdentifier(sliceColumn) + " >= '" + literalText(startRange) + "'\n"
                                + "AND " + formatIdentifier(sliceColumn) + " < '" + literalText(endRange) + "'");
                    }

            hasWhere = true;
        }

        else
            if (partitionColumn != null) {
                // A partition value is used only when no slice column is given, so a slice range
                // takes precedence.
                String partitionFilter = buildDateRangeFilter(tableInfo, partitionColumn, partitionValue);
                stmtBuff.append("\nWHERE " + partitionFilter);
                hasWhere = true;
            }

        if (filter != null && filter.length() > 0) {
            stmtBuff.append(hasWhere ? "\nAND " : "\nWHERE ");
            stmtBuff.append(filter);
        }

        return stmtBuff.toString();
    }

    /**
     * Build the SELECT statement for a restricted sample
     */
    protected String buildSampleSql(TableInfo table, int restrict) {
        StringBuffer stmtBuff = new StringBuffer();
        // This default limits rows with TOP n; e.g. restrict 1000 gives SELECT TOP 1000 followed
        // by 'A' and the columns.
        stmtBuff.append("SELECT TOP " + restrict + "\n");
        stmtBuff.append("'A'");
        appendColumns(stmtBuff, table);
        return stmtBuff.toString();
    }

    public String qualifyTableName(String table) {
        // Splits an optional catalog prefix from schema.table, so the name must hold a schema and
        // a table separated by a dot; e.g. db:sales.orders gives db.sales.orders and sales.orders
        // gives sales.orders, each part passed through formatIdentifier.
        String[] pieces = table.split("\\.");
        String tab = null;
        if (pieces[0].indexOf(":") != -1) {
            tab = pieces[0].substring(0, pieces[0].indexOf(":"));
            pieces[0] = pieces[0].substring(pieces[0].indexOf(":") + 1);
        }
        return (tab == null ? "" : formatIdentifier(tab) + ".") + formatIdentifier(pieces[0]) + "."
                + formatIdentifier(pieces[1]);
    }

    /**
     * Pad a quoted partial date literal to a full YYYY-MM-DD date
     */
    public String padDateLiteral(String value) {
        // Unquoted input, such as a column expression, is returned unchanged.
        if (!value.startsWith("'"))
            return value;

        // The missing tail comes from 0000-01-01, starting at the literal's text length: '2021' (6
        // with quotes) takes -01-01 from index 4, '2021-06' takes -01 from index 7, and a full
        // date takes nothing from index 10.
        return "'" + value.substring(1, value.length() - 1) + "0000-01-01".substring(value.length() - 2) + "'";
    }

    protected String escapeQuotes(String value) {
        // Doubles single quotes so the value can sit inside a SQL string literal; e.g. it's
        // becomes it''s.
        return value.replaceAll("'", "''");
    }

    private String literalText(String value) {
        // Null passes through unchanged instead of reaching replaceAll.
        return value == null ? null : escapeQuotes(value);
    }

    /**
     * Get the expression for the column (replaced by subclasses)
     */
    protected abstract String getColumnExpression(TableInfo tableInfo, String column);

    /**
     * Build a filter for a partition value, as a date range when the partition key is a single date
     */
    protected String buildDateRangeFilter(TableInfo info, String partition, String value) {

        // Without a single date key, or on any parse failure, the filter falls back to an equality
        // test against the dialect's column expression.
        String fromDate = value;
        String toDate = fromDate;

        // Parse the partition key
        //
        FormatParser tpl = new FormatParser(partition);

        try {
            HashMap hm = tpl.buildTypeMap();
            // The date path applies only when the parsed key has exactly one field and that field
            // is a date type.
            if (hm.size() == 1 && ((Map.Entry) hm.entrySet().iterator().next()).getValue() == DatePatternType.TYPE_DATE) {

                // match the key values to the segments
                //
                tpl.parseValues(value);

                // Find the year, month and day segments
                //
                FormatToken yearSegment = null;
                FormatToken monthSegment = null;
                FormatToken daySegment = null;

                // Segments are picked by their conversion character: y for year, M for month and d
                // for day.
                for (FormatToken fs : (List<FormatToken>) tpl.getSegments()) {

                    if (fs.getConversion() == 'y')
                        yearSegment = fs;
                    else
                        if (fs.getConversion() == 'M')
                            monthSegment = fs;
                        else
                            if (fs.getConversion() == 'd')
                                daySegment = fs;
                }

                // Get value and increment year, month or day
                //
                String year = "";
                String month = "";
                // Year only: e.g. 2021 gives 2021-01-01 up to 2022-01-01.
                if (monthSegment == null) {
                    year = yearSegment.getValue();
                    int intYear = Integer.parseInt(year);
                    fromDate = year + "-01-01";
                    toDate = (intYear + 1) + "-01-01";
                }

                else

                    if (daySegment == null) {
                        // Year and month: e.g. 2021 and 12 give 2021-12-01 up to 2022-01-01, since
                        // Calendar rolls month 13 into the next year.
                        year = yearSegment.getValue();
                        month = monthSegment.getValue();
                        fromDate = year + "-" + month + "-01";
                        // Every time field is reset so only the date counts when the bound is
                        // formatted.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, Integer.parseInt(yearSegment.getValue()));
                        cal.set(Calendar.MONTH, Integer.parseInt(monthSegment.getValue()) - 1);
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        cal.add(Calendar.MONTH, 1);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        toDate = sdf.format(cal.getTime());
                    }

                    else {

                        // Add a day to the From date
                        //
                        year = yearSegment.getValue();
                        // Full date: the upper bound is the next day, e.g. 2020-02-28 gives
                        // 2020-02-29 and 2020-02-29 gives 2020-03-01, since Calendar handles month
                        // ends and leap years.
                        month = monthSegment.getValue();
                        String day = daySegment.getValue();

                        fromDate = year + "-" + month + "-" + day;

                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, Integer.parseInt(yearSegment.getValue()));
                        cal.set(Calendar.MONTH, Integer.parseInt(monthSegment.getValue()) - 1);
                        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(daySegment.getValue()));
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        cal.add(Calendar.DAY_OF_MONTH, 1);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        toDate = sdf.format(cal.getTime());
                    }

                // Handle existing 1900 records in the table, in parentheses as the caller adds its filter with AND
                //
                if (fromDate.equals("1900-01-01")) {
                    // The column name comes from the year segment's position in info.columns and
                    // is used unquoted; for 1900 the rows with a NULL date are counted too.
                    return "(" + info.columns.get(yearSegment.getColumnPosition()).name + " IS NULL OR "
                            + info.columns.get(yearSegment.getColumnPosition()).name
                            + " >= "
                            + toDateExpression("'" + fromDate + "'") + "\nAND "
                            + info.columns.get(yearSegment.getColumnPosition()).name + " < "
                            + toDateExpression("'" + toDate + "'") + ")";
                }

                // E.g. key value 2021 on column D gives D >= TO_DATE('2021-01-01','YYYY-MM-DD')
                // AND D < TO_DATE('2022-01-01','YYYY-MM-DD') with the default toDateExpression.
                return info.columns.get(yearSegment.getColumnPosition()).name + " >= "
                        + toDateExpression("'" + fromDate + "'") + "\nAND "
                        + info.columns.get(yearSegment.getColumnPosition()).name + " < "
                        + toDateExpression("'" + toDate + "'");
            }

        }

        catch (Exception ex) {
            // Only a warning is logged; the equality fallback below is used instead.
            Logger.log(0, "Warning(SRD844): Unable to filter records for " + value);
        }

        // The fallback takes the column expression from the tableInfo field, not from info.
        String exp = getColumnExpression(tableInfo, partition);
        return exp + " = '" + literalText(value) + "'";
    }


    /**
     * Issue the cancel request
     */
    public void cancelTask() {
        // In this class only connectWithRetry reads the flag, so a running query or extraction
        // loop is not interrupted.
        cancelled = true;
    }

    /**
     * Get the column Type name
     */
    public String getColumnTypeName(TableInfo info, String column) {
        ColumnInfo ci = info.getColumn(column);
        // Upper-cased so callers can compare type names without regard to the driver's case.
        return ci.typeName.toUpperCase();
    }

    /**
     * Quote any identifiers if required
     */
    public String quoteIdentifier(String id) {
        int ix;

        // The reserved-word set is built once per extractor, on first use.
        if (reservedWords == null) {
            reservedWords = new HashSet<String>();

            // Create all quoted words in upper case
            //
            String[] words = getReservedWords();
            for (ix = 0; ix < words.length; ix++)
                reservedWords.add(words[ix].toUpperCase());
        }

        // Reserved words are wrapped in double quotes with their case kept; with the default empty
        // list nothing is quoted here.
        if (reservedWords.contains(id.toUpperCase()))
            return "\"" + id + "\"";

        return id;
    }

    /**
     * Get characteristic database reserved words
     */
    protected String[] getReservedWords() {
        // No reserved words by default, so quoteIdentifier quotes nothing unless a dialect
        // supplies some.
        return new String[0];
    }

    /**
     * Convert a date string literal to a date expression
     */
    protected String toDateExpression(String lit) {
        // A quoted partial date is padded first; e.g. '2021-06' becomes
        // TO_DATE('2021-06-01','YYYY-MM-DD').
        return "TO_DATE(" + padDateLiteral(lit) + ",'YYYY-MM-DD')";
    }

    /**
     * Convert a value to a string expression which may need a TO_CHAR
     */
    protected String toCharExpression(String col) {
        // Column expressions pass padDateLiteral unchanged as they do not start with a quote; the
        // result is YYYY-MM-DD text, which computeSlicesByPrefix cuts to the prefix length.
        return "TO_CHAR(" + padDateLiteral(col) + ",'YYYY-MM-DD')";
    }

    /**
     * Quote an identifier if required
     *
     * @return the identifier, quoted if needed
     */
    public String formatIdentifier(String name) {

        // Names that are not a letter followed by letters, digits or underscores, such as my-col,
        // are passed through StringUtil.decode and double-quoted; plain names are quoted only when
        // reserved.
        if (!Pattern.matches(IDENTIFIER_PATTERN, name))
            return "\"" + StringUtil.decode(name) + "\"";

        // Protect reserved words
        //
        return quoteIdentifier(name);
    }

    public String getSqlPrefix() {
        return "";
    }

    public String getSqlSuffix() {
        return "";
    }

    public abstract String getDriverClassName();

    public abstract String getUrl();

    /**
     * Type tests that pick the range syntax and prefix expression in the slicing and select
     * builders; they are checked in the order numeric, binary, timestamp, with character as the
     * fallback.
     */
    public abstract boolean isNumeric(TableInfo tableInfo, String column);

    public abstract boolean isTimestamp(TableInfo tableInfo, String column);

    /**
     * Each appended column needs a leading comma, since the select builders have already written
     * the constant 'A'.
     */
    protected abstract void appendColumns(StringBuffer stmtBuff, TableInfo tableInfo);

    protected abstract boolean isBinary(TableInfo tableInfo, String column);

    protected abstract String getSubstringFunction();

    protected abstract String getRawColumnExpression(TableInfo tableInfo, String column);

    protected abstract String formatDatePart(FormatToken fs, String value);

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable, checked or not, is thrown as it
        // is while the signature claims a RuntimeException result, which lets callers write throw
        // rethrow(ex).
        throw (T) thrown;
    }
}
