/*
 * Runs under Composed, so Fields, Vec3, Tag and Particle are the rewritten classes and their field
 * accesses reach the buffer, which the asserts read directly. It covers single objects, array
 * views moved by index, position and stride, slices, measured sizes, and Particle records that
 * interleave two Vec3s with a Tag.
 */
package net.mivivel.mapped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Composed.class)
public class MappedObjectTest {
	public static class Fields extends MappedObject {
		public byte b;
		public long l;
		public short s;

		public Fields(ByteBuffer buffer) {
			super(buffer);
		}
	}

	public static class Vec3 extends MappedObjectArray {
		public float x, y, z;

		public Vec3(ByteBuffer buffer) {
			super(buffer);
		}
	}

	public static class Tag extends MappedObjectArray {
		public byte t;

		public Tag(ByteBuffer buffer) {
			super(buffer);
		}
	}

	public static class Particle extends MappedSet {
		Vec3 position;
		Tag tag;
		Vec3 velocity;

		public Particle(ByteBuffer buffer) {
			super(buffer);
		}
	}

	private static ByteBuffer direct(int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	@Test
	public void mapsSingleObjects() {
		ByteBuffer buffer = direct(64);
		// Fields lays out b at 0, l at 8 and s at 16, 24 bytes in all.
		Fields fields = new Fields(buffer);
		fields.b = 1;
		fields.l = 2;
		fields.s = 3;
		assertEquals(1, buffer.get(0));
		assertEquals(2, buffer.getLong(8));
		assertEquals(3, buffer.getShort(16));

		for (int stride : new int[] { 0, 32 }) {
			List<Fields> instances = MappedObjectFactory.mapInstances(buffer, stride, Fields.class, 2);
			instances.get(1).s = (short) (stride + 5);
			// With stride 0 the object size of 24 is used, so instance 1 starts at max(stride, 24)
			// and its s lies 16 further.
			assertEquals(stride + 5, buffer.getShort(Math.max(stride, 24) + 16));
			assertEquals(2, instances.get(0).l);
		}
		// A stride of 16 is shorter than the 24-byte object.
		assertThrows(IllegalArgumentException.class, () -> MappedObjectFactory.mapInstances(buffer, 16, Fields.class, 2));
	}

	@Test
	public void movesArrayView() {
		ByteBuffer buffer = direct(40);
		Vec3 v = new Vec3(buffer);
		// 40 bytes hold three 12-byte elements, leaving 4 bytes unused.
		assertEquals(3, v.elements());
		for (int i = 0; i < 3; i++) {
			v.index(i);
			v.x += i;
		}
		// allocateDirect zeroes the buffer, so element 2's x is 0 + 2, and the sum below is 0 + 1
		// + 2.
		assertEquals(2, buffer.getFloat(24), 0);

		v.reset();
		float sum = v.x;
		while (v.hasRemaining()) {
			v.next();
			sum += v.x;
		}
		assertEquals(3, sum, 0);
		v.position(12);
		assertEquals(1, v.index());
		assertEquals(1, MappedObjectFactory.mapArray(Vec3.class, buffer.position(12)).x, 0);

		v.reset();
		v.stride(24);
		// At stride 24 the elements sit at 0 and 24; a third at 48 would pass 40.
		assertEquals(2, v.elements());
		v.index(1);
		assertEquals(2, v.x, 0);
	}

	@Test
	public void refusesBadArrays() {
		assertThrows(IllegalArgumentException.class, () -> new Vec3(ByteBuffer.allocate(40)));
		ByteOrder other = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		assertThrows(IllegalArgumentException.class, () -> new Vec3(ByteBuffer.allocateDirect(40).order(other)));
		assertThrows(IllegalStateException.class, () -> new Vec3(direct(8)));

		Vec3 v = new Vec3(direct(40));
		assertThrows(IllegalArgumentException.class, () -> v.stride(8));
		// 8 is below the 12-byte element size, and 14 is not a multiple of the 4-byte alignment.
		assertThrows(IllegalArgumentException.class, () -> v.stride(14));
		assertThrows(BufferOverflowException.class, () -> v.index(3));
		// Index 3 would start at 36, leaving no room for 12 bytes, and a negative position lies
		// before the start.
		assertThrows(BufferUnderflowException.class, () -> v.position(-12));
		v.index(1);
		// The stride is refused once the view has left element 0.
		assertThrows(IllegalStateException.class, () -> v.stride(24));
	}

	@Test
	public void slicesArrays() {
		ByteBuffer buffer = direct(36);
		Vec3 v = new Vec3(buffer);
		for (int i = 0; i < 3; i++)
			buffer.putFloat(i * 12, i);

		Vec3 slice = v.sliceIndex(1, 2);
		assertEquals(2, slice.elements());
		assertEquals(1, slice.x, 0);
		slice.next();
		assertEquals(2, slice.x, 0);
		Vec3 bytes = v.slicePosition(24, 12);
		assertEquals(2, bytes.x, 0);
		assertThrows(BufferOverflowException.class, () -> v.sliceIndex(2, 2));
	}

	@Test
	public void measuresTypes() {
		assertEquals(12, MappedObjectFactory.sizeof(Vec3.class));
		assertEquals(4, MappedObjectFactory.alignment(Vec3.class));
		// Fields has 18 bytes of fields, rounded up to its 8-byte alignment.
		assertEquals(24, MappedObjectFactory.sizeofLookup(Fields.class));
		assertEquals(4, MappedObjectFactory.alignmentLookup(Vec3.class));
		// Stride 0 takes the size of 12, so 3 * 12 = 36.
		assertEquals(36, MappedObjectFactory.allocateFor(Vec3.class, 3, 0, false).capacity());
	}

	@Test
	public void interleavesSets() {
		// A record holds position at 0, tag at 12 and velocity aligned up to 16, 28 bytes in all,
		// so three records take 84.
		ByteBuffer buffer = direct(3 * MappedSet.sizeof(Particle.class));
		Particle particle = new Particle(buffer);
		for (int i = 0; i < 3; i++) {
			particle.index(i);
			particle.position.x = i;
			particle.tag.t = (byte) i;
			particle.velocity.z = i;
		}
		assertEquals(84, buffer.capacity());
		// Record 2 starts at 2 * 28 = 56, so its tag is at 56 + 12 and its velocity.z at 56 + 16 +
		// 8.
		assertEquals(2, buffer.getFloat(56), 0);
		assertEquals(2, buffer.get(56 + 12));
		assertEquals(2, buffer.getFloat(56 + 16 + 8), 0);
		particle.index(1);
		assertEquals(1, particle.velocity.z, 0);
		assertThrows(BufferOverflowException.class, () -> particle.index(3));
	}
}
