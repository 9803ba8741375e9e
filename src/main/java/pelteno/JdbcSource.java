/*
 * Base for JDBC-backed stages: subclasses supply the driver class, the JDBC URL and per-column
 * select expressions, and the shared code connects, counts rows and reads column metadata.
 * openConnection loads the driver and connects with the configured uid and pwd. connectWithRetry
 * wraps that call in a retry loop that stops only when it connects, when the driver is missing or
 * when the task is cancelled, and getConnection caches its result in the connection field.
 * countRows opens its own connection, builds a COUNT query from the table name, an optional
 * history-end filter and buildRangeClause, then closes the connection and clears the field.
 * dropTable, loadColumns and readTableMeta use the connection field as it is, so it must be open
 * before they are called.
 */
package pelteno;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class JdbcSource extends DestStage {

   /**
    * Matches the retry wait in connectWithRetry: 150 sleeps of SLEEP_MS (2000 ms) total 300000 ms.
    */
   public static final long RETRY_DELAY_MS = 300000L;
   /**
    * One slice of the retry wait; the cancelled flag is checked after each slice, so a cancel is
    * noticed within about two seconds.
    */
   public static final long SLEEP_MS = 2000L;
   /**
    * Keys into the stage's config map; openConnection reads the uid and pwd entries by the same
    * literal strings.
    */
   public static final String HOST_KEY = "host";
   public static final String PORT_KEY = "port";
   public static final String DB_KEY = "db";
   public static final String UID_KEY = "uid";
   public static final String PWD_KEY = "pwd";
   public static final String ACC_KEY = "acc";
   public static final String WH_KEY = "wh";
   public static final String OPTIONS_KEY = "options";
   /**
    * Names of bookkeeping columns that loadColumns leaves out; they are compared with lowercased
    * column names, so they must be lowercase to match.
    */
   public static String pkeyHashCol = "pkey_hash";
   public static String recHashCol = "rec_hash";
   public static String currFlagCol = "curr_flag";
   /**
    * Parallel lists filled by loadColumns: the entry at each index of columnExprs is the select
    * expression for the name at that index of columnNames.
    */
   protected List columnNames;
   protected List columnExprs;
   /**
    * History settings are read from config when the instance is built and lowercased, so
    * loadColumns can match column names without regard to case.
    */
   protected String srcDate = Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "src_date", "").toLowerCase();
   protected String histStart = Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_start", "").toLowerCase();
   protected String histEnd = Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_end").toLowerCase();
   /**
    * Not lowercased, because countRows places it inside a quoted SQL literal that is compared with
    * the history-end column.
    */
   protected String endDate = Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "end_date");
   protected String histIdStart = Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_id_start", "").toLowerCase();
   protected String histIdEnd = Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_id_end", "").toLowerCase();
   protected String endId = Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "end_id", "9999999999");
   protected Connection connection;
   /**
    * SQL text set by countRows and dropTable just before each statement runs.
    */
   protected String lastQuery;

   public Connection openConnection() {
      try {
         try {
            // Loads the driver class named by the subclass so DriverManager can find it for the
            // URL.
            Class.forName(driverClassName());
         } catch (ClassNotFoundException cnfe) {
            // connectWithRetry recognises a missing driver by this message prefix, so the two
            // strings must stay in step.
            throw new Exception("Driver not found for " + cnfe.getMessage());
         }

         return DriverManager.getConnection(jdbcUrl(), (String)this.config.get("uid"), (String)this.config.get("pwd"));
      } catch (Throwable t) {
         // Rethrows checked failures such as SQLException unchanged, without declaring them.
         throw sneakyThrow(t);
      }
   }

   /**
    * The open connection, connecting first when there is none.
    */
   public Connection getConnection() {
      // A null result from connectWithRetry (missing driver) is stored as well, so the next call
      // tries again.
      if (this.connection == null) {
         this.connection = (Connection)this.connectWithRetry();
      }

      return this.connection;
   }

   /**
    * Takes Object to match the return type of connectWithRetry; the argument must be a Connection,
    * and an SQLException from close is rethrown unchecked.
    */
   public void closeConnection(Object connection) {
      try {
         ((Connection)connection).close();
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }

   }

   // Retries every 300 seconds until connected, unless the driver is missing or the task is cancelled.
   public Object connectWithRetry() {
      int attemptnum = 1;

      while(true) {
         try {
            return this.openConnection();
         } catch (Exception ex) {
            // Retrying cannot make a missing driver appear, so this case ends the loop at once
            // with null instead of waiting.
            if (ex.getMessage().startsWith("Driver not found for ")) {
               Logger.log(0, "Error(RDT108): " + ex);
               return null;
            }

            Logger.log(0, "Error(RDT111): Connection error " + ex);
            Logger.log(0, "Retry connection attempt " + attemptnum + " in " + 300L + " seconds...");
            long waited = 0L;

            // 150 slices of SLEEP_MS make up the 300-second wait named in the log message; an
            // interrupted sleep still counts as a slice, so an interrupt only shortens the wait.
            while(waited < 150L) {
               try {
                  Thread.sleep(SLEEP_MS);
               } catch (InterruptedException ignored) {
                  ;
               }

               ++waited;
               // The CancelledTaskException leaves this method, and countRows rethrows it without
               // wrapping.
               if (this.cancelled) {
                  Logger.log(2, "Info(RDT108): Cancel task received, no more retries");
                  throw new CancelledTaskException();
               }
            }

            ++attemptnum;
         }
      }
   }

   @Override
   public void countRows(TableInfo table, String alias, String where, String colname, String[] splitRange, int splitIndex, String srchCond, ColumnType colType) {
      // Table settings are looked up by alias; a missing entry is logged, but the count still runs
      // without the history-end filter.
      Map tableConfig = Settings.getConfig().getSection(ConfigGroup.TABLES, alias);
      String srcDateCond = "";
      if (tableConfig == null) {
         Logger.log(0, "Error(RDT163): Entry for table " + alias + " not found");
      } else {
         String xfer = (String)tableConfig.get("xfer");
         // When xfer is true, only rows whose history-end column equals the configured end date
         // are counted.
         if (xfer != null && ConfigReader.isTrue(xfer)) {
            srcDateCond = "AND " + this.histEnd + " = '" + this.endDate + "'";
         }
      }

      // The mapped table name is qualified only when a source schema is set, e.g. schema sales and
      // table orders give sales.orders.
      String srcTable = this.mapTableName(table.getName());
      String srcsch = this.getSourceSchema();
      if (srcsch != null && srcsch.length() > 0) {
         srcTable = srcsch + "." + srcTable;
      }

      try {
         // Always opens a fresh connection and replaces any connection held in the field; the
         // finally block closes it and resets the field to null.
         this.connection = (Connection)this.connectWithRetry();
         // where is a comma-separated list whose first term becomes the COUNT argument, e.g.
         // 'id,name' gives COUNT(id), while null or empty gives COUNT(*).
         String[] sellistterms = where == null ? new String[0] : where.split(",");
         Statement stmt = this.connection.createStatement();
         // WHERE 1 = 1 lets the history filter and every range or search term be appended as plain
         // AND clauses.
         this.lastQuery = "SELECT COUNT(" + (where != null && where.length() != 0 ? sellistterms[0] : "*") + ")\nFROM " + srcTable + "\n" + "WHERE 1 = 1\n" + srcDateCond;
         this.lastQuery = this.lastQuery + this.buildRangeClause(table, alias, where, colname, splitRange, splitIndex, srchCond, colType);
         ResultSet rs = stmt.executeQuery(this.lastQuery);
         if (rs.next()) {
            this.count = rs.getLong(1);
         }

         rs.close();
         stmt.close();
      } catch (CancelledTaskException cte) {
         throw cte;
      } catch (Exception ex) {
         Logger.log(0, "Error(RDT166): Error " + ex);
         // Other failures are kept in lastError and rethrown as TaskException with the original
         // cause.
         this.lastError = ex.getMessage();
         throw new TaskException(this.lastError, ex);
      } finally {
         // An error while closing is only logged, so it does not replace the count result or an
         // exception already thrown.
         if (this.connection != null) {
            try {
               this.closeConnection(this.connection);
               this.connection = null;
            } catch (Exception ex) {
               Logger.log(0, "Error(RDT090): Error " + ex);
            }
         }

      }

   }

   /**
    * Builds the extra AND terms for one slice of a split scan. With bounds {0, 100, 200} and
    * splitIndex 1, a numeric column gets >= 100 AND < 200, a half-open range, so adjacent slices
    * share no rows. splitIndex must leave room for splitIndex + 1 in splitRange, and the result is
    * an empty string when there is neither a range nor a search condition.
    */
   protected String buildRangeClause(TableInfo table, String alias, String where, String colname, String[] splitRange, int splitIndex, String srchCond, ColumnType colType) {
      String cond = "";
      if (splitRange != null && splitRange.length > 1) {
         // Numbers go in unquoted, timestamps go through toDateExpr, and all other types go in as
         // quoted strings.
         if (colType == ColumnType.TYPE_NUM) {
            cond = cond + "\nAND " + TableInfo.formatColumn(colname) + " >= " + splitRange[splitIndex] + "\n" + "AND " + TableInfo.formatColumn(colname) + " < " + splitRange[splitIndex + 1];
         } else if (colType == ColumnType.TYPE_TSTAMP) {
            // The bound is quoted first so quoteDate can pad it, e.g. 2021 becomes
            // TO_DATE('2021-01-01','YYYY-MM-DD'); the column name is used here without
            // formatColumn.
            cond = cond + "\nAND " + colname + " >= " + this.toDateExpr("'" + splitRange[splitIndex] + "'") + "\n" + "AND " + colname + " < " + this.toDateExpr("'" + splitRange[splitIndex + 1] + "'");
         } else {
            cond = cond + "\nAND " + TableInfo.formatColumn(colname) + " >= '" + splitRange[splitIndex] + "'\n" + "AND " + TableInfo.formatColumn(colname) + " < '" + splitRange[splitIndex + 1] + "'";
         }
      }

      // srchCond is appended verbatim as one more AND term.
      if (srchCond != null && srchCond.length() > 0) {
         cond = cond + "\nAND " + srchCond;
      }

      return cond;
   }

   /**
    * Drops the table only when metadata lists it. tabname must be in schema.table form, because
    * the match compares TABLE_SCHEM and TABLE_NAME, ignoring case, with the parts on either side
    * of the dot. Uses the connection field, which must already be open.
    */
   public void dropTable(String tabname) {
      try {
         Statement stmt = this.connection.createStatement();

         try {
            boolean found = false;
            String[] parsed = this.parseTableName(tabname);
            String[] schtab = tabname.split("\\.");
            DatabaseMetaData dmd = this.connection.getMetaData();
            String[] filter = new String[]{"TABLE"};
            // Catalog, schema and table come from parseTableName in lowercase and are used as
            // metadata search patterns limited to plain tables.
            ResultSet tabs = dmd.getTables(parsed[0], parsed[1], parsed[2], filter);

            while(tabs.next()) {
               String sn = tabs.getString("TABLE_SCHEM");
               String tn = tabs.getString("TABLE_NAME");
               if (sn.equalsIgnoreCase(schtab[0]) && tn.equalsIgnoreCase(schtab[1])) {
                  found = true;
                  break;
               }
            }

            tabs.close();
            if (found) {
               Logger.logEvent("LDR", "RSL389", "Dropping table " + tabname);
               this.lastQuery = "DROP TABLE " + tabname;
               stmt.executeUpdate(this.lastQuery);
               Logger.logEvent("LDR", "RSL389", "Dropped table " + tabname);
            } else {
               Logger.logEvent("LDR", "RSL389", "Table exists " + tabname);
            }
         } catch (SQLException sqle) {
            // A failing lookup or DROP is logged at level 1 and ends the method normally; the
            // finally block still closes the statement.
            Logger.log(1, "Info(RL797): Drop " + tabname + " caused " + sqle);
            return;
         } finally {
            stmt.close();
         }

      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   // Collects the table's columns, skipping the history and hash bookkeeping columns.
   public void loadColumns(String tableName, LoadContext sink) {
      this.columnNames = new ArrayList();
      this.columnExprs = new ArrayList();
      // readTableMeta reads from the connection field, so the connection must be open before this
      // call.
      TableInfo table = this.readTableMeta(tableName);

      for (ColumnInfo col : table.columns) {
         // Each comparison lowercases the column name, to match the lowercased settings and the
         // lowercase bookkeeping names.
         if (!col.name.toLowerCase().equals(this.srcDate) && !col.name.toLowerCase().equals(this.histStart) && !col.name.toLowerCase().equals(this.histEnd) && !col.name.toLowerCase().equals(this.histIdStart) && !col.name.toLowerCase().equals(this.histIdEnd) && !col.name.toLowerCase().equals(pkeyHashCol) && !col.name.toLowerCase().equals(recHashCol) && !col.name.toLowerCase().equals(currFlagCol)) {
            this.columnNames.add(this.formatColumnName(col.name));
            this.columnExprs.add(this.columnExpr(col));
         }
      }

      // Each name removed takes its expression at the same index with it.
      int ix = this.columnNames.indexOf("chg_type_");
      if (ix != -1) {
         this.columnExprs.remove(ix);
      }
      this.columnNames.remove("chg_type_");
      ix = this.columnNames.indexOf("seq_no_");
      if (ix != -1) {
         this.columnExprs.remove(ix);
      }
      this.columnNames.remove("seq_no_");
   }

   /**
    * Builds a TableInfo holding the name, type name, size and scale of every column that metadata
    * reports, in the order returned.
    */
   protected TableInfo readTableMeta(String tableName) {
      try {
         Logger.log(2, "Checking table " + tableName + "...");
         String[] parsed = this.parseTableName(tableName);
         TableInfo table = new TableInfo(tableName);
         DatabaseMetaData dmd = this.connection.getMetaData();
         // A null column pattern asks for all columns of the matched table.
         ResultSet rs = dmd.getColumns(parsed[0], parsed[1], parsed[2], null);

         while(rs.next()) {
            ColumnInfo col = new ColumnInfo();
            col.name = rs.getString("COLUMN_NAME");
            col.typeName = rs.getString("TYPE_NAME");
            col.precision = rs.getInt("COLUMN_SIZE");
            col.colScale = rs.getInt("DECIMAL_DIGITS");
            table.columns.add(col);
         }

         rs.close();
         if (table.columns.size() == 0) {
            // Zero columns means the table was not found or not visible, and that is reported
            // instead of returning an empty table.
            throw new RuntimeException("Unable to get columns for table " + tableName);
         } else {
            return table;
         }
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   /**
    * Lowercases the three parts from splitPrefixedName and keeps a null first part: 'sales.orders'
    * gives [null, sales, orders] and 'db.sales.orders' gives [db, sales, orders]. The name must
    * contain a dot, since a null schema part cannot be lowercased.
    */
   public String[] parseTableName(String fullyQualifiedName) {
      String[] parsed = StringUtil.splitPrefixedName(fullyQualifiedName);
      return new String[]{parsed[0] == null ? null : parsed[0].toLowerCase(), parsed[1].toLowerCase(), parsed[2].toLowerCase()};
   }

   public abstract String driverClassName();

   public abstract String jdbcUrl();

   /**
    * Select expression the subclass wants for one column; loadColumns stores it beside the
    * column's formatted name.
    */
   protected abstract String columnExpr(ColumnInfo column);

   protected String toDateExpr(String tsexpr) {
      return "TO_DATE(" + this.quoteDate(tsexpr) + ",'YYYY-MM-DD')";
   }

   /**
    * Pads the date the same way as toDateExpr, but renders the value as text.
    */
   protected String toCharExpr(String tsexpr) {
      return "TO_CHAR(" + this.quoteDate(tsexpr) + ",'YYYY-MM-DD')";
   }

   // Pads a quoted partial date literal to a full YYYY-MM-DD value.
   public String quoteDate(String tsexpr) {
      // Unquoted input, such as a column name, is passed through untouched.
      if (!tsexpr.startsWith("'")) {
         return tsexpr;
      } else {
         String base_exp = "0000-01-01";
         // The missing tail is taken from 0000-01-01 at the inner text's length: '2021' gives
         // '2021-01-01', '2021-03' gives '2021-03-01', and a full date gains nothing; this works
         // for inner text of up to ten characters.
         tsexpr = "'" + tsexpr.substring(1, tsexpr.length() - 1) + base_exp.substring(tsexpr.length() - 2) + "'";
         return tsexpr;
      }
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is unchecked and erased, so it never fails here; callers infer T as an unchecked
      // type, and the RuntimeException return type lets them write throw sneakyThrow(t) so the
      // compiler sees the branch end.
      throw (T) thrown;
   }
}
