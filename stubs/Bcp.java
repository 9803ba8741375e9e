// Stand-in for the SQL Server bcp client used here because the real tool cannot be had on this
// machine. Runs "queryout" and "in" over JDBC against an H2 TCP server in MSSQLServer mode, or,
// when -d is "pg:<db>", against that PostgreSQL database. The SQL Server loader's given SQL makes
// its staging table with SELECT .. INTO, which neither H2 (any mode) nor HSQLDB 2.7 accepts but
// PostgreSQL runs as SQL Server does, so the loader's stand-in database is the local PostgreSQL
// (its "url" setting) and its "db" setting "pg:<db>" sends bcp to the same database.
// stringtype=unspecified lets the text fields fill typed columns, as bcp's character mode does.
import java.io.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.regex.Pattern;

public class Bcp {
  public static void main(String[] args) {
    String target = args[0], mode = args[1], file = args[2];
    String err = null, server = "localhost", db = "", user = "", pwd = "";
    String ft = "\t", rt = "\n";
    Charset cs = StandardCharsets.UTF_8;
    int batch = 0, maxErrors = 10;
    for (int i = 3; i < args.length; i++) {
      String a = args[i];
      if (a.equals("-e")) err = args[++i];
      else if (a.equals("-S")) server = args[++i];
      else if (a.equals("-d")) db = args[++i];
      else if (a.equals("-U")) user = args[++i];
      else if (a.equals("-P")) pwd = unbrace(args[++i]);
      else if (a.equals("-w")) cs = StandardCharsets.UTF_16LE;
      else if (a.equals("-C")) i++; // any code page: the stand-in reads and writes UTF-8
      else if (a.equals("-b")) batch = Integer.parseInt(args[++i]);
      else if (a.equals("-m")) maxErrors = Integer.parseInt(args[++i]);
      else if (a.startsWith("-t")) ft = unescape(a.substring(2));
      else if (a.startsWith("-r")) rt = unescape(a.substring(2));
      // -c (character mode) and -q (quoted identifiers) need nothing here
    }
    // "host,port" as bcp takes it; db may be e.g. mem:src on the H2 server
    String[] hp = server.split(",");
    String url = "jdbc:h2:tcp://" + hp[0] + ":" + (hp.length > 1 ? hp[1] : "1433") + "/" + db + ";MODE=MSSQLServer";
    if (db.startsWith("pg:")) url = "jdbc:postgresql://" + server.replace(',', ':') + "/" + db.substring(3) + "?stringtype=unspecified";
    try (Connection con = DriverManager.getConnection(url, user, pwd)) {
      if (mode.equals("queryout"))
        System.exit(queryOut(con, target.replace("\"\"", "\""), file, ft, rt, cs));
      System.exit(copyIn(con, target, file, err, ft, rt, cs, batch, maxErrors));
    } catch (Exception e) {
      System.err.println("SQLState = " + (e instanceof SQLException ? ((SQLException)e).getSQLState() : "") + ", Error = " + e.getMessage());
      System.exit(1);
    }
  }

  static int queryOut(Connection con, String query, String file, String ft, String rt, Charset cs) throws Exception {
    long rows = 0;
    try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query);
         Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), cs))) {
      // A byte order mark lets a "utf-16" reader tell the little-endian order
      if (cs == StandardCharsets.UTF_16LE) w.write('\uFEFF');
      int n = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        for (int i = 1; i <= n; i++) {
          String v = rs.getString(i);
          w.write(v == null ? "" : v);
          w.write(i < n ? ft : rt);
        }
        rows++;
      }
    }
    System.out.println(rows + " rows copied.");
    return 0;
  }

  static int copyIn(Connection con, String table, String file, String err, String ft, String rt, Charset cs, int batch, int maxErrors) throws Exception {
    int n;
    try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
      n = rs.getMetaData().getColumnCount();
    }
    StringBuilder sql = new StringBuilder("INSERT INTO " + table + " VALUES (");
    for (int i = 0; i < n; i++) sql.append(i == 0 ? "?" : ",?");
    con.setAutoCommit(false);
    long rowNo = 0, rows = 0;
    int errors = 0;
    PrintWriter errOut = null;
    try (PreparedStatement ps = con.prepareStatement(sql + ")");
         Reader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), cs))) {
      StringBuilder sb = new StringBuilder();
      boolean eof = false;
      while (!eof) {
        int c = r.read();
        if (c != -1) {
          if (c == '\uFEFF' && rowNo == 0 && sb.length() == 0) continue;
          sb.append((char)c);
          if (sb.length() < rt.length() || sb.lastIndexOf(rt) != sb.length() - rt.length()) continue;
          sb.setLength(sb.length() - rt.length());
        } else {
          eof = true;
          if (sb.length() == 0) break;
        }
        String line = sb.toString();
        sb.setLength(0);
        rowNo++;
        String[] f = line.split(Pattern.quote(ft), -1);
        try {
          if (f.length != n) throw new SQLException("Expected " + n + " fields, found " + f.length);
          for (int i = 0; i < n; i++) {
            if (f[i].isEmpty()) ps.setNull(i + 1, Types.VARCHAR);
            else ps.setString(i + 1, f[i]);
          }
          ps.executeUpdate();
          rows++;
          if (batch > 0 && rows % batch == 0) con.commit();
        } catch (SQLException e) {
          errors++;
          if (err != null) {
            if (errOut == null) errOut = new PrintWriter(new OutputStreamWriter(new FileOutputStream(err), cs));
            errOut.print("#@ Row " + rowNo + ": " + e.getMessage() + " @#\n" + line + "\n");
          }
          System.err.println("Error = row " + rowNo + ": " + e.getMessage());
          if (errors >= maxErrors) {
            // The batch in progress is lost, as when bcp cancels the copy
            con.rollback();
            System.err.println("BCP copy in failed");
            return 1;
          }
        }
      }
      con.commit();
    } finally {
      if (errOut != null) errOut.close();
    }
    System.out.println(rows + " rows copied.");
    return 0;
  }

  static String unbrace(String s) {
    return s.startsWith("{") && s.endsWith("}") ? s.substring(1, s.length() - 1).replace("}}", "}") : s;
  }

  // bcp terminator notation: \0 NUL, \t tab, \n newline, \r return, \\ backslash
  static String unescape(String s) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) {
        char e = s.charAt(++i);
        b.append(e == '0' ? '\0' : e == 't' ? '\t' : e == 'n' ? '\n' : e == 'r' ? '\r' : e);
      } else b.append(c);
    }
    return b.toString();
  }
}
