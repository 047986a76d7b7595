package ru.miviza.avalanche;

/**
 * Интерфейс, предназначенный для подключения обработчиков запроса ({@link
 * Publish}), для определенных схем (scheme).
 */
public interface Connector {

	/**
	 * Добавление коннектора привязанного к схемам.
	 * 
	 * @param schemes Список схем с которыми работает.
	 * @param publish Коннектор, предназначенный для обработки запросов.
	 */
	boolean addPublish(String schemes, Publish publish);

	/**
	 * Обработка запроса.
	 * 
	 * @param header заголовок запроса.
	 * @param body тело запроса.
	 */
	byte[] query(String header, byte[] body) throws Throwable;
}
