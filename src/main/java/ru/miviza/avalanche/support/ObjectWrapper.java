/*
 * Lets an object that is not a Brick sit in the configuration tree. Brick.setNode calls this
 * class's setObject override, which keeps logger, name, description, doc and ext on the wrapper
 * and sends every other attribute to a String setter on the target. It then copies the wrapper's
 * logger into the target's logger field. Threshold children are collected by name through
 * addThreshold, and init and done are forwarded to the target by reflection; the target must be
 * set before setNode, as Brick.setNode does.
 */
package ru.miviza.avalanche.support;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ru.miviza.avalanche.Brick;
import ru.miviza.avalanche.Threshold;
import ru.miviza.avalanche.remote.ThresholdProvider;

/**
 * Обертка для объектов, не являющихся наследниками Brick.
 */
public class ObjectWrapper extends Brick implements ThresholdProvider {

	private static final long serialVersionUID = -6835201985992654787L;

	private Object target;

	private Hashtable<String, Threshold> thresholds = new Hashtable<>();

	@Override
	public void init() {
		invokeLifecycle("init");
	}

	@Override
	public void done() {
		invokeLifecycle("done");
	}

	private void invokeLifecycle(String methodName) {
		if (target != null) {
			try {
				// Only a public no-argument method of that name is called; a missing method or one
				// that throws is ignored.
				Method method = target.getClass().getMethod(methodName, null);
				method.invoke(target, null);
			} catch (Exception e) {}
		}
	}

	private void injectLogger() {
		try {
			// getDeclaredField finds only a field declared on the target's own class, not an
			// inherited one; without such a field nothing is injected.
			Field field = target.getClass().getDeclaredField("logger");
			field.setAccessible(true);
			field.set(target, logger);
		} catch (Exception e) {}
	}

	public Object getObject() {
		return target;
	}

	public void setObject(Object object) {
		this.target = object;
	}

	@Override
	protected void setObject(String nodeName, Object object, NamedNodeMap attributes) {
		for (int index = 0; index < attributes.getLength(); index++) {
			Node attribute = attributes.item(index);
			String name = attribute.getNodeName();
			String value = attribute.getNodeValue();
			if (CLASS.equals(name))
				continue;
			if (LOGGER.equals(name)) {
				setLogger(value);
				continue;
			} else if (NAME.equals(name)) {
				setName(value);
				continue;
			} else if (DESCRIPTION.equals(name)) {
				setDescription(value);
				continue;
			} else if (DOC.equals(name)) {
				setDoc(value);
				continue;
			} else if (EXT.equals(name)) {
				setExt(value);
				continue;
			}
			setValue(nodeName, target, name, value);
		}
		// Runs after the loop so that a logger attribute has already replaced the wrapper's
		// logger.
		injectLogger();
	}

	@Override
	public boolean addThreshold(String name, Threshold threshold) {
		// The first threshold under a name is kept; a duplicate returns false, which Brick logs as
		// a refused child.
		if (thresholds.get(name) == null) {
			thresholds.put(name, threshold);
			return true;
		}
		return false;
	}

	@Override
	public Hashtable<String, Threshold> getThreshold() {
		return thresholds;
	}

}
