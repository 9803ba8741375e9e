/*
 * Generates dialect-specific SQL text for extracting table data over JDBC, choosing variants by
 * substrings of the driver class name in the inherited properties map and, for the extraction
 * timestamp only, by the constructor's driver token. appendColumns builds the select list and FROM
 * clause by mapping each column's type name through columnExpression, which hands date-time types
 * to toTimestamp and timestampFormat. The is* checks classify a column's type and throw
 * TaskException when the type name is null. Format specs are parsed into tokens that
 * formatDatePart turns into SQL fragments and getColumnExpression joins with ||. Every schema,
 * table and column name in generated SQL passes through formatIdentifier.
 */
package pelteno;

import java.util.List;
import java.util.regex.Pattern;

/**
 * SQL dialect for Oracle-style JDBC sources, with variations for SQL Server, Redshift and Teradata drivers.
 */
public class SqlDialect extends DbExtractor {
	/**
	 * Read only by currentTimestampExpr; every other dialect choice goes by the driver class name
	 * instead.
	 */
	String driverToken;
	/**
	 * A letter followed by letters, digits or underscores, so ORDER_1 matches while 1ST or MY COL
	 * do not and get double-quoted instead.
	 */
	static String identifierPattern = "[A-Za-z][A-Za-z_0-9]*";

	public SqlDialect(String driverToken) {
		this.driverToken = driverToken;
	}

	@Override
	public String getDriverClassName() {
		// The driver class name under key drv; the substring checks below call contains and
		// startsWith on it, so it must be present.
		return (String)properties.get("drv");
	}

	@Override
	public String getUrl() {
		return (String)properties.get("url");
	}

	/** Append columns and table name to extraction statement. */
	@Override
	protected void appendColumns(StringBuffer buffer, TableInfo table) {
		// Each column is prefixed with a comma, so the output is only valid SQL when appended
		// after a select item the caller has already written.
		for (ColumnInfo column: table.columns) {
			buffer.append(",\n");
			// A suppressed column still yields a blank literal so later column positions in the
			// result set stay aligned.
			if (column.suppressed == 1)
				buffer.append("\t' '");
			else
				buffer.append("\t").append(columnExpression(column));
		}
		// The extraction time is added as one extra trailing column, after all table columns.
		if (Logger.hasSourceDate(table))
			buffer.append("," + currentTimestampExpr());
		buffer.append("\nFROM ");
		if (table.schema != null)
			buffer.append(formatIdentifier(table.schema)).append(".");
		buffer.append(formatIdentifier(table.table));
	}

	@Override
	protected String[] getMetadataNames(TableInfo table) {
		String[] names = new String[3];
		// Redshift folds names to lower case for metadata lookup, other drivers to upper case;
		// schema and table must both be non-null to be folded.
		if (getDriverClassName().contains("redshift")) {
			names[0] = table.catalog;
			names[1] = table.schema.toLowerCase();
			names[2] = table.table.toLowerCase();
		} else {
			names[0] = table.catalog;
			names[1] = table.schema.toUpperCase();
			names[2] = table.table.toUpperCase();
		}
		return names;
	}

	protected String toTimestamp(String expr) {
		// Teradata drivers keep a native TIMESTAMP(6) value, while the others render text at
		// millisecond precision.
		if (getDriverClassName().contains("tera")) {
			return "CAST(" + formatIdentifier(expr) + " AS TIMESTAMP(6))";
		} else {
			return "TO_CHAR(" + formatIdentifier(expr) + "," + timestampFormat() + ")";
		}
	}

	protected String timestampFormat() {
		// Redshift spells milliseconds MS, the other drivers FF3; both forms give three fractional
		// digits.
		if (getDriverClassName().contains("redshift")) {
			return "'YYYY-MM-DD HH24:MI:SS.MS'";
		} else {
			return "'YYYY-MM-DD HH24:MI:SS.FF3'";
		}
	}

	protected String columnExpression(ColumnInfo column) {
		String type = column.typeName.toUpperCase();
		String expr = null;
		// Numeric types are selected as they are; the checks are on the upper-cased name, so
		// lower-case names from metadata still match.
		if (type.equals("BIGINT") || type.equals("BYTEINT") || type.equals("BIT") || type.equals("DECIMAL")
			|| type.startsWith("FLOAT") || type.startsWith("INT") || type.equals("INTEGER") || type.equals("MONEY")
			|| type.equals("NUMBER") || type.equals("NUMERIC") || type.equals("REAL") || type.equals("SMALLINT")
			|| type.equals("SMALLMONEY") || type.equals("TINYINT")) {
			expr = formatIdentifier(column.name);
		} else if (type.equals("DATE")) {
			expr = "TO_CHAR(" + formatIdentifier(column.name) + ",'YYYY-MM-DD HH24:MI:SS')";
		} else if (type.equals("DATETIME") || type.equals("DATETIME2") || type.equals("SMALLDATETIME")
			|| type.equals("TIME") || type.equals("TIMESTAMP") || type.startsWith("TIMESTAMP(")
			|| type.startsWith("TIMESTAMP ")) {
			expr = toTimestamp(column.name);
		} else if (type.equals("CLOB")) {
			expr = "' '";
		} else if (type.equals("BLOB") || type.equals("LONG") || type.equals("LONG RAW")
			|| type.equals("BINARY_FLOAT") || type.equals("BINARY_DOUBLE")) {
			expr = "' '";
		} else if (type.equals("RAW")) {
			// Binary RAW values are sent as upper-case hex text.
			expr = "UPPER(RAWTOHEX(" + formatIdentifier(column.name) + "))";
		} else if (type.equals("CHAR") || type.equals("CHARACTER") || type.equals("NCHAR")
			|| type.equals("VARCHAR") || type.equals("NVARCHAR") || type.equals("VARCHAR2")
				|| type.equals("NVARCHAR2")) {
			expr = formatIdentifier(column.name);
		} else {
			// Unrecognised types are not rejected; they are logged and selected unchanged like
			// strings.
			Logger.log(0, "Warning: Unknown type " + type);
			expr = formatIdentifier(column.name);
		}
		return expr;
	}

	protected String currentTimestampExpr() {
		// Only driver tokens starting with "rds.hana" get a formatted SYSTIMESTAMP with
		// milliseconds. All other tokens get CURRENT_TIMESTAMP.
		if (driverToken.startsWith("rds.hana")) {
			return "TO_CHAR(SYSTIMESTAMP, 'YYYY-MM-DD HH24:MI:SS.FF3')";
		} else {
			return "CURRENT_TIMESTAMP";
		}
	}

	/** Look up column type information and classify it as numeric or not. */
	@Override
	public boolean isNumeric(TableInfo table, String column) {
		ColumnInfo cinfo = table.getColumn(column);
		String type = cinfo.typeName;
		if (type == null)
			throw new TaskException(ErrorCode.NO_COLUMN_TYPE, "Type for column " + cinfo.name + " is null");
		type = type.toUpperCase();
		if (type.startsWith("INT")) return true;
		if (type.equals("BIT")) return true;
		if (type.equals("SMALLINT")) return true;
		if (type.equals("TINYINT")) return true;
		if (type.equals("BIGINT")) return true;
		if (type.equals("DECIMAL")) return true;
		if (type.startsWith("FLOAT")) return true;
		if (type.equals("MONEY")) return true;
		if (type.equals("NUMBER")) return true;
		if (type.equals("NUMERIC")) return true;
		if (type.equals("REAL")) return true;
		if (type.equals("SMALLMONEY")) return true;

		return false;
	}

	@Override
	protected boolean isBinary(TableInfo table, String column) {
		ColumnInfo cinfo = table.getColumn(column);
		String type = cinfo.typeName;
		if (type == null)
			throw new TaskException(ErrorCode.NO_COLUMN_TYPE, "Type for column " + cinfo.name + " is null");

		// Only RAW counts as binary, matching the RAWTOHEX handling in getRawColumnExpression.
		if (type.toUpperCase().equals("RAW"))
			return true;
		return false;
	}

	@Override
	public boolean isTimestamp(TableInfo table, String column) {
		ColumnInfo cinfo = table.getColumn(column);
		String type = cinfo.typeName;
		if (type == null)
			throw new TaskException(ErrorCode.NO_COLUMN_TYPE, "Type for column " + cinfo.name + " is null");
		type = type.toUpperCase();

		// DATETIME2, SMALLDATETIME and TIMESTAMP(n) are not matched here, since these are exact
		// comparisons.
		if (type.equals("DATE")) return true;
		if (type.equals("DATETIME")) return true;
		if (type.equals("TIMESTAMP")) return true;

		return false;
	}

	/** Return the substring function name ("SUBSTRING" for SQL Server and Redshift drivers, "SUBSTR" otherwise). */
	@Override
	protected String getSubstringFunction() {
		String driver = getDriverClassName();
		// Used by the s conversion in formatDatePart to truncate string segments.
		if (driver.startsWith("com.microsoft") || driver.contains("redshift"))
			return "SUBSTRING";
		else
			return "SUBSTR";
	}

	@Override
	protected String getRawColumnExpression(TableInfo table, String expr) {
		ColumnInfo cinfo = table.getColumn(expr);
		String type = cinfo.typeName;
		if (type == null) {
			throw new TaskException(ErrorCode.NO_COLUMN_TYPE, "Type for column " + cinfo.name + " is null");
		} else if (type.toUpperCase().equals("RAW")) {
			return "RAWTOHEX(" + expr + ")";
		} else {
			return expr;
		}
	}

	/** Build a concatenated SQL expression from the segments of a format spec. */
	@Override
	protected String getColumnExpression(TableInfo table, String colspec) {
		FormatParser parser = new FormatParser(colspec);
		StringBuilder concat = new StringBuilder();
		List<FormatToken> segments = parser.getSegments();
		// Segments are joined with ||, so a spec with a literal dash between two columns gives
		// A||'-'||B.
		for (FormatToken token: segments) {
			// Get expression for each portion of format spec
			String srcName = token.getIndex() == -1 ? "" : table.columns.get(token.getColumnPosition()).name;
			// A literal token (index -1) gets an empty source name, since formatDatePart ignores
			// it for literals.
			String segment = formatDatePart(token, srcName);
			if (concat.length() > 0)
				concat.append("||");
			concat.append(segment);
		}
		return concat.toString();
	}

	/** Convert each conversion type to appropriate SQL string */
	@Override
	public String formatDatePart(FormatToken token, String colName) {
		if (token.getIndex() == -1) // literal string
			return "'" + token.getText() + "'";

		// Width is element 0 and scale element 1; -1 in either means that part was not requested.
		int[] sizespec = token.getSizeSpec();
		int width = sizespec[0];
		int scale = sizespec[1];
		switch (token.getConversion()) {
		case 'y':
			return "TO_CHAR(" + colName + ",'YYYY')";
		case 'M':
			return "TO_CHAR(" + colName + ",'MM')";
		case 'd':
			return "TO_CHAR(" + colName + ",'DD')";
		case 'H':
			return "TO_CHAR(" + colName + ",'HH24')";
		case 's':
			// String conversion leaves the switch and falls to the truncation code after it.
			break;
		case 'i':
			String padded = "";
			try {
				if (width == -1 && scale == -1) {
					// no formatting requested
					return colName;
				}
				String scaled;
				if (scale != -1) {
					// Drops the lowest scale digits: with scale 2, 12345 becomes TRUNC(123.45)*100
					// = 12300.
					scaled = "TRUNC(" + colName + "/POWER(10," + scale + "))*POWER(10," + scale + ")";
				} else {
					scaled = colName;
				}
				if (width == -1) {
					// only scaling requested
					return scaled;
				} else {
					// The mask holds width zeros, so width 5 turns 12300 into 12300 and 42 into
					// 00042; LTRIM strips the sign space TO_CHAR puts in front.
					padded = "LTRIM(TO_CHAR(" + scaled + ",'";
					for (int i = 0; i < width; i++)
						padded += "0";
					padded += "'))";
					return padded;
				}
			} catch (NumberFormatException e) {
				break;
			}
		case 'q':   // first month of the quarter: 01, 04, 07, 10
			// Month 05 gives TRUNC((5-1)/3) = 1, then 1*3+1 = 4, formatted as 04; the Q, r and R
			// variants change only the divisor and offset, such as month 08 under R giving
			// TRUNC(7/6)*6+6 = 12.
			return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/3)*3 + 1,'09'))";
		case 'Q':   // last month of the quarter: 03, 06, 09, 12
			return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/3)*3 + 3,'09'))";
		case 'r':   // first month of the half-year: 01, 07
			return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/6)*6 + 1,'09'))";
		case 'R':   // last month of the half-year: 06, 12
			return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/6)*6 + 6,'09'))";
		default:
			return "'?'"; // Unknown format specifier
		}
		// String segment, optionally truncated to the requested width
		if (width != -1) {
			// Takes characters 1 through width, upper-cased, so width 3 on abcd yields ABC.
			return "UPPER(" + getSubstringFunction() + "(" + colName + ",1," + width + "))";
		} else {
			return "UPPER(" + colName + ")";
		}
	}

	/** Build the select expression for a column, substituting defaults for nulls. */
	public String selectExpression(ColumnInfo cinfo) {
		String type = cinfo.typeName.toUpperCase();

		if (type.equals("NUMBER") || type.equals("BYTEINT") || type.equals("SMALLINT") || type.startsWith("INT")
				|| type.equals("BIGINT") || type.equals("DECIMAL") || type.equals("NUMERIC")
				|| type.startsWith("FLOAT") || type.equals("REAL") || type.equals("DOUBLE PRECISION")) {
			// Integer columns of scale 0 turn null into 0.
			if (cinfo.colScale == 0)
				return "nvl(" + cinfo.name + ",0)";
			// Unknown scale: whole numbers within 13 digits are cast to BIGINT text, others use
			// six-decimal scientific notation; a null fails the mod test and ends as '0'.
			if (cinfo.colScale == -1)
				return "case when mod(" + cinfo.name + ",1) = 0 and " + cinfo.name + " BETWEEN -9999999999999 AND 9999999999999 " +
						   "then trim(CAST(" + cinfo.name + " AS BIGINT)||'') " +
						   "else nvl(ltrim(to_char(" + cinfo.name + ",'0.000000EEEE')),'0') end";

			// Pad zero for decimal numbers
			StringBuffer sb = new StringBuffer();
			// Precision minus scale minus one nines, then 0., then scale zeros: precision 7 and
			// scale 2 give mask 99990.00, so 0.5 prints as 0.50.
			for (int i=0; i < cinfo.precision-cinfo.colScale-1; i++)
				sb.append("9");
			sb.append("0.");
			for (int i=0; i < cinfo.colScale; i++)
				sb.append("0");
			return "nvl(ltrim(to_char(" + cinfo.name + ",'" + sb + "')),'0')";
		}

		if (type.equals("FLOAT"))
				return "nvl(to_char("+cinfo.name+"),'0')";

		if (type.equals("DATE")) {
			// A null date becomes 1970-01-01, and a fixed .000000 fraction is appended so dates
			// have six fractional digits.
			return "TO_CHAR(" + "nvl(" + cinfo.name + ",to_date('1970-01-01','yyyy-MM-dd')),"
					+ "'YYYY-MM-DD HH24:MI:SS')||'.000000'";
		}

		// Timestamps share the epoch default but use the driver's millisecond format from
		// timestampFormat.
		if (type.startsWith("TIMESTAMP"))
			return "TO_CHAR(" + "nvl(" + cinfo.name + ",to_date('1970-01-01','yyyy-MM-dd')),"
				+ timestampFormat() + ")";

		// LONG and LONG RAW are replaced by a blank literal.
		if (type.startsWith("LONG"))
			return "' '";

		// Any other type is treated as text, with null turned into a single space.
		return "nvl(" + cinfo.name + ",' ')";
	}

	/** Get current timestamp expression. */
	public String getCurrentTimestamp() {
		return "CURRENT_TIMESTAMP";
	}

	/** Query returning the database's current timestamp. */
	public String getTimestampQuery() {
		// DUAL is required by Oracle-style syntax for a FROM-less select.
		return "SELECT CURRENT_TIMESTAMP FROM DUAL";
	}
	
	/** Get string concatenation operator. */
	public String getConcatOperator() {
		return "||";
	}

	/** Quote names that are not plain identifiers. */
	@Override
	public String formatIdentifier(String name) {	
			// Plain identifiers go to the inherited quoteIdentifier; anything else is decoded and
			// wrapped in double quotes.
			if (Pattern.matches(identifierPattern, name)) {
				return quoteIdentifier(name);
			} else {
				return "\"" + StringUtil.decode(name) + "\"";
			}
	}
}
