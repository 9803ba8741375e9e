/*
 * Kinds of slice column value passed to destination loads and counts.
 */
package pelteno;

public enum ColumnType {
	TYPE_CHAR, TYPE_NUM, TYPE_RAW, TYPE_TSTAMP
}
