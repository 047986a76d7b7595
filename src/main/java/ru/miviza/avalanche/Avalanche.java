/*
 * Starts and stops the whole system from an XML configuration. main parses the command line;
 * readConfig parses the file and hands its root element to the inherited setNode; the add methods
 * register interfaces, functions, applications, connectors and parameters, each name only once.
 * init brings them up in a fixed order (interfaces, local functions, applications, connectors),
 * and done stops them in the reverse order. Once it is running, execute routes a request by
 * connector name and returns either the connector's reply or a packed error table, and the
 * statistic methods forward timing data to the local dispatcher.
 */
package ru.miviza.avalanche;

import java.io.File;
import java.lang.reflect.Method;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ru.miviza.avalanche.remote.AbstractConnector;
import ru.miviza.avalanche.remote.RmiConnector;
import ru.miviza.avalanche.remote.LocalDispatcher;
import ru.miviza.avalanche.managment.MethodStatistic;
import ru.miviza.avalanche.support.BrickDescriptor;
import ru.miviza.util.Utils;

/** Система: интерфейсы, функции, приложения и коннекторы.
 */
public final class Avalanche extends Brick {

	private static final long serialVersionUID = -7958443724905549684L;
	
	/** Признак останова системы.
	 * 
	 * @see #main(String[])
	 */
	public static final String STOP = "-stop";
	
	/** Путь к конфигурационному файлу системы.
	 * 
	 * @see #usage()
	 */
	public static final String CONFIG = "-config";
	
	/** Путь к конфигурационному файлу в системе логирования.
	 * 
	 * @see #usage()
	 */
	public static final String LOGGER = "-logger";
	
	/** Путь к конфигурационному файлу */
	public static final String AVALANCHE_CONFIG = "avalanche.config";
	
	/** Путь к конфигурационному файлу */
	public static final String AVALANCHE_LOG4J = "avalanche.log4j";

	/** Порог для отметки о времени завершения исполнения */
	public static final long DEFAULT_THRESHOLD = 30000L;
	
	/** Имя переменной с контекстом. */
	public static final String AVALANCHE_JNDI="avalanche.jndi";
	
	/** Переменная для JNDI контекста. */
	public static final String JNDI_CONTEXT = "jndi_context";

	/** Переменная для JNDI контекста Tomcat. */
	public static final String JNDI_TOMCAT = "java:comp/env";
	
	/**
	 * Attribute that getNameClass reads to take a class name from a uri value.
	 */
	public static final String URI = "uri";

	/** Конфигурационный файла системы.
	 * 
	 * @see #setConfig(String)
	 */
	private File config;
	
	/** XML документ с конфигурацией.
	 * 
	 * @see #readConfig()
	 */
	private Document document;
	
	/** Корневой элемент документа с конфигурацией.
	 * 
	 * @see #readConfig()
	 */
	private Node configNode;

	/** Локальные Функции системы. */
	private LocalDispatcher functions;

	/** Контекст jndi, либо путь к удаленному контексту. */
	private static String jndiContext;

	/** Параметры Системы. */
	private Hashtable<String, Parameter> parameters;

	/** Интерфейсы. */
	private Hashtable<String, Object> interfaces;

	/** Коннекторы. */
	private Hashtable<String, Connector> connectors;

	/** Приложения. */
	private Hashtable<String, Application> applications;
	
	/** Реестры для RMI. */
	private Hashtable<Integer, Registry> registries;

	/** Отдельные Сервисы. */
	private Set<Object> singletons;
	
	/** Порог на завершение исполняемых методов. */
	private long threshold = DEFAULT_THRESHOLD;
	
	/** Точка входа на выполнение системы.
	 * 
	 * @param argument набор аргументов
	 * @see #STOP
	 */
	public static void main(String argument[]) {
		int i;
		String str, config;
		boolean stop, usage;

		// Scans the arguments left to right: -config and -logger consume the next argument, -stop
		// sets a flag, other dash options are ignored and any bare word asks for the usage text;
		// e.g. "-stop -config a.xml" stops the system described by a.xml.
		i = -1;
		config = null;
		stop = usage = false;
		while(i < argument.length - 1) {
			i++;
			str = argument[i];
			if(str.startsWith("-")) {
				if(CONFIG.equals(str)) {
					i++;
					if(i < argument.length) {
						config = argument[i];
					} else {
						usage = true;
					}
				} else if(LOGGER.equals(str)) {
					i++;
					if(i < argument.length) {
						// The logging configuration is applied as soon as it is parsed, before any
						// system configuration is read.
						log4j(argument[i]);
					} else {
						usage = true;
					}
				} else if(STOP.equals(str)) {
					stop = true;
				}
			} else {
				usage = true;
			}
		}

		Avalanche avalanche = new Avalanche();
		// Usage is printed when an argument error occurred or no -config was given, even if -stop
		// was present.
		if(!usage && config != null) {
			avalanche.setConfig(config);
			if(stop) {
				// Stopping works on this new instance: it reads the same configuration again and
				// calls done on what it builds.
				avalanche.stop();
			} else {
				avalanche.start();
			}
		} else {
			avalanche.usage();
		}
	}

	private void usage() {
		System.out.println(new StringBuilder("java -classpath JAR-libraries ").append(getClass().getName()).append(" [-stop] ").append(CONFIG).append(" config-avalanche.xml [").append(LOGGER).append(" config-log4j.xml]").toString());
	}

	private void start() {
		readConfig();
		init();
	}

	/** Настройка системы логирования.
	 * 
	 * @param config путь к файлу с настройками
	 */
	public static void log4j(String config) {
		File file;
	
		// A null path does nothing; a missing or unreadable file is only reported on standard
		// output, and the current logging setup stays.
		if(config != null) {
			file = new File(config);
			if(file.exists() && file.canRead())	{
				config = Utils.getSystemParameter(config);
				LoggerContext loggerContext = (LoggerContext)LogManager.getContext(false);
				System.out.println(new StringBuilder("Log4j-2: Used file config - ").append(config).toString());
				// Pointing the context at the file's URI makes Log4j 2 reconfigure from that file.
				loggerContext.setConfigLocation(file.toURI());
			} else {
				System.out.println(new StringBuilder("Log4j-2: File config ").append(config).append(" not exist.").toString());
			}
		}
	}

	private void stop() {
		readConfig();
		done();
	}

	public void setConfig(String config) {
		this.config = new File(config);
	}

	public void readConfig() {
		DocumentBuilderFactory dbf;
		DocumentBuilder builder;

		// Parsing is namespace-aware and non-validating, with external general and parameter
		// entities and external DTD loading switched off, so the file is read without fetching
		// other resources.
		dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setValidating(false);
		builder = null;
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = dbf.newDocumentBuilder();
			// setConfig must have run first. A missing or unreadable file and any parse error are
			// only logged, and document and configNode keep their previous values.
			if(config.exists() && config.canRead()) {
				document = builder.parse(config);
				configNode = document.getDocumentElement();
				setNode(configNode);
			} else {
				logger.error(Messages.getMessage(Messages.SYS01[1], new Object[] { config.getName() }));
			}
		} catch(Exception e) {
			logger.error(Messages.getMessage(Messages.SYS01[2], new Object[] { config.getName() }), e);
		}
	}

	public Avalanche() {
		super();
		functions = new LocalDispatcher();
		parameters= new Hashtable<String, Parameter>(); 
		interfaces= new Hashtable<String, Object>(); 
		connectors= new Hashtable<String, Connector>(); 
		applications= new Hashtable<String, Application>(); 
		registries= new Hashtable<Integer, Registry>(); 
		singletons= new HashSet<Object>(); 
	}
	
	@Override
	public void init() {
		// The dispatcher gets the system's name, doc and ext first. Then functions receive the
		// already initialised interface table, applications receive the functions dispatcher and
		// interfaces, and connectors bind the functions last.
		functions.setSystemName(getName());
		functions.setDoc(getDoc());
		functions.setExt(getExt());
		initInterfaces();
		initFunctions();
		initApplications();
		initConnectors();
	}

	@Override
	public void done() {
		// Reverse of init: connectors and RMI registries first, interfaces last.
		stopConnectors();
		stopApplications();
		stopFunctions();
		stopInterfaces();
	}

	public boolean addApplication(String name, Application application) {
		// Like the other add methods, the first object under a name is kept and a duplicate
		// returns false.
		if(applications.get(name) == null) {
			applications.put(name, application);
			return true;
		}
		return false;
	}
	
	public Application getApplication(String name) {
		return applications.get(name);
	}
	
	public Enumeration<Application> getApplications() {
		return applications.elements();
	}
	
	public boolean addParameter(String name, Parameter parameter) {
		if(parameters.get(name) == null) {
			parameters.put(name, parameter);
			return true;
		}
		return false;
	}
	
	public boolean addFunction(String name, Object function) {
		return functions.addFunction(name, function);
	}
	
	public Enumeration<BrickDescriptor> docFunctions() {
		return functions.getFunctionDocs();
	}
	
	public boolean addConnector(String name, Connector connector) {
		if(connectors.get(name) == null) {
			connectors.put(name, connector);
			return true;
		}
		return false;
	}

	public boolean addInterface(String name, Object face) {
		if(interfaces.get(name) == null) {
			interfaces.put(name, face);
			return true;
		}
		return false;
	}

	/** Интерфейсы системы.
	 * 
	 * @return интерфейсы
	 */
	public Enumeration<Object> getInterfaces() {
		return interfaces.elements();
	}

	/** Добавление HADR интерфейса.
	 * 
	 * @param name имя
	 * @param face интерфейс
	 */
	public boolean addHadr(String name, Object face) {
		Method method;
		Class<?> cls;

		// If the interface has a public method setObjects(Hashtable), it receives the full interface
		// table first; any failure there is ignored and the interface is still added.
		cls = face.getClass();
		try {
			method = cls.getMethod("setObjects", new Class[] { Hashtable.class });
			method.invoke(face, new Object[] { interfaces });
		} catch (Exception e) {
		}
		// The result is that of addInterface, so under a duplicate name setObjects is still called
		// but the interface is not added.
		return addInterface(name, face);
	}

	@Override
	protected String getNameClass(String nodeName, NamedNodeMap namedMap) {
		Node node;
		String name;
		String uri;
		int i;
		
		// An explicit class attribute always wins; the uri fallback applies only when there is
		// none.
		node = namedMap.getNamedItem(CLASS);
		name = null;
		if(node == null) {
			// для узла с этим хешем имени класс берётся из атрибута uri
			if(nodeName.hashCode() == 502623545) {
				node = namedMap.getNamedItem(URI);
				if(node != null) {
					uri = node.getNodeValue();
					if(uri != null) {
						// Takes the text before the first colon, e.g. "a.b.C:x" gives "a.b.C"; a
						// uri with no colon, or one that starts with a colon, is used whole.
						i = uri.indexOf(':');
						if(i > 0) {
							name = uri.substring(0, i);
						} else {
							name = uri;
						}
					}
				}
			}
		}
		// Anything not resolved here goes to the inherited lookup.
		if(name == null) {
			name = super.getNameClass(nodeName, namedMap);
		}
		return name;
	}

	/** Возвращает полное имя класса, по его заголовку.
	 * 
	 * @param nodeName имя
	 * @return имя класса или null
	 */
	@Override
	protected String getNodeClass(String nodeName) {
		String name, avalancheConnectors, avalancheDatas;

		// Recognised node names, matched case-insensitively by hash, map to a single-letter class
		// in the package's .c. or .d. subpackage; for this package those names start with
		// ru.miviza.avalanche.c. or ru.miviza.avalanche.d. All other names go to the inherited
		// lookup.
		String packageName = getClass().getPackage().getName();
		avalancheConnectors = new StringBuilder(packageName).append(".c.").toString();
		avalancheDatas = new StringBuilder(packageName).append(".d.").toString();
		switch(nodeName.toLowerCase().hashCode()) {
		case 3194695:
			name = new StringBuilder(avalancheConnectors).append('K').toString();
			break;
		case 3213448:
			name = new StringBuilder(avalancheConnectors).append('J').toString();
			break;
		case -1762261819:
			name = new StringBuilder(avalancheConnectors).append('H').toString();
			break;
		case -501933441:
			name = new StringBuilder(avalancheConnectors).append('E').toString();
			break;
		case 113038:
			name = new StringBuilder(avalancheConnectors).append('F').toString();
			break;
		case 1587405498:
			name = new StringBuilder(avalancheDatas).append('A').toString();
			break;
		default:
			name = super.getNodeClass(nodeName);
			break;
		}
		return name;
	}

	/** Запуск конвеера.
	 * 
	 * @param name имя конвеера
	 * @param dataKey ключ данных
	 * @param data пакеты данных
	 * @return результат конвеера или null
	 */
	public final byte[] execute(String name, String dataKey, byte[] data) {
		Connector connector;
		byte result[];
		Hashtable<String, Object> errors;
		Throwable throwable;

		// Failures are returned instead of thrown: a null name or null data, an unknown connector
		// or any Throwable from the query becomes a table holding the error under key SYS0027,
		// packed with Utils.pack.
		result = null;
		errors = null;
		throwable = null;
		if(name != null && data != null) {
			connector = connectors.get(name);
			if(connector != null) {
				try {
					result = connector.query(dataKey, data);
				} catch (Throwable e) {
					throwable = e;
				}
			} else {
				throwable = new AvalancheException("SYS0252E", new Object[] { name });
			}
		} else {
			throwable = new AvalancheException("SYS0251E", null);
		}
		if(throwable != null) {
			errors = new Hashtable<String, Object>();
			errors.put("SYS0027", throwable);
			try {
				result = Utils.pack(errors);
			} catch (Exception e) {
				// an error that cannot be packed goes back as its text
				errors.put("SYS0027", new AvalancheException("SYS0250E", new Object[] { name, String.valueOf(throwable) }));
				try {
					// If this second packing also fails, the method returns null.
					result = Utils.pack(errors);
				} catch (Exception e1) {
				}
			}
		}
		// A connector that returns null without an error also yields null.
		return result;
	}

	public boolean hasConnector(String name) {
		boolean result;

		result = false;
		if(connectors.get(name) != null) {
			result = true;
		}
		return result;
	}
	
	/** Инициализация интерфейcов.
	 * 
	 * @see Brick#init()
	 */
	private void initInterfaces() {
		Object face;
		Enumeration<Object> enumeration;

		enumeration = interfaces.elements();
		while(enumeration.hasMoreElements()) {
			face = enumeration.nextElement();
			// Only interfaces that are Bricks are initialised; other objects are kept as given.
			if(face instanceof Brick) {
				((Brick)face).init();
			}
		}
	}
	
	/**	Инициализация функций.
	 * 
	 * @see Brick#init()
	 * @see #initInterfaces()
	 */
	private void initFunctions() {
		functions.initFunctions(this, interfaces);
	}
	
	/** Инициализация Приложений.
	 * 
	 * @see Brick#init()
	 * @see #initFunctions()
	 */
	private void initApplications() {
		Enumeration<Application> enumeration;
		Application application;
		
		enumeration = applications.elements();
		while(enumeration.hasMoreElements()) {
			application = enumeration.nextElement();
			// An application flagged as a function is registered in the local dispatcher under its
			// own name; this happens after initFunctions has already run.
			if(application.isFunction()) {
				functions.addFunction(application.getName(), application);
			}
			// Wires the application's adapters, passing this system, the local dispatcher and the
			// interface table in the order init(Object...) expects.
			application.init(this, functions, interfaces);
			// Applications get this system under an empty name before their own init.
			application.set("", this, true);
			application.init();
			// Service applications are collected for getSingletons only after their init has
			// returned.
			if(application.isService()) {
				singletons.add(application);
			}
		}
	}
	
	/** Инициализация соединителей.
	 * 
	 * @see Brick#init()
	 * @see #initInterfaces()
	 */
	private void initConnectors() {
		Enumeration<Connector> enumeration;
		Object connector;
		RmiConnector rmiConnector;
		AbstractConnector abstractConnector;
		
		enumeration = connectors.elements();
		while(enumeration.hasMoreElements()) {
			connector = enumeration.nextElement();
			// An RMI connector gets the shared registries table, which stopConnectors later
			// unexports. The two checks are independent, so a connector of both kinds gets the
			// registries before its functions.
			if(connector instanceof RmiConnector) {
				rmiConnector = (RmiConnector)connector;
				rmiConnector.init(registries);
			}
			if(connector instanceof AbstractConnector) {
				abstractConnector = (AbstractConnector)connector;
				abstractConnector.bindFunctions(functions);
				abstractConnector.set("", this, true);
				abstractConnector.init();
			}
		}
	}
	
	private void stopConnectors() {
		Enumeration<?> enumeration;
		Connector connector;
		Registry registry;

		enumeration = connectors.elements();
		while(enumeration.hasMoreElements()) {
			connector = (Connector)enumeration.nextElement();
			if(connector instanceof Brick) {
				((Brick)connector).done();
			}
		}
		enumeration = registries.elements();
		while(enumeration.hasMoreElements()) {
			registry = (Registry)enumeration.nextElement();
			try {
				// Forced unexport, so the registry is removed even with calls pending; a failure
				// is printed and the loop goes on to the remaining registries.
				UnicastRemoteObject.unexportObject(registry, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/** Останов Приложения.
	 */
	private void stopApplications() {
		Enumeration<Application> enumeration;
		Application application;

		enumeration = applications.elements();
		while(enumeration.hasMoreElements()) {
			application = enumeration.nextElement();
			application.done();
		}
	}
	
	/** Останов Функции.
	 */
	private void stopFunctions() {
		functions.doneFunctions();
	}
	
	/** Останов Интерфейсы.
	 */
	private void stopInterfaces() {
		Object face;
		Enumeration<Object> enumeration;

		enumeration = interfaces.elements();
		while(enumeration.hasMoreElements()) {
			face = enumeration.nextElement();
			if(face instanceof Brick) {
				((Brick)face).done();
			}
		}
	}

	public Set<Object> getSingletons() {
		return singletons;
	}

	public static String getJndiContext() {
		// Static and shared by all instances; falls back to JNDI_TOMCAT until setJndiContext is
		// given a non-null value.
		return jndiContext == null ? JNDI_TOMCAT : jndiContext;
	}

	public static void setJndiContext(String jndiContext) {
		Avalanche.jndiContext = jndiContext;
	}

	public MethodStatistic startStatistic(Object connector, Method method, Long key) {
		// Statistics calls pass straight to the local dispatcher.
		return functions.startStatistic(connector, method, key);
	}

	public void endStatistic(MethodStatistic method, Long key, long end) {
		functions.stopStatistic(method, key, end);
	}

	public void failStatistic(MethodStatistic method, Long key, Throwable throwable) {
		functions.stopStatisticWithError(method, key, throwable);
	}

	/** Порог на завершение исполняемых методов.
	 * 
	 * @return порог
	 */
	public long getThreshold() {
		return threshold;
	}

	/** Порог на завершение исполняемых методов.
	 * 
	 * @param threshold порог
	 */
	public void setThreshold(String threshold) {
		// The value is multiplied by 1000: "45" gives 45000, and "30" gives the same 30000 as
		// DEFAULT_THRESHOLD. Zero or negative values keep the previous threshold, and text that is
		// not an int throws NumberFormatException.
		long temp = Integer.parseInt(threshold);
		if(temp > 0) {
			this.threshold = temp * 1000;
		}
	}
}
