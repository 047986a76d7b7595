/*
 * RMI interface carrying a packed request as bytes, returning the packed reply.
 */
package ru.miviza.avalanche.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteCall extends Remote {
	public byte[] callRemote(byte[] bytes) throws RemoteException;
}
