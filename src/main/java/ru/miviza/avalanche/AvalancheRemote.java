/*
 * Subclass of AvalancheException with the same three constructors and no added state, so a failure
 * of a remote call can be told apart by its type while keeping the code, parameters and node
 * stamp.
 */
package ru.miviza.avalanche;

/** Исключение для удаленного вызова.
 */
public class AvalancheRemote extends AvalancheException {

	private static final long serialVersionUID = -936243330845922407L;

	public AvalancheRemote(String message, Object[] parameters) {
		super(message, parameters);
	}

	public AvalancheRemote(String message, Object[] parameters, Throwable throwable, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, parameters, throwable, enableSuppression, writableStackTrace);
	}

	public AvalancheRemote(String message, Object[] parameters, Throwable throwable) {
		super(message, parameters, throwable);
	}
}
