/*
 * Connects to MariaDB through JDBC and creates staging tables on demand. jdbcUrl builds the URL
 * from the host, port and db config entries, plus extra options read from the settings under the
 * driver name. ensureTable probes the table with a query and runs the DDL only when the server
 * reports that the table is missing.
 */
package pelteno;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MariaDbSource extends JdbcSource {

  /**
   * Each row holds a config key, a field kind, a label and a flag; jdbcUrl and ensureTable read
   * host, port, db and schema by these keys.
   */
  String[][] connectionParams = new String[][] {
    {"host",    "text40", "Host name", "N"},
    {"port",    "text5",  "Port", "N"},
    {"db",      "text10", "Database Name", "Y"},
    {"uid",     "text20", "User Id", "Y"},
    {"pwd",     "pass20", "Password", "Y"},
    {"schema",  "text20", "Schema", "Y"}
  };

  @Override
  public String[][] getParameterSpecs() {
    return connectionParams;
  }

  /*
    Driver class name
  */
  @Override
  public String driverClassName() {
    return "org.mariadb.jdbc.Driver";
  }

  /*
    Connection URL
  */
  @Override
  public String jdbcUrl() {
    String host = (String)config.get("host");
    String port = (String)config.get("port");
    String db = (String)config.get("db");
    String options = Settings.getConfig().getValue(ConfigGroup.ROOT, ConfigGroup.DATABASE, getDriverName()+".options","");
    return "jdbc:mariadb://"+host+(port==null || port.length()==0 ? "" : ":"+port)+
                    (db==null || db.length()==0 ? "" : "/"+db)+
                    "?useUnicode=true&characterEncoding=UTF-8"+
                    (options.length()==0 ? "" : "&"+options);
  }

  /*
    Placeholder value of a column, as the other JDBC stages give it: -1 for numbers, the epoch
    for dates and a blank for everything else
  */
  @Override
  protected String columnExpr(ColumnInfo column) {
    String type = column.typeName.toUpperCase();
    if(type.matches("(TINY|SMALL|MEDIUM|BIG)?INT.*|DECIMAL.*|NUMERIC.*|FLOAT.*|DOUBLE.*"))
      return "-1";
    if(type.startsWith("DATE") || type.startsWith("TIMESTAMP"))
      return "'1970-01-01 00:00:00'";
    return "' '";
  }

  /*
    Make sure the table exists. Issue the DDL if it doesn't
  */
  @Override
  public synchronized void ensureTable(String table, String ddl) {
    try {
      // The lowercased name is used for both the probe and the match on the error text, so the two
      // agree on spelling.
      table = table.toLowerCase();
      Statement s = getConnection().createStatement();
      String schema = (String)config.get("schema");
      try {
        ResultSet rs = s.executeQuery(
          "select 1 from "+
            (schema==null ? "" : schema+".")+
            table
        );
        rs.close();
      }
      catch (SQLException e) {
        // Only an error ending in the table name followed by "' doesn't exist" leads to creation;
        // any other SQL error is rethrown.
        if(e.toString().endsWith(table+"' doesn't exist")) {
          s.execute(prepareDdl(schema, ddl));
            Logger.log(1, table+" created");
        }
        else
          throw e;
      }
      finally {
        s.close();
      }
    }
    catch(Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }
}
