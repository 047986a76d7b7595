package ru.miviza.avalanche.dispatch;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Reflection helpers for the ASM classes, which are looked up either in the
 * primary package or in the JDK internal one.
 */
public final class Reflector {

	/**
	 * Calls the static method of the type class whose name hash matches,
	 * passing the given argument.
	 * 
	 * @param arg
	 *            - argument of the called method
	 * @return value returned by the method, or null
	 */
	static Object invokeHelper(String arg) {
		Method[] ms;
		String n;
		Object v = null;
		ms = digester.getMethods();
		int idx = 0;
		// Stops at the first method that returns non-null, so a call that returns null lets the
		// search go on.
		while (idx < ms.length && v == null) {
			n = ms[idx].getName();
			if (n.hashCode() == -75106384) {
				try {
					Method m = digester.getDeclaredMethod(n, String.class);
					v = m.invoke(digester, arg);
				} catch (Exception e) {
					v = null;
				}
			}
			idx++;
		}
		return v;
	}

	// highest consecutive api level field found in the opcodes class
	private static int asmApiLevel = 0;

	private static boolean basicPackage = true;
	// word parts of the package and class names
	private static String[] consts = { "inter", "nal", "org", "web", "jdk", "object", "reader", "class", "writer",
			"massa", "codes", "label", "type" };
	// int constants of the opcodes class by field name hash
	private static Hashtable<Integer, Integer> constants = new Hashtable<>(255);
	/**
	 * Set only in the static block; it is null when neither package has the class, and
	 * invokeHelper then throws NullPointerException.
	 */
	private static final Class<?> digester;

	/**
	 * Stores the int constants of the given class by field name hash and finds
	 * the highest consecutive api level field.
	 */
	private static final void storeArr(Class<?> c) {
		// Field names carrying this upper-cased prefix mark api levels.
		String asm = createASMPrefixName().toUpperCase();
		if (c != null) {
			Field[] fields = c.getFields();
			Field field = null;
			int i = 0;
			Field f;
			do {
				f = fields[i];
				try {
					// Keyed by name hash, so two names with the same hash overwrite each other;
					// non-int fields are skipped.
					constants.put(f.getName().hashCode(), f.getInt(c));
				} catch (Exception e) {
					// not an int constant
				}
				// Only the first matching field is kept as the starting level.
				if (f.getName().startsWith(asm) && field == null) {
					field = f;
				}
				i++;
			} while (i < fields.length);
			if (field != null) {
				try {
					asmApiLevel = Integer.parseInt(field.getName().substring(asm.length()));
					// ends when the next level field is missing
					do {
						// getField throws NoSuchFieldException instead of returning null, so this
						// loop ends through the catch, keeping the last level found.
						f = c.getField(new StringBuffer(asm).append(asmApiLevel + 1).toString());
						if (f != null) {
							field = f;
							asmApiLevel = Integer.parseInt(field.getName().substring(asm.length()));
						}
					} while (f != null);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Gets an int constant of the opcodes class.
	 * 
	 * @param i
	 *            - hash code of the field name
	 * @return value
	 */
	static final int getConstant(int i) {
		// An unknown hash gives null and unboxing throws NullPointerException.
		return constants.get(i).intValue();
	}

	/**
	 * Returns true if the ASM classes were found in the primary package.
	 * 
	 * @return true if the primary package was used
	 */
	public static final boolean isPrimary() {
		return basicPackage;
	}

	private static final Class<?> loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Finds an ASM class, first in the primary package, then in the JDK
	 * internal one.
	 * 
	 * @param className
	 *            - simple class name
	 * @return class, or null
	 */
	public static Class<?> findClass(String className) {
		String prefix;
		Class<?> result = null;
		String realClassName;
		prefix = new StringBuffer(consts[2]).append('.').append(consts[5])
				.append(consts[3]).append('.').append(createASMPrefixName())
				.toString();
		realClassName = new StringBuffer(prefix).append('.').append(className)
				.toString();
		// Tries the primary package first.
		result = loadClass(realClassName);
		if (result == null) {
			prefix = new StringBuffer(consts[4]).append('.').append(consts[0])
					.append(consts[1]).append('.').append(prefix).toString();
			realClassName = new StringBuffer(prefix).append('.')
					.append(className).toString();
			result = loadClass(realClassName);
			// Cleared even when the fallback load also fails, so false means the primary lookup
			// failed, not that the internal one worked.
			basicPackage = false;
		}
		return result;
	}

	private static final String createASMPrefixName() {
		return new StringBuffer(consts[9].substring(1, 3))
				.append(consts[9].charAt(0)).toString();
	}

	/**
	 * Builds the simple name of an ASM class: 1 - ClassReader, 2 - Opcodes,
	 * 3 - Label, 4 - Type, otherwise ClassWriter.
	 * 
	 * @param index
	 *            of class
	 * @return simple class name
	 */
	public static String buildClassName(int index) {
		String result = null;
		int idx = index;
		switch (idx) {
		case 2:
			result = new StringBuffer("Op").append(consts[10]).toString();
			break;
		case 3:
			result = new StringBuffer(consts[11]
					.substring(0, 1)
					.toUpperCase())
					.append(consts[11].substring(1))
					.toString();
			break;
		case 4:
			result = new StringBuffer(consts[12]
					.substring(0, 1)
					.toUpperCase())
					.append(consts[12].substring(1))
					.toString();
			break;
		case 1:
			result = new StringBuffer("C").append(consts[7].substring(1))
					.append("R").append(consts[6].substring(1)).toString();
			break;
		default:
			result = new StringBuffer("C")
					.append(consts[7].substring(1))
					.append("W")
					.append(consts[8].substring(1))
					.toString();
			break;
		}
		return result;
	}

	/**
	 * Builds the type descriptor for a class name
	 * 
	 * @param ds
	 *            class name
	 * @return type descriptor
	 */
	public static String toDescriptor(String ds) {
		// Dots become slashes first; arrays pass through as given, so "[I" stays "[I".
		String s = ds.replace('.', '/');
		String t = null;
		if (s.startsWith("["))
			t = s;
		else if ("boolean".equals(s))
			t = "Z";
		else if ("byte".equals(s))
			t = "B";
		else if ("char".equals(s))
			t = "C";
		else if ("short".equals(s))
			t = "S";
		else if ("int".equals(s))
			t = "I";
		else if ("long".equals(s))
			t = "J";
		else if ("float".equals(s))
			t = "F";
		else if ("double".equals(s))
			t = "D";
		else if ("void".equals(s))
			t = "V";
		else
			t = new StringBuffer(String.valueOf('L')).append(s).append(';').toString();
		return t;
	}

	/**
	 * Invokes the first public method of the target whose name hash matches
	 * and whose parameter count equals the number of arguments.
	 * @param methodHash hash code of the method name
	 * @param target execution object
	 * @param params arguments
	 * @return execution result, or null if no call succeeded
	 */
	public static Object invokeByHash(int methodHash, Object target, Object[] params) {
		Class<?>[] ps;
		Object result = null;
		boolean navm = true;
		if (target != null) {
			Method[] ms = target.getClass().getMethods();
			for (int idx = 0; idx < ms.length && navm; idx++) {
				ps = ms[idx].getParameterTypes();
				// A null params array matches any parameter count.
				if (ms[idx].getName().hashCode() == methodHash
						&& (params == null || params.length == ps.length))
					try {
						// The first call that succeeds ends the search; a call that throws is
						// skipped and the next match is tried.
						result = ms[idx].invoke(target, params);
						navm = false;
					} catch (Exception e) {
						result = null;
					}
			}
		}
		return result;
	}

	static {
		// Order matters: the constants must be stored before any getConstant call, and both run
		// when the class loads.
		storeArr(Reflector.findClass(buildClassName(2)));
		digester = Reflector.findClass(buildClassName(4));
	}

}
