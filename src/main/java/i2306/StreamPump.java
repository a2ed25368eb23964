package i2306;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public class StreamPump {
	private StreamPump() {
	}

	// copies the stream into the print stream on a thread of its own until the stream ends
	public static void pipe(InputStream in, PrintStream out, boolean flush, boolean close) {
		new Thread(() -> {
			byte[] buffer = new byte[4096];
			// in is always closed when the loop ends; out is closed only when close is set, also
			// after a read error.
			try (in) {
				for (int read; (read = in.read(buffer)) != -1;) {
					out.write(buffer, 0, read);
					if (flush)
						out.flush();
				}
			} catch (IOException exc) {
				exc.printStackTrace();
			}
			if (close)
				out.close();
		}).start();
	}
}
