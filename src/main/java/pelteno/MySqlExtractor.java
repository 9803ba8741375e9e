/*
 * Builds MariaDB connection URLs and the SQL text used to read table rows. appendColumns turns
 * each column into a select item that comes back as text, and buildSampleSql wraps those items
 * into a sample query with a row limit. getColumnExpression parses an extraction pattern into
 * tokens and joins one expression per token, built by formatDatePart, with "||". The type checks
 * and null-safe expressions map a column's type name to a flag or an expression, and they throw a
 * TaskException when the type name is null.
 */
package pelteno;

import java.util.List;
import java.util.regex.Pattern;

public class MySqlExtractor extends DbExtractor {
  static String identifierPattern = "[A-Za-z_][A-Za-z_0-9]*";

  @Override
  public String getDriverClassName() {
    return "org.mariadb.jdbc.Driver";
  }

  @Override
  public String getUrl() {
    // Host, port, db and options all come from properties; an empty or missing port, db or options
    // entry is left out of the URL.
    String port = (String)properties.get("port");
    String db = (String)properties.get("db");
    String options = (String)properties.get("options");
    return "jdbc:mariadb://"+
           properties.get("host")+
           (port==null  || port.length()==0  ? "" : ":"+port)+
           (db==null || db.length()==0 ? "" : "/"+db)+
           "?useUnicode=true&characterEncoding=UTF-8"+
           (options==null || options.length()==0 ? "" : "&"+options);
  }

  @Override
  protected void appendColumns(StringBuffer sb, TableInfo table) {
    // Every column starts with ",\n", so the caller must already have written the first select
    // item.
    for(ColumnInfo column: table.columns) {
      sb.append(",\n");
      // Type names are matched exactly after upper-casing, so a name with extra words, such as
      // "INT UNSIGNED", falls through to the plain backquoted column.
      String type = column.typeName.toUpperCase();
      sb.append('\t');
      // Masked columns (suppressed 1) are replaced by a blank placeholder and are not read.
      if(column.suppressed==1)
        sb.append("' '");
      else {
        if(type.equals("BIGINT") ||
           type.equals("DECIMAL") ||
           type.equals("DOUBLE") ||
           type.equals("FLOAT") ||
           type.equals("INT") ||
           type.equals("INTEGER") ||
           type.equals("MEDIUMINT") ||
           type.equals("NUMERIC") ||
           type.equals("REAL") ||
           type.equals("SMALLINT") ||
           type.equals("TINYINT") ||
           type.equals("YEAR")) {
          sb.append("CAST(`");
          sb.append(column.name);
          sb.append("` AS CHAR)");
        }
        else if(type.equals("BIT")) {
          sb.append("CAST(`"+column.name+"` AS UNSIGNED)");
        }
        else if(type.equals("TIME")) {
          // TIME values get a fixed date in front so they read like timestamps: 13:05:09 becomes
          // '1900-01-01 13:05:09.000000'.
          sb.append("CONCAT('1900-01-01 ',DATE_FORMAT(`"+column.name+"`, '%T.%f'))");
        }
        else if(type.equals("DATE") ||
                type.equals("DATETIME") ||
                type.equals("TIMESTAMP")) {
          sb.append("DATE_FORMAT(`"+column.name+"`, '%Y-%m-%d %T.%f')");
        }
        else if(type.equals("BINARY") ||
                type.equals("VARBINARY") ||
                type.equals("BLOB") ||
                type.equals("LONGBLOB") ||
                type.equals("MEDIUMBLOB") ||
                type.equals("TINYBLOB")) {
          sb.append("' '");
        }
        else if(type.equals("ENUM")) {
          // Adding 0 to an ENUM column yields its numeric index instead of its label.
          sb.append("`"+column.name);
          sb.append("`+0");
        }
        else {
          sb.append("`"+column.name+"`");
        }
      }
    }
    // When the table carries a source date, the current server time is added as one more trailing
    // column.
    if(Logger.hasSourceDate(table))
      sb.append(",NOW()");
    sb.append("\nFROM ");
    if(table.schema!=null) {
      sb.append(formatIdentifier(table.schema));
      sb.append(".");
    }
    sb.append(formatIdentifier(table.table));
  }

  @Override
  public boolean isNumeric(TableInfo table, String columnId) {
    ColumnInfo column = table.getColumn(columnId);
    String type = column.typeName;
    if(type == null)
      throw new TaskException(ErrorCode.NO_COLUMN_TYPE, "Type for column "+column.name+" is null");
    // The type name is compared as given, without upper-casing, unlike isTimestamp and
    // getRawColumnExpression.
    if(type.equals("INT") ||
       type.equals("BIT") ||
       type.equals("INT") ||
       type.equals("SMALLINT") ||
       type.equals("TINYINT") ||
       type.equals("BIGINT") ||
       type.equals("DECIMAL") ||
       type.equals("FLOAT") ||
       type.equals("MONEY") ||
       type.equals("NUMBER") ||
       type.equals("NUMERIC") ||
       type.equals("REAL") ||
       type.equals("SMALLMONEY"))
      return true;
    return false;
  }

  @Override
  protected String[] getMetadataNames(TableInfo table) {
    return new String[]{table.schema, null, table.table};
  }

  @Override
  protected boolean isBinary(TableInfo table, String columnId) {
    ColumnInfo column = table.getColumn(columnId);
    String type = column.typeName;
    if(type == null)
      throw new TaskException(ErrorCode.NO_COLUMN_TYPE, "Type for column "+column.name+" is null");
    if(type.equals("RAW"))
      return true;
    return false;
  }

  @Override
  public boolean isTimestamp(TableInfo table, String columnId) {
    ColumnInfo column = table.getColumn(columnId);
    String type = column.typeName;
    if(type == null)
      throw new TaskException(ErrorCode.NO_COLUMN_TYPE, "Type for column "+column.name+" is null");
    type = type.toUpperCase();
    // DATE and DATETIME must match exactly, while any type name starting with TIMESTAMP counts.
    if(type.equals("DATE") ||
       type.equals("DATETIME") ||
       type.startsWith("TIMESTAMP"))
      return true;
    return false;
  }

  @Override
  protected String getSubstringFunction() {
    return "SUBSTR";
  }

  @Override
  protected String getRawColumnExpression(TableInfo table, String columnId) {
    ColumnInfo column = table.getColumn(columnId);
    String type = column.typeName;
    if(type == null)
      throw new TaskException(ErrorCode.NO_COLUMN_TYPE, "Type for column "+column.name+" is null");
    type = type.toUpperCase();
    if(type.equals("RAW"))
      return "RAWTOHEX("+columnId+")";
    return columnId;
  }

  @Override
  protected String toDateExpression(String expr) {
    return "DATE_FORMAT("+padDateLiteral(expr)+",'%Y-%m-%d')";
  }

  @Override
  protected String toCharExpression(String expr) {
    return "DATE_FORMAT("+padDateLiteral(expr)+",'%Y-%m-%d')";
  }

  @Override
  protected String getColumnExpression(TableInfo table, String extractionPattern) {
    FormatParser parser = new FormatParser(extractionPattern);
    StringBuilder sb = new StringBuilder();
    // Segments are joined with "||", so a pattern with a literal and two column tokens gives three
    // expressions joined by two "||" operators.
    for(FormatToken token : (List<FormatToken>)parser.getSegments()) {
      // Literal tokens have index -1. Column tokens take the column at getColumnPosition() in
      // the table's column list.
      String qualifiedColumnName = token.getIndex() == -1 ? "" : table.columns.get(token.getColumnPosition()).name;
      String segment = formatDatePart(token, qualifiedColumnName);
      if(sb.length() > 0)
        sb.append("||");
      sb.append(segment);
    }
    return sb.toString();
  }

  @Override
  public String formatDatePart(FormatToken token, String qualifiedColumnName)  {
    // Literal text is quoted exactly as given.
    if(token.getIndex() == -1) {
      return "'"+token.getText()+"'";
    }
    int[] sizeSpec = token.getSizeSpec();
    int width = sizeSpec[0];
    int decimals = sizeSpec[1];
    switch(token.getConversion()) {
      case 's':
        // Text is upper-cased and cut to width characters when a width is set.
        return width != -1 ? "UPPER(SUBSTR("+qualifiedColumnName+",1,"+width+"))" : "UPPER("+qualifiedColumnName+")";
      case 'y':
        return "TO_CHAR("+qualifiedColumnName+",'YYYY')";
      case 'R':
        // Months are grouped into half-years, and the last month of the half is returned: for
        // month 5, (5-1)/6 truncates to 0, and 0*6+6 gives "06".
        return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR("+qualifiedColumnName+",'MM')-1)/6)*6 + 6,'09'))";
      case 'Q':
        // Months are grouped into quarters, and the last month of the quarter is returned: for
        // month 5, (5-1)/3 truncates to 1, and 1*3+3 gives "06".
        return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR("+qualifiedColumnName+",'MM')-1)/3)*3 + 3,'09'))";
      case 'r':
        // This gives the first month of the half-year: month 5 gives 0*6+1, or "01".
        return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR("+qualifiedColumnName+",'MM')-1)/6)*6 + 1,'09'))";
      case 'q':
        // This gives the first month of the quarter: month 5 gives 1*3+1, or "04".
        return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR("+qualifiedColumnName+",'MM')-1)/3)*3 + 1,'09'))";
      case 'M':
        return "TO_CHAR("+qualifiedColumnName+",'MM')";
      case 'd':
        return "TO_CHAR("+qualifiedColumnName+",'DD')";
      case 'H':
        return "TO_CHAR("+qualifiedColumnName+",'HH24')";
      case 'i':
        // The decimals value drops that many low digits and the width zero-pads the result:
        // decimals 2 and width 6 turn 12345 into 12300 and then "012300".
        if(width != -1 || decimals != -1) {
          try {
            String scaled = qualifiedColumnName;
            if(decimals != -1)
              scaled = "TRUNC("+scaled+"/POWER(10,"+decimals+"))*POWER(10,"+decimals+")";
            if(width == -1)
              return scaled;
            String mask = "";
            for(int i=0;i<width;i++)
              mask += "0";
            return "LTRIM(TO_CHAR("+scaled+",'"+mask+"'))";
          }
          catch(NumberFormatException e) {
            return width != -1 ? "UPPER(SUBSTR("+qualifiedColumnName+",1,"+width+"))" : "UPPER("+qualifiedColumnName+")";
          }
        }
        return qualifiedColumnName;
    }
    // Any conversion letter not handled above yields the literal '?'.
    return "'?'";
  }

  public String getNullSafeExpression(ColumnInfo column) {
    String type = column.typeName;
    if(type.equals("NUMBER")) {
      // For NUMBER columns, scale 0 maps null to 0, scale -1 picks a format per value, and any
      // other scale builds a fixed mask.
      if(column.colScale == 0)
        return "nvl("+column.name+",0)";
      else if(column.colScale == -1) {
        // Whole values between -9999999999999 and 9999999999999 are written as plain text; all
        // other values are written in scientific form with six decimals.
        return
          "case when mod("+column.name+",1) = 0 and "+column.name+
          " BETWEEN -9999999999999 AND 9999999999999 "+
          "then trim("+column.name+"||'') "+
          "else nvl(ltrim(to_char("+column.name+",'0.000000EEEE')),'0') end";
      }
      else {
        // Build the to_char format mask from the column precision and scale
        StringBuffer sb = new StringBuffer();
        // With precision 8 and scale 2, this loop writes 8-2-1 = 5 nines, so the mask becomes
        // "999990.00".
        for(int i=0;i<column.precision-column.colScale-1;i++)
          sb.append("9");
        sb.append("0.");
        for(int i=0;i<column.colScale;i++)
          sb.append("0");
        return "nvl(ltrim(to_char("+column.name+",'"+sb+"')),'0')";
      }
    }
    else if(type.equals("FLOAT"))
      return "nvl(to_char("+column.name+"),'0')";
    else if(type.equals("DATE"))
      return "TO_CHAR(nvl("+column.name+",to_date('1970-01-01','yyyy-MM-dd')),"+
                       "'YYYY-MM-DD HH24:MI:SS')||'.000000'";
    else if(type.startsWith("TIMESTAMP"))
      return "TO_CHAR(nvl("+column.name+",to_date('1970-01-01','yyyy-MM-dd')),"+
                       "'YYYY-MM-DD HH24:MI:SS.FF')";
    else if(type.startsWith("LONG"))
      return "' '";
    else
      return "nvl("+column.name+",' ')";
  }

  public String getCurrentTimestampFunction() {
    return "SYSDATE";
  }

  public String getValidationQuery() {
    return "SELECT SYSDATE FROM DUAL";
  }

  public String getConcatOperator() {
    return "||";
  }

  /*
    Build the SQL to extract sample rows
  */
  @Override
  protected String buildSampleSql(TableInfo table, int sampleRows) {
    StringBuffer sb = new StringBuffer();
    sb.append("SELECT \n");
    // The constant 'A' is the first select item, which the comma-prefixed columns from
    // appendColumns follow.
    sb.append("'A'");
    appendColumns(sb, table);
    sb.append("\nLIMIT "+sampleRows);
    return sb.toString();
  }

  @Override
  public String formatIdentifier(String id) {
    // Plain identifiers go through quoteIdentifier. Any other name is decoded with StringUtil and
    // backquoted.
    if(Pattern.matches(identifierPattern, id))
      return quoteIdentifier(id);
    else
      return "`"+StringUtil.decode(id)+"`";
  }
}
