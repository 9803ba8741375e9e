/*
 * Generates Oracle-specific SQL and connection settings for the extractor that this class extends.
 * It builds a thin-driver URL from the connection properties and reads column metadata, through
 * the base lookup or a quoted empty query. It builds SELECT text that turns each column into text
 * and classifies column types. buildSampleSql writes the first select item and then relies on
 * appendColumns, which puts a comma before every column and ends with the FROM clause.
 * formatIdentifier quotes every identifier that these builders emit, and the date-part builders
 * join format tokens with the || operator.
 */
package pelteno;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Iterator;
import java.util.regex.Pattern;

public class OracleDialect extends DbExtractor {
	/**
	 * A letter followed by letters, digits or underscores; formatIdentifier uses this to choose
	 * between quoteIdentifier and decoding then double-quoting.
	 */
	static String identifierPattern = "[A-Za-z][A-Za-z_0-9]*";

	public OracleDialect() {
		super();
	}
	
	@Override
	public String getDriverClassName() {
		return "oracle.jdbc.driver.OracleDriver";
	}
	
	@Override
	public String getUrl() {
		String	url;
		
		// A non-empty "url" property wins outright; otherwise the URL is assembled from uid, pwd,
		// host, port and db.
		url = ( String ) properties.get("url");
		if( url != null && url.length() > 0 )
			return url;
		else {
			String	port = ( String ) properties.get("port");
			if( port == null || port.length() == 0 )
				port = "1521";
			String db = ( String ) properties.get("db");
			if( db == null ) {
				db = "";
			} else if( db.startsWith(":") ) {
				return "jdbc:oracle:thin:"	+
					properties.get("uid")+ "/" +
					properties.get("pwd")+ "@" +
					properties.get("host") + ":" +
					port + db;
			}
			return "jdbc:oracle:thin:"	+
				properties.get("uid")+ "/" +
				properties.get("pwd")+ "@" +
				properties.get("host") + ":" +
				port + "/" + db;
		}
	}
	
	@Override
	protected void appendColumns( StringBuffer buffer, TableInfo table ) {
		// Each column is preceded by ",\n", so the caller must already have written a first select
		// item, as buildSampleSql does with 'A'.
		for( Iterator i = table.columns.iterator(); i.hasNext(); ) {
			buffer.append(",\n");
			ColumnInfo columnInfo = ( ColumnInfo )i.next();
			// Upper-casing makes every type comparison below case-insensitive.
			String typeName = columnInfo.typeName.toUpperCase();
			buffer.append('\t');
			// Masked columns are replaced by a blank literal, so each column still takes one
			// position.
			if( columnInfo.suppressed == 1 ) {
				// Suppressed columns are checked first, so masking overrides whatever the column
				// type would produce.
				buffer.append("' '");
			} else if( typeName.equals("BIGINT")		||
					typeName.equals("BIT")			||
					typeName.equals("DECIMAL")		||
					typeName.equals("FLOAT")		||
					typeName.equals("INT")			||
					typeName.equals("MONEY")		||
					typeName.equals("NUMBER")		|| 		/* Oracle */
					typeName.equals("NUMERIC")		||
					typeName.equals("REAL")			||
					typeName.equals("SMALLINT")		||
					typeName.equals("SMALLMONEY")	||
					typeName.equals("TINYINT")
					) {
				buffer.append(formatIdentifier(columnInfo.name));
			} else if(typeName.equals("DATE")) {			/* Oracle */
				// DATE is rendered to whole seconds, while the timestamp family below gets six
				// fractional digits.
				buffer.append("TO_CHAR("); 
				buffer.append(formatIdentifier(columnInfo.name));
				buffer.append(",'YYYY-MM-DD HH24:MI:SS')");
			} else if( typeName.equals("DATE") 				||
					typeName.equals("DATETIME")			||
					typeName.equals("DATETIME2") 			||
					typeName.equals("SMALLDATETIME") 		||
					typeName.equals("TIME")				||
					typeName.equals("TIMESTAMP")			||
					typeName.startsWith("TIMESTAMP(")	||
					typeName.startsWith("TIMESTAMP ") ) {
				// The startsWith tests catch sized and qualified forms such as TIMESTAMP(6) or
				// TIMESTAMP WITH TIME ZONE.
				buffer.append("TO_CHAR("); 
				buffer.append(formatIdentifier(columnInfo.name));
				buffer.append(",'YYYY-MM-DD HH24:MI:SS.FF6')");
			} else if( typeName.equals("CLOB") ) {	/* Oracle */
				buffer.append(formatIdentifier(columnInfo.name));
			} else if( typeName.equals("BLOB")			||
					typeName.equals("LONG")			||
					typeName.equals("LONG RAW")		||
					typeName.equals("BINARY_FLOAT")	||	// Oracle type
					typeName.equals("BINARY_DOUBLE")		// Oracle type
				 ) {	
				// These types are replaced by a blank literal, like masked columns, so the column
				// count stays the same.
				buffer.append("' '");
			} else if( typeName.equals("RAW")	) {	/* Oracle */
				// RAW bytes are emitted as upper-case hexadecimal text.
				buffer.append("UPPER(RAWTOHEX("); 
				buffer.append(formatIdentifier(columnInfo.name));
				buffer.append("))");
			} else if(
					typeName.equals("CHAR")		 ||
					typeName.equals("NCHAR")		 ||
					typeName.equals("VARCHAR")	 ||
					typeName.equals("NVARCHAR")	 ||
					typeName.equals("VARCHAR2")	 ||	// Oracle type
					typeName.equals("NVARCHAR2")	// Oracle type
				) {
				buffer.append(formatIdentifier(columnInfo.name));
			} else {
				// Unknown types are logged at level 0 and still selected unchanged, so extraction
				// continues.
				Logger.log(0, "Warning: Unknown type " + typeName );
				buffer.append(formatIdentifier ( columnInfo.name));
			}
		}
		// The extra trailing column carries the database time to milliseconds and always comes
		// after the table columns.
		if (Logger.hasSourceDate(table)) {
			buffer.append(",");
			buffer.append("TO_CHAR(SYSTIMESTAMP, 'YYYY-MM-DD HH24:MI:SS.FF3')");
		}
		buffer.append("\n");
		buffer.append("FROM ");
		// The schema prefix is written only when a schema is set; the table name alone is used
		// otherwise.
		if(table.schema != null) {
			buffer.append(formatIdentifier(table.schema));
			buffer.append(".");
		}
		buffer.append(formatIdentifier(table.table));
	}
	
	@Override
	public boolean isNumeric( TableInfo tableInfo, String columnName ) {
		ColumnInfo columnInfo = tableInfo.getColumn(columnName);
		String typeName = columnInfo.typeName;
		
		// A column with no type is an error here instead of being treated as non-numeric.
		if( typeName == null )
			throw new TaskException( ErrorCode.NO_COLUMN_TYPE, "Type for column " + columnInfo.name + " is null" );
		// Matching is exact and case-sensitive, unlike appendColumns, which upper-cases the type
		// first.
		if(		typeName.equals("INT")			||
				typeName.equals("BIT")			||
				typeName.equals("INT")			||
				typeName.equals("SMALLINT")		||
				typeName.equals("TINYINT")		||
				typeName.equals("BIGINT")		||
				typeName.equals("DECIMAL")		||
				typeName.equals("FLOAT")		||
				typeName.equals("MONEY")		||
				typeName.equals("NUMBER")		||		/* Oracle */
				typeName.equals("NUMERIC")		||
				typeName.equals("REAL")			||
				typeName.equals("SMALLMONEY") ) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected String[] getMetadataNames(TableInfo table) {

		String[] metadataNames = new String[3];
		metadataNames[0] = null;
		metadataNames[1] = table.schema;
		metadataNames[2] = table.table;
		return metadataNames;
	}
	
	@Override
	public TableInfo readTableInfo(Object context,	String		tableSpec) {
		try {
			Connection		connection = (	Connection ) context;
			/*	
				Names containing special characters are read through a quoted
				"SELECT *" query instead of the generic metadata lookup.
			 */
			TableInfo  table	= new	TableInfo(tableSpec);
			boolean			hasSpecialChars	= false;
			// With a null schema, string concatenation contributes the text "null", which contains
			// none of the tested characters.
			StringBuffer	sb	= new	StringBuffer(table.schema + table.table);
			for (int i=0; i< sb.length(); i++) {
				// A backslash, '[', '%' or '/' anywhere in schema or table switches to the quoted
				// SELECT path.
				if (sb.charAt(i) == '\\' || sb.charAt(i) == '[' || sb.charAt(i) == '%' || sb.charAt(i) == '/') {
					hasSpecialChars	= true;
					break;
				}
			}
			if(hasSpecialChars)	{

				// WHERE 1 = 2 returns no rows, but the result set metadata still describes every
				// column.
				sql = "SELECT *"	+	" FROM "	+	(table.schema == null ? "" : "\"" + table.schema + "\".")	+	"\""	+	table.table	+	"\"" +	" WHERE 1 = 2";
				Statement			statement	= connection.createStatement();
				ResultSet		rs	= statement.executeQuery(sql);
				ResultSetMetaData metaData	= rs.getMetaData();
				for	(int i=0; i	< metaData.getColumnCount(); i++) {
					ColumnInfo columnInfo = new	ColumnInfo();
					columnInfo.name =	metaData.getColumnName(i+1);
					columnInfo.typeName	  = metaData.getColumnTypeName(i+1);
					if(columnInfo.typeName.equals("CLOB"))	table.hasClob =	true;
					// RAW columns take the display size as their precision; all other types use
					// the driver's reported precision.
					if(columnInfo.typeName.equals("RAW")) columnInfo.precision	= metaData.getColumnDisplaySize(i+1);
					else	columnInfo.precision =	metaData.getPrecision(i+1);
					columnInfo.colScale	 = metaData.getScale(i+1);
					columnInfo.dataType	= metaData.getColumnType(i+1);
					table.columns.add(columnInfo);
				}
				applyMask(table);
				rs.close();
				statement.close();
			} else {
				table =	super.readTableInfo(connection,	tableSpec);
			}
			
			// Both paths end here, so a table that yields no columns always fails with a
			// TaskException.
			if( table.columns.size() == 0 ) {
				throw new TaskException( ErrorCode.UNKNOWN_ERROR, "No columns found for table "+ tableSpec );
			}
			return table;
		} catch (Throwable thrown) {
			// Any throwable, including SQLException and the TaskException above, leaves unchanged
			// without a checked declaration.
			throw sneakyThrow(thrown);
		}
	}
	
	@Override
	protected boolean isBinary(TableInfo tableInfo, String columnName ) {
		ColumnInfo	columnInfo = tableInfo.getColumn(columnName);
		String typeName = columnInfo.typeName;
		
		if( typeName == null )
			throw new TaskException( ErrorCode.NO_COLUMN_TYPE, "Type for column " + columnInfo.name + " is null" );
		// Only an exact, case-sensitive "RAW" counts as binary.
		if( typeName.equals("RAW") ) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean	isTimestamp( TableInfo table, String columnName ) {
		ColumnInfo columnInfo =	table.getColumn(columnName);
		String typeName	= columnInfo.typeName;
		
		if( typeName ==	null )
			throw new TaskException( ErrorCode.NO_COLUMN_TYPE, "Type for column " + columnInfo.name + " is null" );
		typeName = typeName.toUpperCase();
		// DATE counts as a timestamp alongside every type name beginning with TIMESTAMP.
		if( typeName.equals("DATE")	|| typeName.startsWith("TIMESTAMP"))
			return true;
		return false;
	}

	@Override
	protected String getSubstringFunction() {
		return "SUBSTR";
	}

	@Override
	protected String getRawColumnExpression(TableInfo table, String columnName) {
		ColumnInfo columnInfo =	table.getColumn(columnName);
		String typeName	= columnInfo.typeName;
		
		if( typeName ==	null )
			throw new TaskException( ErrorCode.NO_COLUMN_TYPE, "Type for column " + columnInfo.name + " is null" );
		typeName = typeName.toUpperCase();
		// RAW values are hex-encoded, and the column name is inserted as given, without
		// formatIdentifier.
		if( typeName.equals("RAW") )	return "RAWTOHEX(" +	columnName	+ ")";
		else return columnName;
	}

	@Override
	protected String toDateExpression(String expression) {
		// padDateLiteral prepares the literal, and TO_DATE parses it with a YYYY-MM-DD mask.
		return "TO_DATE(" +	padDateLiteral( expression ) + ",'YYYY-MM-DD')";
	}

	@Override
	protected String toCharExpression(String expression) {
		return "TO_CHAR(" +	padDateLiteral( expression ) + ",'YYYY-MM-DD')";
	}

	@Override
	protected String getColumnExpression(TableInfo table, String format) {
		FormatParser parser = new FormatParser( format );
		StringBuilder sb = new StringBuilder();
		for( Iterator i = parser.getSegments().iterator(); i.hasNext(); ) {
			FormatToken formatToken = ( FormatToken )i.next();
			// Literal tokens need no column. Other tokens take the column at the token's column
			// position.
			String columnName = formatToken.getIndex() == -1 ? "" : table.columns.get( formatToken.getColumnPosition() ).name;
			String segment = formatDatePart(formatToken, columnName );
			// Segments are joined with ||, so a year token, a "-" literal and a month token give
			// TO_CHAR(c,'YYYY')||'-'||TO_CHAR(c,'MM').
			if(sb.length() > 0)
				sb.append("||");
			sb.append(segment);
		}
		return sb.toString();
	}

	@Override
	public String formatDatePart( FormatToken formatToken, String columnName ) {
		if( formatToken.getIndex() == -1 )
			return "'" + formatToken.getText() +"'";
		int[] sizeSpec = formatToken.getSizeSpec();
		int size = sizeSpec[0];
		int scale = sizeSpec[1];
		switch( formatToken.getConversion() ) {
		case 's':
			// The 's' conversion falls through to the final return, which upper-cases the column
			// and cuts it to size characters when a size is set.
			break;
		case 'H':
			return "TO_CHAR(" + columnName + ",'HH24')";
		case 'r':
			// For month 08, (8-1)/6 truncates to 1, and 1*6+1 gives 7; the '09' mask pads this to
			// two digits, and LTRIM strips the sign space, so the half-year start is "07" while
			// 'R' gives "12".
			return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + columnName +",'MM')-1)/6)*6 + 1,'09'))";
		case 'R':
			return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + columnName +",'MM')-1)/6)*6 + 6,'09'))";
		case 'q':
			// For month 08, (8-1)/3 truncates to 2, so 'q' gives "07" and 'Q' gives "09".
			return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + columnName +",'MM')-1)/3)*3 + 1,'09'))";
		case 'Q':
			return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + columnName +",'MM')-1)/3)*3 + 3,'09'))";
		case 'd':
			return "TO_CHAR(" + columnName + ",'DD')";
		case 'M':
			return "TO_CHAR(" + columnName + ",'MM')";
		case 'y':
			return "TO_CHAR(" + columnName + ",'YYYY')";
		case 'i':
			try {
				// With scale 2, the value 1234 becomes TRUNC(12.34)*100 = 1200; with size 5 as
				// well, the '00000' mask gives "01200".
				if( size == -1 && scale == -1 )
					return columnName;
				String operand = columnName;
				if( scale != -1 )
					operand = "TRUNC("+columnName+"/POWER(10,"+scale+"))*POWER(10,"+scale+")";
				if( size == -1 )
					return operand;
				else {
					String formatSpec = "LTRIM(TO_CHAR("+operand+",'";
					for( int i = 0; i < size; i++ )
						formatSpec += "0";
					return formatSpec + "'))";
				}
			} catch (NumberFormatException e) {}
			break;
		default:
			// An unrecognised conversion yields the literal '?' in the expression.
			return "'?'";
		}
		return	size != -1 ? "UPPER(SUBSTR("+ columnName +",1,"+ size +"))" : "UPPER(" + columnName + ")";
	}

	public String getColumnExpression(ColumnInfo columnInfo) {

		String typeName = columnInfo.typeName;
		// Every branch wraps the column in nvl, so nulls become a fixed default and each column
		// yields comparable text.
		if( typeName.equals("NUMBER")		) {
			if( columnInfo.colScale == 0 )
					return "nvl(" +  formatIdentifier(columnInfo.name) + ",0)";
			else if( columnInfo.colScale == -1 )
				return	"case when mod(" + formatIdentifier(columnInfo.name) + ",1) = 0 and " +
				formatIdentifier(columnInfo.name) + " BETWEEN -9999999999999 AND 9999999999999 " +
				"then trim(" + formatIdentifier(columnInfo.name)+"||'') "+
				"else nvl(ltrim(to_char(" + formatIdentifier(columnInfo.name) + ",'0.000000EEEE')),'0') end";
		
			else {
				StringBuffer buffer = new StringBuffer();
				// Precision 10 and scale 2 produce the mask '99999990.00', which has 8 integer
				// digits and 2 fixed decimals.
				for (int i=0; i< columnInfo.precision - columnInfo.colScale - 1; i++)
					buffer.append("9");						// Int part
				buffer.append("0.");						// Fixed Dec point
				for( int i = 0; i < columnInfo.colScale; i++)
					buffer.append("0");
				return "nvl(ltrim(to_char(" + formatIdentifier(columnInfo.name) + ",'"+buffer+"')),'0')";
			}
		}
		else if( typeName.equals("FLOAT") )	return "nvl(to_char(" +	formatIdentifier(columnInfo.name) + "),'0')";
		else if( typeName.equals("DATE")	) 
			return "TO_CHAR(nvl(" + formatIdentifier(columnInfo.name) + ",to_date('1970-01-01','yyyy-MM-dd')),"+
					"'YYYY-MM-DD HH24:MI:SS')||'.000000'";
		else if( typeName.startsWith("TIMESTAMP")	)
			return "TO_CHAR(nvl(" + formatIdentifier(columnInfo.name) + ",to_date('1970-01-01','yyyy-MM-dd')),"+
					"'YYYY-MM-DD HH24:MI:SS.FF')";
		else if( typeName.startsWith("LONG")		)	return "\' \'";
		else if( typeName.startsWith("RAW")		)	return "NVL(UPPER(RAWTOHEX(" + formatIdentifier(columnInfo.name) + ")), ' ')";
		else return	"nvl(" + formatIdentifier(columnInfo.name) + ",' ')";
	}

	@Override
	protected String buildSampleSql	( TableInfo table,	int	sampleSize ) {
		StringBuffer buffer	= new StringBuffer();
		buffer.append("SELECT\n");
		// The 'A' constant is the first select item, so the comma that appendColumns puts before
		// each column is always valid.
		buffer.append("'A'");	// select * replacement
		appendColumns( buffer, table );
		// ROWNUM caps the sample and is appended after the FROM clause that appendColumns wrote.
		buffer.append("\nWHERE ROWNUM <= " + sampleSize );
		return buffer.toString();
	}

	public String getCurrentDateFunction() {
		return "SYSDATE";
	}

	public String getCurrentDateQuery() {
		// DUAL supplies the single row needed to read SYSDATE.
		return "SELECT SYSDATE FROM DUAL";
	}

	public String getConcatOperator() {
		return "||";
	}

	@Override
	public String	formatIdentifier( String	name ) {
		// Names matching the simple pattern go to quoteIdentifier. Any other name is decoded with
		// StringUtil and double-quoted.
		if( Pattern.matches( identifierPattern, name ) )
			return	quoteIdentifier(name);
		else
			return "\"" + StringUtil.decode(name) + "\"";
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T is not verified at run time, so the original throwable
		// propagates; the RuntimeException return type lets callers write "throw
		// sneakyThrow(...)".
		throw (T) thrown;
	}
}
