/*
 * Tests one system that start builds once from local.xml and stop ends after all tests. They cover
 * in-process adapter calls, the wiring of adapters and parameters into applications, per-method
 * statistics read through the platform MBean server, the names listed by documentation
 * applications, and errors that execute packs instead of throwing.
 */
package ru.miviza.avalanche;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.miviza.avalanche.doc.DocApplication;
import ru.miviza.avalanche.support.BrickDescriptor;
import ru.miviza.util.Utils;

public class LocalTest {

	private static Avalanche avalanche;
	private static CalcApplication app;

	@BeforeClass
	public static void start() {
		avalanche = new Avalanche();
		avalanche.setConfig("src/test/resources/local.xml");
		avalanche.readConfig();
		avalanche.init();
		app = (CalcApplication) avalanche.getApplication("app");
	}

	@AfterClass
	public static void stop() {
		avalanche.done();
	}

	@Test
	public void adapterCallsTheLocalFunction() throws Exception {
		Calc calc = (Calc) app.getAdapter("calc");
		assertEquals(5, calc.add(2, 3));
		assertEquals(7.5, calc.scale(3L, 2.5), 0);
		assertArrayEquals(new int[] { 0, 1, 2 }, calc.range(3));
		assertEquals("text", calc.echo("text"));
		calc.check(0);
		try {
			calc.check(1);
			fail();
		} catch (AvalancheRemote e) {
			// check(1) makes the function throw IllegalStateException, and the adapter reports it
			// as AvalancheRemote with code SYS0250E and the original class and message in the
			// text.
			assertEquals("SYS0250E", e.getCode());
			assertTrue(e.getMessage(), e.getMessage().contains("Call of check failed: java.lang.IllegalStateException - code 1"));
		}
	}

	@Test
	public void applicationIsWired() throws Exception {
		Object calc = app.getAdapter("calc");
		// The array filled through setCalcs and the calc field must hold the very adapter instance
		// that getAdapter returns.
		assertSame(calc, app.calcs[0]);
		assertSame(calc, app.calc);
		assertSame(app.getAdapter("echo"), app.echoes[0]);
		assertEquals("hello", app.getParameter("greeting").getValue());
		assertEquals("echoApp: hi", app.echoes[0].echo("hi"));
		assertTrue(avalanche.getSingletons().contains(app));
		EchoApplication echoApp = (EchoApplication) avalanche.getApplication("echoApp");
		assertEquals(3, echoApp.second.add(1, 2));
	}

	@Test
	public void statisticsCountCallsAndUseTheThreshold() throws Exception {
		Calc calc = (Calc) app.getAdapter("calc");
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		String function = "ru.miviza.avalanche:system=local,type=function,function=calc";
		ObjectName add = new ObjectName(function + ",method=add(int/int)");
		ObjectName check = new ObjectName(function + ",method=check(int)");
		// Counters accumulate across every test in the JVM, so the count is compared against the
		// value read before this test's own calls.
		long before = (Long) server.getAttribute(add, "Counter");
		calc.add(1, 1);
		calc.add(2, 2);
		try {
			calc.check(2);
		} catch (AvalancheRemote e) {
		}
		assertEquals(before + 2, server.getAttribute(add, "Counter"));
		// Errors is compared with >= because adapterCallsTheLocalFunction also makes check fail.
		assertTrue((Long) server.getAttribute(check, "Errors") >= 1);
		assertEquals(7000L, server.getAttribute(add, "Threshold"));
		assertEquals(1000L, server.getAttribute(check, "Threshold"));
	}

	@Test
	public void docsNameTheConfig() {
		DocApplication docs = (DocApplication) avalanche.getApplication("docs");
		assertEquals(List.of("app", "docs", "echoApp"), names(Collections.list(docs.applicationDocs())));
		assertEquals(List.of("calc", "echoApp"), names(Collections.list(docs.functionDocs())));
	}

	@Test
	public void executePacksItsErrors() throws Exception {
		// execute returns a packed table even on failure, with the exception under key SYS0027: a
		// null connector name gives SYS0251E and an unknown name gives SYS0252E.
		assertEquals("SYS0251E", ((AvalancheException) Utils.unpack(avalanche.execute(null, null, new byte[0])).get("SYS0027")).getCode());
		assertEquals("SYS0252E", ((AvalancheException) Utils.unpack(avalanche.execute("nope", null, new byte[0])).get("SYS0027")).getCode());
	}

	private static List<String> names(List<BrickDescriptor> docs) {
		List<String> names = new ArrayList<String>();
		for (BrickDescriptor doc : docs) names.add(doc.getName());
		// Sorting keeps the comparison independent of the enumeration order.
		Collections.sort(names);
		return names;
	}
}
