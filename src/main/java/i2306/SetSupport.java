package i2306;

import net.mivivel.mapped.MappedSet;

import java.nio.ByteBuffer;

public class SetSupport {
	private SetSupport() {
	}

	public static void init(MappedSet set, ByteBuffer buffer) {
		throw new UnsupportedOperationException();
	}

	public static int sizeof(Class<? extends MappedSet> type) {
		throw new UnsupportedOperationException();
	}

	public static String toString(MappedSet set) {
		throw new UnsupportedOperationException();
	}
}
