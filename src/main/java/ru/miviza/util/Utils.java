package ru.miviza.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/** Вспомогательные функции системы.
 */
public final class Utils {

	private Utils() {
	}

	/** Интерфейс, для которого генерируется прокси-класс.
	 * 
	 * @param cls класс из конфигурации
	 * @return сам класс, если это интерфейс, иначе null
	 */
	public static Class<?> getProxyInterface(Class<?> cls) {
		// Null lets callers tell classes apart from interfaces.
		return cls.isInterface() ? cls : null;
	}

	/** Подстановка системных свойств вида ${name}.
	 * 
	 * @param text текст
	 * @return текст с подставленными значениями
	 */
	public static String getSystemParameter(String text) {
		StringBuilder builder = new StringBuilder();
		int from = 0, start, end;
		// Example: with base=/opt, "${base}/a.xml" gives "/opt/a.xml". Unknown names stay as
		// "${x}". From an unclosed "${" onward, the text is copied unchanged.
		while((start = text.indexOf("${", from)) >= 0 && (end = text.indexOf('}', start)) > 0) {
			String value = System.getProperty(text.substring(start + 2, end));
			builder.append(text, from, start).append(value == null ? text.substring(start, end + 1) : value);
			from = end + 1;
		}
		return builder.append(text.substring(from)).toString();
	}

	/** Упаковка таблицы запроса в байты.
	 * 
	 * @param table таблица
	 * @return байты
	 */
	public static byte[] pack(Hashtable<String, Object> table) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream is closed before toByteArray so that buffered object data is flushed into the
		// array.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(table);
		}
		return bytes.toByteArray();
	}

	/** Распаковка таблицы запроса из байтов.
	 * 
	 * @param data байты
	 * @return таблица
	 */
	@SuppressWarnings("unchecked")
	public static Hashtable<String, Object> unpack(byte[] data) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			// Anything other than a Hashtable fails with ClassCastException. The value types are
			// not checked.
			return (Hashtable<String, Object>) in.readObject();
		}
	}

	/** Имя метода: префикс и имя с заглавной буквы.
	 * 
	 * @param prefix префикс, например set
	 * @param name имя свойства
	 * @return имя метода
	 */
	public static String getNameMethod(String prefix, String name) {
		if(name == null || name.isEmpty()) {
			// A null or empty name yields the prefix alone.
			return prefix;
		}
		// Example: ("set", "name") gives "setName". Only the first letter is changed.
		return new StringBuilder(prefix).append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).toString();
	}

	/** Имя прокси-класса для интерфейса.
	 * 
	 * @param name имя интерфейса
	 * @return имя прокси-класса
	 */
	public static String getProxyName(String name) {
		// Example: "a.Calc" gives "a.Calc$Proxy".
		return new StringBuilder(name).append("$Proxy").toString();
	}
}
