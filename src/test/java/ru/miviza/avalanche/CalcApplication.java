package ru.miviza.avalanche;

/** A service application whose adapters are injected by the three ways Application offers. */
public class CalcApplication extends Application {
	private static final long serialVersionUID = 1L;
	/**
	 * calcs arrives through setCalcs, echoes and calc as fields; the test expects each to hold the
	 * same adapter.
	 */
	Calc[] calcs;
	Echo[] echoes;
	public Calc calc;
	public void setCalcs(Calc[] calcs) {
		this.calcs = calcs;
	}
}
