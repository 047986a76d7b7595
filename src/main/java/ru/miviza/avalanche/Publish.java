/*
 * Brick recording a function name, an enable flag and the object bound to that function. The flag
 * starts true and its setter takes text. The init and done methods do nothing.
 */
package ru.miviza.avalanche;

/** Публикация функции через коннектор.
 */
public class Publish extends Brick {

	private static final long serialVersionUID = -2960435427853318270L;

	/** Имя публикуемой функции. */
	private String function;

	private boolean enable = true;

	/** Функция, связанная коннектором. */
	private Object object;

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public boolean isEnable() {
		return enable;
	}

	/**
	 * The text is turned into the flag by the inherited toBoolean.
	 */
	public void setEnable(String enable) {
		this.enable = toBoolean(enable);
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	@Override
	public void init() {
	}

	@Override
	public void done() {
	}
}
