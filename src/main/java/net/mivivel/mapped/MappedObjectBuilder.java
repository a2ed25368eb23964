/*
 * Reruns the program in a child JVM whose classpath starts with a generated JAR. When a system
 * property shows this process is already the child, it instead verifies the first classpath entry
 * and returns. The parent builds a temporary JAR, puts it ahead of its own classpath entries,
 * repeats its own JVM input arguments, and starts the given main class with the same args. The
 * child's output and error streams are both piped to System.out, and the parent exits with the
 * child's exit code.
 */
package net.mivivel.mapped;

import i2306.Decoder;
import i2306.JarTool;
import i2306.Log;
import i2306.PathUtil;
import i2306.StreamPump;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MappedObjectBuilder {
	private MappedObjectBuilder() {
	}

	public static void composeNewClasspathEntry(File jar) throws IOException {
		// A null list is passed on as the extra classpath entries.
		composeNewClasspathEntry(jar, null);
	}

	public static void composeNewClasspathEntry(File jar, List<File> cp) throws IOException {
		JarTool.generateJAR(jar, cp);
	}

	public static void fork(Class<?> mainClass, String[] args) throws IOException {
		Decoder.decode("");
		if (System.getProperty(Decoder.decode(""), Decoder.decode("")).equals(Decoder.decode(""))) {
			Log.log(Decoder.decode(""));

			final String cp = JarTool.RUNTIME_BEAN.getClassPath();
			// The parent places its generated JAR first in the child's classpath, so the child
			// checks that first entry.
			String jar = PathUtil.firstEntry(cp, File.pathSeparatorChar);

			JarTool.verifyJAR(new File(jar));

			Log.log(Decoder.decode(""));
			return;
		}

		File jar = File.createTempFile(Decoder.decode(""), Decoder.decode(""));
		// The temporary JAR is removed when the parent JVM exits, which in the normal path happens
		// right after the child ends.
		jar.deleteOnExit();
		JarTool.generateJAR(jar, null);

		List<String> urls = new ArrayList<>();
		urls.add(jar.getAbsolutePath());
		for (File entry : JarTool.queryClasspath())
			urls.add(entry.getAbsolutePath());
		String cp = PathUtil.join(urls.toArray(new String[urls.size()]), File.pathSeparatorChar);

		List<String> forkArgs = new ArrayList<>();
		forkArgs.add(JarTool.findJavaExecutable());
		forkArgs.addAll(JarTool.RUNTIME_BEAN.getInputArguments());
		forkArgs.add(Decoder.decode(""));
		forkArgs.add(Decoder.decode(""));
		forkArgs.add(cp);
		forkArgs.add(mainClass.getName());
		forkArgs.addAll(Arrays.asList(args));

		Log.log(Decoder.decode(""));
		for (String arg : forkArgs) {
			if (!arg.startsWith(Decoder.decode(""))) {
				Log.log(Decoder.decode("") + arg);
			}
		}

		ProcessBuilder builder = new ProcessBuilder(forkArgs);
		builder.directory(null);

		Process proc = builder.start();
		// Both streams go to System.out, so the child's error output is mixed into standard
		// output.
		StreamPump.pipe(proc.getInputStream(), System.out, true, false);
		StreamPump.pipe(proc.getErrorStream(), System.out, true, false);

		try {
			int exitValue = proc.waitFor();
			Log.log(Decoder.decode("") + exitValue);
			// If the wait is interrupted, the parent logs and returns without exiting, and the
			// child is not stopped here.
			System.exit(exitValue);
		} catch (InterruptedException exc) {
			Log.log(Decoder.decode(""));
		}
	}
}
