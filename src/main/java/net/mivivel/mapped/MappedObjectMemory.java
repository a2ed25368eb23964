/*
 * Allocates direct buffers whose start address is a multiple of a given alignment. It
 * over-allocates align - 1 spare bytes and slices from the first aligned address. Page alignment
 * uses the page size reported by Unsafe.
 */
package net.mivivel.mapped;

import i2306.Decoder;
import i2306.Unsafes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MappedObjectMemory {

	private MappedObjectMemory() {
	}

	public static ByteBuffer allocatePageAligned(int bytes) {
		return allocateAligned(bytes, pageSize());
	}

	public static boolean isPageAligned(ByteBuffer bb) {
		return isAligned(bb, pageSize());
	}

	/*
	 * This method allocates a bytebuffer, which may have extra alignment.
	 */
	public static ByteBuffer allocateAligned(int bytes, int align) {
		// With align - 1 spare bytes, an aligned address always falls in the first align bytes, so
		// at least bytes remain after it. For example, bytes 100 and align 64 allocate 163 bytes,
		// and a base 10 past a boundary gives offset 54, leaving 109 bytes.
		ByteBuffer allocated = ByteBuffer.allocateDirect(bytes + align - 1);

		// possibly positioned exactly within allocated buffer
		ByteBuffer aligned = alignBuffer(allocated, align);

		// will shrink if aligned and longer than needed
		if (aligned.capacity() != bytes)
			aligned = sliceCopy(limitTo(aligned, bytes));

		if (!isAligned(aligned, align))
			throw new IllegalStateException(Decoder.decode(""));
		return aligned;
	}

	public static boolean isAligned(ByteBuffer bb, int align) {
		// Only the buffer's base address is tested, so its position is ignored.
		if (Unsafes.getBufferBaseAddress(bb) % checkAlign(align) == 0L)
			return true;
		return false;
	}

	// original buffer is not modified, use return value
	private static ByteBuffer alignBuffer(ByteBuffer buffer, int align) {
		long base = Unsafes.getBufferBaseAddress(buffer);
		// The offset is always below align, so the cast to int cannot lose bits.
		final int offset = (int) (alignUp(base, align) - base);
		return sliceCopy(positionTo(buffer, offset));
	}

	private static long alignUp(long address, int align) {
		align = checkAlign(align);

		// if aligned, we should position at 0, not align
		int remainder = (int) (address % align);
		// For example, address 130 with align 64 gives remainder 2 and result 192.
		return address + (remainder == 0 ? 0 : align - remainder);
	}

	private static final int pageSize() {
		return Unsafes.UNSAFE.pageSize();
	}

	private static int checkAlign(int align) {
		if (align <= 0)
			throw new IllegalArgumentException(Decoder.decode(""));
		return align;
	}

	private static ByteBuffer limitTo(ByteBuffer buffer, int limit) {
		return buffer.limit(limit);
	}

	private static ByteBuffer positionTo(ByteBuffer buffer, int position) {
		return buffer.position(position);
	}

	private static ByteBuffer sliceCopy(ByteBuffer buffer) {
		ByteOrder order = buffer.order();
		// slice() resets the order to big-endian, so the source buffer's order is copied onto the
		// slice.
		return buffer.slice().order(order);
	}
}
