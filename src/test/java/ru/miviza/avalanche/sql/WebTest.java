/*
 * Runs AvalancheServlet in an embedded Jetty on a free local port, configured by servlet.xml, with
 * a client that reaches it directly through an HttpRemote interface and through a HADR group whose
 * first link points at a port with no listener. Tests cover the page and refused posts, SQL over
 * HTTP with a large answer, URI parsing, and group failover. Afterwards stopping Jetty must have
 * stopped the echo application.
 */
package ru.miviza.avalanche.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.miviza.avalanche.Avalanche;
import ru.miviza.avalanche.AvalancheRemote;
import ru.miviza.avalanche.EchoApplication;
import ru.miviza.avalanche.MainTest;
import ru.miviza.avalanche.doc.DocApplication;
import ru.miviza.avalanche.remote.HttpRemote;
import ru.miviza.servlet.http.AvalancheServlet;

/** The servlet in Jetty, an HttpRemote client on it, and a HADR group. */
public class WebTest {

	private static Server jetty;
	private static ServletContextHandler context;
	private static Avalanche client;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 binds a free port, and the actual port is read back from the connector once Jetty
		// has started.
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(AvalancheServlet.class, "/avalanche/*");
		holder.setInitParameter("avalanche.config", "${user.dir}/src/test/resources/servlet.xml");
		// An init order makes Jetty create the servlet at startup and not on the first request, so
		// its context attributes exist before the tests read them.
		holder.setInitOrder(1);
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		// A front that sends answers without their length, so large ones come in chunks
		context.addFilter(new FilterHolder(new Filter() {
			public void init(FilterConfig config) {
			}
			public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
				chain.doFilter(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
					public void setContentLength(int length) {
					}
				});
			}
			public void destroy() {
			}
		}), "/*", EnumSet.of(DispatcherType.REQUEST));
		jetty.setHandler(context);
		jetty.start();
		url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/avalanche/";
		// The down interface targets a freshly freed port with nothing listening, so inside the
		// group only the web link can carry a call.
		client = RemoteSqlTest.start("<avalanche name=\"http-client\">"
				+ "<interface name=\"web\" class=\"ru.miviza.avalanche.remote.HttpRemote\" uri=\"" + url + "db-http\"/>"
				+ "<interface name=\"down\" class=\"ru.miviza.avalanche.remote.HttpRemote\" uri=\"http://127.0.0.1:" + MainTest.freePort() + "/avalanche/db-http\"/>"
				+ "<hadr name=\"group\" class=\"ru.miviza.avalanche.remote.RemoteGroup\"><link name=\"down\" class=\"ru.miviza.avalanche.remote.L\"/><link name=\"web\" class=\"ru.miviza.avalanche.remote.L\"/></hadr>"
				+ "<application name=\"app\" class=\"ru.miviza.avalanche.Application\"><adapter name=\"db\" class=\"ru.miviza.avalanche.sql.Adapter\" uri=\"web/db\"/>"
				+ "<adapter name=\"hadr\" class=\"ru.miviza.avalanche.sql.Adapter\" uri=\"group/db\"/></application></avalanche>");
	}

	@AfterClass
	public static void destroyStopsTheSystem() throws Exception {
		client.done();
		// The application is fetched before Jetty stops, and its stopped flag, which done sets,
		// shows that stopping Jetty also stopped the system.
		EchoApplication echo = (EchoApplication) context.getServletContext().getAttribute("echo");
		jetty.stop();
		assertTrue(echo.stopped);
	}

	@Test
	public void servletAnswersPagesAndRefusesWrongPosts() throws Exception {
		HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, get.getResponseCode());
		assertTrue(new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Avalanche Servlet</h1>"));
		// A POST that is not multipart is answered with 404, and so is a multipart POST to an
		// unknown connector name.
		assertEquals(404, post(url + "db-http", "application/x-www-form-urlencoded"));
		assertEquals(404, post(url + "nope", "multipart/form-data; boundary=b"));
		assertTrue(context.getServletContext().getAttribute("docs") instanceof DocApplication);
	}

	private static int post(String address, String type) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(address).openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", type);
		// The body is just the closing delimiter for boundary b, so the request carries no parts.
		post.getOutputStream().write("--b--\r\n".getBytes(StandardCharsets.US_ASCII));
		return post.getResponseCode();
	}

	@Test
	public void adapterCallsThePublishedFunctionOverHttp() throws Exception {
		Adapter db = RemoteSqlTest.adapter(client);
		db.execute("create table http_item(id int primary key)", new Object[0]);
		ExecuteSet[] sets = db.execute(new Query("insert into http_item values(?)", 1), new Query("insert into http_item values(?)", 2));
		assertEquals(1, sets[0].getRecords());
		java.sql.ResultSet rows = db.select("select count(*) from http_item where id > ?", 0);
		rows.next();
		assertEquals(2, rows.getInt(1));
		// A 100000-character value must survive the round trip through the parameter and the
		// result, which exercises the chunked answers.
		String large = "x".repeat(100000);
		rows = db.select("select ? from dual", large);
		rows.next();
		assertEquals(large, rows.getString(1));
		try {
			db.execute("insert into http_item values(?)", 1);
			fail();
		} catch (AvalancheRemote e) {
			// Key 1 already exists, so this single insert fails as statement 0.
			assertTrue(e.getMessage(), e.getMessage().contains("SQL0021E Statement 0 failed"));
		}
	}

	@Test
	public void uriWithoutPortKeepsTheDefaultPort() {
		// An anonymous subclass lets its instance initialiser read the fields that setUri fills.
		new HttpRemote() {
			{
				setUri("http://127.0.0.1/avalanche/db-http");
				assertEquals("127.0.0.1", server);
				// With no port in the URI, port falls back to 80, and remoteName is the first path
				// segment.
				assertEquals(80, port);
				assertEquals("avalanche", remoteName);
			}
		};
	}

	@Test
	public void groupSendsTheCallToTheAvailableMember() throws Exception {
		// Waits until the db adapter over the web link is ready before the group is used.
		RemoteSqlTest.adapter(client);
		Adapter hadr = (Adapter) client.getApplication("app").getAdapter("hadr");
		java.sql.ResultSet rows = hadr.select("select ? from dual", "through the group");
		rows.next();
		assertEquals("through the group", rows.getString(1));
	}
}
