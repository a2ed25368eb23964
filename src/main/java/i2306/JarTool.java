/*
 * Moves the primitive instance fields of MappedObject subclasses out of the object and into native
 * memory. generateJAR reads the classes of the classpath, builds a Layout of offsets for each
 * mapped class, and passes every class through compile. compile drops those fields and adds
 * sizeof, alignment and static $name accessors that use Unsafe at $viewAddress plus the offset. In
 * any class, it also turns each GETFIELD and PUTFIELD of such a field into a call of the accessor.
 * Only changed classes are written, under the manifest marker that verifyJAR checks.
 */
package i2306;

import static org.objectweb.asm.Opcodes.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.objectweb.asm.*;

public class JarTool {
	public static final RuntimeMXBean RUNTIME_BEAN = ManagementFactory.getRuntimeMXBean();

	// the manifest attribute that marks a JAR written by generateJAR
	private static final Attributes.Name COMPOSED = new Attributes.Name("Mapped-Objects-Composed");

	private static final String MAPPED_OBJECT = "net/mivivel/mapped/MappedObject";
	private static final String MAPPED_OBJECT_ARRAY = "net/mivivel/mapped/MappedObjectArray";

	// the descriptors of the mapped field types; the size of each is 1 << ((index + 1) / 2)
	private static final String MAPPED_TYPES = "BSCIFJD";

	// a mapped class: the offset of each own field by name + descriptor, its sizeof and alignment
	private static class Layout extends ClassVisitor {
		final Map<String, Integer> offsets = new LinkedHashMap<>();
		int sizeof;
		int alignment = 1;

		Layout(ClassReader reader) {
			super(ASM9);
			reader.accept(this, ClassReader.SKIP_CODE);
			// Rounding the end up to the largest field size keeps records of this type aligned
			// when they follow one another; the 18 bytes of the example below become 24.
			this.sizeof = alignUp(this.sizeof, this.alignment);
		}

		@Override
		public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
			// Only single-letter primitive descriptors other than Z match, and static fields stay
			// in the object; offsets start at 0 and cover only fields this class declares itself.
			if (MAPPED_TYPES.contains(desc) && (access & ACC_STATIC) == 0) {
				int size = 1 << ((MAPPED_TYPES.indexOf(desc) + 1) / 2);
				// Each field starts at the next multiple of its own size: byte b, long l, short s
				// give offsets 0, 8 and 16 and an end of 18.
				int offset = alignUp(this.sizeof, size);
				this.offsets.put(name + desc, offset);
				this.sizeof = offset + size;
				this.alignment = Math.max(this.alignment, size);
			}
			return null;
		}
	}

	private JarTool() {
	}

	public static List<File> queryClasspath() {
		List<File> entries = new ArrayList<>();
		for (String entry : RUNTIME_BEAN.getClassPath().split(File.pathSeparator))
			entries.add(new File(entry));
		return entries;
	}

	public static String findJavaExecutable() {
		return new File(System.getProperty("java.home"), "bin/java").getPath();
	}

	/**
	 * Throws unless the file opens as a JAR whose manifest has the marker; a file that cannot be
	 * read counts as not having it.
	 */
	public static void verifyJAR(File jar) {
		try (JarFile file = new JarFile(jar)) {
			Manifest manifest = file.getManifest();
			if (manifest != null && manifest.getMainAttributes().containsKey(COMPOSED))
				return;
		} catch (IOException exc) {
			// not a JAR
		}
		throw new IllegalStateException(jar.getPath());
	}

	// writes the classes of the classpath that mapping changes into the JAR
	public static void generateJAR(File jar, List<File> cp) throws IOException {
		Map<String, ClassReader> classes = new LinkedHashMap<>();
		for (File entry : cp == null ? queryClasspath() : cp)
			readClasses(entry, classes);

		Map<String, Layout> layouts = new HashMap<>();
		for (String name : classes.keySet()) {
			// The two base classes get no layout themselves, and a chain that reaches a class
			// outside those read counts as not mapped.
			if (!name.equals(MAPPED_OBJECT) && !name.equals(MAPPED_OBJECT_ARRAY) && extend(name, MAPPED_OBJECT, classes))
				layouts.put(name, new Layout(classes.get(name)));
		}

		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(COMPOSED, String.valueOf(layouts.size()));
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			// Every class goes through compile, not just mapped ones, since any class may access a
			// mapped field.
			for (ClassReader reader : classes.values()) {
				byte[] compiled = compile(reader, classes, layouts);
				if (compiled != null) {
					out.putNextEntry(new JarEntry(reader.getClassName() + ".class"));
					out.write(compiled);
				}
			}
		}
	}

	// the first class of a name on the classpath is the one loaded
	private static void readClasses(File entry, Map<String, ClassReader> classes) throws IOException {
		List<byte[]> found = new ArrayList<>();
		if (entry.isDirectory()) {
			try (Stream<Path> paths = Files.walk(entry.toPath())) {
				for (Path path : (Iterable<Path>) paths::iterator) {
					if (path.toString().endsWith(".class"))
						found.add(Files.readAllBytes(path));
				}
			}
		} else if (entry.isFile()) {
			try (JarFile file = new JarFile(entry)) {
				for (JarEntry each : Collections.list(file.entries())) {
					// Entries under META-INF/, such as multi-release copies, are skipped so they
					// never claim a class name first.
					if (each.getName().endsWith(".class") && !each.getName().startsWith("META-INF/"))
						found.add(file.getInputStream(each).readAllBytes());
				}
			}
		}
		for (byte[] bytes : found) {
			ClassReader reader = new ClassReader(bytes);
			classes.putIfAbsent(reader.getClassName(), reader);
		}
	}

	// whether the superclass chain of name, followed through the classes read, reaches type
	private static boolean extend(String name, String type, Map<String, ClassReader> classes) {
		// Returns false once the chain reaches a class not among those read or a class with no
		// superclass.
		while (name != null && !name.equals(type))
			name = superName(name, classes);
		return name != null;
	}

	// the superclass of name, or null where it is not among the classes read
	private static String superName(String name, Map<String, ClassReader> classes) {
		return classes.containsKey(name) ? classes.get(name).getSuperName() : null;
	}

	private static int alignUp(int offset, int align) {
		// Rounds up to a multiple of align, which must be at least 1: alignUp(13, 4) = 16 / 4 * 4
		// = 16, and 16 stays 16.
		return (offset + align - 1) / align * align;
	}

	// the class with its mapped fields and their accesses replaced, or null where nothing changes
	private static byte[] compile(ClassReader reader, Map<String, ClassReader> classes, Map<String, Layout> layouts) {
		String owner = reader.getClassName();
		Layout mapped = layouts.get(owner);
		// A one-element array lets the anonymous visitors set the flag; a mapped class counts as
		// changed from the start because it gains methods.
		boolean[] changed = { mapped != null };
		// COMPUTE_MAXS fills in the stack and local sizes, which the generated methods declare as
		// zero.
		ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		reader.accept(new ClassVisitor(ASM9, writer) {
			@Override
			public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
				// The mapped fields no longer exist in the object afterwards, which is why every
				// access to them is redirected below.
				if (mapped != null && (access & ACC_STATIC) == 0 && mapped.offsets.containsKey(name + desc))
					return null;
				return super.visitField(access, name, desc, signature, value);
			}

			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				return new MethodVisitor(ASM9, super.visitMethod(access, name, desc, signature, exceptions)) {
					@Override
					public void visitFieldInsn(int opcode, String fieldOwner, String name, String desc) {
						// the class that declares the field, as the field is resolved
						String declarer = opcode == GETFIELD || opcode == PUTFIELD ? fieldOwner : null;
						// Walks up from the named owner, because an access may name a subclass of
						// the declaring class; GETSTATIC and PUTSTATIC start at null and pass
						// through untouched.
						while (declarer != null && !(layouts.containsKey(declarer) && layouts.get(declarer).offsets.containsKey(name + desc)))
							declarer = superName(declarer, classes);
						if (declarer == null) {
							super.visitFieldInsn(opcode, fieldOwner, name, desc);
						} else {
							changed[0] = true;
							// Example: reading Vec3.x, a float, becomes INVOKESTATIC Vec3.$x
							// (LVec3;)F, and writing it becomes $x (LVec3;F)V. Each call takes and
							// leaves the same stack as the field instruction it replaces.
							String self = "(L" + declarer + ";";
							super.visitMethodInsn(INVOKESTATIC, declarer, "$" + name, opcode == GETFIELD ? self + ")" + desc : self + desc + ")V", false);
						}
					}
				};
			}

			@Override
			public void visitEnd() {
				if (mapped != null) {
					// sizeof goes on every mapped class and alignment only on array types, both as
					// instance methods that return a constant.
					constant(this.cv, "sizeof", mapped.sizeof);
					if (extend(owner, MAPPED_OBJECT_ARRAY, classes))
						constant(this.cv, "alignment", mapped.alignment);
					for (Map.Entry<String, Integer> field : mapped.offsets.entrySet()) {
						accessor(this.cv, owner, field.getKey(), field.getValue(), false);
						accessor(this.cv, owner, field.getKey(), field.getValue(), true);
					}
				}
				super.visitEnd();
			}
		}, 0);
		return changed[0] ? writer.toByteArray() : null;
	}

	// public int name() returning value
	private static void constant(ClassVisitor cv, String name, int value) {
		MethodVisitor mv = cv.visitMethod(ACC_PUBLIC, name, "()I", null, null);
		mv.visitLdcInsn(value);
		mv.visitInsn(IRETURN);
		mv.visitMaxs(0, 0);
	}

	// the static getter or setter $name of a mapped field, at $viewAddress + offset through Unsafes.UNSAFE
	private static void accessor(ClassVisitor cv, String owner, String field, long offset, boolean setter) {
		// The key is the name plus a one-letter descriptor, so the last character splits it: xF
		// gives the name x and the type float.
		String name = field.substring(0, field.length() - 1);
		Type type = Type.getType(field.substring(name.length()));
		String kind = type.getClassName().substring(0, 1).toUpperCase() + type.getClassName().substring(1);
		MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_STATIC, "$" + name, setter ? "(L" + owner + ";" + type + ")V" : "(L" + owner + ";)" + type, null, null);
		mv.visitFieldInsn(GETSTATIC, "i2306/Unsafes", "UNSAFE", "Lsun/misc/Unsafe;");
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, MAPPED_OBJECT, "$viewAddress", "J");
		// offset is a long, so this pushes a long constant that LADD can add to the address.
		mv.visitLdcInsn(offset);
		mv.visitInsn(LADD);
		if (setter) {
			mv.visitVarInsn(type.getOpcode(ILOAD), 1);
			mv.visitMethodInsn(INVOKEVIRTUAL, "sun/misc/Unsafe", "put" + kind, "(J" + type + ")V", false);
			mv.visitInsn(RETURN);
		} else {
			mv.visitMethodInsn(INVOKEVIRTUAL, "sun/misc/Unsafe", "get" + kind, "(J)" + type, false);
			mv.visitInsn(type.getOpcode(IRETURN));
		}
		mv.visitMaxs(0, 0);
	}
}
