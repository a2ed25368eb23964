/*
 * With one argument, writes the composed JAR to that path and exits. Otherwise it lays three
 * particles, each a position and a velocity Vec3, one after another in a single native-order
 * buffer, sets them by index, then moves each by its velocity twice and prints it.
 */
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.mivivel.mapped.*;

// with a JAR path: composes it; with that JAR first on the classpath: moves a few particles
public class Particles {
	public static class Vec3 extends MappedObjectArray {
		public float x, y, z;

		public Vec3(ByteBuffer buffer) {
			super(buffer);
		}
	}

	public static class Particle extends MappedSet {
		Vec3 position;
		Vec3 velocity;

		public Particle(ByteBuffer buffer) {
			super(buffer);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 1) {
			MappedObjectBuilder.composeNewClasspathEntry(new File(args[0]));
			return;
		}

		int count = 3;
		// Each record holds two 12-byte Vec3s at offsets 0 and 12, so a record is 24 bytes and the
		// buffer is 72.
		ByteBuffer buffer = MappedObjectMemory.allocatePageAligned(count * MappedSet.sizeof(Particle.class));
		Particle particle = new Particle(buffer.order(ByteOrder.nativeOrder()));
		for (int i = 0; i < count; i++) {
			// Index moves both member arrays to record i, so the writes below land in that
			// particle.
			particle.index(i);
			particle.position.x = i;
			particle.velocity.y = i + 1;
			particle.velocity.z = -1;
		}
		for (int i = 0; i < count; i++) {
			particle.index(i);
			for (int step = 0; step < 2; step++) {
				particle.position.x += particle.velocity.x;
				particle.position.y += particle.velocity.y;
				particle.position.z += particle.velocity.z;
			}
			System.out.println("particle " + i + ": " + particle.position.x + " " + particle.position.y + " " + particle.position.z);
		}
		System.out.println("sizeof(Vec3): " + MappedObjectFactory.sizeof(Vec3.class));
	}
}
