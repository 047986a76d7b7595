/*
 * Builds a tree of configuration objects from a DOM element by reflection. setNode stores the
 * element and passes each attribute except class, as a String, to a matching public setter. It
 * then walks the element children: each child gets a class from its class attribute or tag name
 * and is instantiated. A Brick child receives this object's aliases and is initialised
 * recursively; any other object is wrapped in an ObjectWrapper. The result is then handed to an
 * add method of this object, and subclasses supply the init and done hooks.
 */
package ru.miviza.avalanche;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.miviza.avalanche.support.ObjectWrapper;
import ru.miviza.util.Utils;

/**
 * Компонент конфигурационной информации.
 */
public abstract class Brick implements Serializable {

	private static final long serialVersionUID = -6259567798558508851L;
	
	/**
	 * Package prefix that getNodeClass puts before the two built-in tag names.
	 */
	private static final String PACKAGE = "ru.miviza.avalanche";

	/** Имя класса узла, используется вместо названия свойства типа объекта. */
	public static final String CLASS = "class";
	/** Наименование свойства name. */
	public static final String NAME = "name";
	/** Наименование свойства description. */
	public static final String DESCRIPTION = "description";
	/** Наименование свойства doc. */
	public static final String DOC = "doc";
	/** Наименование свойства logger. */
	public static final String LOGGER = "logger";
	/** Наименование свойства ext. */
	public static final String EXT = "ext";
	/** Наименование метода добавления. */
	public static final String ADD = "add";
	/** Наименование метода установки. */
	public static final String SET = "set";
	/** Наименование свойства data. */
	public static final String DATA = "data";
	/** Наименование свойства aliases. */
	public static final String ALIASES = "aliases";

	/**
	 * Also the fallback for getDescription; subclasses that override getName and setName, as
	 * Threshold does, leave this field unset.
	 */
	private String name;

	private String description;

	private String doc;

	/**
	 * Package used by getNodeObject when a class name cannot be loaded directly; setNode copies it
	 * into each child Brick before initialising that child.
	 */
	private String aliases;

	private String ext;

	private boolean dynamic = false;

	// Обеспечение журналирования.
	public Logger logger = LogManager.getRootLogger();

	/**
	 * Set by setNode, so getNodeName throws NullPointerException until setNode has run.
	 */
	private Node node;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	protected String getNodeName() {
		return node.getNodeName();
	}

	public String getDescription() {
		// Falls back to this class's own name field, so the result may still be null.
		if (description == null) return name;
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDoc() {
		return doc;
	}
	
	public void setDoc(String doc) {
		this.doc = doc;
	}
	
	public String getAliases() {
		return aliases;
	}
	
	public void setAliases(String aliases) {
		this.aliases = aliases;
	}

	public String getExt() {
		return ext;
	}
	
	public void setExt(String ext) {
		this.ext = ext;
	}
	
	public void setLogger(String name) {
		// Replaces the root logger assigned at construction; an XML logger attribute reaches this
		// through setValue, and ObjectWrapper later copies the result into its target.
		Logger temp = LogManager.getLogger(name);
		if (temp != null) logger = temp;
	}

	protected String getNameClass(String nodeName, NamedNodeMap nodeMap) {
		Node attributeClass = nodeMap.getNamedItem(CLASS);
		String childClassName;
		// An explicit class attribute wins over the tag name: an item element with class a.b.Item
		// yields a.b.Item, a bare item element yields item.
		if (attributeClass == null) childClassName = nodeName;
		else childClassName = attributeClass.getNodeValue();
		return childClassName;
	}

	/**
	 * Требуется призводить инициализацию текущего объекта, с последующей
	 * инициализацией объектов логически вложенных в него. В процессе инициализации
	 * используются возможности java рефлексии.
	 */
	public void setNode(Node node) {
		// Текущий элемент
		this.node = node;
		String nodeName = node.getNodeName();
		NamedNodeMap attributes = node.getAttributes();
		// Attributes are applied before any child is created, so an aliases attribute on this
		// element is already in place when children are resolved and seeded below.
		setObject(nodeName, this, attributes);
		// Вложение
		NodeList childNodes = node.getChildNodes();
		for (int index = 0; index < childNodes.getLength(); index++) {
			Node childNode = childNodes.item(index);
			String childNodeName = childNode.getNodeName();
			// Текстовые узлы и комментарии пропускаются
			switch (childNodeName) {
			case "#text":
			case "#comment":
				continue;
			}
			NamedNodeMap childAttributes = childNode.getAttributes();
			// Read before the child is built and used as the key for the add method, unless the
			// child is a Threshold.
			Node childAttributeName = childAttributes.getNamedItem(NAME);
			String childNameClass = getNameClass(childNodeName, childAttributes);
			Object childNodeObject = getNodeObject(childNameClass);
			// Null means both the direct and the aliases lookups failed; the child is skipped
			// after a warning.
			if (childNodeObject == null) {
				logger.warn(Messages.getMessage(Messages.SYS01[3], new Object[] { childNodeName, childNameClass }));
				continue;
			}
			if (childNodeObject instanceof Brick) {
				Brick brick = (Brick) childNodeObject;
				// Set before brick.setNode so the child's own lookups use this package; an aliases
				// attribute on the child element still overrides it, because attributes are
				// applied inside setNode.
				brick.setAliases(getAliases());
				brick.setNode(childNode);
			} else {
				// A plain object gets no aliases; the wrapper receives its target before setNode
				// so the element's attributes reach the target's setters.
				ObjectWrapper wrapper = new ObjectWrapper();
				wrapper.setObject(childNodeObject);
				wrapper.setNode(childNode);
				childNodeObject = wrapper;
			}
			// The child is added only after it is fully initialised from its own subtree.
			// A threshold is added under its normalised name, the key its statistic looks up.
			addChildNodeObject(childNodeName, childNodeObject instanceof Threshold ? ((Threshold) childNodeObject).getName() : childAttributeName == null ? null : childAttributeName.getNodeValue(), childNodeObject);
		}
	}

	/**
	 * Every attribute except class becomes a setter call on object; ObjectWrapper overrides this
	 * to keep its own properties and send the rest to its target.
	 */
	protected void setObject(String nodeName, Object object, NamedNodeMap attributes) {
		for (int index = 0; index < attributes.getLength(); index++) {
			Node attribute = attributes.item(index);
			String name = attribute.getNodeName();
			String value = attribute.getNodeValue();
			if (CLASS.equals(name)) continue;
			setValue(nodeName, object, name, value);
		}
	}

	/**
	 * Установка дополнительных значений во вспомогательные объекты.
	 */
	protected final void setValue(String nodeName, Object object, String name, String value) {
		try {
			// Only a public method taking one String is matched, so parsing is left to the setter
			// itself, as Threshold.setValue does.
			String nameMethod = Utils.getNameMethod(SET, name);
			Class<?> classObject = object.getClass();
			Method method = classObject.getMethod(nameMethod, String.class);
			method.invoke(object, value);
		} catch (Exception e) {
			// A throwing setter arrives as InvocationTargetException whose cause is the setter's
			// exception, while a missing method has no cause and gets the generic warning; for
			// example value abc on a Threshold gives NumberFormatException and message SYS01[6].
			Throwable t = e.getCause();
			if (t instanceof NumberFormatException) {
				logger.warn(Messages.getMessage(Messages.SYS01[6], new Object[] { value, name, nodeName, t.getClass().getName() }));
			} else {
				logger.warn(Messages.getMessage(Messages.SYS01[0], new Object[] { value, name, nodeName }));
			}
		}
	}

	/**
	 * Assigns by type rather than from a string: first a public one-parameter setter whose
	 * parameter accepts the runtime value, moving on when invocation fails; then a public field
	 * with the same name; and, when any is true and that field is missing or refuses, the first
	 * public field of a compatible type that is still null.
	 */
	protected void set(String name, Object value, boolean any) {
		Class<?> classObject = getClass();
		Method[] methods = classObject.getMethods();
		String nameMethod = Utils.getNameMethod(SET, name);
		for (int index = 0; index < methods.length; index++) {
			Method method = methods[index];
			if (nameMethod.equals(method.getName())) {
				Class[] types = method.getParameterTypes();
				if (types.length != 1) continue;
				// A null value matches no setter because isInstance(null) is false, so null can
				// only reach a field.
				if (!types[0].isInstance(value)) continue;
				try {
					method.invoke(this, value);
					return;
				} catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {}
			}
		}
		try {
			Field field = classObject.getField(name);
			field.set(this, value);
		} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
			if (any) {
				Field[] fields = classObject.getFields();
				for (int index = 0; index < fields.length; index++) {
					try {
						Field field = fields[index];
						if (!field.getType().isInstance(value)) continue;
						// Fields already holding a value are skipped, so repeated calls fill
						// successive empty fields of the same type.
						if (field.get(this) != null) continue;
						field.set(this, value);
						return;
					} catch (IllegalArgumentException | IllegalAccessException e1) {}
				}
			}
		}
	}

	/**
	 * Получение вспомогательных объектов для реализации вложенных объектов.
	 */
	protected Object getNodeObject(String name) {
		try {
			// Если явно описан пакет, то используем класс без преобразования.
			String className = getNodeClass(name);
			if (className == null) className = name;
			// Class.forName needs a fully qualified name, so a bare tag such as pool fails here
			// and goes to the fallback; the class needs an accessible no-argument constructor.
			return Class.forName(className).newInstance();
		} catch (Exception exception) {
			try {
				// Fallback joins aliases and the capitalised name, e.g. aliases a.b and tag pool
				// give a.b.Pool; both failures are swallowed and the method returns null.
				return Class.forName(new StringBuilder(String.valueOf(aliases)).append('.').append(toUpperFirstChar(name)).toString()).newInstance();
			} catch (Exception aliasesException) {}
		}
		return null;
	}

	/**
	 * Добавление объектов, логически вложенных.
	 */
	private void addChildNodeObject(String childNodeName, String nameAttributeValue, Object childNodeObject) {
		// Built from the tag name, not the class name, so two tags sharing one class can go to
		// different add methods.
		String nameMethod = Utils.getNameMethod(ADD, childNodeName);
		Class<?> childNodeClass = childNodeObject.getClass();
		Class<?> itemClass = getClass();
		try {
			// The exact lookup needs the parameter to be the child's runtime class, so an
			// ObjectWrapper child matches by the wrapper class, not the wrapped object; the add
			// method must return boolean, and false means the child was refused.
			Method method = itemClass.getMethod(nameMethod, String.class, childNodeObject.getClass());
			boolean result = (Boolean) method.invoke(this, nameAttributeValue, childNodeObject);
			if (!result) logger.warn(Messages.getMessage(Messages.SYS01[5], new Object[] { childNodeName, nameAttributeValue }));
		} catch (Exception e1) {
			// Any failure above, a missing method included, leads to a scan for a two-parameter
			// method whose first parameter accepts String and second accepts the child class, such
			// as one declared with Brick or Object; the first one that invokes without error wins.
			Method[] methods = itemClass.getMethods();
			for (int index = 0; index < methods.length; index++) {
				if (!methods[index].getName().equals(nameMethod)) continue;
				Class[] types = methods[index].getParameterTypes();
				if (types.length != 2) continue;
				if (!types[0].isAssignableFrom(String.class)) continue;
				if (!types[1].isAssignableFrom(childNodeClass)) continue;
				try {
					boolean result = (Boolean) methods[index].invoke(this, nameAttributeValue, childNodeObject);
					if (!result) logger.warn(Messages.getMessage(Messages.SYS01[5], new Object[] { childNodeName, nameAttributeValue }));
					return;
				} catch (Exception e) {}
			}
			// No add method accepted the child, so it is dropped after this warning.
			logger.warn(Messages.getMessage(Messages.SYS01[4], new Object[] { nameMethod, childNodeClass.getName(), getClass().getName() }));
		}
	}

	/**
	 * Получение наименования класса для вложенных объектов. Для наименования
	 * используется шаблон из констасты PACKAGE.
	 */
	protected String getNodeClass(String name) {
		// Matching ignores case, but the class name keeps the original case after the first
		// letter, so "THRESHOLD" gives "ru.miviza.avalanche.THRESHOLD".
		switch (name.toLowerCase()) {
		case "threshold":
		case "parameter":
			return new StringBuilder(PACKAGE).append('.').append(toUpperFirstChar(name)).toString();
		}
		return null;
	}

	public String toUpperFirstChar(String name) {
		// Requires a non-empty string, since substring(0, 1) throws on an empty one.
		return new StringBuilder(name.substring(0, 1).toUpperCase()).append(name.substring(1)).toString();
	}

	public boolean toBoolean(String value) {
		if (value == null) return false;
		String v = value.toLowerCase();
		// Case-insensitive: YES or True give true; null and anything else, including no or 0, give
		// false.
		if ("1".equals(v) || "yes".equals(v) || "true".equals(v)) return true;
		return false;
	}

	/**
	 * Lifecycle hooks for subclasses; ObjectWrapper forwards both to its target by name.
	 */
	public abstract void init();

	public abstract void done();

}
