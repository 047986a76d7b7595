/*
 * Server-side base for connectors. query unpacks a request table from bytes, runs it through
 * invoke2, and packs the same table back with the result, elapsed time and caller address added.
 * invoke2 answers built-in calls on the connector itself, or looks up an enabled Publish by name
 * and calls its object by reflection, with statistics recorded through the Avalanche. Publishes
 * are added with addPublish and bound to dispatcher functions by bindFunctions. set must supply
 * the Avalanche before published calls or function docs are served.
 */
package ru.miviza.avalanche.remote;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.miviza.avalanche.Avalanche;
import ru.miviza.avalanche.AvalancheException;
import ru.miviza.avalanche.Brick;
import ru.miviza.avalanche.Connector;
import ru.miviza.avalanche.Messages;
import ru.miviza.avalanche.Publish;
import ru.miviza.avalanche.managment.MethodStatistic;
import ru.miviza.avalanche.support.BrickDescriptor;
import ru.miviza.avalanche.support.ObjectWrapper;

public abstract class AbstractConnector extends Brick implements Introspectable, Connector {
	
	private static final long serialVersionUID = -4305132338929147417L;
	/**
	 * Published entries by name; the first addPublish for a name wins.
	 */
	protected Hashtable<String, Publish> publishes = new Hashtable<String, Publish>();
	protected Avalanche avalanche;
	
	@Override
	public byte[] query(String assumedAddr, byte[] encodedRequest) throws Throwable {
		Object result;
		// The reply reuses the request table, so the caller gets back every request key plus the
		// added ones.
		Hashtable<String, Object> decodedRequest = ru.miviza.util.Utils.unpack(decode(encodedRequest));
		// A null address leaves any SYS0028 value the request already carried in place.
		if(assumedAddr != null){
			decodedRequest.put("SYS0028", assumedAddr);			
		}
		long started = System.currentTimeMillis();
		result = invoke2(decodedRequest);
		long timeCall = System.currentTimeMillis() - started;
		// The wall clock can step backwards between the two readings, so a negative duration is
		// reported as zero.
		if (timeCall < 0)timeCall = 0;
		// A null or void result adds no SYS0024 key at all.
		if(result != null){
			decodedRequest.put("SYS0024", result); // RETURN
		}
		decodedRequest.put("SYS0025", timeCall);
		return encode(ru.miviza.util.Utils.pack(decodedRequest));
	}
	private byte[] decode(byte[] encoded) throws Exception {
		return encoded;
	}
	private byte[] encode(byte[] decoded) throws Exception {
		return decoded;
	}

	/**
	 * Built-in calls are chosen by the hash of the method name, and an unmatched hash returns null
	 * instead of failing. For published calls, a missing or disabled Publish leaves obj null,
	 * which raises AvalancheException naming the object.
	 */
	public Object invoke2(Hashtable<String, Object> request) throws Throwable {
		String host = (String) request.get("SYS0026");
		String remote = (String) request.get("SYS0028");
		String object = (String) request.get("SYS0020");
		String method = (String) request.get("SYS0021");
		Class[] paramClass = (Class[]) request.get("SYS0022");
		Object[] paramValue = (Object[]) request.get("SYS0023");
		Object obj = null;
		if(object == null){
			obj = this;
			Object result = null;
			switch(method.hashCode()){
				case 102: result = echo((byte[]) paramValue[0]); break;
				case 103: result = getJvmName(); break;
				case 104:
					completeRequest(host, remote);
					result = getFunctionDocs(); break; 
				default: result = null;
			}
			return result;
		}else{
			prepareRequest(host, remote);
			Publish p = publishes.get(object);
			if(p != null && p.isEnable()){
				obj = p.getObject();
			}
		}
		// Statistics are keyed by the registered object, so the wrapper is kept here while the
		// wrapped instance receives the call.
		Object function = obj;
		if(obj instanceof ObjectWrapper){
			obj = ((ObjectWrapper) obj).getObject();
		}
		if(obj == null){
			throw new AvalancheException(Messages.SYS02[1], new Object[] {object});
		}else{
			// getMethod finds only public methods whose parameter types match paramClass exactly;
			// a mismatch throws NoSuchMethodException before any statistic starts.
			java.lang.reflect.Method m = obj.getClass().getMethod(method, paramClass);
			Long started = new Long(System.currentTimeMillis());
			MethodStatistic stat = avalanche.startStatistic(function, m, started);
			try {
				Object result = m.invoke(obj, paramValue);
				avalanche.endStatistic(stat, started, System.currentTimeMillis() - started);
				return result;
			} catch (java.lang.reflect.InvocationTargetException e) {
				// The target's own exception is rethrown unwrapped, after being counted as a
				// failure.
				Throwable t = e.getCause();
				avalanche.failStatistic(stat, started, t);
				throw t;
			} catch (IllegalAccessException | IllegalArgumentException e) {
				avalanche.failStatistic(stat, started, e);
				throw e;
			}			
		}
	}
	
	/**
	 * One node name, matched by hash, maps to a class in the parent of this runtime class's
	 * package (ru.miviza.avalanche for RmiConnector), named by toUpperFirstChar of the node name;
	 * every other name goes to Brick.
	 */
	@Override
	public String getNodeClass(String nodeName){
		String packageName = this.getClass().getPackage().getName();
		packageName = packageName.substring(0, packageName.lastIndexOf('.'));
		String result;
		switch(nodeName.toLowerCase().hashCode()){
			case -235365105: result = packageName + '.' + toUpperFirstChar(nodeName); break;
			default: result = super.getNodeClass(nodeName);
		}
		return result;
	}
	/**
	 * Returns false and keeps the existing entry when the name is already taken.
	 */
	@Override
	public boolean addPublish(String name, Publish p){
		if(publishes.get(name) == null){
			publishes.put(name, p);
			return true;
		}
		return false;
	}
	/**
	 * Gives each publish the dispatcher function registered under its function name; a publish
	 * whose name the dispatcher lacks keeps its current object.
	 */
	public void bindFunctions(LocalDispatcher dispatcher){
		for(Enumeration<Publish> e = publishes.elements(); e.hasMoreElements();){
			Publish p = e.nextElement();
			Object function = dispatcher.getFunction(p.getFunction());
			if (function != null){
				p.setObject(function);
			}
		}
	}
	private void prepareRequest(String host, String remote) throws Exception {
		
	}
	private void completeRequest(String host, String remote) throws Exception {
		
	}
	public byte[] ping(byte[] buffer){
		return buffer;
	}	
	@Override
	public byte[] echo(byte[] buffer){
		return buffer;
	}	
	@Override
	public String getJvmName(){
		return java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
	}
	/**
	 * Unbound publishes are skipped, as are objects from the one package matched by hash; each
	 * other object is described with the Avalanche's doc and ext settings.
	 */
	@Override
	public Vector<BrickDescriptor> getFunctionDocs(){
		Vector<BrickDescriptor> result = new Vector<BrickDescriptor>();
		BrickDescriptor d;
		for(Enumeration<Publish> e = publishes.elements(); e.hasMoreElements();){
			Publish p = e.nextElement();
			Object obj = p.getObject();
			if(obj == null) continue;
			switch(obj.getClass().getPackage().hashCode()){
				case 38973428: break;
				default: {
					d = new BrickDescriptor(obj, avalanche.getDoc(), avalanche.getExt());
					result.addElement(d);
				}
			}
		}
		return result;
	}


	/**
	 * Anything other than an Avalanche is ignored.
	 */
	public void set(Object obj){
		if(obj instanceof Avalanche){
			this.avalanche = (Avalanche) obj;
		}
	}
}
