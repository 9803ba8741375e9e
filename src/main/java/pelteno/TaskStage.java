/*
 * Lists the stages a staged task moves through, in that order.
 */
package pelteno;

public enum TaskStage {
	STAGE_SRC, STAGE_DST, STAGE_POST, STAGE_DONE
}
