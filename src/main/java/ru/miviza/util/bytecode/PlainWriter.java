package ru.miviza.util.bytecode;

import org.objectweb.asm.ClassWriter;

/** Построитель классов на пакете org.objectweb.asm. */
public class PlainWriter extends ClassWriter {

	public PlainWriter() {
		// Flags 0: neither maxs nor frames are computed, so the generator must supply them.
		super(0);
	}
}
