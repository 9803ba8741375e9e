package pelteno;

/**
 * Unchecked error while slicing, extracting or writing a spool file.
 */
public class SlicingException extends RuntimeException {

	static final long serialVersionUID = 0L;

	public SlicingException(String message) {
		super(message);
	}

	public SlicingException(String message, Exception ex) {
		super(message, ex);
	}
}
