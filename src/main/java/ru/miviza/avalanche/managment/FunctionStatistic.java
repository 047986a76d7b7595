/*
 * Keeps per-function call statistics in fixed time windows and exposes them over JMX, and creates
 * and registers one MethodStatistic bean per method signature. Those beans report back through
 * counter, error and notification. counter, error, getCurrent, getError and getCounter first call
 * period, which moves the accumulating new* values into the published ones once a window has
 * elapsed. Beans are found by a signature key built from the method name and parameter types, and
 * their thresholds come from a map keyed the same way, with a default as fallback.
 */
package ru.miviza.avalanche.managment;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.miviza.avalanche.Threshold;

public class FunctionStatistic implements FunctionMXBean {

	private static final Logger logger = LogManager.getRootLogger();

	/**
	 * Window length in milliseconds; nothing here changes it.
	 */
	private long period = 5000;
	
	/**
	 * Start of the open window; window boundaries stay aligned to start, the creation time.
	 */
	private long timestamp;
	private long start;

	/**
	 * Total of successful and failed calls since creation; period never resets it.
	 */
	private long counter = 0;
	/**
	 * current, errors and summa hold the last completed window, while the matching new* fields
	 * accumulate the window in progress.
	 */
	private int current = 0;
	private int newCurrent = 0;
	private int errors = 0;
	private int newErrors = 0;
	private long summa = 0l;
	private long newSumma = 0l;

	private String jmxName;

	private String name;

	private Hashtable<String, MethodStatistic> statistics;

	private Hashtable<String, Threshold> thresholds;

	private long defaultThreshold;

	public FunctionStatistic(String jmxName, String name, Hashtable<String, Threshold> thresholds, long defaultThreshold) {
		super();
		this.start = System.currentTimeMillis();
		this.timestamp = start;
		statistics = new Hashtable<String, MethodStatistic>();
		this.jmxName = jmxName;
		this.name = name;
		this.thresholds = thresholds;
		this.defaultThreshold = defaultThreshold;
	}

	@Override
	public long getPeriod() {
		return period;
	}

	@Override
	public int getCurrent() {
		period();
		return current;
	}

	@Override
	public int getError() {
		period();
		return errors;
	}

	@Override
	public long getCounter() {
		period();
		return counter;
	}

	@Override
	public long getAverage() {
		// Mean delay of the last completed window, or zero if it had no successful calls. It does
		// not call period, so its value changes only after another method rolls the window.
		return current == 0? 0 : summa/current;
	}

	@Override
	public long getSumma() {
		return summa;
	}

	public void counter(long delay) {
		period();
		newCurrent++;
		newSumma += delay;
		counter++;
	}

	public void error() {
		period();
		newErrors++;
		counter++;
	}

	/**
	 * If at least one full window has passed but not more than two, the open window is published
	 * and the next one starts where the last ended. If more time has passed, everything is zeroed
	 * and timestamp snaps to the latest boundary. Example: start=0, timestamp=0, now=12300 gives
	 * time=5000, and 10000<12300, so all values reset and timestamp=12300-2300=10000. With
	 * now=7000, the values shift and timestamp becomes 5000.
	 */
	private synchronized void period(){
		long time = timestamp + period;
		long stamp = System.currentTimeMillis();
		if(time > stamp){
			return;
		}
		if(time + period < stamp){
			current = 0;
			newCurrent = 0;
			errors = 0;
			newErrors = 0;
			summa = 0;
			newSumma = 0;
			timestamp = stamp - (stamp - start) % period;
		}else{
			current = newCurrent;
			newCurrent = 0;
			errors = newErrors;
			newErrors = 0;
			summa = newSumma;
			newSumma = 0;
			timestamp = time;
		}
	}

	/**
	 * Builds a key such as foo(java.lang.String/int[]) from the parameter types. It returns the
	 * cached bean for that key, or creates, registers and caches a new one.
	 */
	public MethodStatistic getMethodStatistic(String methodName, Class<?>[] types, MBeanServer mbeanServer) {
		StringBuilder builder = new StringBuilder(methodName); 
		builder.append('(');
		for(int index = 0; index < types.length; index++){
			if(index > 0){
				builder.append('/');
			}
			// Class.toString prefixes "class " or "interface ", while primitive types print bare
			// and pass through unchanged.
			String type = types[index].toString();
			if(type.startsWith("class ")){
				type = type.substring(6);
			}else if(type.startsWith("interface ")){
				type = type.substring(10);
			}
			// One-dimensional arrays print as JVM descriptors. A primitive code letter maps to its
			// type name, and an object array drops the leading [L and trailing ; before [] is
			// appended.
			if(type.startsWith("[")){
				switch(type.charAt(1)){
					case 'I':
						builder.append("int");
						break;
					case 'S':
						builder.append("short");
						break;
					case 'J':
						builder.append("long");
						break;
					case 'Z':
						builder.append("boolean");
						break;
					case 'B':
						builder.append("byte");
						break;
					case 'C':
						builder.append("char");
						break;
					case 'F':
						builder.append("float");
						break;
					case 'D':
						builder.append("double");
						break;
				    default:
						builder.append(type.substring(2, type.length() - 1));
				}
				builder.append("[]");
			}else{
				builder.append(type);
			}
		}
		builder.append(')');
		String key = builder.toString();
		MethodStatistic methodStatistic = statistics.get(key);
		System.out.println("Key: " + key);
		System.out.println("FunctionStatistic: " + this);
		System.out.println("MethodStatistic: " + methodStatistic);
		if(methodStatistic == null){
			try{
				// The threshold map uses the same signature string as its key; absent entries fall
				// back to defaultThreshold.
				Threshold threshold = thresholds.get(key);
				long t;
				if(threshold == null){
					t = defaultThreshold;
				}else{
					t = threshold.getValue();
				}
				methodStatistic = new MethodStatistic(this, methodName, t);
				System.out.println("new MethodStatistic: " + methodStatistic);
				// The signature is appended as the method key to the function's JMX base name. An
				// existing registration under that name is removed first, so the new bean replaces
				// it.
				ObjectName objectName = new ObjectName(jmxName+",method="+key);
				if(mbeanServer.isRegistered(objectName)){
					mbeanServer.unregisterMBean(objectName);
				}
				mbeanServer.registerMBean(methodStatistic, objectName);
				// The bean is cached only after registration succeeds. Any exception is discarded,
				// and a bean that was already constructed is still returned uncached, so the next
				// call with this key builds another.
				statistics.put(key, methodStatistic);
			}catch (Exception e) {
			}
		}
		return methodStatistic;
	}

	public String getName() {
		return name;
	}

	/**
	 * Pre-creates method beans for each listed method. With a serviceClass, only methods that
	 * getMethod finds on it by name and parameter types are registered, and a failure on one
	 * method does not stop the rest.
	 */
	public void initMethod(Class<?> serviceClass, ArrayList<Method> methods, MBeanServer mbeanServer) {
		for(Iterator<Method> iterator = methods.iterator(); iterator.hasNext();){
			Method method = iterator.next();
			if(serviceClass == null){
				try{
					getMethodStatistic(method.getName(), method.getParameterTypes(), mbeanServer);
				}catch(Exception exception){
				}
			}else{
				try{
					String name = method.getName();
					Class<?>[] types = method.getParameterTypes();
					serviceClass.getMethod(name, types);
					getMethodStatistic(name, types, mbeanServer);
				}catch (Exception exception) {
				}
			}
		}
	}
	
	public String jmxName(){
		return jmxName;
	}

	/**
	 * MethodStatistic calls this when a runtime exceeds its threshold; it logs a warning with the
	 * runtime and threshold filled into MESSAGE.
	 */
	public void notification(MethodStatistic methodStatistic, long runtime) {
		logger.warn(jmxName + ": " + MessageFormat.format(MethodStatistic.MESSAGE, runtime, methodStatistic.getThreshold()));
	}
}
