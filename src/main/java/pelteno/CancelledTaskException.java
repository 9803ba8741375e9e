/*
 * Signals a cancelled task with the fixed message "Task cancelled".
 */
package pelteno;

public class CancelledTaskException extends TaskException {

	static final long serialVersionUID = 0L;
	
	public CancelledTaskException() {
		super("Task cancelled");
	}
}
