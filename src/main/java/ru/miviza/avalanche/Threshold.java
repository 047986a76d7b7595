/*
 * A named numeric limit read from a threshold element, whose name is normalised to serve as a
 * lookup key.
 */
package ru.miviza.avalanche;

public class Threshold extends Brick {

	private static final long serialVersionUID = 1456110418440919419L;

	private String name;

	private long value;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		System.out.println(name);
		// For example "a, b" becomes "a/b": commas turn into slashes and whitespace is removed.
		this.name = name.replace(',', '/')
				.replace(" ", "")
				.replace("\r", "")
				.replace("\n", "")
				.replace("\t", "");
		System.out.println(this.name);
	}

	public long getValue() {
		return value;
	}

	public void setValue(String v) {
		// "5" stores 5000; zero or negative stores Avalanche.DEFAULT_THRESHOLD; non-numeric text
		// throws NumberFormatException.
		int temp = Integer.parseInt(v);
		if (temp > 0)
			value = ((long) temp) * 1000;
		else
			value = Avalanche.DEFAULT_THRESHOLD;
	}

	@Override
	public void init() {}

	@Override
	public void done() {}

}
