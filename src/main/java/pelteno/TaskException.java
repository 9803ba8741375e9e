/*
 * Unchecked task failure that carries an error code, which stays UNKNOWN_ERROR unless a
 * constructor sets it. Its text reads "Task Error: (code) message", with "Unknown" in place of a
 * missing message.
 */
package pelteno;

public class TaskException extends RuntimeException {

	static final long serialVersionUID = 0L;

	ErrorCode errorCode = ErrorCode.UNKNOWN_ERROR;
	
	public TaskException(String message) {
		super (message);
	}

	public TaskException(String message, Exception ex) {
		super (message, ex);
	}
	
	public TaskException(ErrorCode errorCode, String message) {
		super (message);
		this.errorCode = errorCode;
	}
	
	public TaskException(ErrorCode errorCode, String message, Exception ex) {
		super(message, ex);
		this.errorCode = errorCode;
	}
	
	public ErrorCode getErrorCode() {
		return errorCode;
	}
	
	@Override
	public String toString() {
		String msg = getLocalizedMessage();
		return "Task Error: (" + errorCode + ") " + (msg != null ? msg : "Unknown");
	}
}
