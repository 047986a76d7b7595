package ru.miviza.util.bytecode;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Обертка построителя метода на пакете org.objectweb.asm: все вызовы передаются обернутому. */
public class ErrorWrapper extends MethodVisitor {

	public ErrorWrapper(Object visitor) {
		// The argument must be an org.objectweb.asm MethodVisitor, or the cast throws
		// ClassCastException.
		super(Opcodes.ASM9, (MethodVisitor) visitor);
	}
}
