package ru.miviza.util.bytecode;

import jdk.internal.org.objectweb.asm.MethodVisitor;
import jdk.internal.org.objectweb.asm.Opcodes;

/** Обертка построителя метода на пакете jdk.internal.org.objectweb.asm: все вызовы передаются обернутому. */
public class NoticeWrapper extends MethodVisitor {

	public NoticeWrapper(Object visitor) {
		// The argument must be a JDK-internal ASM MethodVisitor, or the cast throws
		// ClassCastException.
		super(Opcodes.ASM8, (MethodVisitor) visitor);
	}
}
