/*
 * Runs a Database function directly on the jdbc/test resource, and the item table is created once
 * for all tests. The tests cover parameterised and multi-query selects, cloned result sets, an SQL
 * alias held on latches while a second call runs, batch rollback, and errors for a missing
 * statement or parameter list.
 */
package ru.miviza.avalanche.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseTest {

	private static Database database;
	/**
	 * entered opens once the first pair call is running and release lets that call finish; both
	 * latches are one-shot, so only the first call blocks.
	 */
	private static CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);

	/** The SQL function pair(a, b): its first call waits until the test releases it. */
	public static int pair(int a, int b) throws InterruptedException {
		// Later calls see a zero count and return at once, so pair(2, 1) gives 2 * 10 + 1 = 21.
		if (entered.getCount() > 0) {
			entered.countDown();
			release.await();
		}
		return a * 10 + b;
	}

	@BeforeClass
	public static void start() throws Exception {
		database = new Database();
		database.setName("db");
		database.setResource("jdbc/test");
		database.execute("create table item(id int primary key, name varchar(20))", new Object[0]);
	}

	@Test
	public void selectWithParametersAndAClone() throws Exception {
		database.execute(new Query("insert into item values(?, ?)", 1, "one"), new Query("insert into item values(?, ?)", 2, "two"));
		ResultSet rows = (ResultSet) database.select("select name from item where id >= ? order by id", 1);
		// The clone keeps its own cursor: rows has moved to the second row while the clone still
		// starts at one.
		ResultSet clone = rows.getClone();
		assertTrue(rows.next());
		assertTrue(rows.next());
		assertEquals("two", rows.getString(1));
		assertTrue(clone.next());
		assertEquals("one", clone.getString("name"));
		Object[] results = database.select(new Query[] { new Query("select count(*) from item where id = ?", 1), new Query("select nothing") });
		java.sql.ResultSet count = (java.sql.ResultSet) results[0];
		count.next();
		assertEquals(1, count.getInt(1));
		// A failing query in a multi-query select comes back as an SQLException element and the
		// other results are still returned.
		assertTrue(results[1] instanceof SQLException);
	}

	@Test
	public void selectWithSwappedParametersRunsOnItsOwn() throws Exception {
		database.execute("create alias pair for \"ru.miviza.avalanche.sql.DatabaseTest.pair\"", new Object[0]);
		Thread first = new Thread(() -> {
			try {
				database.select("select pair(?, ?)", 1, 2);
			} catch (java.sql.SQLException e) {
			}
		});
		first.start();
		// Waiting here ensures that the first select is still inside pair when the second select
		// starts.
		entered.await();
		try {
			java.sql.ResultSet rows = database.select("select pair(?, ?)", 2, 1);
			rows.next();
			assertEquals(21, rows.getInt(1));
		} finally {
			// Releasing in finally keeps the first thread from blocking forever when an assertion
			// fails.
			release.countDown();
			first.join();
		}
	}

	@Test
	public void severalStatementsRollBackTogether() throws Exception {
		try {
			database.execute(new Query("insert into item values(?, ?)", 10, "ten"), new Query("insert into item values(?, ?)", 10, "again"));
			fail();
		} catch (SQLException e) {
			// The second insert repeats primary key 10, and statements are counted from zero, so
			// it is reported as statement 1.
			assertTrue(e.getMessage(), e.getMessage().contains("SQL0021E Statement 1 failed"));
		}
		java.sql.ResultSet rows = database.select("select id from item where id = ?", 10);
		// Row 10 from the first insert must be absent, which shows that the whole batch rolled
		// back.
		assertFalse(rows.next());
	}

	@Test
	public void missingStatementOrParameters() throws Exception {
		try {
			database.execute((String) null, new Object[0]);
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SQL0003E"));
		}
		try {
			database.execute("delete from item", (Vector<Object>) null);
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SQL0009E"));
		}
	}
}
