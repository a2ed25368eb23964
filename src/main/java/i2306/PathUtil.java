/*
 * Path-list helpers: firstEntry("a:b", ':') gives "a", and a string without the separator comes
 * back whole.
 */
package i2306;

public class PathUtil {
	private PathUtil() {
	}

	public static String firstEntry(String path, char separator) {
		int end = path.indexOf(separator);
		return end == -1 ? path : path.substring(0, end);
	}

	public static String join(String[] entries, char separator) {
		return String.join(String.valueOf(separator), entries);
	}
}
