package ru.miviza.avalanche.managment;

/**
 * The name ends in MXBean, so JMX treats this as an MXBean. Each getter becomes a read-only
 * attribute. Threshold is the only writable attribute, since it alone has a setter. Dates are
 * returned as strings, not date objects.
 */
public interface MethodMXBean {

	/**
	 * Общее количество событий.
	 * 
	 * @return
	 */
	public abstract long getCounter();

	/**
	 * Минимальное время событий.
	 * 
	 * @return
	 */
	public abstract long getMin();

	/**
	 * Дата события с минимальным временем.
	 * 
	 * @return
	 */
	public abstract String getMinDate();

	/**
	 * Максимальное время событий.
	 * 
	 * @return
	 */
	public abstract long getMax();

	/**
	 * Дата события с максимальным временем.
	 * 
	 * @return
	 */
	public abstract String getMaxDate();

	/**
	 * Время последнего срабатывания.
	 * 
	 * @return
	 */
	public abstract String getLastDate();

	/**
	 * Среднее время событий.
	 * 
	 * @return
	 */
	public abstract long getAverage();

	/**
	 * Сумарное время событий.
	 * 
	 * @return
	 */
	public abstract long getSum();

	/**
	 * Общее количество ошибочных событий.
	 * 
	 * @return
	 */
	public abstract long getErrors();

	/**
	 * Количество текущих событий.
	 * 
	 * @return
	 */
	public abstract int getCurrent();

	/**
	 * Время первого срабатывания.
	 * 
	 * @return
	 */
	public abstract String getFirstDate();

	/**
	 * Пороговое время.
	 * 
	 * @param threshold
	 */
	public abstract void setThreshold(long threshold);

	/**
	 * Пороговое время.
	 * 
	 * @return
	 */
	public abstract long getThreshold();

}
