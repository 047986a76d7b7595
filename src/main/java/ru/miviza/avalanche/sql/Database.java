package ru.miviza.avalanche.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import ru.miviza.avalanche.Application;
import ru.miviza.avalanche.Messages;

/**
 * Класс для работы с источниками данных.
 *
 */
public class Database extends Application {
	/**
	 * Defaults set in the constructor: poll wait 30000 ms (30 s), upper age limit 300000 ms (5
	 * min); -1 marks an isolation level as left to the driver.
	 */
	private static final long serialVersionUID = -5427705813836733303L;
	/** Режим транзакции по умолчанию */
	private static final int DEFAULT_TRANSACTION = -1;
	
	/**
	 * dataSource and threads stay null if setResource was never called or the lookup failed, and
	 * later calls then fail on null.
	 */
	private DataSource dataSource;
	private ThreadGroup threads;
	private volatile boolean stoping;
	/** Время между проверкой результата выполнения запроса 30 секунд*/
	private long timeout;
	/** Верхний предел ожидания на выполнение запроса 5 минут */
	private long limit;
	private String user; 
	private String using;
	private boolean readOnly;
	private int isolation;
	private int transactionIsolation;
	/**
	 * Keyed by the decimal string of Query.hashQuery(); holds only queries whose master thread is
	 * still running.
	 */
	private Hashtable < String, Object > queries = new Hashtable < String, Object > ();
	
	/**
	 * Инициализирует конструктор с параметрами по умолчанию.
	 */
	public Database() { 
		timeout = 30000;
		limit = 300000;
		readOnly = true;
		isolation = DEFAULT_TRANSACTION;
		transactionIsolation = DEFAULT_TRANSACTION; 
	}
	/**
	 * Настраиваем ресурс.
	 * @param jndi JNDI имя источника данных
	 */
	public void setResource(String jndi) { 
		// The group is created before the lookup, so done() can interrupt select threads even when
		// the lookup fails.
		threads = new ThreadGroup("Group of the data source: " + jndi);
		try {
			Context context = new InitialContext();
			dataSource = (DataSource) context.lookup(jndi);
			stoping = false;
			logger.info(Messages.getMessage("SQL0001I", new Object[]{jndi, getName()}));
		} catch(Exception e) {
			logger.error(Messages.getMessage("SQL0002E", new Object[]{jndi, getName()}));
		}
	}
	
	public void setUser(String value) { 
		this.user = value;
	}
	
	public void setUsing(String using) {
		this.using = using;
	}
	/**
	 * Рекомендация к исходноному на соединение значению только для чтения
	 * @param value
	 */
	public void setReadOnly(String value) {
		// Any text other than "true" (ignoring case) gives false, which also turns on the commit
		// after a select.
		this.readOnly = Boolean.valueOf(value);
	}
	/**
	 * Устанавливает новый уровень изоляции транзакции.
	 * @param value
	 */
	public void setIsolation(String value) { 
		// A non-numeric value throws NumberFormatException; -1 restores the driver default.
		isolation = Integer.parseInt(value);
	}
	/**
	 * Неопределённый уровень изоляции
	 * @return
	 */
	private boolean isDefaultIsolation() {
		if (isolation == DEFAULT_TRANSACTION) return true;
		return false;
	}
	/**
	 * Устанавливает уровень изоляции соединения.
	 * @param transactionIsolation
	 */
	public void setTransactionIsolation(String transactionIsolation) { 
		this.transactionIsolation = Integer.parseInt(transactionIsolation);
	}
	/**
	 * неопределённый уровень изоляции
	 * @return
	 */
	private boolean isDefaultTransactionIsolation() {
		if (transactionIsolation == DEFAULT_TRANSACTION) return true;
		return false;
	}
	/**
	 * Возвращает подключение к источнику данных.
	 * Подключение происходит с указанием пользователя и пароля, если они указаны.
	 * @throws SQLException
	 */
	private Connection getConnection() throws java.sql.SQLException {
		Connection connection;
		if (user != null && using != null) {
			// Both the user and the password value must be set; with only one of them the data
			// source's own credentials are used.
			connection = dataSource.getConnection(user, using);
		} else
			connection = dataSource.getConnection();
		
		return connection;
	}
	/**
	 * Выборка значений из операторов SELECT переданных в виде строки.
	 * <br>Пример параметров в строке запроса: 
	 * <br><code>
	 * select f1, f2, f3 from table where f4 = &#63; and f5 in (&#63;, &#63;) and f6 = &#63;
	 * </code>
	 * @param statement - оператор SELECT с метками
	 * @param parameters - параметры переданные в оператор
	 */
	public java.sql.ResultSet select(String statement, Object ... parameters) throws java.sql.SQLException { 
		return select(new Query(statement, parameters));
	}
	/**
	 * Выборка значений из операторов SELECT переданных в виде строки.
	 * <br>Пример параметров в строке запроса: 
	 * <br><code>
	 * select f1, f2, f3 from table where f4 = &#63; and f5 in (&#63;, &#63;) and f6 = &#63;
	 * </code>
	 * @param statement - оператор SELECT с метками
	 * @param parameters - параметры переданные в оператор
	 */
	public java.sql.ResultSet select(String statement, Vector<Object> parameters) throws java.sql.SQLException { 
		return select(new Query(statement, parameters));
	}	

	public java.sql.ResultSet select(Query query) throws java.sql.SQLException {
		boolean master;
		java.sql.SQLException se = null;
		
		if (stoping) throw new SQLException("SYS0004W", null);
		if (query.getStatement() == null) throw new SQLException("SQL0003E", null);
		
		/*========================================================================================================================================
								критическая секция проверки на выполнение запроса
		========================================================================================================================================*/
		String hashQuery;
		CachedQuery cq;
		// Lookup and insert happen under one lock, so exactly one caller becomes master for a
		// given hash and the rest wait on its result.
		synchronized (queries) {
			hashQuery = Integer.toString(query.hashQuery());
			cq = (CachedQuery)queries.get(hashQuery);
			// Only the same text with the same parameters shares an execution; another query with an
			// equal hash runs on its own and takes the key over.
			master = cq == null || !query.getStatement().equals(cq.query.getStatement()) || !Arrays.equals(query.getParameters(), cq.query.getParameters());
			if (master) {
				cq = new CachedQuery(query);
				queries.put(hashQuery, cq);
				logger.info(Messages.getMessage("SQL0004I", new Object[]{hashQuery}));
			}
		}
		
		if (master) {
			/*========================================================================================================================================
									Разрешаем конкурентное чтение результатов выполнения запроса
			========================================================================================================================================*/
			Connection connection = null;
			try {
				connection = getConnection();
			} catch (java.sql.SQLException e) {
				se = e;
			}
			if (se == null) {
				try {
					boolean curReadOnly = connection.isReadOnly(); 
					int curTransaction = connection.getTransactionIsolation();

					// Read-only and isolation are switched only when an isolation level was
					// configured, and restored afterwards.
					if (!isDefaultIsolation()) {
						connection.setReadOnly(readOnly);
						connection.setTransactionIsolation(isolation);
					}
					try {
						cq.run(connection);
					} finally {
						if (!isDefaultIsolation()) {
							connection.setReadOnly(curReadOnly);
							connection.setTransactionIsolation(curTransaction);
						}
					}
				} catch (java.sql.SQLException e) {
					se = e;
				}
			}
			// The entry is removed before waiters are notified; a query arriving later starts a
			// new execution instead of reusing this result.
			synchronized (queries) {
				queries.remove(hashQuery, cq);
				logger.info(Messages.getMessage("SQL0005I", new Object[]{hashQuery}));
			}
			if (connection != null) {
				// A failed commit is thrown after the connection is closed and waiters are woken.
				try {
					if (!readOnly) connection.commit();
				} catch (java.sql.SQLException e) {
					if (se == null) se = e;
				}
				try {
					connection.close();
				} catch (Exception e) { }
			}
			// Waiters are woken even when the master failed; they then see the result still
			// pending and report SQL0008E.
			synchronized (cq) { cq.notifyAll(); }
			if (se != null) throw se;
			return cq.result;
		} else {
			logger.info(Messages.getMessage("SQL0006I", new Object[]{hashQuery}));
			if (cq.isPending()) {
				// A waiter refuses to wait on an execution already running longer than limit; an
				// age of 0 means the master has not yet started.
				if (cq.age() > limit) throw new SQLException("SQL0007E", new Object[]{limit, hashQuery});
				synchronized (cq) {
					try {
						// A single wait of at most timeout; a notify sent before this waiter
						// locked cq is missed, so it may wait the full timeout.
						cq.wait(timeout);
					} catch (Exception e) {
					}
				}
			}
			if (cq.isPending()) throw new SQLException("SQL0008E", new Object[]{timeout, hashQuery});
			// Non-master callers get result.getClone(), so each reader moves through its own
			// cursor over the shared data.
			return cq.copyResult(master);
		}
	}
	/**
	 * Runs a select query in a separate thread.
	 */
	private class SelectTask implements Runnable {
		private Database database;
		private Query query;
		private int index; 
		private Object[] results; 
		private Counter counter;
		
		private SelectTask(Database database, Query query, int index, Object[] results, Counter counter) { this.database = database; this.query = query; this.index = index; this.results = results; this.counter = counter; }
		
		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			try {
				// Any failure, including an Error, is stored in its slot instead of a result, so
				// one query cannot cancel the others.
				results[index] = database.select(query);
			} catch (Throwable t) {
				results[index] = t;
			}
			// Runs after the slot is written, so a counted task has always stored its result or
			// exception.
			counter.increment();
		}
	}
	/**
	 * This class permits to count asynchronous processes.
	 * 
	 *
	 */
	class Counter {
		private int count = 0;
		public void increment() {
			synchronized (this) {
				count ++;
				this.notifyAll();
			}
		}
		public int getCount() { return count; }
	}
	/**
	 * Requests in threads.
	 * @param queries
	 * @return
	 * @throws Exception
	 */
	public Object[] select(Query[] queries) throws Exception {
		if (stoping) throw new SQLException("SYS0004W", null);
		
		Object[] out = new Object[queries.length];
		// A single query runs on the calling thread, and exceptions are thrown instead of being
		// placed in the array.
		if (queries.length == 1)
			out[0] = select(queries[0]);
		else {
			Counter counter = new Counter();
			for (int i=0;i<queries.length;i++) {
					SelectTask selectTask = new SelectTask(this, queries[i], i, out, counter);
					// Thread names are the caller's name plus "-" and the index, e.g. "main-2" for
					// the third query.
					Thread thread = new Thread(threads, selectTask, Thread.currentThread().getName() + '-' + i); 
					thread.start(); 
			}
			while (counter.getCount() < queries.length) {
				// On shutdown the array is returned early; slots of unfinished queries remain
				// null.
				if (stoping) return out;
				synchronized (counter) {
					try {
						// Waits are bounded at 2 s so the stoping flag is checked again even when
						// no task finishes.
						counter.wait(2000);
					} catch (Exception e) { }  
				}
			}
		}
		return out;
	}
	/**
	 * Запрос, результат выполнения которого разделяется между потоками.
	 * 
	 *
	 */
	class CachedQuery {
			
		private long create;
		private Query query;
		private ResultSet  result;
		private CachedQuery(Query query) {
			this.query = query;
			this.create = 0;
			this.result = null;
		}
		void run(Connection connection) throws java.sql.SQLException {
			// age() is measured from here, not from creation of the entry, so waiters see 0 until
			// the master gets a connection.
			create = System.currentTimeMillis();
			SQLException se = null;
			String sql = query.getStatement();
			String hashQuery = Integer.toString(query.hashQuery());
			logger.info(Messages.getMessage("SQL0010I", new Object[]{hashQuery, sql}));
			
			PreparedStatement stmt = null;
			try {
				stmt = connection.prepareStatement(sql);
			} catch (Exception e) {
				se = new SQLException("SQL0011E", new Object[]{hashQuery}, e);
				logger.error(Messages.printStackTrace(se));
				throw se;
			}
			
			if (stmt != null) {
			
				// bind parameters
				Object[] parameters = query.getParameters();
				if (parameters != null) {
					int i=0;
					for (Object parameter: parameters) {
						// JDBC parameter indexes start at 1, so the first element is bound to
						// index 1.
						i++;
						try {
							stmt.setObject(i, parameter);	
						} catch (Exception e) {
							se = new SQLException("SQL0012E", new Object[]{hashQuery, i, parameter}, e);
							logger.error(Messages.printStackTrace(se));
							try { stmt.close(); } catch (Exception e1) { }
							throw se;
						}
					}
				}
				// resultSet
				if (se == null) {
					ResultSet out = null;
					try {
						// The time passed in is taken after executeQuery returns.
						out = new ResultSet(stmt.executeQuery(), System.currentTimeMillis());
						logger.info(Messages.getMessage("SQL0013I", new Object[]{hashQuery, out.getTimer()}));
					} catch (Exception e) {
						se = new SQLException("SQL0014E", new Object[]{hashQuery}, e);
						logger.error(Messages.printStackTrace(se));
						try { stmt.close(); } catch (Exception e1) { }
						throw se;
					}
					// Assigned only on success; a null result is what isPending() reports to
					// waiters.
					result = out;
				}
				try {
					stmt.close();
				} catch (Exception e) {
					se = new SQLException("SQL0015E", new Object[]{hashQuery}, e);
					logger.error(Messages.printStackTrace(se));
					throw se;
				}
			}
		}
		int hash() { return query.hashQuery(); } 		
		boolean isPending() { if (result == null) return true; else return false; }
		long age() { if (create == 0) return 0; else return System.currentTimeMillis() - create; } 
		ResultSet copyResult(boolean master) { 
			if (isPending()) return null;
			if (master) return result;
			else return result.getClone();
		}
	}
	/**
	 * Функция инициализации.
	 */
	public void init() {
		
	}
	
	public void done() {
		stoping = true;
		threads.interrupt();
	}
	/**
	 * Выполнение оператора INSERT, UPDATE или DELETE.
	 * @return Количество обработанных записей
	 * @throws SQLException
	 */
	public int execute(String statement, Object ... parameters) throws java.sql.SQLException {
		return execute(new Query(statement, parameters));
	}
	/**
	 * Выполнение оператора INSERT, UPDATE или DELETE.
	 * @return Количество обработанных записей
	 * @throws SQLException
	 */
	public int execute(String statement, Vector<Object> parameters) throws java.sql.SQLException {
		return execute(new Query(statement, parameters));
	}
	/**
	 * Выполнение оператора INSERT, UPDATE или DELETE.
	 * @return Количество обработанных записей
	 * @throws SQLException
	 */
	public int execute(Query query) throws java.sql.SQLException {
		if (query.getStatement() == null) throw new SQLException("SQL0003E", null);
		// Unlike select, a single execute requires a non-null parameter array; an empty one is
		// accepted.
		if (query.getParameters() == null) throw new SQLException("SQL0009E", null);
		// One query keeps the connection's own auto-commit, so it is not wrapped in a transaction.
		return execute(new Query[]{query})[0].getRecords();
	}
	/**
	 * Выполнение операторов INSERT, UPDATE или DELETE.
	 * Если запросов больше одного, то они выполняются в одной транзакции.
	 */
	public ExecuteSet[] execute(Query ... queries) throws java.sql.SQLException {
		java.sql.SQLException se = null;
		if (stoping) throw new SQLException("SYS0004W", null);
		if (queries == null) throw new SQLException("SYS0016E", null);
		
		ExecuteSet[] sets = new ExecuteSet[queries.length];

		Connection connection = getConnection();
		int txIsolation = -1;
		boolean txAutoCommit = true;
		// Transaction handling is used only for two or more queries; original isolation and
		// auto-commit are saved for later restore.
		if (queries.length > 1) {
			try {
				txIsolation = connection.getTransactionIsolation();
				txAutoCommit = connection.getAutoCommit();
				if (!isDefaultTransactionIsolation()) connection.setTransactionIsolation(transactionIsolation); 
				connection.setAutoCommit(false);
				logger.info(Messages.getMessage("SQL0009I"));
			} catch (Exception e) {
				se = new SQLException("SQL0017E", null, e);
			}
		}
		
		if (se == null) {
			// Stops at the first error; later slots in sets stay null, and the whole batch is
			// rolled back.
			for (int i=0;i<queries.length && se == null;i++) {
				Query query = queries[i];
				
				if (query.getStatement() == null) se = new SQLException("SQL0003E", null);
				else {
					String statement = query.getStatement();
					Object[] parameters = query.getParameters();
					String hashQuery = Integer.toString(query.hashQuery());
					logger.info(Messages.getMessage("SQL0010I", new Object[]{hashQuery, statement}));
					
					try {
						PreparedStatement stmt = connection.prepareStatement(statement); 
						if (parameters != null) {
							int sz = parameters.length;
							for (int j=0;j<sz && se == null;j++) {
								int k = j+1;
								try {
									stmt.setObject(k, parameters[j]);
									logger.info(Messages.getMessage("SQL0028I", new Object[]{hashQuery, k, parameters[j]}));
								} catch (java.sql.SQLException e) {
									se = new SQLException("SQL0020E", new Object[]{i, k, statement}, e);
								}
							}
						}
						if (se == null) {
		
							try {
								long start = System.currentTimeMillis();
								int records = stmt.executeUpdate();
								long timer = System.currentTimeMillis() - start; 
								// A negative duration from a clock change is clamped to 0.
								if (timer < 0) timer = 0;
								sets[i] = new ExecuteSet(timer, records);
								logger.info(Messages.getMessage("SQL0027I", new Object[]{hashQuery, records, timer}));
								
								try {
									stmt.close();			
								} catch (java.sql.SQLException e) {
									se = new SQLException("SQL0022E", new Object[]{i, statement}, e);
								}
							} catch (java.sql.SQLException e) {
								se = new SQLException("SQL0021E", new Object[]{i, statement}, e);
							}
						
						}
						// a failed statement is closed as well
						if (se != null) try { stmt.close(); } catch (Exception e) { }
					} catch (java.sql.SQLException e) {
						se = new SQLException("SQL0019E", new Object[]{i, statement}, e);
					}
				}
			}
		}
					
		// Commit happens only when every statement succeeded; a rollback or commit failure
		// replaces the original error after logging it.
		if (queries.length > 1) {
			try {
				try {
					if (se == null) {
						connection.commit();
						logger.info(Messages.getMessage("SQL0025I"));
					} else {
						connection.rollback();
						logger.info(Messages.getMessage("SQL0026I"));
					}
				} catch (Exception e) {
					if (se != null) logger.error(Messages.printStackTrace(se));
					se = new SQLException("SQL0024E", null, e);
				}
				if (!isDefaultTransactionIsolation()) connection.setTransactionIsolation(txIsolation);
				connection.setAutoCommit(txAutoCommit);
			} catch (Exception e) {
				se = new SQLException("SQL0023E", null, e);
			}
		}
		// Close failures are thrown here and skip logging of any earlier error.
		if (connection != null) connection.close();
		
		if (se != null) {
			logger.error(Messages.printStackTrace(se));
			throw se;
		}
		
		return sets;
	}
}
