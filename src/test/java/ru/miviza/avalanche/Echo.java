package ru.miviza.avalanche;

/** Adapter interface of the test function application. */
public interface Echo {
	/**
	 * Answered by EchoApplication.echo, which prefixes the application's name.
	 */
	String echo(String text) throws AvalancheRemote;
	String name();
}
