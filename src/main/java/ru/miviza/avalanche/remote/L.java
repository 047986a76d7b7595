/*
 * A Brick with empty init and done; RemoteGroup looks up its target by this node's name.
 */
package ru.miviza.avalanche.remote;

import ru.miviza.avalanche.Brick;

public class L extends Brick {
	private static final long serialVersionUID = 4648982884386710392L;

	@Override
	public void init() {
	}

	@Override
	public void done() {
	}
}
