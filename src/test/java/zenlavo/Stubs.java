/*
 * Test helpers. start launches a single-file program from the stubs folder with the same JVM that
 * runs the tests. await reads a shared event queue until a wanted event arrives. start fails with
 * IOException and await with AssertionError.
 */
package zenlavo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Starts a stand-in of stubs/ as a child process and waits for its "ready" line. */
public class Stubs {
	public static Process start(String stub, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// Running a .java file directly needs a launcher that accepts source files. The path is
		// relative, so the tests must run from the project root.
		cmd.add("stubs/" + stub + ".java");
		cmd.addAll(Arrays.asList(args));
		// The child's stderr goes to the test's own. Its stdout is a pipe, and only the first line
		// of that pipe is read.
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the child prints a line or exits. A child that exits first gives null, and
		// that null appears in the message.
		String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		if (line == null || !line.startsWith("ready")) {
			p.destroy();
			throw new IOException(stub + " did not start: " + line);
		}
		return p;
	}

	/** Waits for the event, skipping others; fails the test when it does not come in time. */
	public static void await(BlockingQueue<String> events, String event, int seconds)
			throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		String e;
		do {
			// The timeout shrinks each round, so the whole wait stays within seconds. Once the
			// time is used up, poll returns at once. Events read before the wanted one are
			// consumed and lost.
			e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (e == null)
				throw new AssertionError("no event: " + event);
		} while (!e.equals(event));
	}
}
