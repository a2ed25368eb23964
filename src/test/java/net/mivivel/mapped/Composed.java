/*
 * Runs each test class as a copy loaded by one shared class loader that holds the composed JAR,
 * then the test classes folder, then the main classes folder. The JAR is generated once, from
 * those two folders only, when the first runner is built. The loader looks in its own URLs before
 * asking its parent, so rewritten classes shadow the originals.
 */
package net.mivivel.mapped;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;

// runs a test class as loaded with the JAR of composeNewClasspathEntry first on its classpath
public class Composed extends BlockJUnit4ClassRunner {
	private static ClassLoader loader;

	public Composed(Class<?> type) throws Exception {
		super(loader().loadClass(type.getName()));
	}

	private static ClassLoader loader() throws IOException {
		if (loader == null) {
			List<File> cp = Arrays.asList(new File("target/test-classes"), new File("target/classes"));
			File jar = new File("target/composed-test.jar");
			MappedObjectBuilder.composeNewClasspathEntry(jar, cp);
			URL[] urls = { jar.toURI().toURL(), cp.get(0).toURI().toURL(), cp.get(1).toURI().toURL() };
			loader = new URLClassLoader(urls, Composed.class.getClassLoader()) {
				// its own classes before the parent's
				@Override
				protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
					Class<?> loaded = this.findLoadedClass(name);
					try {
						return loaded != null ? loaded : this.findClass(name);
					} catch (ClassNotFoundException exc) {
						// Classes in none of its URLs, such as JUnit's, come from the parent.
						return super.loadClass(name, resolve);
					}
				}
			};
		}
		return loader;
	}
}
