/*
 * Loads a spool file into an Oracle table through JDBC inserts instead of an external loader
 * process. loadData truncates the table unless configured not to, then passes the data file to
 * loadRows and turns its non-zero result into an exception. loadRows reads the column types
 * through ConfigReader.readTableInfo and prepares one INSERT sized to the first line's value
 * count. It then binds each value by its column's JDBC type: dates and timestamps parsed from
 * text, BLOBs decoded from hex by getStream and hexDigitValue, CLOBs as character streams and
 * everything else as strings.
 */
package pelteno;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;

/**
 *  Loads spool files with batched JDBC inserts instead of SQL*Loader.
 */
public class OracleBatchLoader extends OracleLoader {
  /**
   * Keeps the parent's truncate step but replaces the sqlldr run with inserts through the
   * inherited connection.
   */
  @Override
  public void loadData(LoadContext sink, String tableName) {
    int exitCode = 0;
    try {
      Logger.log(4, "Copy " + sink.getFileName());
      boolean truncateBeforeLoad = ConfigGroup.getBoolean(ConfigGroup.TRUNCATE_BEFORE_LOAD,true);
      String tableToLoad = tableName;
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
      // loadRows reports failure as -1 rather than throwing, so this check is what turns a failed
      // load into an error for the caller.
      exitCode = loadRows(this.connection,tableToLoad,sink.getDataFile());
      if ( exitCode != 0 ) {
        throw new RuntimeException("Copy command failed");
      }
    } catch ( Throwable t ) {
      // sneakyThrow rethrows checked exceptions such as SQLException unchanged, so the method
      // needs no throws clause.
      throw sneakyThrow(t);
    }
  }

  /**
   * Returns 0 once every line is inserted, or -1 after logging any exception. Value i of each line
   * is bound by the type of the i-th column readTableInfo returns, so the file's field order must
   * match that column order.
   */
  protected int loadRows(Connection connection, String tableName, String fileName) {
    String[] nameParts;
    TableInfo tableInfo = null;
    BufferedReader      br = null;
    PreparedStatement stmt = null;
    try {
      nameParts = StringUtil.splitPrefixedName(tableName);
      // The owner of the table is not known here, so it is left out of the lookup
      nameParts[ 0] = null;
      // Schema and table are upper-cased to match how Oracle stores unquoted identifiers.
      nameParts[ 1] = nameParts[ 1].toUpperCase();
      nameParts[ 2] = nameParts[ 2].toUpperCase();
      tableInfo = ConfigReader.readTableInfo(connection, nameParts);
      br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "utf-8"));
      String line;
      int rowCount = 0;
      // With a batch size of 1 the modulo test below is true after every row, so each row is
      // executed as soon as it is added.
      int                 batchSize = 1;
      // Values are parsed in the JVM's default time zone, in which setTimestamp sends them; lengths
      // other than 19 and 10 have the fraction cut or padded to milliseconds.
      SimpleDateFormat millisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      SimpleDateFormat secondsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
      while ((line = br.readLine()) != null) {
        String[] values = splitLine(line);
        // The placeholder count comes from the first line only, so every later line must carry the
        // same number of values.
        if ( stmt == null ) {
          // prepare the insert with one placeholder per value
          String query = "INSERT INTO " + tableName + " VALUES (";
          for ( int i=0;    i < values.length;i++){
            if ( i > 0 )
              query += ",";
            query += "?";
          }
          query += ")";
          stmt = this.connection.prepareStatement(query);
        }
        for ( int i = 0; i < values.length; i++ ) {
          ColumnInfo col = tableInfo.columns.get(i);
          int sqlType = col.dataType;
          switch( sqlType ) {
            case Types.TIMESTAMP:
            case Types.DATE:
              if ( values[i] == null || values[i].length() == 0 ) {
                stmt.setNull(i+1, sqlType);
              } else {
                if ( values[ i].length() == 19) {
                  stmt.setTimestamp(i+ 1, new Timestamp((secondsFormat.parse(values[ i])).getTime()));
                } else if ( values[ i].length() == 10) {
                  stmt.setTimestamp(i+ 1, new Timestamp((dateFormat.parse(values[ i])).getTime()));
                } else {
                  // Pads, then cuts, to exactly 23 characters: a 21-character value with one
                  // fraction digit gets "000" appended and is cut back to three fraction digits.
                  stmt.setTimestamp(i+ 1, new Timestamp((millisFormat.parse((values[ i] + "000").substring(0, 23))).getTime()));
                }
              }
              break;
            case Types.BLOB:
              if ( values[i] == null || values[i].length() == 0 ) {
                stmt.setNull(i+1, sqlType);
              } else {
                // Values for BLOB columns are expected as hex text in the spool file.
                stmt.setBinaryStream(i+1, getStream(values[i]));
              }
              break;
            case Types.CLOB:
              if ( values[i] == null || values[i].length() == 0 ) {
                stmt.setNull(i+1, sqlType);
              } else {
                Reader reader = new StringReader(values[ i]);
                stmt.setCharacterStream(i+1, reader);
              }
              break;
            default:
              // Every other type, numbers included, is sent as text and converted by the database.
              stmt.setString(i+1,values[i]);
              break;

          }
        }
        stmt.addBatch();
        rowCount++;
        if ( rowCount%batchSize == 0 ) {
          stmt.executeBatch();
        }
      }
      // an empty file never prepares a statement
      if ( stmt != null ) {
        // Sends whatever rows the modulo test above left unexecuted.
        stmt.executeBatch();
      }
      br.close();
      return 0;
    } catch ( Exception e ) {
      Logger.log(0,"Error(OML078): Error loading " + tableName + " with file " + fileName + " - " + e);
      return -1;
    } finally {
      // The statement and the file are released on success and on error alike.
      try {
        if ( stmt != null ) stmt.close();
        if ( br != null ) br.close();
      } catch ( Exception e ) {
        throw sneakyThrow(e);
      }
    }
  }

  /**
   * Each pair of characters becomes one byte, high digit first: "4A" gives 4*16+10 = 74. With an
   * odd length the last character is dropped, since the array holds length/2 bytes.
   */
  protected InputStream getStream(String hexToStream) {
    byte[] byteValue = new byte[hexToStream.length()/2];
    for (int j=0; j<hexToStream.length()-1; j=j+2) {
      byteValue[j/2] = (byte) ((hexDigitValue(hexToStream.charAt(j)) << 4)
          + hexDigitValue(hexToStream.charAt(j+1)));
    }
    return new ByteArrayInputStream(byteValue);
  }
  /**
   * Chooses the range by comparison only: anything up to '9' counts as a digit, up to 'F' as an
   * upper-case letter, otherwise lower case; 'c' gives 99-97+10 = 12.
   */
  public static byte hexDigitValue(char c) {
    if (c <= '9') {
      return (byte) (c - '0' & 0xFF);
    } else if (c <= 'F') {
      return (byte) (c - 'A' + 10 & 0xFF);
    } else {
      return (byte) (c - 'a' + 10 & 0xFF);
    }
  }
  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
