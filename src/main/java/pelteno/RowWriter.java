package pelteno;

/**
 * Base of the writers that take the extracted records: a subclass opens its output, writes each
 * record line to it and closes it.
 */
public abstract class RowWriter {

	// Number of lines passed to write
	long size;

	// Time of the first write
	long startMillis;

	public abstract String[][] getResults();

	public abstract void write(String line);

	protected abstract void writeLine(String line);

	protected abstract void flushWriter();

	public abstract String getHeader();

	public abstract void openWriter(String headerLine);

	public abstract void close();

	public abstract void shutdown();

	public void flush() {
		flushWriter();
	}
}
