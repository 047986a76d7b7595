package ru.miviza.avalanche.sql;

import java.util.Vector;

import ru.miviza.avalanche.AvalancheRemote;

/**
 * Интерфейс работы с SQL запросами. 
 *  
 */
public interface Adapter {
	/**
	 * Выборка записей.
	 * @param statement SQL оператор
	 * @param parameters Параметры
	 * @return Набор записей {@link ResultSet}
	 * @throws AvalancheRemote
	 */
	public java.sql.ResultSet select(String statement, Object ... parameters) throws AvalancheRemote;
	/**
	 * Выборка записей.
	 * @param statement SQL оператор
	 * @param parameters Параметры
	 * @return Набор записей {@link ResultSet}
	 * @throws AvalancheRemote
	 */
	public java.sql.ResultSet select(String statement, Vector<Object> parameters) throws AvalancheRemote;
	/**
	 * Выборка записей.
	 * @param query Запрос
	 * @return Набор записей {@link ResultSet}
	 * @throws AvalancheRemote
	 */
	public java.sql.ResultSet select(Query query) throws AvalancheRemote;
	/**
	 * Выборка записей в потоках.
	 * Каждый запрос выполняется в отдельном потоке. Результат работы возвращается в виде массива
	 * наборов записей или исключений. 
	 * 
	 * @param query Массив запросов
	 * @return Массив результатов работы запроса. Набор записей {@link ResultSet} или исключение в случае ошибки.
	 * @throws AvalancheRemote
	 */
	public Object[] select(Query[] query) throws AvalancheRemote;
	
	/**
	 * Выполнение функции INSERT, UPDATE или DELETE в базе данных.
	 * 
	 * @param statement SQL оператор
	 * @param parameters Параметры
	 * @return Количество обработанных записей
	 * @throws AvalancheRemote
	 */
	public int execute(String statement, Object ... parameters) throws AvalancheRemote;
	/**
	 * Выполнение функции INSERT, UPDATE или DELETE в базе данных.
	 * 
	 * @param statement SQL оператор
	 * @param parameters Параметры
	 * @return Количество обработанных записей
	 * @throws AvalancheRemote
	 */
	public int execute(String statement, Vector<Object> parameters) throws AvalancheRemote;
	/**
	 * Выполнение функции INSERT, UPDATE или DELETE в базе данных.
	 * 
	 * @param query Запрос с параметрами
	 * @return Количество обработанных записей
	 * @throws AvalancheRemote
	 */
	public int execute(Query query) throws AvalancheRemote;
	/**
	 * Выполнение функций INSERT, UPDATE или DELETE в базе данных.
	 * Если запросов больше одного, то выполнение идёт в одной транзакции.
	 * 
	 * @param query Массив запросов
	 * @return Массив результатов выполнения {@link ExecuteSet}
	 * @throws AvalancheRemote
	 */
	public ExecuteSet[] execute(Query ... query) throws AvalancheRemote;
}
