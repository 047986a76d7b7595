package ru.miviza.avalanche.dispatch;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;

import ru.miviza.avalanche.Brick;
import ru.miviza.avalanche.Threshold;
import ru.miviza.avalanche.remote.Dispatcher;
import ru.miviza.avalanche.remote.ThresholdProvider;

/**
 * Brick that passes service calls to a dispatcher and holds named thresholds.
 * 
 */
public abstract class ThresholdBrick extends Brick implements ThresholdProvider {

	private static final long serialVersionUID = 890759334942929148L;
	private Dispatcher invoker;
	private String resource;
	private String group;
	private ArrayList<Method> methods;
	private Hashtable<String, Threshold> thresholds = new Hashtable<>();

	@Override
	public void init() {
	}

	@Override
	public void done() {
	}

	/**
	 * @return true if the invoker is set and available
	 */
	public boolean isReady() {
		// False both when no invoker is set and when it reports itself unavailable.
		if (invoker == null || !invoker.isAvailable())
			return false;
		return true;
	}

	/**
	 * Passes the call of a service of the resource to the invoker.
	 */
	public Object invokeService(final String service, final Class<?>[] argT, final Object... argV)
			throws Throwable {
		// The dispatcher reads resource, service, argument types and values under these fixed
		// keys; with no invoker set this throws NullPointerException.
		Hashtable<String, Object> request = new Hashtable<>();
		request.put("SYS0020", resource);
		request.put("SYS0021", service);
		request.put("SYS0022", argT);
		request.put("SYS0023", argV);
		return invoker.invoke3(request);
	}

	/**
	 * Translate the param t to object for return
	 * 
	 * @return an object for return [0] - caption [1] - error message
	 */
	public Object[] describeError(Throwable t, String caption) {
		// Without a message only the class name is given, else "ClassName - message".
		String m = t.getLocalizedMessage();
		String cause = null;
		if (m == null) {
			cause = t.getClass().getName();
		} else {
			cause = new StringBuffer(t.getClass().getName()).append(" - ").append(m).toString();
		}
		return new Object[] { caption, cause };
	}

	/**
	 * @return Returns the resource.
	 */
	public String getResource() {
		return resource;
	}

	/**
	 * @return group name
	 */
	public String getGroup() {
		return this.group;
	}

	/**
	 * @param invoker
	 *            The invoker to set.
	 */
	public void setInvoker(Dispatcher invoker) {
		this.invoker = invoker;
	}

	/**
	 * @param uri
	 *            resource name, optionally prefixed by a group and '/'
	 */
	public void setUri(String uri) {
		// Splits at the first '/', so "g/a/b" gives group "g" and resource "a/b"; a uri without
		// '/' keeps any group set before.
		int slash = uri.indexOf('/');
		if (slash == -1) {
			this.resource = uri;
		} else {
			this.group = uri.substring(0, slash);
			this.resource = uri.substring(slash + 1);
		}
	}

	/**
	 * @param methodList
	 *            The methods to set.
	 */
	public void setMethods(ArrayList<Method> methodList) {
		this.methods = methodList;
	}

	/**
	 * @return the methods
	 */
	public ArrayList<Method> getMethods() {
		return methods;
	}

	@Override
	public boolean addThreshold(String name, Threshold threshold) {
		// The first threshold under a name wins and a duplicate is refused; Hashtable throws
		// NullPointerException for a null name or threshold.
		if (thresholds.get(name) == null) {
			thresholds.put(name, threshold);
			return true;
		}
		return false;
	}

	@Override
	public Hashtable<String, Threshold> getThreshold() {
		// Returns the live table, so callers' changes affect this brick.
		return thresholds;
	}
}
