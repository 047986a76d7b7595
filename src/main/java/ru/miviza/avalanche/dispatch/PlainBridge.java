package ru.miviza.avalanche.dispatch;

import ru.miviza.util.bytecode.PlainWriter;

/**
 * Bridge built on {@link PlainWriter}; the writer methods are called by name
 * hash through {@link Reflector}.
 */
public class PlainBridge extends PlainWriter implements Bridge {

	@Override
	public Object invoke(final String className, final String superName,
			final String interfaceName) {
		// visit(version, access, name, signature, superName, interfaces)
		Object[] os = new Object[6];
		// The version is read by the hash of a field name from the opcodes class; getConstant
		// throws NullPointerException if that hash was never stored.
		os[0] = Reflector.getConstant(2612115);
		// The access value is the sum of two stored flag constants, so the two must not share
		// bits.
		os[1] = Reflector.getConstant(859711495) + Reflector.getConstant(1415989757);
		os[2] = className;
		// Index 3, the generic signature, stays null.
		os[4] = superName;
		os[5] = new String[] { interfaceName };
		Reflector.invokeByHash(112217419, this, os);
		// visitMethod for the no-argument constructor
		Object[] os1 = new Object[5];
		// Signature and exceptions (indexes 3 and 4) stay null; only access, name and descriptor
		// are set.
		os1[0] = Reflector.getConstant(859711495);
		os1[1] = "<init>";
		os1[2] = "()V";
		return Reflector.invokeByHash(-1960794612, this, os1);
	}

	@Override
	public Object invokeMethod(int access, final String name,
			final String descriptor, final String exception) {
		// visitMethod(access, name, descriptor, signature, exceptions)
		Object[] os = new Object[5];
		// access is passed without checking; index 3, the signature, stays null.
		os[0] = access;
		os[1] = name;
		os[2] = descriptor;
		os[4] = exception == null ? null : new String[] { exception };
		return Reflector.invokeByHash(-1960794612, this, os);
	}

}
