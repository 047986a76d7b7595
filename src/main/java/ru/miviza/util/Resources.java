package ru.miviza.util;

/** Загрузчик генерируемых классов.
 */
public class Resources extends ClassLoader {

	public Resources() {
		// Generated classes resolve their references through the loader that loaded this class.
		super(Resources.class.getClassLoader());
	}

	public Resources(Class<?> parent) {
		super(parent.getClassLoader());
	}

	/** Определение класса по его байтам.
	 * 
	 * @param name двоичное имя класса
	 * @param bytes байты класса
	 * @return класс
	 */
	public Class<?> defineClassFromBytes(String name, byte[] bytes) {
		// The name must match the one inside the bytes, or defineClass throws.
		return defineClass(name, bytes, 0, bytes.length);
	}
}
