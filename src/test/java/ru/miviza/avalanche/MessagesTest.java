/*
 * Checks messages built from a string key or from type, number and letter, and the fallback
 * messages for an unknown key and for an out-of-range type or letter.
 */
package ru.miviza.avalanche;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessagesTest {

	@Test
	public void formatsCodesAndReportsWrongKeys() {
		assertEquals("SYS0252E Connector echo not found", Messages.getMessage("SYS0252E", new Object[] { "echo" }));
		// Type 0, number 213 and letter 3 give the code SYS0213E.
		assertEquals("SYS0213E Interface rmi: uri is not available", Messages.getMessage(0, 213, 3, new Object[] { "rmi", "uri" }));
		assertEquals("SYS0001W Unknown message key NOPE0000X", Messages.getMessage("NOPE0000X"));
		assertEquals("SYS0002E Message type out of range 0 - 1", Messages.getMessage(2, 213, 3, null));
		assertEquals("SYS0003E Message letter out of range 0 - 4", Messages.getMessage(0, 213, 5, null));
	}
}
