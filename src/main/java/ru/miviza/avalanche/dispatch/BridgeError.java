/*
 * Bridge error type that passes any given object straight to the ErrorWrapper constructor.
 */
package ru.miviza.avalanche.dispatch;

import ru.miviza.util.bytecode.ErrorWrapper;

public class BridgeError extends ErrorWrapper {

	public BridgeError(Object t) {
		super(t);
	}

}
