package ru.miviza.avalanche;

/** A function application that records its stop. */
public class EchoApplication extends Application {
	private static final long serialVersionUID = 1L;
	public boolean stopped;
	Calc first, second;
	@Override
	public void done() {
		// The flag lets a test see that done() ran at shutdown.
		stopped = true;
	}
	public String echo(String text) {
		// Example: application "echoApp" with "hi" gives "echoApp: hi".
		return getName() + ": " + text;
	}
}
