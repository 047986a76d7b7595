/*
 * Server side of the RMI link. The connector exports itself as a RemoteCall and binds under its
 * name in a registry on localhost. Each incoming callRemote is handed to the Avalanche together
 * with the caller's host. Registries are created at most once per port through a map shared by the
 * caller, and init(registries) should run before init() so that a registry exists for the rebind.
 * done unbinds and unexports.
 */
package ru.miviza.avalanche.remote;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;

import ru.miviza.avalanche.Messages;

public class RmiConnector extends AbstractConnector implements RemoteCall {

	private static final long serialVersionUID = -8063622994703419866L;

	private Integer registryPort;
	/**
	 * Export port; while it stays -1, init and done do nothing.
	 */
	private Integer port = -1;
	private String address;

	public void setRegistry(String port){
		registryPort = new Integer(port);
	}
	/**
	 * Falls back to the export port, so setPort("1100") alone puts both the registry and the
	 * object on 1100.
	 */
	public int getRegistry(){
		return registryPort == null ? port.intValue() : registryPort.intValue();
	}

	public void setPort(String p){
		port = new Integer(p);
	}
	public int getPort(){
		return port.intValue();
	}

	public void setAddress(String addr){
		address = addr;
	}
	public String getAddress(){
		return address;
	}

	@Override
	public byte[] callRemote(byte[] bytes) throws RemoteException {
		try {
			String addr = UnicastRemoteObject.getClientHost(); // RemoteServer
			// through the system, which packs an error into the answer (SYS0027) as for HTTP, so a
			// failing function does not look like a broken link to the client
			return avalanche.execute(getName(), addr, bytes);
		} catch (Throwable t) {
			// Any failure reaches the client as a RemoteException carrying the cause.
			throw new RemoteException(t.getLocalizedMessage(), t);
		}
	}

	public void init(Hashtable<Integer, Registry> registries){
		Registry r = registries.get(getRegistry());
		// A registry already created for this port is reused; a creation failure is only logged.
		if (r == null){
			try {
				String host = getAddress();
				if (host != null && host.length() > 7){
					registries.put(getRegistry(), LocateRegistry.createRegistry(getRegistry()));
				}else{
					registries.put(getRegistry(), LocateRegistry.createRegistry(getRegistry()));
				}
			} catch (Exception ex) {
				logger.error(Messages.getMessage(Messages.SYS02[15], new Object[]{getRegistry(), ex}));
			}			
		}
	}
	@Override
	public void init(){
 		int registryPort = getRegistry();
		int exportPort = getPort();
		if(registryPort != -1 && exportPort != -1){
		    try {
				// Exporting comes first so the stub bound next refers to a live endpoint; rebind
				// replaces any earlier binding of the same name.
				UnicastRemoteObject.exportObject(this, exportPort);
				String host = "localhost";
				String url = "rmi://" + host + ':' + registryPort + '/' + getName();
				Naming.rebind(url, this);
			} catch (Exception ex) {
				logger.error(Messages.getMessage(Messages.SYS02[16], new Object[]{exportPort, ex}));
			}			
		}
	}
	@Override
	public void done(){
 		int registryPort = getRegistry();
		int exportPort = getPort();
		if(registryPort != -1 && exportPort != -1){
		    try {
				String host = "localhost";
		        String url = "rmi://" + host + ':' + registryPort + '/' + getName();
				try {
					Naming.unbind(url);
				} finally {
					UnicastRemoteObject.unexportObject(this, true);
				}
			} catch (Exception ex) {
				logger.error(Messages.getMessage(Messages.SYS02[17], new Object[]{exportPort, ex}));
			}			
		}
	}
}
