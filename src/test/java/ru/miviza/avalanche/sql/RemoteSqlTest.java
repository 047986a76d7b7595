/*
 * Starts two systems in one JVM. A server publishes a Database through an RMI connector on a free
 * registry port, and a client reaches it through an RmiClient interface and an sql Adapter in its
 * app application. Both systems are stopped after all tests, the client first.
 */
package ru.miviza.avalanche.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.miviza.avalanche.Avalanche;
import ru.miviza.avalanche.AvalancheRemote;
import ru.miviza.avalanche.MainTest;
import ru.miviza.avalanche.dispatch.ThresholdBrick;
import ru.miviza.avalanche.remote.RemoteBrick;
import ru.miviza.avalanche.support.BrickDescriptor;

/** Remote SQL through an Adapter on a Database of another system, over RMI. */
public class RemoteSqlTest {

	private static Avalanche server, client;

	/**
	 * WebTest reuses this method too. The XML goes into a temporary file because the system reads
	 * its configuration from a path.
	 */
	static Avalanche start(String xml) throws Exception {
		File config = File.createTempFile("avalanche", ".xml");
		config.deleteOnExit();
		Files.writeString(config.toPath(), xml);
		Avalanche avalanche = new Avalanche();
		avalanche.setConfig(config.getPath());
		avalanche.readConfig();
		avalanche.init();
		return avalanche;
	}

	static Adapter adapter(Avalanche client) throws Exception {
		ThresholdBrick adapter = (ThresholdBrick) client.getApplication("app").getAdapter("db");
		// The remote link may come up after init returns, so the adapter polls isReady up to 300
		// times every 100 ms, about 30 seconds, and returns even if it is still not ready.
		for (int i = 0; i < 300 && !adapter.isReady(); i++) Thread.sleep(100);
		return (Adapter) adapter;
	}

	@BeforeClass
	public static void startBoth() throws Exception {
		int port = MainTest.freePort();
		server = start("<avalanche name=\"rmi-server\"><function name=\"db\" class=\"ru.miviza.avalanche.sql.Database\" resource=\"jdbc/test\"/>"
				+ "<connector name=\"db-rmi\" class=\"ru.miviza.avalanche.remote.RmiConnector\" registry=\"" + port + "\" port=\"0\">"
				+ "<publish name=\"db\" class=\"ru.miviza.avalanche.Publish\" function=\"db\"/></connector></avalanche>");
		client = start("<avalanche name=\"rmi-client\"><interface name=\"server\" class=\"ru.miviza.avalanche.remote.RmiClient\" uri=\"rmi://127.0.0.1:" + port + "/db-rmi\"/>"
				+ "<application name=\"app\" class=\"ru.miviza.avalanche.Application\"><adapter name=\"db\" class=\"ru.miviza.avalanche.sql.Adapter\" uri=\"server/db\"/></application></avalanche>");
	}

	@AfterClass
	public static void stopBoth() {
		client.done();
		server.done();
	}

	@Test
	public void adapterCallsTheRemoteDatabase() throws Exception {
		Adapter db = adapter(client);
		db.execute("create table remote_item(id int, name varchar(20))", new Object[0]);
		ExecuteSet[] sets = db.execute(new Query("insert into remote_item values(?, ?)", 1, "one"), new Query("insert into remote_item values(?, ?)", 2, "two"));
		assertEquals(2, sets.length);
		// getRecords gives the rows that each statement affected, and each insert adds one row.
		assertEquals(1, sets[1].getRecords());
		// Only id 2 satisfies id > 1, so the first row must be two.
		java.sql.ResultSet rows = db.select("select name from remote_item where id > ? order by id", 1);
		assertTrue(rows.next());
		assertEquals("two", rows.getString(1));
		try {
			db.execute("insert into missing values(?)", 1);
			fail();
		} catch (AvalancheRemote e) {
			// A statement against a missing table fails at prepare time, is reported as SQL0019E
			// for statement 0 and reaches the client as AvalancheRemote.
			assertTrue(e.getMessage(), e.getMessage().contains("SQL0019E Statement 0 cannot be prepared"));
		}
		// The update touches both inserted rows, so the single-statement execute returns 2.
		assertEquals(2, db.execute("update remote_item set name = ?", "any"));
	}

	@Test
	public void systemCallsReachTheConnector() throws Exception {
		adapter(client);
		// The client configures exactly one interface, so the first enumerated element is the RMI
		// client.
		RemoteBrick remote = (RemoteBrick) client.getInterfaces().nextElement();
		assertNotNull(remote.remoteSystem());
		List<BrickDescriptor> docs = Collections.list(remote.getFunctionDocs());
		assertEquals(1, docs.size());
		assertEquals("db", docs.get(0).getName());
	}
}
