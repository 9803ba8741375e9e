package pelteno;

/**
 * One column of a table.
 */
public class ColumnInfo implements Cloneable {
	public String name;
	// Type name as the database reports it
	public String typeName;
	// JDBC type (java.sql.Types)
	public int dataType;
	public int precision;
	public int colScale;
	// 1 selects a blank instead of the value (masked column)
	public int suppressed;
	public boolean hidden;
	public boolean keyFlag;

	public ColumnInfo copy() {
		try {
			return (ColumnInfo) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
