package ru.miviza.avalanche;

/** A function application. */
public class EchoApplication extends Application {
	private static final long serialVersionUID = 1L;
	public String echo(String text) {
		return getName() + ": " + text;
	}
}
