/*
 * Carries a message code and its parameters, stamped with the JVM's runtime name when the
 * exception is constructed. getMessage renders "[name] " followed by the text that
 * Messages.getMessage builds from the code and parameters, while getCode still returns the bare
 * code.
 */
package ru.miviza.avalanche;

import java.lang.management.ManagementFactory;

/** Исключение для ядра.
 */
public class AvalancheException extends Exception {

	private static final long serialVersionUID = 8139152910564661017L;

	private String nodeId;
	
	private Object[] parameters;
	
	public AvalancheException(String message, Object[] parameters) {
		super(message);
		// Taken once at construction, so the message names the JVM where the exception was
		// created, even if the exception is later serialised.
		nodeId = ManagementFactory.getRuntimeMXBean().getName();
		this.parameters = parameters;
	}
	
	public AvalancheException(String message, Object[] parameters, Throwable throwable) {
		super(message, throwable);
		nodeId = ManagementFactory.getRuntimeMXBean().getName();
		this.parameters = parameters;
	}
	
	public AvalancheException(String message, Object[] parameters, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
		super(message, throwable, enableSuppression, writableStackTrace);
		nodeId = ManagementFactory.getRuntimeMXBean().getName();
		this.parameters = parameters;
	}

	@Override
	public String getMessage() {
		return new StringBuilder(String.valueOf('[')).append(nodeId).append("] ").append(Messages.getMessage(super.getMessage(), parameters)).toString();
	}
	
	@Override
	public String getLocalizedMessage() {
		return new StringBuilder(String.valueOf('[')).append(nodeId).append("] ").append(Messages.getMessage(super.getMessage(), parameters)).toString();
	}

	/** Возвращает код сообщения - ключ для ресурса сообщений.
	 * 
	 * @return код сообщения
	 */
	public String getCode() {
		return super.getMessage();
	}
}
