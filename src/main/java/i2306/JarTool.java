package i2306;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarTool {
	public static final RuntimeMXBean RUNTIME_BEAN = ManagementFactory.getRuntimeMXBean();

	// the manifest attribute that marks a JAR written by generateJAR
	private static final Attributes.Name COMPOSED = new Attributes.Name("Mapped-Objects-Composed");

	private JarTool() {
	}

	public static List<File> queryClasspath() {
		List<File> entries = new ArrayList<>();
		for (String entry : RUNTIME_BEAN.getClassPath().split(File.pathSeparator))
			entries.add(new File(entry));
		return entries;
	}

	public static String findJavaExecutable() {
		return new File(System.getProperty("java.home"), "bin/java").getPath();
	}

	public static void verifyJAR(File jar) {
		try (JarFile file = new JarFile(jar)) {
			Manifest manifest = file.getManifest();
			if (manifest != null && manifest.getMainAttributes().containsKey(COMPOSED))
				return;
		} catch (IOException exc) {
			// not a JAR
		}
		throw new IllegalStateException(jar.getPath());
	}

	public static void generateJAR(File jar, List<File> cp) throws IOException {
		throw new UnsupportedOperationException();
	}
}
