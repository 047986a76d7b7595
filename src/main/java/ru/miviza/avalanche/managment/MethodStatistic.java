/*
 * Per-method JMX bean that tracks in-flight calls and lifetime timings. start records a call by
 * its handle, and one stop overload closes the call either with a runtime or as an error.
 * Successful stops update min, max, sum and count, forward the runtime to the owning
 * FunctionStatistic, and ask it to log a warning above the threshold. The handle is both the
 * in-flight list key and an epoch-millisecond time used for the dates.
 */
package ru.miviza.avalanche.managment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class MethodStatistic implements MethodMXBean {

	/**
	 * SimpleDateFormat is not thread-safe and this instance is shared by every bean, so each date
	 * getter formats inside a block synchronized on it.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS Z");

	/**
	 * Lowest value setThreshold accepts.
	 */
	public static final long MIN_VALUE_THRESHOLD = 100;

	public static final String MESSAGE = "WARNING! Runtime: {0} ms, threshold: {1} ms";

	private Date firstDate;

	private Date lastDate;

	/**
	 * min starts at Long.MAX_VALUE and max at -1, so the first runtime replaces both; setMin and
	 * setMax make the getters report 0 until then.
	 */
	private long min = Long.MAX_VALUE;

	private long max = -1;

	private Date minDate;

	private Date maxDate;

	private long counter = 0;

	private long errors = 0;

	private boolean setMin = false;

	private boolean setMax = false;

	private long summa = 0;

	private long threshold;

	private FunctionStatistic functionStatistic;

	private String methodName;

	/**
	 * Handles of calls that have started but not stopped; getCurrent reports its size.
	 */
	private Vector<Long> list = new Vector<Long>();

	public MethodStatistic(FunctionStatistic functionStatistic, String methodName, long threshold) {
		super();
		this.firstDate = null;
		this.functionStatistic = functionStatistic;
		this.methodName = methodName;
		this.threshold = threshold;
	}

	/**
	 * Общее количество событий.
	 * 
	 * @return
	 */
	@Override
	public long getCounter() {
		return counter;
	}

	/**
	 * Минимальное время событий.
	 * 
	 * @return
	 */
	@Override
	public long getMin() {
		return setMin? min : 0;
	}

	/**
	 * Максимальное время событий.
	 * 
	 * @return
	 */
	@Override
	public long getMax() {
		return setMax? max : 0;
	}

	/**
	 * Среднее время событий.
	 * 
	 * @return
	 */
	@Override
	public long getAverage() {
		return summa==0? 0 : summa / counter;
	}

	/**
	 * Общее количество ошибочных событий.
	 * 
	 * @return
	 */
	@Override
	public long getErrors() {
		return errors;
	}

	/**
	 * Количество текущих событий.
	 * 
	 * @return
	 */
	@Override
	public synchronized int getCurrent() {
		return list.size();
	}

	/**
	 * Сумарное время событий.
	 * 
	 * @return
	 */
	@Override
	public long getSum() {
		return summa;
	}

	public synchronized void start(Long handle){
		lastDate = new Date(handle);
		if(firstDate == null){
			firstDate = lastDate;
		}
		// A duplicate handle is kept as a separate entry, and each stop removes only one
		// occurrence.
		list.add(handle);
	}

	/**
	 * The runtime warns only when it is strictly greater than the threshold, so a runtime equal to
	 * the threshold gives no warning.
	 */
	public synchronized void stop(Long handle, long runtime){
		if(runtime > max){
			max = runtime;
			setMax = true;
			maxDate = new Date(handle);
		}
		if(runtime < min){
			min = runtime;
			setMin = true;
			minDate = new Date(handle);
		}
		summa += runtime;
		counter++;
		// handle is a Long, so this resolves to remove(Object) and removes by value; unboxing it
		// would select remove(int index) instead.
		list.remove(handle);
		functionStatistic.counter(runtime);
		if(runtime > threshold){
			functionStatistic.notification(this, runtime);
		}
	}

	/**
	 * Failed calls count only in errors here, not in counter, and leave min, max and sum
	 * unchanged; FunctionStatistic.error counts them in both its window and its total.
	 */
	public synchronized void stop(Long handle, Throwable throwable){
		errors++;
		list.remove(handle);
		functionStatistic.error();
	}

	/**
	 * Дата события с минимальным временем.
	 * 
	 * @return
	 */
	@Override
	public String getMinDate() {
		if(minDate==null){
			return "";
		}
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(minDate);
		}
	}

	/**
	 * Дата события с максимальным временем.
	 * 
	 * @return
	 */
	@Override
	public String getMaxDate() {
		if(maxDate == null){
			return "";
		}
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(maxDate);
		}
	}

	/**
	 * Время первого срабатывания.
	 * 
	 * @return
	 */
	@Override
	public String getFirstDate() {
		if(firstDate == null){
			return "";
		}
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(firstDate);
		}
	}

	/**
	 * Время последнего срабатывания.
	 * 
	 * @return
	 */
	@Override
	public String getLastDate() {
		if(lastDate == null){
			return "";
		}
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(lastDate);
		}
	}

	/**
	 * Пороговое время.
	 * 
	 * @param threshold
	 */
	@Override
	public synchronized void setThreshold(long threshold) {
		// Values below MIN_VALUE_THRESHOLD are ignored: 50 keeps the old threshold, while 100 is
		// accepted. The constructor does not apply this minimum.
		if(threshold >= MIN_VALUE_THRESHOLD){
			this.threshold = threshold;
		}
	}

	/**
	 * Пороговое время.
	 * 
	 * @return
	 */
	@Override
	public long getThreshold() {
		return threshold;
	}
}
