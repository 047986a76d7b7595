/*
 * Fails over across a list of dispatchers: init resolves the linked names to Dispatcher objects in
 * link order, and each call goes to the first child that reports itself available. isAvailable
 * records that child in current, and invokeRemote then uses it, so the two must run in that order.
 */
package ru.miviza.avalanche.remote;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.miviza.avalanche.AvalancheRemote;
import ru.miviza.avalanche.Messages;
import ru.miviza.avalanche.support.BrickDescriptor;

public class RemoteGroup extends RemoteBrick {
	private static final long serialVersionUID = -1241868748798182047L;
    private Hashtable<String, Object> objects;
	private Vector<L> links = new Vector<L>();
	private Vector<Dispatcher> children = new Vector<Dispatcher>();
	private Dispatcher current;

	/**
	 * The name argument is unused; links keep insertion order, which sets child priority, and
	 * duplicates are kept.
	 */
	public boolean addLink(String name, L link){
		links.add(link);
		return true;
	}

	@Override
	public boolean isAvailable(){
		for (Enumeration<Dispatcher> e = children.elements();e.hasMoreElements();){
			current = e.nextElement();
			if (current.isAvailable()) return true;
		}
		current = null;
		return false;
	}
	
	@Override
	public Object invoke3(Hashtable<String, Object> hashtable) throws Throwable {
		hashtable.put("SYS0026",runtime.getName());
		return processResult(hashtable);
	}

	@Override
	public Hashtable<String, Object> invokeRemote(Hashtable<String, Object> hashtable) throws Throwable {
		if (!isAvailable()) {
			if (children.size()==0) throw new AvalancheRemote(Messages.getErrorKey(0, 218),new Object[]{getName()});
			throw new AvalancheRemote(Messages.getErrorKey(0, 219),new Object[]{getName()});
		}
		// If the chosen child fails with AvalancheRemote, one retry goes to the first child still
		// available; a second failure propagates.
		try {
			return current.invokeRemote(hashtable);
		} catch (AvalancheRemote a) {
			// повторим вызов на следующем доступном интерфейсе
			if (isAvailable()) return current.invokeRemote(hashtable);
			throw a;
		}
	}

	@SuppressWarnings("unchecked")
	public void setObjects(Hashtable<String, Object> objects){
        this.objects = objects;
	}

	@Override
	public void init() {
		Object obj;
		for (Enumeration<L> e = links.elements();e.hasMoreElements();){
			L l = e.nextElement();
            // setObjects must have been called first; names that resolve to nothing or to a
            // non-Dispatcher are skipped.
            obj = objects.get(l.getName());
			if (obj instanceof Dispatcher) children.addElement((Dispatcher) obj);
		}
	}

	@Override
	public void done() {
	}

	@Override
	public String getNodeClass(String nick) {
		String pack = getClass().getPackage().getName()+".";
		// The nickname is lowercased and matched by its hash code; any other nickname is resolved
		// by the base class.
		switch(nick.toLowerCase().hashCode()) {
			case 3321850 : // "link"
				return pack+'L';
			default :
				return super.getNodeClass(nick);
		}
	}
	
	@Override
	public Enumeration<BrickDescriptor> getFunctionDocs() {
		return null;
	}
}
