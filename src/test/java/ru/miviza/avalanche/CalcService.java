/*
 * Plain methods that serve as a test function, where check throws IllegalStateException for any
 * non-zero code so that callers can test a failed call.
 */
package ru.miviza.avalanche;

/** A plain (non-Brick) test function. */
public class CalcService {
	public int add(int a, int b) {
		return a + b;
	}
	public double scale(long value, double factor) {
		return value * factor;
	}
	public int[] range(int size) {
		int[] result = new int[size];
		for (int i = 0; i < size; i++) result[i] = i;
		return result;
	}
	public String echo(String text) {
		return text;
	}
	public void check(int code) {
		if (code != 0) throw new IllegalStateException("code " + code);
	}
}
