/*
 * Captures a serialisable description of a configured Brick: its name, description, doc and ext,
 * with the given defaults for doc and ext, plus the class and public methods of the object it
 * represents. For an ObjectWrapper, the wrapped target rather than the wrapper is what gets
 * described.
 */
package ru.miviza.avalanche.support;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

import ru.miviza.avalanche.Brick;

public class BrickDescriptor implements Serializable {

	private static final long serialVersionUID = 4252514660367184949L;

	private String className;

	private String doc;

	private String ext;

	private String name;

	private String description;

	private Hashtable<String, String> methods = new Hashtable<>();

	public BrickDescriptor(Object object, String docDefault, String extDefault) {
		// The argument must be a Brick, or this cast throws ClassCastException.
		Brick brick = (Brick) object;
		name = brick.getName();
		description = brick.getDescription();
		doc = brick.getDoc();
		if (doc == null)
			doc = docDefault;
		ext = brick.getExt();
		if (ext == null)
			ext = extDefault;
		if (object instanceof ObjectWrapper) {
			object = ((ObjectWrapper) object).getObject();
		}
		className = object.getClass().getName();
		Class<?> classFunction = object.getClass();
		// getDeclaredMethods lists only the class's own methods, so inherited public methods are
		// left out.
		Method[] classMethods = classFunction.getDeclaredMethods();
		for (Method method : classMethods) {
			String genericsMethod = method.toGenericString();
			if (Modifier.isPublic(method.getModifiers())) {
				// Keys join the name and parameter type names with '-', e.g. run(String, int)
				// gives run-java.lang.String-int- and init() gives init--; the value is the
				// generic signature.
				StringBuilder methodName = new StringBuilder(method.getName()).append('-');
				Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length > 0) {
					for (Class<?> classType : parameterTypes) {
						methodName.append(classType.getName()).append('-');
					}
				} else {
					methodName.append('-');
				}
				methods.put(methodName.toString(), genericsMethod);
			}
		}
	}

	public String getClassName() {
		return className;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getDoc() {
		return doc;
	}

	public String getExt() {
		// html applies when neither the Brick nor the constructor default supplied an ext.
		if (ext == null)
			return "html";
		return ext;
	}

	public Hashtable<String, String> getMethods() {
		return methods;
	}

}
