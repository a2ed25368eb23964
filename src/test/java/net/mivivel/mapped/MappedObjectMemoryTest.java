/*
 * Checks buffer allocation with the plain, uncomposed classes, including the inputs that must be
 * refused.
 */
package net.mivivel.mapped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class MappedObjectMemoryTest {
	@Test
	public void allocatesAligned() {
		ByteBuffer aligned = MappedObjectMemory.allocateAligned(100, 64);
		assertEquals(100, aligned.capacity());
		assertTrue(MappedObjectMemory.isAligned(aligned, 64));
		// Slicing at position 1 starts the view one byte past a 64-byte boundary.
		assertFalse(MappedObjectMemory.isAligned(aligned.position(1).slice(), 64));
		assertThrows(IllegalArgumentException.class, () -> MappedObjectMemory.allocateAligned(100, 0));
	}

	@Test
	public void allocatesForStride() {
		for (boolean pageAligned : new boolean[] { true, false }) {
			ByteBuffer buffer = MappedObjectFactory.allocateFor(MappedObjectArray.class, 5, 16, pageAligned);
			// Five elements at a 16-byte stride need 5 * 16 = 80 bytes, page-aligned or not.
			assertEquals(80, buffer.capacity());
			assertEquals(ByteOrder.nativeOrder(), buffer.order());
			assertTrue(!pageAligned || MappedObjectMemory.isPageAligned(buffer));
		}
		assertThrows(IllegalArgumentException.class, () -> MappedObjectFactory.allocateFor(MappedObjectArray.class, 0, 16, false));
	}
}
