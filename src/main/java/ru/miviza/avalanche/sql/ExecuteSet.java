package ru.miviza.avalanche.sql;

import java.io.Serializable;

/**
 * Результат выполнения хранимой процедуры или оператора UPDATE, INSERT или DELETE.
 */
public class ExecuteSet implements Serializable {
	private static final long serialVersionUID = -6797315434637620734L;
	/**
	 * Execution time of executeUpdate in milliseconds, never negative.
	 */
	private long timer;
	private int records;
	
	ExecuteSet(long timer, int records) {
		this.timer = timer;
		this.records = records;
	}
	/**
	 * Время выполнения запроса.
	 * 
	 * @return
	 */
	public long getTimer() {
		return timer;
	}
	/**
	 * Количество обработанных записей.
	 * 
	 * @return
	 */
	public int getRecords() {
		return records;
	}
}
