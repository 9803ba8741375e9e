/*
 * Extracts one SQL Server table to a pipe-delimited file. extractData opens a JDBC connection,
 * reads the table metadata and builds a SELECT; appendColumns turns each column into text
 * according to its type. writeRecords then runs the bcp utility through runBcpExport to spool the
 * query result to a temporary file, with "#\0~" ending each field. It reads that file back,
 * rejoins rows that embedded newlines split over several lines, and writes each row behind the
 * table name, skipping a row identical to the one before. The remaining methods tell the shared
 * base class which column types are numeric, binary or date-like, and build SQL Server expressions
 * for date-part formats and date literals.
 */
package pelteno;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

public class SqlServerExtractor extends DbExtractor {



	@Override
	public String getDriverClassName() {
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}


	@Override
	public String getUrl() {
		
		String url = (String)properties.get("url");
		if (url != null && url.length() > 0) return url;
		String port = (String)properties.get("port");
		if (port == null || port.length() == 0)
			port = "1433";
		
		String db = (String)properties.get("db");
		// A missing db and an empty db both leave the DatabaseName part out, so the server's
		// default database is used.
		if (db == null)
			db = "";
		else if (db.length() > 0) {
			db = ";DatabaseName=" + db;
		}
		
		String options = (String)properties.get("options");
		
		return "jdbc:sqlserver://" + properties.get("host") + ":" + port + db + (options == null || options.length() == 0 ? "" : ";" + options);
		
	}
	
	@Override
	protected void appendColumns(StringBuffer sql, TableInfo table) {
		
		// Each column is preceded by a comma, so the buffer must already end with a select item
		// when this is called.
		for (Iterator it = table.columns.iterator(); it.hasNext(); ) {
			
			sql.append(",\n");
			
			ColumnInfo colinfo = (ColumnInfo)it.next();
			String typeName = colinfo.typeName.toUpperCase();
			// A type such as "INT IDENTITY" loses its 9-character suffix and is treated as plain
			// "INT".
			if (typeName.endsWith(" IDENTITY")) {
				typeName = typeName.substring(0, typeName.length() - 9);
			}
			sql.append('\t');
			
			// A suppressed column still takes a slot, as a single-space literal, so field
			// positions in the bcp output stay aligned with table.columns.
			if (colinfo.suppressed == 1) {
				sql.append("' '");
			} else if (typeName.equals("BIGINT")) {
				sql.append("CAST(\"");
				sql.append(colinfo.name);
				sql.append("\" AS VARCHAR(100))");
			} else if (typeName.equals("BIT")) {
				sql.append("CAST(\"");
				sql.append(colinfo.name);
				sql.append("\" AS VARCHAR(100))");
			} else if (typeName.equals("DATE")) {
				sql.append("CAST(\"");
				sql.append(colinfo.name);
				sql.append("\" AS VARCHAR(100))");
			} else if (typeName.equals("DECIMAL")) {
				sql.append("CAST(\"");
				sql.append(colinfo.name);
				sql.append("\" AS VARCHAR(100))");
			} else if (typeName.equals("INT")) {
				sql.append("CAST(\"");
				sql.append(colinfo.name);
				sql.append("\" AS VARCHAR(100))");
			} else if (typeName.equals("NUMERIC")) {
				sql.append("CAST(\"");
				sql.append(colinfo.name);
				sql.append("\" AS VARCHAR(100))");
			} else if (typeName.equals("SMALLINT")) {
				sql.append("CAST(\"");
				sql.append(colinfo.name);
				sql.append("\" AS VARCHAR(100))");
			} else if (typeName.equals("TINYINT")) {
				sql.append("CAST(\"");
				sql.append(colinfo.name);
				sql.append("\" AS VARCHAR(100))");
			} else if (typeName.equals("MONEY")) {
				// MONEY goes through DECIMAL(19,4), so all four stored decimals appear in the
				// text.
				sql.append("CAST(CAST(");
				sql.append(colinfo.name);
				sql.append(" AS DECIMAL(19,4)) AS VARCHAR)");
			} else if (typeName.equals("SMALLMONEY")) {
				sql.append("CAST(CAST(");
				sql.append(colinfo.name);
				sql.append(" AS DECIMAL(10,4)) AS VARCHAR)");
			} else if (typeName.equals("FLOAT") || typeName.equals("REAL")) {
				// STR pads to a width of 42 with 38 decimals and returns all asterisks when the
				// number does not fit. Comparing against 42 asterisks catches that case, and the
				// value is redone at width 310. LTRIM drops the left padding.
				sql.append("CASE WHEN LTRIM(STR(");
				sql.append(colinfo.name);
				sql.append(", 42, 38))='******************************************' THEN LTRIM(STR(");
				sql.append(colinfo.name);
				sql.append(", 310, 38)) ELSE LTRIM(STR(");
				sql.append(colinfo.name);
				sql.append(", 42, 38)) END");
			} else if (typeName.equals("DATETIME") || typeName.equals("DATETIME2") || typeName.equals("SMALLDATETIME")) {
				// Style 21 gives yyyy-mm-dd hh:mi:ss.mmm, and at most 26 characters are kept.
				sql.append("SUBSTRING(CONVERT(VARCHAR, ");
				sql.append(colinfo.name);
				sql.append(", 21),1,26)");
			} else if (typeName.equals("UNIQUEIDENTIFIER")) {
				// CONCAT with an empty string forces the GUID into its character form.
				sql.append("CONCAT('', \"");
				sql.append(colinfo.name);
				sql.append("\")");
			
			} else if (typeName.equals("TIME")) {
				// Style 8 renders the time as hh:mi:ss.
				sql.append(
						"CASE \"" + colinfo.name + "\" WHEN NULL THEN '' " +
						"ELSE CONVERT(VARCHAR, \"" + colinfo.name + "\", 8) END");
			} else if (typeName.equals("CLOB")) {
				sql.append("' '");
				
			} else if (typeName.equals("VARBINARYx")) {
				if (colinfo.precision > 4096 || colinfo.precision == -1) {
					sql.append("cast('' as xml).value('xs:hexBinary(sql:column(\"");
					sql.append(colinfo.name);
					sql.append("\") )','varchar(max)')");
				} else {
					sql.append("cast('' as xml).value('xs:hexBinary(sql:column(\"");
					sql.append(colinfo.name);
					sql.append("\") )','varchar(");
					sql.append(colinfo.precision * 2);
					sql.append(")')");
				}
				
					
			} else if (typeName.equals("IMAGE") || typeName.equals("VARBINARY") || typeName.equals("BINARY")) {
				// Style 1 turns the bytes into hex text that starts with 0x.
				sql.append("CONVERT(VARCHAR(MAX), CONVERT(VARBINARY(MAX), ");
				sql.append(colinfo.name);
				sql.append("), 1)");

			} else if (typeName.equals("TIMESTAMP")) {
				// A rowversion value is 8 bytes, so its hex text fits in 16 characters.
				sql.append("cast('' as xml).value('xs:hexBinary(sql:column(\"");
				sql.append(colinfo.name);
				sql.append("\") )','varchar(16)')");
			
			} else if (typeName.equals("BINARYx")) {
				if (colinfo.precision > 4096) {
					sql.append("CONVERT(CHAR(MAX),\"");
				} else {
					sql.append("CONVERT(CHAR(").append(colinfo.precision * 2).append("),\"");
				}
				sql.append(colinfo.name);
				sql.append("\", 2)");
			} else if (typeName.equals("DATETIMEOFFSET")) {
				// Style 20 gives yyyy-mm-dd hh:mi:ss, and keeping 19 characters drops the
				// fractional seconds and the offset.
				sql.append("SUBSTRING(CONVERT(VARCHAR, \"");
				sql.append(colinfo.name);
				sql.append("\", 20),1,19)");
				
			} else if (typeName.equals("XMLx")) {
				sql.append("SUBSTRING(\"");
				sql.append(colinfo.name);
				sql.append("\", 1, 65535)");
				
			} else {
				sql.append("\"" + colinfo.name + "\"");
			}
			
		}
		
		// Append the extract timestamp column when requested
		if (Logger.hasSourceDate(table)) {
			// The extract time is always the last selected column, after every table column.
			sql.append(",CONVERT(VARCHAR, GETDATE(), 21)");
		}
		
		sql.append("\nFROM ");
		if (table.catalog != null) {
			sql.append("\"" + table.catalog + "\"");
			sql.append(".");
		}
		sql.append("\"" + table.schema + "\"");
		sql.append(".");
		sql.append("\"" + table.table + "\"");
	
	}

	
	@Override
	protected long extractData(String table, String sliceColumn, String startRange, String endRange, String partitionColumn, String partitionValue, String filter, FileRecordWriter writer) {

		// The output must be open before the try, because close() in the finally runs even when
		// the connection fails.
		super.initOutput(writer);
		setConsoleSticky("0");

		// Connect and read the table metadata
		String stage = "1";

		Connection con = null;

		// A "default:" prefix (8 characters) is stripped before the name is looked up.
		if (table.startsWith("default:"))
			table = table.substring(8);
		// stage records how far the work got (1 connect and metadata, 3 building SQL, 4 writing),
		// and the OT191 log line reports it.
		try {
			
			con = (Connection)openConnection();	
			this.tableInfo = readTableInfo(con, table);
			
			Logger.log(4, "Connected EXT (" + con +")");
	
			stage = "3";
			String selectSql = buildSelectSql(tableInfo, sliceColumn, startRange, endRange, partitionColumn, partitionValue, filter);
			stage = "4";
			
			rowsWritten = writeRecords(selectSql, tableInfo);
		
		} catch (TaskException te) {
			// A TaskException passes through unchanged so its error code is kept; any other
			// failure is wrapped as UNKNOWN_ERROR.
			throw te;
		} catch (Exception e) {
			Logger.log(0, "Error(OT191-" + stage + "): Error extracting " + e);
			throw new TaskException(ErrorCode.UNKNOWN_ERROR, "Error extracting data", e);
		} finally {
			// The file and the metadata connection are closed whether the extract succeeded or not
			close();
			if (con != null)
				closeConnection(con);
		}

		// This is the count writeRecords returned, which includes duplicate rows that were not
		// written.
		return rowsWritten;
	}
	
	@SneakyThrows
	public long writeRecords(String selectSql, TableInfo table) {
			
		extractStage = "1";
		
		// Trimming is on only when the setting is Y in any case; the default is Y.
		useTrim = Settings.getConfig().getValue(ConfigGroup.EXTRACT_SECTION,
				ConfigGroup.EXTRACT_ENTRY,
				ConfigGroup.TRIM,
				"Y").toUpperCase().equals("Y");
		
		user = Settings.getConfig().getValue(ConfigGroup.EXTRACT_SECTION,
				ConfigGroup.EXTRACT_ENTRY,
				ConfigGroup.EXTRACT_USER,
				"");
		
		password = Settings.getConfig().getValue(ConfigGroup.EXTRACT_SECTION,
				ConfigGroup.EXTRACT_ENTRY,
				ConfigGroup.EXTRACT_PASSWORD,
				"");
		
		String batchSizeStr = Settings.getConfig().getValue(ConfigGroup.EXTRACT_SECTION,
				ConfigGroup.EXTRACT_ENTRY,
				ConfigGroup.BATCH_SIZE,
				"0");
		// A batch size that does not parse leaves batchSize at its previous value.
		try {
			batchSize = Integer.parseInt(batchSizeStr);
		} catch (Exception e) {
		}

		// One more field is expected per row when a hidden column name is set and this table's
		// source is configured to carry it.
		int hidden = 0;
		if (Logger.getHiddenColumn().length() > 0) {
			if (ConfigReader.hasHiddenColumn(table.sourceId))
				hidden = 1;
		}
			
		// Count the number of terminators we should have
		int colCount = table.columns.size();
			
		Logger.log(2, "Info(ME188): Stage pre-bcp");
		
		// Fetch the data
		String inputName = runBcpExport(taskId, table.catalog, selectSql);
		
		Logger.log(2, "Info(ME190): Stage post-bcp");

		
		// This reads the same setting as getBcpCodePageOptions, so the decoding matches the code
		// page bcp wrote with.
		String encoding = Settings.getConfig().getValue(ConfigGroup.EXTRACT_SECTION, ConfigGroup.EXTRACT_ENTRY, ConfigGroup.ENCODING, "utf-8").toLowerCase();	// utf-8, utf-16, etc

		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inputName), encoding));
		
		String prevResult = null;
		String prevLine, line = null;
		int i;
		long lineNo = 0;
		while ((line = br.readLine()) != null) {
			if (line.length() == 0)
				continue;
			String cols[] = splitRecord(line);
			prevLine = line;

			// If a row breaks across multiple lines, glue the pieces back together.
			// A value with an embedded newline splits a row over several lines. Keep reading lines
			// until enough pieces arrive. At end of file the loop stops and the short row is still
			// written.
			while (cols.length < colCount + 1 + (hidden != 0 ? 1 : 0)) { // +1 is the eos char

				String linePart = br.readLine();
				
				if (linePart == null)
					break;
				cols = appendContinuationLine(cols, linePart, prevLine);
				prevLine = linePart;
			}
			
			// Values are framed by pipes, e.g. fields a and b give "|a|b|" after encoding, and the
			// table name is put in front.
			StringBuffer record = new StringBuffer();
			record.append('|');
			for (i = 0; i < cols.length; i++) {
				
				// A row with an empty first field is logged and counted in badRecords but is still
				// written.
				if (i == 0) {
					if (cols[0].length() == 0) {
						Logger.log(0, "Error: Bad record <" + line + ">");
						badRecords++;
					}
				}

				record.append(encodeValue(cols[i]));
				record.append('|');
			}

			// lineNo counts every assembled row, not physical lines or written rows.
			lineNo++;
			
			// Skip a record identical to the previous one
			if (prevResult == null || !prevResult.equals(record.toString())) {
				write(tableInfo.getName() + record.toString());
				prevResult = record.toString();
			}

			// The output is flushed after every row.
			output.flush();
		}
		br.close();

		// The spool file is removed only after it has been fully read.
		File tmpFile = new File(inputName);
		tmpFile.delete();

		return lineNo;	
	}


	
	@Override
	protected String[] getMetadataNames(TableInfo table) {
		return new String[] {table.catalog, table.schema, table.table};
	}

	/**
	 * Splits on the 3-character terminator and keeps empty fields, e.g. "a#\0~#\0~b" gives a,
	 * empty, b. A trailing terminator adds no empty last element.
	 */
	protected String[] splitRecord(String line) {
		
		ArrayList list = new ArrayList();
		
		int start = 0, end = 0, length = line.length(), terminatorLength = "#\0~".length();
		while (start < length) {
			end = line.indexOf("#\0~", start);
			if (end == -1) {
				list.add(line.substring(start, length));
				start = length;
				break;
			}
			list.add(line.substring(start, end));
			start = end + terminatorLength;
		}

		return (String[])list.toArray(new String[list.size()]);
	}
	

	
	
	/**
	 * A newline inside a value is replaced by one space. When the new piece holds a terminator, or
	 * the previous piece ended with one, the last field and the piece are joined and split again,
	 * e.g. cols [1, ab] with piece "cd#\0~2" give [1, ab cd, 2]. If the previous piece ended with
	 * a terminator, an empty placeholder is added first so the piece starts a new field. Otherwise
	 * the last field is extended in place, which changes the caller's array.
	 */
	protected String[] appendContinuationLine(String[] cols, String linePart, String prevLine) {

		String[] result;
		
		if (linePart.indexOf("#\0~") != -1 || prevLine.endsWith("#\0~") == true) {
			ArrayList colList = new ArrayList(Arrays.asList(cols));
			
			if (prevLine.endsWith("#\0~") == true) {
				colList.add("");
			}
			
			String lastCol = (String)colList.remove(colList.size() - 1);
			String combined = lastCol + " " + linePart;


			int start = 0, end = 0, length = combined.length(), terminatorLength = "#\0~".length();
			while (start < length) {
				end = combined.indexOf("#\0~", start);
				if (end == -1) {
					colList.add(combined.substring(start, length));
					start = length;
					break;
				}
				colList.add(combined.substring(start, end));
				start = end + terminatorLength;
			}
			
			result = (String[])colList.toArray(new String[colList.size()]);
		} else {
			int index = cols.length - 1;
			cols[index] = cols[index] + ' ' + linePart;
			result = cols;
		}
		
		return result;
	}

	/**
	 * Fills the first two "?" placeholders in order with quoted 0x literals, e.g. "BETWEEN ? AND
	 * ?" with 0A and FF gives "BETWEEN '0x0A' AND '0xFF'". A placeholder that is missing is simply
	 * left out.
	 */
	protected String bindHexParams(String op, String firstHex, String secondHex) {
		int p = op.indexOf("?");
		if (p != -1)
			op = op.substring(0, p) + "'0x" + firstHex + "'" + op.substring(p + 1);
		
		p = op.indexOf("?");
		if (p != -1)
			op = op.substring(0, p) + "'0x" + secondHex + "'" + op.substring(p + 1);
		
		return op;
	}
	

	@SneakyThrows
	protected String runBcpExport(String outputName, String dbName, String sqlSelectText) {
		String outputFile = "./spool/" + outputName + ".din";
		
		sqlSelectText = sqlSelectText.replaceAll("\"", "\"\"");
		
		String port = (String)properties.get("port");
		List<String> cmdLine = new ArrayList<String>();
		cmdLine.add("bcp");
		cmdLine.add(sqlSelectText);
		cmdLine.add("queryout");
		cmdLine.add(outputFile);
		cmdLine.add("-e");
		cmdLine.add(outputFile + ".err");
		cmdLine.add("-S");
		// bcp takes the port after a comma, e.g. "h,1433"; without a port only the host is given.
		cmdLine.add(properties.get("host") + (port == null || port.length() == 0 ? "" : "," + port));
		cmdLine.add("-d");
		cmdLine.add(dbName);
		cmdLine.add("-U");
		cmdLine.add((String)properties.get("uid"));
		// The options are split on whitespace so that each flag becomes a separate process
		// argument.
		String codePageOptions = getBcpCodePageOptions().trim();
		if (codePageOptions.length() > 0)
			cmdLine.addAll(Arrays.asList(codePageOptions.split("\\s+")));
		cmdLine.add("-P");
		cmdLine.add("{" + properties.get("pwd") + "}");

		// bcp expands \0 and \n here. Each field ends with "#", NUL, "~", and each row ends with
		// the same sequence followed by a newline, which splitRecord relies on.
		cmdLine.add("-t" + "#\\0~");
		cmdLine.add("-r" + "#\\0~" + "\\n");
		// -q turns on quoted identifiers so the double-quoted names in the SELECT are read as
		// identifiers; -b 100000 sets the rows per batch.
		cmdLine.add("-q");
		cmdLine.add("-b");
		cmdLine.add("100000");

		try {

			Process p = new ProcessBuilder(cmdLine).start();
			
			// Standard output and standard error are drained on separate threads so that bcp
			// cannot block on a full pipe.
			OutputStream out = p.getOutputStream();

			StreamGobbler stdOut = new StreamGobbler(p.getInputStream());
			stdOut.start();
			
			StreamGobbler stdErr = new StreamGobbler(p.getErrorStream());
			stdErr.start();
			
			
			out.close(); // no input for the process
			
			// On a nonzero exit both captured outputs are logged line by line and the extract
			// fails. The .err file is deleted only on success.
			int exitCode = p.waitFor();
			if (exitCode != 0) {
				String[] stdOutLines = stdOut.getResponse().split("\\n");				
				Logger.log(0, "Extract error - Standard output of session below");				
				for (int i = 0; i < stdOutLines.length; i++) {
					Logger.log(0, "\t" + stdOutLines[i]);
				}
				
				String[] lines = stdErr.getResponse().split("\\n");
				Logger.log(0, "Extract error - Standard error of session below");				
				for (int i = 0; i < lines.length; i++) {
					Logger.log(0, "\t" + lines[i]);
				}
				throw new Exception("Error(MJE369): Error extracting table");
			}
			
			File tmpFile = new File(outputFile + ".err");
	
			tmpFile.delete();
		} catch (Exception e) {
			throw e;
		}
		
		return outputFile;
	}
	
	/**
	 * utf-8 selects character mode with code page 65001, utf-16 selects Unicode mode (-w), and any
	 * other encoding uses plain character mode. The result carries spaces at both ends, and the
	 * caller trims it.
	 */
	public String getBcpCodePageOptions() {
		String encoding = Settings.getConfig().getValue(ConfigGroup.EXTRACT_SECTION, ConfigGroup.EXTRACT_ENTRY, ConfigGroup.ENCODING, "utf-8").toLowerCase();	// utf-8, utf-16, etc
		if (encoding.equals("utf-8"))
			return " -c -C 65001 ";	// 65001 is the utf-8 code page
		if (encoding.equals("utf-16"))
			return " -w ";
		return " -c ";
	}

	

	@Override
	public boolean isNumeric(TableInfo table, String columnName) {
		ColumnInfo columnInfo = table.getColumn(columnName);
		String type = columnInfo.typeName.toUpperCase();
		if (type.endsWith(" IDENTITY")) {
			type = type.substring(0, type.length() - 9);
		}

		if (type == null) {
			throw new TaskException(ErrorCode.NO_COLUMN_TYPE, "Type for column " + columnInfo.name + " is null");
		}

		// This list is what the base class relies on to decide whether a column is numeric, after
		// any IDENTITY suffix has been removed.
		if (type.equals("INT") ||
				type.equals("INTEGER") ||
				type.equals("BIT") ||
				type.equals("SMALLINT") ||
				type.equals("TINYINT") ||
				type.equals("BIGINT") ||
				type.equals("DECIMAL") ||
				type.equals("FLOAT") ||
				type.equals("MONEY") ||
				type.equals("NUMBER") ||	//  Synonym for NUMERIC
				type.equals("NUMERIC") ||
				type.equals("REAL") ||
				type.equals("SMALLMONEY")
		) {
			return true;
		}

		return false;
	}
	
	
	
	@Override
	protected boolean isBinary(TableInfo table, String columnName) {
	
		ColumnInfo columnInfo = table.getColumn(columnName);
		String type = columnInfo.typeName.toUpperCase();

		if (type == null) {
			throw new TaskException(ErrorCode.NO_COLUMN_TYPE, "Type for column " + columnInfo.name + " is null");
		}

		if (type.endsWith(" IDENTITY")) {
			type = type.substring(0, type.length() - 9);
		}
		
		// Only RAW and UNIQUEIDENTIFIER count as binary here; IMAGE and VARBINARY columns return
		// false.
		if (type.equals("RAW") || type.equals("UNIQUEIDENTIFIER"))
			return true;

		return false;
	}

	
	// True for date and date-time column types
	@Override
	public boolean isTimestamp(TableInfo table, String columnName) {
		
		ColumnInfo columnInfo = table.getColumn(columnName);
		String type = columnInfo.typeName.toUpperCase();

		if (type == null) {
			throw new TaskException(ErrorCode.NO_COLUMN_TYPE, "Type for column " + columnInfo.name + " is null");
		}

		// No IDENTITY suffix is stripped here, and TIME is not counted.
		if (type.equals("DATE") || type.equals("DATETIME") || type.equals("DATETIME2") || type.equals("SMALLDATETIME") || type.equals("DATETIMEOFFSET")) {
			return true;
		}

		return false;

	}

	
	@Override
	protected String getSubstringFunction() {
		return "SUBSTRING";
	}

	// Returns the formal column name or a substitution expression, if one is needed
	@Override
	protected String getRawColumnExpression(TableInfo table, String columnName) {

		ColumnInfo columnInfo = table.getColumn(columnName);
		String type = columnInfo.typeName.toUpperCase();

		if (type == null) {
			throw new TaskException(ErrorCode.NO_COLUMN_TYPE, "Type for column " + columnInfo.name + " is null");
		}

		if (type.endsWith(" IDENTITY")) {
			type = type.substring(0, type.length() - 9);
		}

		// For example, column id becomes CONCAT('',"id"); any other type is returned unchanged.
		if (type.equals("RAW") || type.equals("UNIQUEIDENTIFIER")) {
			// Force these to character format
			columnName = "CONCAT('',\"" + columnName + "\")";
		}

		return columnName;
	}
	
	
	@Override
	protected String getColumnExpression(TableInfo table, String javaFormat) {
		// Each segment from the format becomes one CONCAT argument, e.g. year, "-", month gives
		// CONCAT(COALESCE(FORMAT(c,'yyyy'), '1900'),'-',COALESCE(FORMAT(c,'MM'), '01')).
		FormatParser parser = new FormatParser(javaFormat);
		
		List dateParts = parser.getSegments();

		
		StringBuilder subExpr = new StringBuilder();
		
		subExpr.append("CONCAT(");

		boolean first = true;
		for (Iterator it = dateParts.iterator(); it.hasNext();) {

			FormatToken partInfo = (FormatToken)it.next();

			int index = partInfo.getIndex();

			// Literal segments (index -1) take no column. Others use the column at
			// getColumnPosition.
			String columnName = (index == -1 ? "" : table.columns.get(partInfo.getColumnPosition()).name);
			String part = formatDatePart(partInfo, columnName);

			if (first) {
				first = false;
			} else {
				subExpr.append(",");
			}

			subExpr.append(part);
		}

		subExpr.append(")");
		
		return subExpr.toString();
	}

	
	@Override
	protected String formatDatePart(FormatToken partInfo, String columnName) {

		// A literal segment is emitted as quoted text. Column segments fall back to a fixed
		// default (1900, 01, 00, _ or 0) when the value is NULL.
		if (partInfo.getIndex() == -1)
			return "'" + partInfo.getText() + "'";

		int[] size = partInfo.getSizeSpec();
		int precision = size[0], scale = size[1];
		String part = null;
		switch (partInfo.getConversion()) {
		case 'y':
			part = "COALESCE(FORMAT(" + columnName + ",'yyyy'), '1900')";
			break;
		case 'Q':
			// Q gives the last month of the quarter and q the first; month 5 gives (5-1)/3=1, so Q
			// is 1*3+3=06 and q is 1*3+1=04. R and r do the same with half-years: month 5 gives
			// R=06 and r=01.
			part = "COALESCE(FORMAT(((CAST(FORMAT(" + columnName + ",'MM') AS INT)-1)/3)*3 + 3,'00'), '03')";
			break;
		case 'q':
			part = "COALESCE(FORMAT(((CAST(FORMAT(" + columnName + ",'MM') AS INT)-1)/3)*3 + 1,'00'), '01')";
			break;
		case 'R':
			part = "COALESCE(FORMAT(((CAST(FORMAT(" + columnName + ",'MM') AS INT)-1)/6)*6 + 6,'00'), '06')";
			break;
		case 'r':
			part = "COALESCE(FORMAT(((CAST(FORMAT(" + columnName + ",'MM') AS INT)-1)/6)*6 + 1,'00'), '01')";
			break;
		case 'M':
			part = "COALESCE(FORMAT(" + columnName + ",'MM'), '01')";
			break;
		case 'd':
			part = "COALESCE(FORMAT(" + columnName + ",'dd'), '01')";
			break;
		case 'H':
			part = "COALESCE(FORMAT(" + columnName + ",'HH'), '00')";
			break;
		case 's':
			// A string segment is upper-cased and cut to the given precision when one is set.
			if (precision != -1)
				part = "COALESCE(UPPER(SUBSTRING(CONCAT('',"+columnName+"),1," + precision + ")), '_')";
			else
				part = "COALESCE(UPPER("+columnName+"), '_')"; 
			break;

		case 'i':
			// A scale truncates toward zero to a multiple of 10^scale, e.g. 1234 with scale 2
			// gives 1200. A precision then zero-pads the result, so precision 5 gives 01200.
			if (precision == -1 && scale == -1) {
				part = "COALESCE("+columnName+", 0)";	// Take the natural value
			} else try {

				String inlinedCol = "";
				if (scale != -1)
					inlinedCol = 
						"ROUND(" + columnName + "/POWER(10," + scale + "),0,1)*POWER(10," + scale + ")";
				else
					inlinedCol = columnName;
				
				if (precision == -1)
					part = inlinedCol;
				else {
					part = "COALESCE(FORMAT(" + inlinedCol + ",'";
					for (int i = 0; i < precision; i++)
						part += "0";
					part += "'), '0')";
				}
			} catch (NumberFormatException nfe) {
				// Fall back to the text form
				if (precision != -1)
					part = "COALESCE(UPPER(SUBSTRING(CONCAT('',"+columnName+"),1," + precision + ")), '_')";
				else
					part = "COALESCE(UPPER("+columnName+"), '_')";
			}
			break;
		// An unknown conversion letter yields the literal '?'.
		default:
			part = "'?'";
		}
		return part;
		
	}

	
	@Override
	protected String toDateExpression(String isoText) {
		
		// Style 126 parses ISO 8601 text into a DATE.
		isoText = padDateLiteral(isoText);
		return "CONVERT(DATE," + isoText + ",126)";

	}
	
	@Override
	protected String toCharExpression(String isoText) {
		
		isoText = padDateLiteral(isoText);
		// Style 20 followed by the first 10 characters gives yyyy-mm-dd.
		return "SUBSTRING(CONVERT(VARCHAR," + isoText + ",20),1,10)";

	}

}
