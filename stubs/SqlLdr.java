// Stand-in for Oracle SQL*Loader (sqlldr) used here because the real tool cannot be had on this
// machine. Reads the control file OracleLoader writes and loads the data over JDBC into an H2 TCP
// server in Oracle mode. Exit codes as sqlldr: 0 success, 2 rows rejected, 1 failure.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlLdr {
  public static void main(String[] args) throws IOException {
    String userid = null, control = null, log = null, bad = null;
    for (String a : args) {
      // "user/pwd@host:port/db," arrives with the comma that separates it from the next parameter
      a = a.replaceAll(",+$", "");
      if (a.startsWith("control=")) control = a.substring(8);
      else if (a.startsWith("log=")) log = a.substring(4);
      else if (a.startsWith("bad=")) bad = a.substring(4);
      else if (a.startsWith("userid=")) userid = a.substring(7);
      else if (!a.isEmpty()) userid = a;
    }
    // Without a userid on the command line sqlldr reads "user/pwd@connect" from stdin
    if (userid == null) userid = new BufferedReader(new InputStreamReader(System.in)).readLine();
    int rc;
    try (PrintWriter lw = new PrintWriter(new FileWriter(log))) {
      try {
        rc = load(userid, control, bad, lw);
      } catch (Exception e) {
        lw.println("SQL*Loader stand-in failed: " + e.getMessage());
        System.err.println("SQL*Loader stand-in failed: " + e.getMessage());
        rc = 1;
      }
    } catch (IOException e) {
      System.err.println("Cannot write log file " + log + ": " + e.getMessage());
      rc = 1;
    }
    System.exit(rc);
  }

  static int load(String userid, String control, String bad, PrintWriter lw) throws Exception {
    String ctl = new String(Files.readAllBytes(Paths.get(control)), StandardCharsets.UTF_8).replaceAll("\\s+", " ");
    String infile = find(ctl, "INFILE '([^']*)'");
    String table = find(ctl, "INTO TABLE (\\S+)");
    String term = find(ctl, "FIELDS TERMINATED BY '([^']*)'");
    String encl = find(ctl, "OPTIONALLY ENCLOSED BY '([^']*)'");
    boolean trailingNull = ctl.toUpperCase().contains("TRAILING NULLCOLS");
    int p = ctl.indexOf('(', ctl.toUpperCase().indexOf("FIELDS TERMINATED BY"));
    String[] specs = ctl.substring(p + 1, ctl.lastIndexOf(')')).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
    // Each column: name, then optionally TIMESTAMP/DATE "mask" or CHAR(n); character fields
    // default to at most 255 bytes, as in sqlldr.
    int n = specs.length;
    String[] names = new String[n], masks = new String[n], fns = new String[n];
    int[] maxLen = new int[n];
    StringBuilder cols = new StringBuilder(), vals = new StringBuilder();
    for (int i = 0; i < n; i++) {
      Matcher m = Pattern.compile("\\s*(\\S+)\\s*(?:(TIMESTAMP|DATE)\\s*\"([^\"]*)\"|CHAR\\s*\\((\\d+)\\))?\\s*", Pattern.CASE_INSENSITIVE).matcher(specs[i]);
      if (!m.matches()) throw new Exception("Unsupported column specification: " + specs[i]);
      names[i] = m.group(1);
      fns[i] = m.group(2) == null ? null : m.group(2).equalsIgnoreCase("DATE") ? "TO_DATE" : "TO_TIMESTAMP";
      masks[i] = m.group(3);
      maxLen[i] = m.group(4) != null ? Integer.parseInt(m.group(4)) : 255;
      cols.append(i > 0 ? "," : "").append(names[i]);
      vals.append(i > 0 ? "," : "").append(fns[i] == null ? "?" : fns[i] + "(?, ?)");
    }
    String sql = "INSERT INTO " + table + " (" + cols + ") VALUES (" + vals + ")";
    lw.println("Control File: " + control + "\nData File: " + infile + "\nTable: " + table + "\n");
    int at = userid.lastIndexOf('@');
    String[] up = userid.substring(0, at).split("/", 2);
    String conn = userid.substring(at + 1);
    String url = "jdbc:h2:tcp://" + conn + ";MODE=Oracle";
    long loaded = 0, rejected = 0, discarded = 0, recNo = 0;
    try (Connection con = DriverManager.getConnection(url, up[0], up.length > 1 ? up[1] : "");
         BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(infile), StandardCharsets.UTF_8))) {
      con.setAutoCommit(false);
      PrintWriter bw = null;
      try (PreparedStatement ps = con.prepareStatement(sql)) {
        String line;
        while ((line = r.readLine()) != null) {
          recNo++;
          if (line.isEmpty()) { discarded++; continue; }
          try {
            List<String> f = split(line, term, encl);
            if (f.size() < n && !trailingNull) throw new Exception("Column not found before end of logical record");
            int k = 1;
            for (int i = 0; i < n; i++) {
              String v = i < f.size() ? f.get(i) : null;
              if (v != null && v.isEmpty()) v = null;
              if (v != null && fns[i] == null && v.getBytes(StandardCharsets.UTF_8).length > maxLen[i])
                throw new Exception("Field in data file exceeds maximum length for column " + names[i]);
              ps.setString(k++, v);
              if (fns[i] != null) ps.setString(k++, v == null ? masks[i] : cutMask(masks[i], v));
            }
            ps.executeUpdate();
            loaded++;
          } catch (Exception e) {
            rejected++;
            lw.println("Record " + recNo + ": Rejected - Error on table " + table + ".\n" + e.getMessage() + "\n");
            if (bw == null) bw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(bad), StandardCharsets.UTF_8));
            bw.print(line + "\n");
          }
        }
        con.commit();
      } finally {
        if (bw != null) bw.close();
      }
    }
    lw.println(loaded + " Rows successfully loaded.\n" + rejected + " Rows not loaded due to data errors.\n"
        + discarded + " Rows discarded.\nTotal logical records read: " + recNo);
    System.out.println("Commit point reached - logical record count " + recNo);
    return rejected > 0 ? 2 : 0;
  }

  static String find(String text, String regex) throws Exception {
    Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
    if (!m.find()) throw new Exception("Control file lacks " + regex);
    return m.group(1);
  }

  // Splits a record on the terminator; a field starting with the enclosure runs to the closing
  // enclosure, and a doubled enclosure inside stands for one.
  static List<String> split(String line, String term, String encl) {
    List<String> out = new ArrayList<>();
    int pos = 0;
    while (true) {
      StringBuilder v = new StringBuilder();
      if (!encl.isEmpty() && line.startsWith(encl, pos)) {
        pos += encl.length();
        while (pos < line.length()) {
          if (line.startsWith(encl + encl, pos)) { v.append(encl); pos += 2 * encl.length(); }
          else if (line.startsWith(encl, pos)) { pos += encl.length(); break; }
          else v.append(line.charAt(pos++));
        }
      }
      int t = line.indexOf(term, pos);
      v.append(line, pos, t == -1 ? line.length() : t);
      out.add(v.toString());
      if (t == -1) return out;
      pos = t + term.length();
    }
  }

  // Oracle lets a value end before its format mask does ("2024-01-02" for "yyyy-mm-dd HH24:MI:SS");
  // H2 does not, so the mask is cut after as many elements as the value has.
  static String cutMask(String mask, String value) {
    int parts = value.split("[^A-Za-z0-9]+", -1).length;
    Matcher m = Pattern.compile("[A-Za-z0-9]+").matcher(mask);
    for (int i = 0; i < parts && m.find(); i++)
      if (i == parts - 1) return mask.substring(0, m.end());
    return mask;
  }
}
