/*
 * A fixed set of date pattern kinds with no fields or behavior.
 */
package pelteno;

public enum DatePatternType {
	TYPE_DATE, TYPE_INT, TYPE_STRING, TYPE_LITERAL
}
