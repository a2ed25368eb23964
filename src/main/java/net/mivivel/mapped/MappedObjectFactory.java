/*
 * Static helpers that find the size and alignment of mapped types by asking an instance created
 * through Unsafes. They also allocate native-order direct buffers sized for a number of elements,
 * and map a buffer either as one object per element or as a single array view that walks it.
 */
package net.mivivel.mapped;

import i2306.Decoder;
import i2306.Log;
import i2306.Unsafes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class MappedObjectFactory {
	private MappedObjectFactory() {
	}

	/**
	 * The public sizeof and alignment calls go through logUsage, while the Lookup variants skip
	 * logging.
	 */
	public static int sizeof(Class<? extends MappedObject> type) {
		logUsage(Decoder.decode(""));
		return sizeofLookup(type);
	}

	public static int sizeofLookup(Class<? extends MappedObject> type) {
		return instanceForSizeof(type).sizeof();
	}

	public static int alignment(Class<? extends MappedObjectArray> type) {
		logUsage(Decoder.decode(""));
		return alignmentLookup(type);
	}

	public static int alignmentLookup(Class<? extends MappedObjectArray> type) {
		return instanceForAlignment(type).alignment();
	}

	/**
	 * This counter is shared by all callers and never reset. It is decremented before the test, so
	 * only the first two logging calls print: 3 to 2 logs, 2 to 1 logs, and 1 to 0 does not.
	 */
	private static int countdown = 3;

	// logs only while the countdown is positive
	private static void logUsage(String message) {
		if (--countdown > 0)
			Log.log(Decoder.decode("") + MappedObjectFactory.class.getSimpleName() + Decoder.decode("") + message + Decoder.decode(""));
	}

	public static <T extends MappedObject> List<T> mapInstances(ByteBuffer buffer, int stride, Class<T> type, int elements) {
		final int sizeof = MappedObjectFactory.sizeof(type);

		// A stride of 0 means packed. Any stride below sizeof is rejected, which also covers
		// negative values.
		if (stride == 0) {
			stride = sizeof;
		} else if (stride < 0 || stride < sizeof) {
			throw new IllegalArgumentException(Decoder.decode("") + stride + Decoder.decode("") + sizeof);
		}

		// Slicing makes element 0 the caller's current position and leaves the caller's position
		// and limit untouched. The order is applied again because slice() returns a big-endian
		// buffer.
		buffer = buffer.slice().order(buffer.order());
		List<T> instances = new ArrayList<>();

		for (int i = 0; i < elements; i++) {
			// The limit is set before the position because position may not exceed limit. With
			// stride 16 and sizeof 12, element 2 gets limit 44 and position 32. An element past
			// the slice's capacity makes limit() throw.
			buffer.limit(i * stride + sizeof);
			buffer.position(i * stride);
			long viewAddress = Unsafes.getBufferBaseAddress(buffer) + buffer.position();
			T instance = Unsafes.hackNewMappedObject(type, viewAddress);
			instances.add(instance);
		}

		return instances;
	}

	public static ByteBuffer allocateFor(Class<? extends MappedObjectArray> type, int elements, int stride, boolean pageAligned) {
		if (elements <= 0)
			throw new IllegalArgumentException(Decoder.decode("") + elements);

		if (stride == 0) {
			// Only a zero stride is replaced by sizeof. An explicit stride is used as given,
			// without being compared with sizeof.
			stride = MappedObjectFactory.sizeofLookup(type);
		}

		int bytes = stride * elements;

		ByteBuffer bb;
		if (pageAligned) {
			bb = MappedObjectMemory.allocatePageAligned(bytes);
		} else {
			bb = ByteBuffer.allocateDirect(bytes);
		}

		// Direct buffers start out big-endian, and the MappedObjectArray constructor rejects any
		// buffer not in native order.
		return bb.order(ByteOrder.nativeOrder());
	}

	public static <T extends MappedObjectArray> T mapArray(Class<T> type, ByteBuffer buffer) {
		try {
			// Any reflective failure, including an exception thrown by the constructor, is
			// rethrown wrapped in a RuntimeException.
			return type.getConstructor(ByteBuffer.class).newInstance(buffer);
		} catch (Exception exc) {
			throw new RuntimeException(exc);
		}
	}

	private static <T extends MappedObject> T instanceForSizeof(Class<T> c) {
		return Unsafes.hackNewMappedObject(c, 0L);
	}

	private static <T extends MappedObjectArray> T instanceForAlignment(Class<T> c) {
		return Unsafes.hackNewMappedObject(c, null);
	}
}
