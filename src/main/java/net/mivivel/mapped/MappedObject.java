/*
 * A base class for objects that view native memory at one address, held in $viewAddress.
 * Subclasses supply sizeof(). The buffer constructor points the view at the buffer's current
 * position, not at its start.
 */
package net.mivivel.mapped;

import i2306.Decoder;
import i2306.Unsafes;

import java.nio.ByteBuffer;

public class MappedObject {
	protected long $viewAddress;

	// prevent empty instantiation
	MappedObject() {

	}

	public int sizeof() {
		throw new UnsupportedOperationException();
	}

	public MappedObject(ByteBuffer buffer) {
		this.$viewAddress = Unsafes.getBufferBaseAddress(buffer) + buffer.position();
	}

	public String toDetailedString() {
		return this.getClass().getSimpleName() + Decoder.decode("") + this.$viewAddress + Decoder.decode("");
	}

	@Override
	public String toString() {
		return this.toDetailedString();
	}
}
