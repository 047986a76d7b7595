/*
 * Holds named function objects in this process and calls their public methods by reflection,
 * timing each call into a per-function FunctionStatistic MBean on the platform MBean server.
 * Functions are added by name. setSystemName should precede initFunctions or initMethod, because
 * the system name is part of each JMX object name. initFunctions initialises every function and
 * creates its statistic, and doneFunctions shuts down the non-Application bricks. Statistics are
 * keyed by the registered object, wrapper included.
 */
package ru.miviza.avalanche.remote;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.miviza.avalanche.Application;
import ru.miviza.avalanche.Avalanche;
import ru.miviza.avalanche.AvalancheException;
import ru.miviza.avalanche.Brick;
import ru.miviza.avalanche.Messages;
import ru.miviza.avalanche.Threshold;
import ru.miviza.avalanche.managment.FunctionStatistic;
import ru.miviza.avalanche.managment.MethodStatistic;
import ru.miviza.avalanche.support.BrickDescriptor;
import ru.miviza.avalanche.support.ObjectWrapper;

public class LocalDispatcher implements Dispatcher {
	
	/**
	 * Function objects by name; for initFunctions to succeed, each must be a Brick that is either
	 * an Application or an ObjectWrapper.
	 */
	private Hashtable<String, Object> functions;
	private String doc;
	private String ext;
	
	private String systemName;
	/**
	 * Filled by MessageFormat: system sys1 and function calc give
	 * ru.miviza.avalanche:system=sys1,type=function,function=calc.
	 */
	private static final String JMX_NAME = "ru.miviza.avalanche:system={0},type=function,function={1}";
	private javax.management.MBeanServer mbeanServer = java.lang.management.ManagementFactory.getPlatformMBeanServer();
	/**
	 * Statistics per registered function object; an absent entry means calls on that object are
	 * not measured.
	 */
	private Hashtable<Object, FunctionStatistic> statistics;
	
	
	public LocalDispatcher(){
		functions = new Hashtable<String, Object>();
		statistics = new Hashtable<Object, FunctionStatistic>();
	}
	/**
	 * Functions live in this process, so the dispatcher reports itself as always available.
	 */
	@Override
	public boolean isAvailable(){
		return true;
	}
	@Override
	public Object invoke3(Hashtable<String, Object> request) throws Throwable {
		String object = (String) request.get("SYS0020");
		String method = (String) request.get("SYS0021");
		Class[] paramClass = (Class[]) request.get("SYS0022");
		Object[] paramValue = (Object[]) request.get("SYS0023");
		// An unknown name, or a wrapper holding no object, raises AvalancheException naming the
		// function.
		Object obj = functions.get(object);
		Object function = obj;
		if (obj instanceof ObjectWrapper){
			obj = ((ObjectWrapper) obj).getObject();
		}
		if(obj == null){
			throw new AvalancheException(Messages.SYS02[1], new Object[] {object});
		}else{
			// Only public methods with exactly these parameter types are found.
			java.lang.reflect.Method m = obj.getClass().getMethod(method, paramClass);
			Long started = new Long(System.currentTimeMillis());
			MethodStatistic stat = startStatistic(function, m, started);
			try {
				Object result = m.invoke(obj, paramValue);
				stopStatistic(stat, started, System.currentTimeMillis() - started);
				return result;
			} catch (java.lang.reflect.InvocationTargetException e) {
				// The function's own exception reaches the caller unwrapped, after the call is
				// counted as failed.
				Throwable t = e.getCause();
				stopStatisticWithError(stat, started, t);
				throw t;
			} catch (IllegalAccessException | IllegalArgumentException e) {
				stopStatisticWithError(stat, started, e);
				throw e;
			}			
		}
	}
	/**
	 * Returns null when the function has no FunctionStatistic yet, or it yields no entry for this
	 * method name and parameter types; the stop methods then do nothing.
	 */
	public MethodStatistic startStatistic(Object object, java.lang.reflect.Method m, Long started){
		MethodStatistic stat = null;
		FunctionStatistic fs = statistics.get(object);
		if(fs != null){
			stat = fs.getMethodStatistic(m.getName(), m.getParameterTypes(), mbeanServer);
			if(stat != null)stat.start(started);
		}
		return stat;
	}
	public void stopStatistic(MethodStatistic stat, Long started, long time){
		if(stat != null)stat.stop(started, time);
	}
	public void stopStatisticWithError(MethodStatistic stat, Long started, Throwable t){
		if(stat != null)stat.stop(started, t);
	}
	/**
	 * Nothing is remote here: the request is ignored and null returned.
	 */
	@Override
	public Hashtable<String, Object> invokeRemote(Hashtable<String, Object> request)
			throws Exception {
		return null;
	}
	/**
	 * Builds the same descriptors a connector does, but over every registered function and with
	 * this dispatcher's own doc and ext; objects from the one package matched by hash are left
	 * out.
	 */
	@Override
	public Enumeration<BrickDescriptor> getFunctionDocs(){
		Vector<BrickDescriptor> result = new Vector<BrickDescriptor>();
		BrickDescriptor d;
		for(Enumeration<Object> e = functions.elements(); e.hasMoreElements();){
			Object obj = e.nextElement();
			switch(obj.getClass().getPackage().hashCode()){
				case 38973428: break;
				default: {
					d = new BrickDescriptor(obj, doc, ext);
					result.addElement(d);
				}
			}
		}
		return result.elements();
	}
	public void setSystemName(String name){
		systemName = name;
	}

	//Creation
	public boolean addFunction(String name, Object obj){
		// The first object registered under a name is kept; a duplicate returns false.
		if(functions.get(name) == null){
			functions.put(name, obj);
			return true;
		}
		return false;
	}
	public Object getFunction(String name){
		return functions.get(name);
	}
	public void setDoc(String doc){
		this.doc = doc;
	}
	public void setExt(String ext){
		this.ext = ext;
	}
	/**
	 * Applications get the Avalanche, this dispatcher and the interfaces table, then their
	 * no-argument init; wrappers get only init. Either way, their thresholds feed a
	 * FunctionStatistic created once per object.
	 */
	public void initFunctions(Avalanche avalanche, Hashtable<String, Object> interfaces){
		Enumeration<Object> e = functions.elements();
		while(e.hasMoreElements()){
			Object obj = e.nextElement();
			String functionName = ((Brick)obj).getName();
			Hashtable<String, Threshold> functionThreshold;
			if(obj instanceof Application){
				Application a = (Application) obj;
				a.init(avalanche, this, interfaces);
				a.init();
				functionThreshold = a.getThreshold();
			}else{
				ObjectWrapper b = (ObjectWrapper) obj;
				b.init();
				functionThreshold = b.getThreshold();
			}
			FunctionStatistic fs = statistics.get(obj);
			if(fs == null){
				// The statistic is stored before MBean registration, so if registration fails the
				// error is only printed and calls are still measured.
				try {
					String jmxName = java.text.MessageFormat.format(JMX_NAME, systemName, functionName);
					fs = new FunctionStatistic(jmxName, functionName, functionThreshold, avalanche.getThreshold());
					statistics.put(obj, fs);
					mbeanServer.registerMBean(fs, new javax.management.ObjectName(jmxName));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}		
	}
	/**
	 * Creates the function's statistic if it is missing, then prepares per-method entries for the
	 * given methods on the class of the wrapped object, or of the object itself.
	 */
	public void initMethod(Avalanche avalanche, String functionName, java.util.ArrayList<java.lang.reflect.Method> methods){
		Object obj = functions.get(functionName);
		try {
			String f = ((Brick)obj).getName();
			Hashtable<String, Threshold> functionThreshold;
			if(obj instanceof Application){
				functionThreshold = ((Application)obj).getThreshold();
			}else{
				functionThreshold = ((ObjectWrapper)obj).getThreshold();
			}
			FunctionStatistic fs = statistics.get(obj);
			if(fs == null){
				String jmxName = java.text.MessageFormat.format(JMX_NAME, systemName, f);
				javax.management.ObjectName objectName = new javax.management.ObjectName(jmxName);
				// Drops an MBean left under the same name, so the registration below does not fail
				// as already registered.
				if (mbeanServer.isRegistered(objectName)) {
					mbeanServer.unregisterMBean(objectName);
		     	}   
				fs = new FunctionStatistic(jmxName, f, functionThreshold, avalanche.getThreshold());
				statistics.put(obj, fs);
				mbeanServer.registerMBean(fs, objectName);
			}
			fs.initMethod((obj instanceof ObjectWrapper ? ((ObjectWrapper) obj).getObject() : obj).getClass(), methods, mbeanServer);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	/**
	 * Calls done on each Brick that is not an Application; Applications are not shut down here.
	 */
	public void doneFunctions(){
		Enumeration<Object> e = functions.elements();
		while(e.hasMoreElements()){
			Object obj = e.nextElement();
			if(obj instanceof Application == false){
				if(obj instanceof Brick){
					((Brick) obj).done();
				}
			}
		}
	}
}
