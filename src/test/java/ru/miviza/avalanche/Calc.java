package ru.miviza.avalanche;

/** Adapter interface of the test function calc. */
public interface Calc {
	/**
	 * Signatures match CalcService, and failures of the called function arrive as AvalancheRemote.
	 */
	int add(int a, int b) throws AvalancheRemote;
	double scale(long value, double factor) throws AvalancheRemote;
	int[] range(int size) throws AvalancheRemote;
	String echo(String text) throws AvalancheRemote;
	void check(int code) throws AvalancheRemote;
}
