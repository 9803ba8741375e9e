package pelteno;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A table and its columns. The name has the form "prefix:schema.table"; it is the record prefix
 * and the key of the table's settings.
 */
public class TableInfo {
	public String name;
	public String catalog;
	public String schema;
	public String table;
	public List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
	public boolean hasClob;
	public String sourceId;
	// OData service title and entity set
	public String entitySet;
	public String entityName;

	RowTransform rowFormatter;

	public TableInfo(String name) {
		this.name = name;
		this.sourceId = name;
		String[] parts = StringUtil.splitPrefixedName(name);
		catalog = parts[0];
		schema = parts[1];
		table = parts[2];
	}

	public String getName() {
		return name;
	}

	public ColumnInfo getColumn(String columnName) {
		for (ColumnInfo ci : columns)
			if (ci.name.equalsIgnoreCase(columnName))
				return ci;
		return null;
	}

	/**
	 * @return the column name, double-quoted unless it is a plain identifier
	 */
	public static String formatColumn(String columnName) {
		if (Pattern.matches(DbExtractor.IDENTIFIER_PATTERN, columnName))
			return columnName;
		return "\"" + StringUtil.decode(columnName) + "\"";
	}

	/**
	 * Masks the columns named in a comma-separated list: they are extracted as blanks.
	 */
	public void setMask(String mask) {
		for (String token : mask.split(",")) {
			ColumnInfo ci = getColumn(StringUtil.decode(token.trim()));
			if (ci != null)
				ci.suppressed = 1;
		}
	}

	public synchronized RowTransform getRowFormatter() {
		if (rowFormatter == null)
			rowFormatter = new RowTransform(this);
		return rowFormatter;
	}
}
