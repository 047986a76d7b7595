/*
 * Connector whose init and done do nothing; it serves calls through AbstractConnector alone.
 */
package ru.miviza.avalanche.remote;

import ru.miviza.avalanche.Connector;

public class PassiveConnector extends AbstractConnector implements Connector {
	private static final long serialVersionUID = 933079179991073346L;
	
	public PassiveConnector(){
		super();
	}
	@Override
	public void init() {}
	@Override
	public void done() {
	}
}
