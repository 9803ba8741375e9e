/*
 * Loads a CSV file into a SQL Server table through bcp and a staging table. load rewrites the file
 * with the FIELD_SEP separator, creates an empty staging table by SELECT INTO with a filter that
 * matches no rows, and runs bcp into it through runCommand. It then inserts only those staging
 * rows whose primary key is absent from the target, drops the staging table, and records the
 * inserted count in count. The connection is opened inside load and closed in its finally block,
 * and lastQuery holds the last statement sent.
 */
package pelteno;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlServerLoader extends JdbcSource {
  /**
   * Fields in the rewritten file are separated by a hash, a NUL character and a tilde;
   * FIELD_SEP_ESCAPED is the same separator written as bcp's -t argument.
   */
  public static final String FIELD_SEP = "#"+(char)0+"~";
  public static final String FIELD_SEP_ESCAPED = "#\\0~";

  @Override
  public String driverClassName() {
    return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
  }

  @Override
  public String jdbcUrl() {
    // An explicit url overrides every other connection setting.
    String url = (String)config.get("url");
    if(url != null && url.length() > 0)
      return url;
    String port = (String)config.get("port");
    if(port == null || port.length() == 0)
      port = "1433";
    String database = (String)config.get("db");
    if(database == null)
     database="";
    else if(database.length()>0)
     database=";DatabaseName="+database;
    return "jdbc:sqlserver://" + (String)config.get("host") + ":" + port + database;
  }

  @Override
  public void load(TableInfo table, String alias, String partition, String where, String sliceColumn, String[] sliceBounds, int sliceIndex, String fileName, String filter, ColumnType columnType) {
    if(partition!=null)
      throw new TaskException("Partitions not supported in Redshift");
    try {
      count = 0;
      Logger.log(2, "Info(MDT070): Stage pre-bcp");
      String targetName = resolveOwner(table.getName());
      LoadContext loadContext = new LoadContext(Settings.getConfig(),table.getName(),partition,targetName);
      // The path is split at the last "/": "/data/t1.csv" gives dir "/data/" and data file
      // "t1.csv.dat". A name without a slash gives an empty dir.
      int p = fileName.lastIndexOf("/");
      String dir = fileName.substring(0, p+1);
      String baseName = fileName.substring(p+1);
      String outFile = baseName+".dat";
      BufferedReader r = new BufferedReader(new FileReader(fileName));
      PrintWriter w = new PrintWriter(new FileWriter(dir+outFile));
      String s;
      StringBuffer sb;
      while((s = r.readLine()) != null) {
        String[] fields = CsvParser.parse(s);
        sb = new StringBuffer();
        for(int i=0; i<fields.length; i++) {
          if(i>0)
            sb.append(FIELD_SEP);
          // Each field goes through unescape, so a null field becomes an empty string.
          sb.append(unescape(fields[i]));
        }
        w.println(sb);
      }
      w.close();
      r.close();

      loadContext.setFileName(outFile);
      // The source CSV is deleted once the .dat copy is written.
      new File(fileName).delete();
      Logger.log(2, "Info(MDT070): Stage pre-bcp");
      try {
        connection = (Connection)connectWithRetry();
      }
      catch(Exception e) {
        throw new TaskException("Error creating connection", e);
      }
      // The staging name includes the slice index. Dropping it first stops a leftover table from
      // an earlier run making SELECT INTO fail.
      String stagingTable = loadContext.getSchema()+".STX_"+loadContext.getTable()+"_"+sliceIndex;
      dropTable(stagingTable);
      // loadColumns must run before the SELECT INTO below is built, because that statement reads
      // columnNames and srcDate.
      loadColumns(targetName, loadContext);
      Statement createStmt = connection.createStatement();
      lastQuery = "SELECT\n"+
        "\t'X' AS op_,\n"+
        StringUtil.joinTemplate(columnNames, "%", ",")+
        (Logger.hasSourceDate(table)?","+srcDate+"\n":"")+
        ", 9999999999"+
        " AS "+"seq_no_"+"\n"+
        "INTO "+stagingTable+"\n"+
        "FROM "+loadContext.getSchema()+"."+loadContext.getTable()+"\n"+
        getEmptyFilter();

      createStmt.executeUpdate(lastQuery);
      createStmt.close();
      String port = (String)config.get("port");
      String db = (String)config.get("db");
      // -m 1 fails the load on the first bad row. -b 100000 commits in batches of 100000 rows.
      // Rejected rows go to the .err file. Each argument reaches bcp as it stands, without quotes;
      // a missing port or db is left to bcp's defaults, as the JDBC URL leaves it.
      List<String> cmd = new ArrayList<String>(Arrays.asList(
        "bcp", stagingTable, "in", loadContext.getDataFile(),
        "-e", loadContext.getDataFile()+".err",
        "-S", (String)config.get("host")+(port==null||port.length()==0?"":","+port)));
      if(db != null && db.length() > 0)
        cmd.addAll(Arrays.asList("-d", db));
      cmd.addAll(Arrays.asList("-U", (String)config.get("uid")));
      cmd.addAll(Arrays.asList(getBcpCharsetOptions().trim().split(" ")));
      cmd.addAll(Arrays.asList("-P", "{"+(String)config.get("pwd")+"}",
        "-t"+FIELD_SEP_ESCAPED,
        "-q", "-m", "1", "-b", "100000"));
      int rc = 0;
      try {
        Logger.log(2, "Info(MDT070): Stage bcp");
        rc = runCommand(cmd.toArray(new String[0]));
        Logger.log(2, "Info(MDT070): Stage post-bcp");
      }
      catch(Exception e) {
        throw e;
      }
      if(rc != 0)
        throw new RuntimeException("Copy command failed");
      if(rc == 0) {
        Statement insertStmt = connection.createStatement();
        String pk = loadContext.getPrimaryKey();
        if(pk == null)
          throw new TaskException("Primary key not found");
        // The first key column is used to detect unmatched rows: after the left join, b.<first
        // key> is null only where no target row matched.
        String[] aPk = pk.split(",");
        // In history mode, each inserted row also gets the staging source date and the endDate
        // literal. In both modes, target rows that already have the key stay as they are.
        if(loadContext.isHistory()) {
          lastQuery = "INSERT INTO "+loadContext.getSchema()+"."+loadContext.getTable()+"\n"+
            "SELECT "+StringUtil.joinTemplate(columnNames, "a.%", ",")+",a."+srcDate+",'"+endDate+"'\n"+
            "FROM "+stagingTable+" a\n"+
            "LEFT OUTER JOIN "+loadContext.getSchema()+"."+loadContext.getTable()+" b\n"+
            "\tON  "+StringUtil.expandTemplate(pk, "a.% = b.%", "\n\tAND ")+"\n"+
            "WHERE b."+aPk[0]+" IS NULL";
        }
        else {
          lastQuery = "INSERT INTO "+loadContext.getSchema()+"."+loadContext.getTable()+"\n"+
            "SELECT "+StringUtil.joinTemplate(columnNames, "a.%", ",")+"\n"+
            "FROM "+stagingTable+" a\n"+
            "LEFT OUTER JOIN "+loadContext.getSchema()+"."+loadContext.getTable()+" b\n"+
            "\tON  "+StringUtil.expandTemplate(pk, "a.% = b.%", "\n\tAND ")+"\n"+
            "WHERE b."+aPk[0]+" IS NULL";
        }
        count = insertStmt.executeUpdate(lastQuery);
        insertStmt.close();
        dropTable(stagingTable);
      }
      Logger.log(2, "Info(MDT070): Stage complete");
      // In debug mode, cleanup is skipped, so the load files stay on disk.
      if(rc == 0 && !Logger.isDebug())
        loadContext.cleanup();
    }
    catch (Exception e){
      Logger.log(0, "Error(RDT319): Error "+e);
      e.printStackTrace();
      lastError = e.getMessage();
      throw new TaskException(lastError, e);
    }
    finally {
      // The connection is closed and cleared on both success and failure; an error while closing
      // is only logged.
      if(connection != null) {
        try {
          closeConnection(connection);
          connection = null;
        }
        catch (Exception e) {
          Logger.log(0, "Error(RDT090): Error "+e);
        }
      }
    }
  }

  /**
   * The returned options carry leading and trailing spaces; the loader trims them and splits them
   * into arguments.
   */
  public String getBcpCharsetOptions() {
    // The charset value is compared after lowercasing. Any value other than utf-8 or utf-16 falls
    // back to the codepage setting.
    String charset = Settings.getConfig().getValue(ConfigGroup.ROOT, ConfigGroup.DATABASE, ConfigGroup.BCP_CHARSET, "utf-8").toLowerCase();
    if(charset.equals("utf-8")) {
      // Code page 65001 is UTF-8, so the data file is read as UTF-8 character data.
      return " -c -C 65001 ";
    }
    else if(charset.equals("utf-16")) {
      return " -w ";
    }
    String codepage = Settings.getConfig().getValue(ConfigGroup.ROOT, ConfigGroup.DATABASE, ConfigGroup.BCP_CODEPAGE, "");
    // The codepage is passed on only when it is ACP, OEM or RAW, compared case-sensitively; any
    // other value gives plain -c.
    if(codepage.equals("ACP") || codepage.equals("OEM") || codepage.equals("RAW"))
      return " -c -C "+codepage+" ";
    return " -c ";
  }

  protected int runCommand(String[] cmd) {
    try {
      Process p = Runtime.getRuntime().exec(cmd);
      // Closing stdin right away means any read by the child hits end of input.
      OutputStream in = p.getOutputStream();
      // Standard output and standard error are drained on their own threads, so the child does not
      // stall on a full pipe before waitFor returns.
      StreamGobbler out = new StreamGobbler(p.getInputStream());
      out.start();
      StreamGobbler err = new StreamGobbler(p.getErrorStream());
      err.start();
      in.close();
      int rc = p.waitFor();
      // Both output streams are logged when the exit code is nonzero or debug is on.
      if(rc != 0 || Logger.isDebug()) {
        String[] s = out.getResponse().split("\\n");
        Logger.log(0,"Load error - Standard output of session below");
        for(int i=0; i<s.length; i++)
          Logger.log(0,"\t"+s[i]);
        s = err.getResponse().split("\\n");
        Logger.log(0,"Load error - Standard error of session below");
        for(int i=0; i<s.length; i++)
          Logger.log(0,"\t"+s[i]);
      }
      return rc;
    }
    catch(Throwable t) {
      throw sneakyThrow(t);
    }
  }

  protected String getPartitionSuffix(String partition) {
    return "";
  }

  @Override
  public void addPartition(TableInfo table, String srcCatalog, String partition, String stageSchema) {
    throw new TaskException("Partitions not supported in Redshift");
  }

  public void removePartition(TableInfo table, String srcCatalog, String partition, String stageSchema) {
    throw new TaskException("Partitions not supported in Redshift");
  }

  /* Default value expression for a column of the given type */
  @Override
  public String columnExpr(ColumnInfo column) {
    // Types starting with DECIMAL, NUMERIC, FLOAT, INT, BIGINT, NUMBER or DOUBLE give -1. DATE and
    // TIMESTAMP types give the epoch. All other types give a blank.
    boolean numeric = false;
    boolean date = false;
    String typeName = column.typeName.toUpperCase();
    if(typeName.startsWith("DECIMAL") ||
       typeName.startsWith("NUMERIC") ||
       typeName.startsWith("FLOAT") ||
       typeName.startsWith("INT") ||
       typeName.startsWith("BIGINT") ||
       typeName.startsWith("NUMBER") ||
       typeName.startsWith("DOUBLE")) {
      numeric = true;
    }
    else if(typeName.equals("DATE") ||
            typeName.startsWith("TIMESTAMP"))
      date = true;
    if(numeric) {
      return "-1";
    }
    else if(date) {
      return defaultDateExpression();
    }
    else if(typeName.startsWith("CHAR") ||
            typeName.startsWith("VARCHAR") ||
            typeName.startsWith("BPCHAR")) {
      return "' '";
    }
    else {
      return "' '";
    }
  }

  public String defaultDateExpression() {
    return "TO_DATE('1970-01-01 00:00:00','YYYY-MM-DD HH24:MI:SS')";
  }

  /* Filter that selects no rows, so only the table structure is copied */
  protected String getEmptyFilter() {
    return "WHERE 1 = 2";
  }

  /**
   * Each backslash is removed, and the character after it is kept unchecked, so "a\b" becomes "ab"
   * while a doubled backslash leaves one.
   */
  public static String unescape(String str) {
    if(str == null) {
      return "";
    }
    if(str.indexOf('\\') == -1) {
      return str;
    }
    StringBuffer buffer = new StringBuffer(str);
    for(int i=0;i<buffer.length();i++) {
      if(buffer.charAt(i)=='\\')
        buffer.deleteCharAt(i);
    }
    return buffer.toString();
  }

  /**
   * Rethrows any throwable, checked or not, without wrapping it. The RuntimeException return type
   * lets callers write "throw sneakyThrow(t)" so the compiler sees that branch end.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }
}
