/*
 * Holds an application's adapters, parameters and thresholds and, once the system calls
 * init(Object...), connects each adapter to a dispatcher and injects the adapters into the
 * application itself. Adapters given to addAdapter are kept both by name and in insertion order.
 * init walks that ordered list, picks a local or remote dispatcher for each adapter, groups the
 * adapters by concrete class and hands each group to a one-argument set method, an empty matching
 * field, or fields named after the adapters. Node objects created for the configuration may be
 * generated proxy classes, with one generator cached per proxy interface.
 */
package ru.miviza.avalanche;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.miviza.avalanche.remote.Dispatcher;
import ru.miviza.avalanche.remote.LocalDispatcher;
import ru.miviza.avalanche.remote.RemoteBrick;
import ru.miviza.avalanche.remote.ThresholdProvider;
import ru.miviza.avalanche.dispatch.ProxyGenerator;
import ru.miviza.avalanche.dispatch.ThresholdBrick;
import ru.miviza.util.Utils;

/** Приложение.
 */
public class Application extends Brick implements ThresholdProvider {

	private static final long serialVersionUID = 4751719888780827565L;

	/** Генераторы прокси-классов по интерфейсу компонента. */
	private Hashtable<Class<?>, ProxyGenerator> proxyGenerators;
	
	/** Признак использования функции.
	 * 
	 * @see #isFunction() 
	 */
	private boolean function = false;
	
	/** Адаптеры в приложении. */
	private Hashtable<String, Object> adapters;
	
	/** Параметры в приложении. */
	private Hashtable<String, Parameter> parameters;
	
	/** Пороги на адаптеры в приложении. */
	private Hashtable<String, Threshold> thresholds;

	/** Список адаптеров в приложении. */
	private Vector<Object> adapterList;

	/** Признак использования приложения как сервиса. */
	private boolean service = false;
	
	/**
	 * Starts with empty tables; Hashtable rejects null keys and values, so every name and object
	 * added later must be non-null.
	 */
	public Application() {
		super();
		adapters = new Hashtable<String, Object>();
		parameters = new Hashtable<String, Parameter>();
		thresholds = new Hashtable<String, Threshold>();
		adapterList = new Vector<Object>();
		proxyGenerators = new Hashtable<Class<?>, ProxyGenerator>();
	}

	/**
	 * Takes the class from getNodeClass, or uses the node name itself as the class name when that
	 * gives null. If Utils.getProxyInterface reports an interface, a generated proxy class is
	 * instantiated in place of the class, and the original class's methods are bound to the new
	 * object.
	 */
	@Override
	protected Object getNodeObject(String name) {
		Object object;
		try {
			String className;
			Class<?> superClass;
			Class<?> cls, interfaceChild;
			ProxyGenerator proxy;
			
			className = getNodeClass(name);
			if(className == null) {
				className = name;
			}
			superClass = Class.forName(className);
			cls = superClass;
			interfaceChild = Utils.getProxyInterface(cls);
			if(interfaceChild != null) {
				proxy = proxyGenerators.get(interfaceChild);
				// One ProxyGenerator per interface: the first class met for an interface creates
				// it, and later classes with the same interface reuse it, passing their own class
				// to getProxyClass.
				if(proxy == null) {
					proxy = new ProxyGenerator(cls);
					proxyGenerators.put(interfaceChild, proxy);
				}
				cls = proxy.getProxyClass(cls);
			} else {
				proxy = null;
			}
			object = cls.newInstance();
			if(proxy != null) {
				proxy.bindMethods(superClass, object);
			}
		} catch (Exception e) {
			// Any failure above, from an unknown class name to a failed instantiation or binding,
			// falls back to the inherited creation instead of propagating.
			object = super.getNodeObject(name);
		}
		return object;
	}

	/**
	 * No-op; Avalanche calls it after init(Object...) and after setting itself under an empty
	 * name.
	 */
	@Override
	public void init() {
	}

	@Override
	public void done() {
	}

	/** Добавление адаптера.
	 * 
	 * @param name имя адаптера
	 * @param object адаптер
	 * @return признак добавления
	 */
	public boolean addAdapter(String name, Object object) {
		// First registration wins: a second adapter under the same name is ignored and false
		// returned, so adapterList never holds two adapters for one name.
		if(adapters.get(name) == null) {
			adapters.put(name, object);
			// init(Object...) walks this list, not the table, when it wires dispatchers.
			adapterList.add(object);
			set(name, object, true);
			return true;
		}
		return false;
	}
	
	/** Адаптер по имени.
	 * 
	 * @param name имя адаптера
	 * @return адаптер или null
	 */
	public Object getAdapter(String name) {
		return adapters.get(name);
	}
	
	@Override
	public boolean addThreshold(String name, Threshold object) {
		// Same first-wins rule as addAdapter; getThreshold hands out this same table object.
		if(thresholds.get(name) == null) {
			thresholds.put(name, object);
			return true;
		}
		return false;
	}
	
	@Override
	public Hashtable<String, Threshold> getThreshold() {
		return thresholds;
	}
	
	/**
	 * Counts distinct adapter names, which equals the number of adapters accepted by addAdapter.
	 */
	public int getSize() {
		return adapters.size();
	}
	
	/** Добавление параметра.
	 * 
	 * @param name имя параметра
	 * @param parameter параметр
	 * @return признак успеха
	 * @see #getParameter(String)
	 */
	public boolean addParameter(String name, Parameter parameter) {
		if(parameters.get(name) == null) {
			parameters.put(name, parameter);
			return true;
		}
		return false;
	}
	
	/** Параметр по имени.
	 * 
	 * @param name имя параметра
	 * @return параметр или null
	 * @see #addParameter(String, Parameter)
	 */
	public Parameter getParameter(String name) {
		return parameters.get(name);
	}
	
	/** Признак использования в качестве функции.
	 * 
	 * @param function признак использования в качестве функции
	 */
	public void setFunction(String function) {
		// Boolean.valueOf gives true only for "true" in any letter case; null, "yes" or "1" all
		// give false.
		this.function = Boolean.valueOf(function);
	}
	
	/** Признак использования в качестве сервиса.
	 * 
	 * @param service признак использования в качестве сервиса
	 */
	public void setService(String service) {
		// Parsed like setFunction; a true value makes Avalanche add the application to its
		// singletons after init.
		this.service = Boolean.valueOf(service);
	}
	
	/** Приложение используется в качестве сервиса.
	 * 
	 * @return признак сервиса
	 */
	public boolean isService() {
		return service;
	}
	
	/** Приложение используется в качестве функции.
	 * 
	 * @return признак функции
	 */
	public boolean isFunction() {
		return function;
	}

	/** Инициализация приложения.
	 * 
	 * @param args [0] система (Avalanche), [1] локальные функции, [2] интерфейсы
	 */
	public final void init(Object... args){
		String nameInterface, nameMethod;
		Hashtable<Class<?>, Vector<ThresholdBrick>> types;
		Avalanche avalanche;
		ThresholdBrick adapter;
		Vector<ThresholdBrick> type;
		Enumeration<Class<?>> enumerationType;
		Class<?> classType, classApplication;
		Enumeration<Object> enumeration;
		Method method;
		Method[] methods;
		Object adapterInterface;
		Object[] adapterArray;
		Field field, fields[];
		boolean search;
		Class[] classes;
		
		// args must hold the Avalanche system, the LocalDispatcher and a Hashtable of RemoteBrick
		// by group name, in that order; every adapter must be a ThresholdBrick or the cast below
		// throws.
		avalanche = (Avalanche)args[0];
		types = new Hashtable<Class<?>, Vector<ThresholdBrick>>();
		
		enumeration = adapterList.elements();
		while(enumeration.hasMoreElements()){
			adapter = (ThresholdBrick) enumeration.nextElement();
			nameInterface = adapter.getGroup();
			// An adapter without a group is served by the local dispatcher. One with a group is
			// served by the RemoteBrick registered under that group name, so the group name must
			// be a key of args[2].
			if(nameInterface == null){
				adapterInterface = args[1];
				((LocalDispatcher) adapterInterface).initMethod(avalanche, adapter.getResource(), adapter.getMethods());
			}else{
				adapterInterface = ((Hashtable<String, RemoteBrick>)args[2]).get(nameInterface);
				((RemoteBrick) adapterInterface).registerFunction(avalanche, adapter);
			}
			adapter.setInvoker((Dispatcher)adapterInterface);

			// Grouping by concrete class makes each class yield one array injected as a whole;
			// e.g. three adapters of class X and one of class Y give two groups, of sizes 3 and 1.
			classType = adapter.getClass();
			type = types.get(classType);
			if(type == null){
				type = new Vector<ThresholdBrick>();
				types.put(classType, type);
			}
			type.addElement(adapter);
		}
		
		classApplication = getClass();
		enumerationType = types.keys();
		while(enumerationType.hasMoreElements()){
			classType = enumerationType.nextElement();
			type = types.get(classType);
			// The array's component type is the class's first declared interface, so a setter or
			// field typed as an array of that interface can take it; a class with no interfaces
			// makes this index fail.
			adapterArray = type.toArray((Object[])Array.newInstance(classType.getInterfaces()[0], type.size()));

			method = null;
			// Tries the declared methods of the concrete application class in order. The loop
			// stops at the first method whose name starts with SET, that takes one parameter and
			// that accepts the array without an exception; any failure resets method to null so
			// the search goes on.
			methods = classApplication.getDeclaredMethods();
			for(int i = 0; method == null && i < methods.length; i++){
				method = methods[i];
				nameMethod = method.getName();
				classes = method.getParameterTypes();
				if(nameMethod.startsWith(SET) && classes.length == 1){
					try {
						method.setAccessible(true);
						// The array is wrapped so that it arrives as the single argument rather
						// than being spread as varargs; a setter of the wrong parameter type
						// throws IllegalArgumentException and is skipped.
						method.invoke(this, new Object[]{adapterArray});
					} catch (SecurityException e) {
						method = null;
					} catch (IllegalAccessException e) {
						method = null;
					} catch (IllegalArgumentException e) {
						method = null;
					} catch (InvocationTargetException e) {
						method = null;
					}
				}else{
					method = null;
				}
			}
			if(method == null){
				fields = getClass().getDeclaredFields();
				search = true;
				for(int i = 0; search && i < fields.length; i++){
					try {
						field = fields[i];
						// isInstance tests the array itself, so a field of that array type or of a
						// supertype such as Object accepts it.
						if(field.getType().isInstance(adapterArray)){
							field.setAccessible(true);
							// Only empty fields are filled, so a later group whose array fits the
							// same field moves on to the next fitting field.
							if(field.get(this) == null){
								field.set(this, adapterArray);
								search = false;
							}
						}
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					}
				}
				// As a last resort each adapter is set into the field named after the adapter;
				// each failure is logged.
				if(search){
					for(int i = 0; i < adapterArray.length; i++){
						adapter = (ThresholdBrick) adapterArray[i];
						try {
							// Needs a field named exactly as getName() returns, declared on the
							// concrete application class itself; getDeclaredField does not search
							// inherited fields.
							field = getClass().getDeclaredField(adapter.getName());
							field.setAccessible(true);
							field.set(this, adapter);
							search = false;
						} catch (NoSuchFieldException e) {
							logger.error(Messages.getMessage(Messages.SYS0107E, new Object[]{adapter.getName(), getName(), getClass().getName()}));
						} catch (IllegalArgumentException e) {
							logger.error(Messages.getMessage(Messages.SYS0107E, new Object[]{adapter.getName(), getName(), getClass().getName()}));
						} catch (IllegalAccessException e) {
							logger.error(Messages.getMessage(Messages.SYS0107E, new Object[]{adapter.getName(), getName(), getClass().getName()}));
						}
					}
				}
			}
		}
	}
}
