package i2306;

import net.mivivel.mapped.MappedObjectArray;
import net.mivivel.mapped.MappedObjectFactory;
import net.mivivel.mapped.MappedSet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// a set interleaves one element of each member array, in field order, in each record of sizeof bytes
public class SetSupport {
	// the fields of mapped array types that the set class declares, in declaration order, looked up once a class
	private static final ClassValue<List<Field>> MEMBERS = new ClassValue<>() {
		@Override
		protected List<Field> computeValue(Class<?> type) {
			List<Field> members = new ArrayList<>();
			for (Field field : type.getDeclaredFields()) {
				// Only own instance fields of mapped array types are members; setAccessible is
				// needed because members need not be public.
				if (!Modifier.isStatic(field.getModifiers()) && MappedObjectArray.class.isAssignableFrom(field.getType())) {
					field.setAccessible(true);
					members.add(field);
				}
			}
			return members;
		}
	};

	private SetSupport() {
	}

	public static void init(MappedSet set, ByteBuffer buffer) {
		List<Field> members = MEMBERS.get(set.getClass());
		int[] offsets = layout(members);
		try {
			for (int i = 0; i < members.size(); i++) {
				// A duplicate of a ByteBuffer is big-endian, so the source order is set again.
				ByteBuffer at = buffer.duplicate().order(buffer.order());
				// Offsets count from the buffer's position, not from 0.
				at.position(buffer.position() + offsets[i]);
				MappedObjectArray array = MappedObjectFactory.mapArray(type(members.get(i)), at);
				// The stride is the record length, so index k on any member reaches record k.
				array.stride(offsets[members.size()]);
				members.get(i).set(set, array);
			}
		} catch (IllegalAccessException exc) {
			throw new IllegalStateException(exc);
		}
	}

	public static int sizeof(Class<? extends MappedSet> type) {
		List<Field> members = MEMBERS.get(type);
		return layout(members)[members.size()];
	}

	// moves every member to that element
	public static void index(MappedSet set, int index) {
		// Each member checks its own bounds, so an index past the last record throws.
		for (Field member : MEMBERS.get(set.getClass()))
			get(member, set).index(index);
	}

	public static String toString(MappedSet set) {
		StringBuilder text = new StringBuilder(set.getClass().getSimpleName());
		for (Field member : MEMBERS.get(set.getClass()))
			text.append(' ').append(member.getName()).append('=').append(get(member, set).toDetailedString());
		return text.toString();
	}

	private static Class<? extends MappedObjectArray> type(Field member) {
		return member.getType().asSubclass(MappedObjectArray.class);
	}

	// the offset of each member in a record, then the record's length rounded up to the largest alignment
	private static int[] layout(List<Field> members) {
		// For Vec3, a one-byte Tag, then Vec3: offsets are 0, 12 and 16, the end is 28, and the
		// record is 28. With no members the record is 0.
		int[] offsets = new int[members.size() + 1];
		int end = 0;
		int alignment = 1;
		for (int i = 0; i < members.size(); i++) {
			int align = MappedObjectFactory.alignmentLookup(type(members.get(i)));
			offsets[i] = (end + align - 1) / align * align;
			end = offsets[i] + MappedObjectFactory.sizeofLookup(type(members.get(i)));
			alignment = Math.max(alignment, align);
		}
		offsets[members.size()] = (end + alignment - 1) / alignment * alignment;
		return offsets;
	}

	private static MappedObjectArray get(Field member, MappedSet set) {
		try {
			return (MappedObjectArray) member.get(set);
		} catch (IllegalAccessException exc) {
			throw new IllegalStateException(exc);
		}
	}
}
