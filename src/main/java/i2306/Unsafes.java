/*
 * Gets sun.misc.Unsafe through its theUnsafe field. At class load it also finds the offsets of a
 * buffer's address, a mapped object's $viewAddress and a mapped array's $buffer. With these it
 * reads a buffer's address and builds mapped instances without running a constructor, writing the
 * address or buffer straight into the new object. The accessors that JarTool generates also use
 * UNSAFE.
 */
package i2306;

import net.mivivel.mapped.MappedObject;
import net.mivivel.mapped.MappedObjectArray;
import sun.misc.Unsafe;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Unsafes {
	public static final Unsafe UNSAFE;

	private static final long BUFFER_ADDRESS, VIEW_ADDRESS, ARRAY_BUFFER;

	static {
		try {
			Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			UNSAFE = (Unsafe) field.get(null);
			BUFFER_ADDRESS = UNSAFE.objectFieldOffset(Buffer.class.getDeclaredField("address"));
			VIEW_ADDRESS = UNSAFE.objectFieldOffset(MappedObject.class.getDeclaredField("$viewAddress"));
			ARRAY_BUFFER = UNSAFE.objectFieldOffset(MappedObjectArray.class.getDeclaredField("$buffer"));
		} catch (ReflectiveOperationException exc) {
			// If any lookup fails, the class cannot be initialised, and later uses of it fail with
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError(exc);
		}
	}

	private Unsafes() {
	}

	// the address of the buffer's element 0
	public static long getBufferBaseAddress(ByteBuffer buffer) {
		return UNSAFE.getLong(buffer, BUFFER_ADDRESS);
	}

	public static <T extends MappedObject> T hackNewMappedObject(Class<T> type, long viewAddress) {
		T instance = allocate(type);
		UNSAFE.putLong(instance, VIEW_ADDRESS, viewAddress);
		return instance;
	}

	public static <T extends MappedObjectArray> T hackNewMappedObject(Class<T> type, ByteBuffer buffer) {
		T instance = allocate(type);
		UNSAFE.putObject(instance, ARRAY_BUFFER, buffer);
		return instance;
	}

	// an instance made without running a constructor
	private static <T> T allocate(Class<T> type) {
		try {
			return type.cast(UNSAFE.allocateInstance(type));
		} catch (InstantiationException exc) {
			throw new IllegalStateException(exc);
		}
	}
}
