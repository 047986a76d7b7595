/*
 * JMX view of a function's call statistics, implemented by FunctionStatistic.
 */
package ru.miviza.avalanche.managment;

public interface FunctionMXBean {

	public long getPeriod();

	public int getCurrent();

	public int getError();

	public long getCounter();

	public long getAverage();

	public long getSumma();

}
