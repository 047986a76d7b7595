package ru.miviza.avalanche.sql;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Carries an SQL text and its positional parameters with a precomputed hash that is used as the
 * key for shared select results.
 */
public class Query implements Serializable {
	private static final long serialVersionUID = 2458227785716069128L;
	private String statement;
	private Object[] parameters;
	private int intStatement;
	private int intParameters;
	/**
	 * Класс для передачи SQL-запросов.
	 * 
	 */
	public Query(String sql, Object ... parameters) {
		this.statement = sql;
		this.parameters = parameters;

		// hash code of the query
		this.intStatement = java.util.Objects.hashCode(sql);
		this.intParameters = 0;
		if (parameters != null) for (int i=0;i<parameters.length;i++) { 
			Object parameter = parameters[i];
			// Parameter hashes are summed, so order does not matter: (1, 2) and (2, 1) give the
			// same hash; null parameters add 0.
			if (parameter != null) this.intParameters += parameter.hashCode(); 
		}
	}
	/**
	 * Класс для передачи SQL-запросов.
	 * 
	 */
	public Query(String sql, Vector<Object> parameters) {
		this.statement = sql;
		
		// hash code of the query
		this.intStatement = java.util.Objects.hashCode(sql);
		this.intParameters = 0;
		if (parameters != null) {
			// Parameters are copied into a new array, so later changes to the Vector do not affect
			// this query.
			this.parameters = new Object[parameters.size()];
			int i=0;
			for (Enumeration<Object> e = parameters.elements(); e.hasMoreElements();) {
				Object parameter = e.nextElement();
				this.parameters[i] = parameter;
				if (parameter != null) this.intParameters += parameter.hashCode();
				i++;
			}
		}
	}
	/**
	 * SQL оператор.
	 * @return
	 */
	public String getStatement() {
		return statement;
	}
	/**
	 * Параметры SQL оператора.
	 * 
	 * Используются только Java Object типы - Boolean, Integer и тд. 
	 */
	public Object[] getParameters() {
		return parameters;
	}
	/**
	 * Хэшкод SQL оператора.
	 * @return
	 */
	public int hashStatement() {
		return intStatement;
	}
	/**
	 * Хэшкод SQL запроса.
	 * Вычисляется суммой хэшкода оператора SQL и его параметров.
	 * 
	 */
	public int hashQuery() { return intStatement + intParameters; }
}
