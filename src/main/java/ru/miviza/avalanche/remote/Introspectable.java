/*
 * Calls a connector answers about itself: byte echo, JVM name, function descriptors.
 */
package ru.miviza.avalanche.remote;

import java.util.Vector;

import ru.miviza.avalanche.support.BrickDescriptor;

public interface Introspectable {
	public byte[] echo(byte[] value);
	public String getJvmName();
	public Vector<BrickDescriptor> getFunctionDocs();
}
