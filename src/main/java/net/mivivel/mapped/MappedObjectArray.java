/*
 * Walks a direct, native-order ByteBuffer as a run of fixed-size elements by moving a single view
 * address between a base address and a last valid position. The constructor points the base and
 * view at a slice of the buffer and checks alignment and size. It then calls stride(sizeof()),
 * which derives the element count and the last position. index(), position() and next() all move
 * the same view address, so one instance stands for one element at a time. Subclasses must
 * override sizeof() and alignment(), because the inherited versions throw.
 */
package net.mivivel.mapped;

import i2306.Decoder;
import i2306.Unsafes;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class MappedObjectArray extends MappedObject {
	private long $baseAddress;
	private long $maxPosition;

	private int $stride;
	private int $bytes;
	private int $elements;

	private final ByteBuffer $buffer;

	public MappedObjectArray(ByteBuffer buffer) {
		if (buffer == null)
			throw new NullPointerException();
		if (!buffer.isDirect())
			throw new IllegalArgumentException(Decoder.decode(""));
		if (buffer.order() != ByteOrder.nativeOrder())
			throw new IllegalArgumentException(Decoder.decode(""));

		// save a reference of this buffer
		this.$buffer = buffer;

		// assign buffer slice
		this.$bytes = buffer.remaining();
		// The slice starts at the buffer's position, so offset 0 of this array is the caller's
		// current position, and $bytes counts only the remaining bytes.
		ByteBuffer slice = buffer.slice();
		this.assign(slice);

		// checking alignment
		this.checkAlignment();
		if ($baseAddress % this.alignment() != 0L)
			throw new IllegalStateException(this.getClass().getName() + Decoder.decode("") + this.alignment() + Decoder.decode(""));

		// verify available memory, which should be
		// sufficient for one occurrence of sizeof()
		if (this.$bytes < this.sizeof())
			throw new IllegalStateException(
					Decoder.decode("") + slice.capacity() + Decoder.decode("") + this.sizeof() + Decoder.decode(""));

		// Until this call $stride is 0, so index() would divide by zero and $elements and
		// $maxPosition would be unset.
		this.stride(this.sizeof());
	}

	public int elements() {
		return $elements;
	}

	public int stride() {
		return $stride;
	}

	/**
	 * Once a stride is set, it can only be changed at index 0, because index() divides the current
	 * position by the stride and would otherwise name a different element.
	 */
	public void stride(int stride) {
		if (this.$stride > 0) {
			// must be at index 0 to change stride
			if (this.index() != 0)
				throw new IllegalStateException(Decoder.decode(""));
		}

		// Passing 0 selects a packed layout, with the stride equal to sizeof().
		if (stride == 0)
			stride = this.sizeof();

		if (stride < this.sizeof())
			throw new IllegalArgumentException(Decoder.decode(""));

		if (stride % this.alignment() != 0)
			throw new IllegalArgumentException(Decoder.decode("") + this.alignment() + Decoder.decode(""));

		this.$stride = stride;

		// how many elements?
		this.$elements = $bytes / this.$stride;
		// A trailing fragment at least sizeof() long still counts as an element. With $bytes 40,
		// stride 16 and sizeof 8, 40/16 gives 2 and 40-32 = 8 >= 8, so $elements is 3 and
		// $maxPosition is 32, the start of the last element rather than the end of the data.
		if ($bytes - this.$elements * this.$stride >= this.sizeof())
			this.$elements++;

		this.$maxPosition = this.$stride * (this.$elements - 1);
	}

	public ByteBuffer buffer() {
		return this.$buffer;
	}

	/**
	 * A run of len elements covers len-1 strides plus one sizeof(), so the last element's padding
	 * is not required. For example, stride 16, sizeof 8, off 1 and len 2 give byte offset 16 and
	 * length 24.
	 */
	public <T extends MappedObjectArray> T sliceIndex(int off, int len) {
		return this.slicePosition(off * this.stride(), (len - 1) * this.stride() + this.sizeof());
	}

	public <T extends MappedObjectArray> T slicePosition(int off, int len) {
		if (off < 0 | len < 0)
			throw new IllegalArgumentException();
		if (len == 0)
			throw new BufferUnderflowException();
		if (off > this.$maxPosition)
			throw new BufferOverflowException();
		// The slice must end within the sizeof() bytes of the last element.
		if (off + len > this.$maxPosition + this.sizeof())
			throw new BufferOverflowException();

		// The new object shares this array's buffer. Its base, view and byte count are overwritten
		// here, then stride() recomputes its element count and last position from len.
		MappedObjectArray slice = Unsafes.hackNewMappedObject(this.getClass(), this.buffer());

		slice.$baseAddress = slice.$viewAddress = this.$baseAddress + off;
		slice.$bytes = len;
		slice.stride(this.stride());
		return (T) slice;
	}

	public boolean hasRemaining() {
		// This is true only while the view lies before the last element, so it is already false on
		// the last element. With $maxPosition 32, positions 0 and 16 give true and 32 gives false.
		if ($viewAddress - $baseAddress < this.$maxPosition)
			return true;
		return false;
	}

	public final long position() {
		return $viewAddress - this.$baseAddress;
	}

	public void position(long offsetInBytes) throws BufferOverflowException, BufferUnderflowException {
		this.positionChecked(offsetInBytes);
	}

	public final void reset() {
		$viewAddress = this.$baseAddress;
	}

	public final void checkAlignment() {
		if ($viewAddress % this.alignment() != 0L)
			throw new IllegalStateException(Decoder.decode(""));
	}

	public final int index() {
		// Truncating division means a position between elements reports the earlier one. Position
		// 20 with stride 16 gives index 1.
		return (int) (this.position() / this.$stride);
	}

	public int alignment() {
		// unsupported() always throws, so the return is never reached unless a subclass overrides
		// this method.
		this.unsupported();
		return -1;
	}

	public void index(int index) throws BufferOverflowException, BufferUnderflowException {
		// The cast to long comes before the multiply, so a large index cannot wrap around in int
		// arithmetic before the bounds check.
		this.positionChecked((long) index * this.$stride);
	}

	public void next() {
		// There is no bounds or alignment check, so calling this on the last element moves the
		// view past $maxPosition.
		this.positionUnchecked(this.position() + this.$stride);
	}

	@Override
	public String toDetailedString() {
		return this.getClass().getSimpleName() + Decoder.decode("") + this.sizeof() + Decoder.decode("") + this.stride()
				+ Decoder.decode("") + this.position() + Decoder.decode("") + this.index() + Decoder.decode("") + this.elements()
				+ Decoder.decode("") + this.$baseAddress + Decoder.decode("") + this.alignment() + Decoder.decode("");
	}

	public void assign(ByteBuffer buffer) {
		// Both base and view take the buffer's base address and ignore its position. The
		// constructor passes a slice, so the position is already folded in.
		this.$baseAddress = this.$viewAddress = Unsafes.getBufferBaseAddress(buffer);
	}

	private final void unsupported() {
		throw new UnsupportedOperationException(Decoder.decode(""));
	}

	void positionChecked(long offsetInBytes) {
		// Offsets from 0 to $maxPosition inclusive are accepted. The alignment check runs after
		// the view has moved, so a misaligned offset throws with the view already changed.
		if (offsetInBytes < 0L)
			throw new BufferUnderflowException();
		if (offsetInBytes > this.$maxPosition)
			throw new BufferOverflowException();
		this.$viewAddress = this.$baseAddress + offsetInBytes;
		this.checkAlignment();
	}

	void positionUnchecked(long offsetInBytes) {
		this.$viewAddress = this.$baseAddress + offsetInBytes;
	}
}
