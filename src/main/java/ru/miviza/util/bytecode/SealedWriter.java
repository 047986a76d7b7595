package ru.miviza.util.bytecode;

import jdk.internal.org.objectweb.asm.ClassWriter;

/** Построитель классов на пакете jdk.internal.org.objectweb.asm. */
public class SealedWriter extends ClassWriter {

	public SealedWriter() {
		// Flags 0: neither maxs nor frames are computed, so the generator must supply them.
		super(0);
	}
}
