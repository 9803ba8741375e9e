package pelteno;

import java.util.List;
import java.util.regex.Pattern;

public class PostgresExtractor extends DbExtractor {

  @Override
  public String getDriverClassName() {
    return "org.postgresql.Driver";
  }

  @Override
  public String getUrl() {
    String port = (String)properties.get("port");
    String db = (String)properties.get("db");
    String options = (String)properties.get("options");
    return "jdbc:postgresql://"+
           properties.get("host")+
           (port==null || port.length()==0 ? "" : ":"+port)+
           "/"+(db==null ? "" : db)+
           (options==null || options.length()==0 ? "" : "?"+options);
  }

  @Override
  protected void appendColumns(StringBuffer sb, TableInfo table) {
    // Every column is preceded by ",\n", so the caller must already have written the first select
    // item.
    for(ColumnInfo column: table.columns) {
      sb.append(",\n\t");
      String type = column.typeName.toUpperCase();
      String id = formatIdentifier(column.name);
      // Masked and binary columns are replaced by a blank placeholder and are not read.
      if(column.suppressed==1 || type.equals("BYTEA"))
        sb.append("' '");
      else if(isTimestamp(table, column.name))
        sb.append("TO_CHAR("+id+", 'YYYY-MM-DD HH24:MI:SS.US')");
      else
        sb.append(id);
    }
    if(Logger.hasSourceDate(table))
      sb.append(",TO_CHAR(NOW(), 'YYYY-MM-DD HH24:MI:SS.MS')");
    sb.append("\nFROM ");
    if(table.schema!=null) {
      sb.append(formatIdentifier(table.schema));
      sb.append(".");
    }
    sb.append(formatIdentifier(table.table));
  }

  /**
   * Every name is double-quoted as the catalog holds it: PostgreSQL folds bare names to lower case
   * and rejects reserved words. Any other than a plain name is decoded with StringUtil first.
   */
  @Override
  public String formatIdentifier(String id) {
    String name = Pattern.matches(IDENTIFIER_PATTERN, id) ? id : StringUtil.decode(id);
    return "\""+name.replace("\"", "\"\"")+"\"";
  }

  @Override
  public boolean isNumeric(TableInfo table, String columnId) {
    ColumnInfo column = table.getColumn(columnId);
    if(column.typeName == null)
      throw new TaskException(ErrorCode.NO_COLUMN_TYPE, "Type for column "+column.name+" is null");
    String type = column.typeName.toUpperCase();
    // The driver reports the internal names: int2, int4, int8, float4, float8, and serial for
    // serial columns.
    return type.startsWith("INT") || type.startsWith("FLOAT") || type.endsWith("SERIAL") ||
           type.equals("NUMERIC");
  }

  /**
   * Names are matched as given: PostgreSQL keeps unquoted names in lower case.
   */
  @Override
  protected String[] getMetadataNames(TableInfo table) {
    return new String[]{table.catalog, table.schema, table.table};
  }

  @Override
  protected boolean isBinary(TableInfo table, String columnId) {
    // The RAW bounds use HEXTORAW, which PostgreSQL lacks, so bytea is never sliced as raw.
    return false;
  }

  @Override
  public boolean isTimestamp(TableInfo table, String columnId) {
    ColumnInfo column = table.getColumn(columnId);
    if(column.typeName == null)
      throw new TaskException(ErrorCode.NO_COLUMN_TYPE, "Type for column "+column.name+" is null");
    String type = column.typeName.toUpperCase();
    return type.equals("DATE") || type.startsWith("TIMESTAMP");
  }

  @Override
  protected String getSubstringFunction() {
    return "SUBSTR";
  }

  @Override
  protected String getRawColumnExpression(TableInfo table, String columnId) {
    return columnId;
  }

  @Override
  protected String getColumnExpression(TableInfo table, String extractionPattern) {
    FormatParser parser = new FormatParser(extractionPattern);
    StringBuilder sb = new StringBuilder();
    for(FormatToken token : (List<FormatToken>)parser.getSegments()) {
      // Literal tokens have index -1. Column tokens take the column at getColumnPosition().
      String columnName = token.getIndex() == -1 ? "" : table.columns.get(token.getColumnPosition()).name;
      if(sb.length() > 0)
        sb.append("||");
      sb.append(formatDatePart(token, columnName));
    }
    return sb.toString();
  }

  @Override
  public String formatDatePart(FormatToken token, String columnName) {
    if(token.getIndex() == -1)
      return "'"+token.getText()+"'";
    int[] sizeSpec = token.getSizeSpec();
    int width = sizeSpec[0];
    int decimals = sizeSpec[1];
    String month = "EXTRACT(MONTH FROM "+columnName+")";
    switch(token.getConversion()) {
      case 's':
        return width != -1 ? "UPPER(SUBSTR("+columnName+",1,"+width+"))" : "UPPER("+columnName+")";
      case 'y':
        return "TO_CHAR("+columnName+",'YYYY')";
      case 'M':
        return "TO_CHAR("+columnName+",'MM')";
      case 'd':
        return "TO_CHAR("+columnName+",'DD')";
      case 'H':
        return "TO_CHAR("+columnName+",'HH24')";
      // First and last month of the quarter or half-year: month 5 gives 04, 06, 01 and 06.
      case 'q':
        return "TO_CHAR(FLOOR(("+month+"-1)/3)*3 + 1,'FM00')";
      case 'Q':
        return "TO_CHAR(FLOOR(("+month+"-1)/3)*3 + 3,'FM00')";
      case 'r':
        return "TO_CHAR(FLOOR(("+month+"-1)/6)*6 + 1,'FM00')";
      case 'R':
        return "TO_CHAR(FLOOR(("+month+"-1)/6)*6 + 6,'FM00')";
      case 'i':
        String scaled = columnName;
        if(decimals != -1)
          scaled = "TRUNC("+scaled+"/POWER(10,"+decimals+"))*POWER(10,"+decimals+")";
        // Width 5 zero-pads to five digits.
        return width == -1 ? scaled : "TO_CHAR("+scaled+",'FM"+"0".repeat(width)+"')";
    }
    return "'?'";
  }

  /*
    Build the SQL to extract sample rows
  */
  @Override
  protected String buildSampleSql(TableInfo table, int sampleRows) {
    StringBuffer sb = new StringBuffer();
    sb.append("SELECT \n");
    // 'A' is the first select item, which appendColumns needs for its leading commas.
    sb.append("'A'");
    appendColumns(sb, table);
    sb.append("\nLIMIT "+sampleRows);
    return sb.toString();
  }
}
