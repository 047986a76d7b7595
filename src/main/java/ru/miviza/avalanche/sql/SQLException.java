/*
 * Database error that keeps its message parameters and the JVM runtime name taken when it is
 * built. Its message is that name in brackets, followed by the text Messages.getMessage makes from
 * the stored message and parameters.
 */
package ru.miviza.avalanche.sql;

import java.lang.management.ManagementFactory;

import ru.miviza.avalanche.Messages;

/** Исключение при работе с источником данных.
 */
public class SQLException extends java.sql.SQLException {

	private static final long serialVersionUID = -3315083409476893384L;

	private String nodeId;

	private Object[] parameters;

	public SQLException(String message, Object[] parameters) {
		this(message, parameters, null);
	}

	public SQLException(String message, Object[] parameters, Throwable throwable) {
		super(message, throwable);
		// Taken at construction, so the prefix names the JVM that created the error, even where
		// the message is read later.
		nodeId = ManagementFactory.getRuntimeMXBean().getName();
		this.parameters = parameters;
	}

	@Override
	public String getMessage() {
		return new StringBuilder(String.valueOf('[')).append(nodeId).append("] ").append(Messages.getMessage(super.getMessage(), parameters)).toString();
	}
}
