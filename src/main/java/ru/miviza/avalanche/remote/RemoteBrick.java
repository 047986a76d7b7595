/*
 * Shared base for remote dispatchers: it parses the target uri into server, port and remote name,
 * wraps the subclass's invokeRemote transport with result handling and timing, and keeps
 * per-function JMX statistics. A call runs from a subclass's invoke3 through processResult to
 * invokeRemote. processResult rethrows any exception the remote side returned, records timing
 * against functions registered through registerFunction, and stamps timestamp for subclasses that
 * watch for idle links. ping, fetchName and getFunctionDocs are small system requests built on
 * invoke3.
 */
package ru.miviza.avalanche.remote;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import ru.miviza.avalanche.Avalanche;
import ru.miviza.avalanche.Brick;
import ru.miviza.avalanche.Messages;
import ru.miviza.avalanche.Threshold;
import ru.miviza.avalanche.dispatch.ThresholdBrick;
import ru.miviza.avalanche.support.BrickDescriptor;
import ru.miviza.avalanche.managment.FunctionStatistic;

public abstract class RemoteBrick extends Brick implements Dispatcher {
	private static final long serialVersionUID = 807616282306499060L;
	/**
	 * Set by subclasses to say whether the remote side is currently reachable.
	 */
	protected boolean active;
	protected String server;
	protected int port;
	protected String uri;
	protected String remoteName;
	protected boolean running;
	protected RuntimeMXBean runtime;
	private MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
	/**
	 * FunctionStatistic MBeans keyed by function name; filled by registerFunction and read by
	 * processResult.
	 */
	private Hashtable<Object, FunctionStatistic> statistics;
	
	/**
	 * Wall-clock ms of the last call completed through processResult; 0 until the first one.
	 */
	protected long timestamp = 0;
	protected String remoteSystemName;
	protected String description;

	public String remoteSystem(){
		return remoteSystemName;
	}
	
	public void setUri(String uri) {
		this.uri = uri;
		int u1 = uri.indexOf("//");
		// With no "//" after position 1, only uri is stored, and server, port and remoteName stay
		// as they were.
		if (u1>1) {
			int u2 = uri.indexOf(':',u1);
			if (u2>0) {
				server = uri.substring(u1+2,u2);
				u1 = u2+1;
				u2 = uri.indexOf('/',u1);
				try {
					// A non-numeric port is ignored and the previous port stays.
					if (u2>0) port = Integer.parseInt(uri.substring(u1,u2));
					else  port = Integer.parseInt(uri.substring(u1));
				} catch (Exception ignored) {
				}
			} else {
				u2 = uri.indexOf('/',u1+2);
				if (u2>0) server = uri.substring(u1+2,u2);
			}
			if (u2>0 && u2<uri.length()) {
				u1=u2+1;
				u2 = uri.indexOf('/',u1);
				if (u2>0) remoteName = uri.substring(u1,u2);
				else remoteName = uri.substring(u1);
			}
		}
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}
	
	public RemoteBrick() {
		runtime = ManagementFactory.getRuntimeMXBean();
		statistics = new Hashtable<Object, FunctionStatistic>();
	}

	protected Object processResult(Hashtable<String, Object> hash) throws Throwable { 
		Object result; 
		long t0=System.currentTimeMillis(); 
		Hashtable<String, Object> ret = invokeRemote(hash); 
		// получим исключение если оно было 
		Throwable t = (Throwable) ret.get("SYS0027");
		// A remote exception is rethrown as is, before timing or statistics, so a failed call is
		// not counted and does not advance timestamp.
		if (t!=null) throw t;
		long time = System.currentTimeMillis()-t0; 
		// Clamps to 0 if the clock moved back during the call.
		if (time<0) time = 0;
		String nameFunction =  (String) ret.get("SYS0020");
		String nameMethod = (String) ret.get("SYS0021"); 
		// получим результат вызова
		result = ret.get("SYS0024"); 
		// The remote side's own duration; it only goes into the debug log, next to the local
		// round-trip time.
		long timeRemote = ((Long) ret.get("SYS0025")).longValue();
		// Argument types are taken from the request, not the reply, to pick the method statistic.
		Class[] argTypes = (Class[]) hash.get("SYS0022");
		// system calls (ping, name, docs) name no function and have no statistics
		FunctionStatistic s = nameFunction == null ? null : statistics.get(nameFunction);
		if (s!=null) s.getMethodStatistic(nameMethod, argTypes, mbeanServer).stop(Long.valueOf(time),time);
		// записываем в лог вызов 
		logger.debug(Messages.getMessage(0, 212, 0, new Object[]{getName(),nameMethod,nameFunction,Long.valueOf(time),Long.valueOf(timeRemote)}));
		// Updated only on success, which lets a subclass skip its keep-alive while real calls are
		// flowing.
		timestamp = System.currentTimeMillis();
		return result; 
	} 

	protected void saveMeasurement(long time) { 
		// пока не сохраняем результаты 
	} 

	protected void ping() throws Throwable { 
		// отправим серверу проверочный запрос
		byte[] b = "ping".getBytes();
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		hash.put("SYS0021","f");
		hash.put("SYS0022",new Class[]{b.getClass()});
		hash.put("SYS0023", new Object[]{b});
		invoke3(hash); 
	} 

	protected String fetchName() throws Throwable {
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		hash.put("SYS0021","g");
		return (String) invoke3(hash);
	}

	/**
	 * Функция получения доступных функций.
	 *
	 * @return список доступных функций.
	 */
	@Override
	public Enumeration<BrickDescriptor> getFunctionDocs(){
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		hash.put("SYS0021","h");
		@SuppressWarnings("unchecked")
		Vector<BrickDescriptor> docs = null;
		try {
			docs = (Vector<BrickDescriptor>) invoke3(hash);
		} catch (Throwable ignored) {
		}
		// Any failure, including an unreachable server, yields null rather than an exception.
		return docs!=null?docs.elements():null;
	}
	
	/**
	 * Регистрация функций из наследуемого обработчика и его методов.
	 *
	 * @param dispatcher  функция-диспетчер.
	 */
	public void registerFunction(Avalanche avalanche, Object dispatcher){
		// The cast is outside the try, so a dispatcher that is not a ThresholdBrick throws
		// ClassCastException to the caller.
		ThresholdBrick tBrick = (ThresholdBrick) dispatcher;
		String nameFunction = tBrick.getResource(); 
		ArrayList<Method> methods = tBrick.getMethods();
		Hashtable<String, Threshold> thresholds = tBrick.getThreshold();
		try {
			FunctionStatistic functionStatistic = statistics.get(nameFunction);
			// One statistic and one MBean exist per function name; a later call for the same name
			// reuses it and only adds methods through initMethod.
			if (functionStatistic==null) {
				String jmxName = "ru.miviza.avalanche:system=" + avalanche.getName() + ",type=interface,name=" + tBrick.getGroup() + ",function=" + nameFunction;
				functionStatistic = new FunctionStatistic(jmxName, nameFunction, thresholds, avalanche.getThreshold());
				statistics.put(nameFunction, functionStatistic);
				mbeanServer.registerMBean(functionStatistic, new ObjectName(jmxName));
			}
			functionStatistic.initMethod(null, methods, mbeanServer);
		} catch (Exception e) {
			// Registration failures, such as a JMX name already in use, are only printed and do
			// not reach the caller.
			e.printStackTrace();
		}
	}
}
