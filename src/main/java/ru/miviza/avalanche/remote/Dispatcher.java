/*
 * Contract for routing a request table: availability check, local invocation, table-to-table
 * remote exchange, and descriptors of reachable functions.
 */
package ru.miviza.avalanche.remote;

import java.util.Enumeration;
import java.util.Hashtable;

import ru.miviza.avalanche.support.BrickDescriptor;

public interface Dispatcher {
    public abstract boolean isAvailable();

    public abstract Object invoke3(Hashtable<String, Object> parameter) throws Throwable;

    public abstract Hashtable<String, Object> invokeRemote(Hashtable<String, Object> e) throws Throwable;

    public abstract Enumeration<BrickDescriptor> getFunctionDocs();
}
