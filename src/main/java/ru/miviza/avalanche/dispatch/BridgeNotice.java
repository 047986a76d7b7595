/*
 * Bridge notice type that passes any given object straight to the NoticeWrapper constructor.
 */
package ru.miviza.avalanche.dispatch;

import ru.miviza.util.bytecode.NoticeWrapper;

public class BridgeNotice extends NoticeWrapper {

	public BridgeNotice(Object o) {
		super(o);
	}

}
