package ru.miviza.avalanche.dispatch;

import ru.miviza.util.bytecode.SealedWriter;

/**
 * Bridge built on {@link SealedWriter} whose methods cannot be overridden.
 */
public class SealedBridge extends SealedWriter implements Bridge {

	@Override
	public final Object invoke(final String className, final String superName,
			final String interfaceName) {
		// visit(version, access, name, signature, superName, interfaces)
		Object[] os = new Object[6];
		// This differs from PlainBridge only in the looked-up version constant.
		os[0] = Reflector.getConstant(2612116);
		// The access value is the sum of two stored flag constants, so the two must not share
		// bits.
		os[1] = Reflector.getConstant(859711495) + Reflector.getConstant(1415989757);
		os[2] = className;
		os[4] = superName;
		os[5] = new String[] { interfaceName };
		Reflector.invokeByHash(112217419, this, os);
		// visitMethod for the no-argument constructor
		Object[] os1 = new Object[5];
		// Signature and exceptions stay null for the no-argument constructor.
		os1[0] = Reflector.getConstant(859711495);
		os1[1] = "<init>";
		os1[2] = "()V";
		return Reflector.invokeByHash(-1960794612, this, os1);
	}

	@Override
	public final Object invokeMethod(int access, String name, String descriptor,
			String exception) {
		// visitMethod(access, name, descriptor, signature, exceptions)
		Object[] os = new Object[5];
		os[0] = access;
		os[1] = name;
		os[2] = descriptor;
		os[4] = exception == null ? null : new String[] { exception };
		return Reflector.invokeByHash(-1960794612, this, os);
	}

}
