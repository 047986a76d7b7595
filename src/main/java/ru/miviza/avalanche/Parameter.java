/*
 * Configuration brick holding one string value, stored and read as is; its init and done methods
 * do nothing.
 */
package ru.miviza.avalanche;

/** Параметр системы или приложения.
 */
public class Parameter extends Brick {

	private static final long serialVersionUID = 3207648187620371205L;

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public void init() {
	}

	@Override
	public void done() {
	}
}
