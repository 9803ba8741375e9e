package pelteno;

import java.io.InputStream;

/**
 * Drains a process stream on its own thread and keeps what it read.
 */
public class StreamGobbler extends Thread {

	final InputStream in;
	final StringBuffer response = new StringBuffer();

	public StreamGobbler(InputStream in) {
		this.in = in;
	}

	@Override
	public void run() {
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				response.append(new String(buf, 0, n));
		} catch (Exception e) {
			response.append(e);
		}
	}

	public String getResponse() {
		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return response.toString();
	}
}
