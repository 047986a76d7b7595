package ru.miviza.avalanche.dispatch;

/**
 * Interface of the class building bridges.
 * 
 */
public interface Bridge {

	/**
	 * Starts the class with the given name, superclass and interface and adds
	 * the no-argument constructor.
	 * 
	 * @return the result of the constructor method visit
	 */
	public Object invoke(final String className, final String superName,
			final String interfaceName);

	/**
	 * Adds a method with the given access flags, name, descriptor and
	 * exception.
	 * 
	 * @return the result of the method visit
	 */
	public Object invokeMethod(final int access, final String name,
			final String descriptor, final String exception);

	/**
	 * Returns the bytes of the built class.
	 * 
	 * @return raw data
	 */
	public byte[] toByteArray();

}
