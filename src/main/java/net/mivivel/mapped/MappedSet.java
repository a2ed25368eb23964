/*
 * An abstract element view whose layout, indexing and text form are all delegated to SetSupport,
 * which is initialised with the buffer in the constructor.
 */
package net.mivivel.mapped;

import i2306.SetSupport;

import java.nio.ByteBuffer;

public abstract class MappedSet {
	public MappedSet(ByteBuffer buffer) {
		SetSupport.init(this, buffer);
	}

	private int sizeofCached = -1;

	// lookup and cache MappedSet.sizeof(this.getClass())
	public int sizeof() {
		// The value -1 marks a size not yet looked up. The lookup uses the runtime class, so each
		// subclass instance caches its own size.
		if (this.sizeofCached == -1)
			this.sizeofCached = MappedSet.sizeof(this.getClass());
		return sizeofCached;
	}

	public static int sizeof(Class<? extends MappedSet> type) {
		return SetSupport.sizeof(type);
	}

	public void index(int index) {
		SetSupport.index(this, index);
	}

	public String toDetailedString() {
		return SetSupport.toString(this);
	}

	@Override
	public String toString() {
		return this.toDetailedString();
	}
}
