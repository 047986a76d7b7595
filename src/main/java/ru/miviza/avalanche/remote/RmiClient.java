/*
 * Client side of the RMI link. A background thread looks up a RemoteCall stub under remoteName in
 * the registry at server and port, and marks the brick active when it is found. While active, the
 * thread pings whenever the timestamp is older than checkInterval; while inactive, it retries with
 * growing pauses. invoke3 refuses calls while inactive, and on a RemoteException it marks the link
 * down and wakes the thread. init starts the thread and done stops it.
 */
package ru.miviza.avalanche.remote;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Hashtable;

import ru.miviza.avalanche.AvalancheRemote;
import ru.miviza.avalanche.Messages;
import ru.miviza.util.Utils;

public class RmiClient extends RemoteBrick implements Runnable {

	private static final long serialVersionUID = 8510644950757385058L;
	
	private RemoteCall remote;
	private boolean running;
	/**
	 * Milliseconds between health checks, and the cap on the retry pause; the default is five
	 * minutes.
	 */
	private long checkInterval = 300000;
	/**
	 * Milliseconds of the first retry pause; the default is 30 seconds.
	 */
	private long timeout = 30000;
	private Thread thread;

	public RmiClient(){
		super();
		port = Registry.REGISTRY_PORT;
	}

	/**
	 * Takes whole seconds and ignores values outside 30 to 600, so "60" sets 60000 ms; a
	 * non-numeric value throws NumberFormatException.
	 */
	public void setWait(String value){
		long millis = Long.parseLong(value);
		if(29 < millis && millis < 601){
			checkInterval = millis * 1000;
		}
	}
	/**
	 * Takes whole seconds, accepted only from 10 to 120.
	 */
	public void setTimeout(String value){
		long millis = Long.parseLong(value);
		if(9 < millis && millis < 121){
			timeout = millis * 1000;
		}
	}

	@Override
	public void init(){
		thread = new Thread(this, new StringBuilder().append(getNodeName()).append(" - ").append(getName()).toString());
		thread.start();
	}
	
	/**
	 * Clearing running and waking the waiting thread lets run leave its loop after the current
	 * step.
	 */
	@Override
	public void done(){
		running = false;
		synchronized(this){
			notifyAll();
		}
	}

	@Override
	public void run() {
		running = true;
		long sleepInterval = timeout;
		// Without a uri, the thread logs an error and ends at once.
		if(uri != null){
			boolean unlocated = false;
			boolean startUp = true;
			long lastRepeat = -1;
			while(running){
				if(active){
					startUp = true;
					synchronized (this) {
						try {
							wait(checkInterval);
						} catch (Exception e) {
							;
						}
					}
					// A notify from done or from a failed call also ends the wait, so running and
					// active are checked again before pinging.
					if(active && running && (System.currentTimeMillis() - timestamp) > checkInterval){
						try {
							ping();
						} catch (Throwable e) {
							logger.error(Messages.getMessage(0, 202, 3, new Object[]{getName(), uri}));
							active = false;
						}
					}
				}else{
					// The first attempt after going inactive does not wait, and only that attempt
					// logs its failures.
					if(startUp){
						lastRepeat = System.currentTimeMillis();
						logger.info(Messages.getMessage(0, 203, 0, new Object[]{getName(), uri}));
						sleepInterval = timeout;
					}else{
						// After a NotBoundException the pause grows fivefold, capped at
						// checkInterval; after other failures it grows only once 30 minutes have
						// passed since retrying began. With the defaults and repeated
						// NotBoundException, the pauses are 30000, 150000, then 300000 ms.
						if(unlocated){
							sleepInterval = Math.min(sleepInterval * 5, checkInterval);
						}else{
							// 30 минут
							if( (System.currentTimeMillis() - lastRepeat) > 1800000){
								sleepInterval = Math.min(sleepInterval * 5, checkInterval);
							}
						}
						synchronized(this){
							try {
								wait(sleepInterval);
							} catch (Exception e) {
								;
							}
						}
					}
					if(running){
						try {
							Registry registry = LocateRegistry.getRegistry(server, port);
							try {
								remote = (RemoteCall) registry.lookup(remoteName);
								active = true;
								remoteSystemName = fetchName();
							} catch (NotBoundException e) {
								active = false;
								unlocated = true;
								if(startUp){
									logger.error(Messages.getMessage(0, 204, 3, new Object[]{getName(), remoteName, uri}));
									try{
										String[] ls = registry.list();
										logger.info(Messages.getMessage(0, 205, 0, new Object[]{getName()}));
										for (int i = 0; i < ls.length; i++) {
											logger.info("    " + (i + 1) + ". " + ls[i]);
										}
									}catch(Exception ex){
										logger.error(Messages.getMessage(0, 206, 3, new Object[]{getName(), uri, ex}));
									}										
								}
							} catch (Throwable t) {
								if(startUp){
									logger.error(Messages.getMessage(0, 207, 3, new Object[]{getName(), uri, t}));
								}
							}
							if(remote != null && active){
								unlocated = false;
								logger.info(Messages.getMessage(0, 208, 0, new Object[]{getName(), remoteName, uri}));
							}else{
								// Whatever the first attempt's failure was, unlocated is reset, so
								// the next pause stays at timeout.
								if(startUp){
									unlocated = false;
								}
							}
						} catch (Exception e) {
							logger.error(Messages.getMessage(0, 209, 3, new Object[]{getName(), uri, e}));
						}
						startUp = false;
					}
				}
			}
			logger.info(Messages.getMessage(0, 210, 0, new Object[]{getName()}));
		}else{
			logger.error(Messages.getMessage(0, 211, 3, new Object[]{getName()}));
		}
	}

	@Override
	public boolean isAvailable(){
		return active;
	}
	@Override
	public Object invoke3(Hashtable<String, Object> request) throws Throwable {
		if(active){
			try {
				request.put("SYS0026", runtime.getName());
				return processResult(request);
			} catch (RemoteException e) {
				active = false;
				notifyIfDown();
				throw new AvalancheRemote(Messages.getErrorKey(0, 222), new Object[] {getName(), uri, e.getMessage()});
			}
		} else {
			throw new AvalancheRemote(Messages.getErrorKey(0, 213), new Object[] {getName(), uri});
		}
	}
	private void notifyIfDown(){
		if(!active){
			synchronized(this){
				notifyAll();
			}
		}
	}
	/**
	 * Uses the stub found by run; remote is null until the first successful lookup.
	 */
	@Override
	public Hashtable<String, Object> invokeRemote(Hashtable<String, Object> request) throws Exception {
		return Utils.unpack(remote.callRemote(Utils.pack(request)));
	}
}
