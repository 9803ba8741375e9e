/*
 * Job kinds: sync and compare, each with an _ALL variant.
 */
package pelteno;

public enum JobType {
	TG_SYNC, TG_SYNC_ALL, TG_COMPARE, TG_COMPARE_ALL
}
