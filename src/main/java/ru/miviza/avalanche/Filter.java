package ru.miviza.avalanche;

import java.util.Hashtable;

/**
 * Фильтр, предназначен для исполнения дополнительной логики в подключении к в
 * Адаптеру. С помощью адаптера может производиться доступ не только к Адаптеру,
 * но и к данным связанным с Адаптером.
 */
public interface Filter {

	/**
	 * Called before the adapter operation with a shared context and an extra bag of data.
	 */
	boolean doBefore(Hashtable<String, Object> context, Hashtable<String, Object> bag);

	boolean doAvter(Hashtable<String, Object> context);

}
