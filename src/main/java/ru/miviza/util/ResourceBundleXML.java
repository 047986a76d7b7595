/*
 * Provides a ResourceBundle whose entries come from an XML properties file. Its nested Control
 * restricts ResourceBundle.getBundle to the xml format and builds each bundle from a class loader
 * resource.
 */
package ru.miviza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/** Ресурс сообщений из XML файла свойств.
 */
public class ResourceBundleXML extends ResourceBundle {

	private Properties properties = new Properties();

	public ResourceBundleXML(InputStream stream) throws IOException {
		properties.loadFromXML(stream);
	}

	@Override
	protected Object handleGetObject(String key) {
		// A missing key yields null, so ResourceBundle goes on to the parent bundle.
		return properties.getProperty(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Enumeration<String> getKeys() {
		return (Enumeration<String>) properties.propertyNames();
	}

	/** Загрузка ресурса из файла с расширением xml.
	 */
	public static class Control extends ResourceBundle.Control {

		@Override
		public List<String> getFormats(String baseName) {
			return Collections.singletonList("xml");
		}

		@Override
		public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IOException {
			// For example, base name messages with locale ru and format xml gives the resource
			// name messages_ru.xml.
			String name = toResourceName(toBundleName(baseName, locale), format);
			InputStream stream = loader.getResourceAsStream(name);
			// Returning null makes getBundle try the next candidate locale.
			if(stream == null) {
				return null;
			}
			try {
				return new ResourceBundleXML(stream);
			} finally {
				stream.close();
			}
		}
	}
}
