/*
 * Drives Avalanche.main as a command line would. A temporary configuration with an RMI connector
 * on a free registry port is started and then stopped, and the connector name must appear in the
 * registry and then leave it. Bad argument lists must print the usage line to standard output.
 */
package ru.miviza.avalanche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;

import org.junit.Test;

public class MainTest {

	public static int freePort() throws Exception {
		// Port 0 lets the system choose a free port, and the socket closes before the port is
		// returned, so the port is only likely to stay free.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void startBindsTheConnectorAndStopUnbindsIt() throws Exception {
		int port = freePort();
		File config = File.createTempFile("server", ".xml");
		config.deleteOnExit();
		Files.writeString(config.toPath(), "<avalanche name=\"main\">"
				+ "<function name=\"calc\" class=\"ru.miviza.avalanche.CalcService\"/>"
				+ "<connector name=\"calc-rmi\" class=\"ru.miviza.avalanche.remote.RmiConnector\" registry=\"" + port + "\" port=\"0\">"
				+ "<publish name=\"calc\" class=\"ru.miviza.avalanche.Publish\" function=\"calc\"/></connector></avalanche>");
		Avalanche.main(new String[] { "-config", config.getPath() });
		assertTrue(Arrays.asList(LocateRegistry.getRegistry("127.0.0.1", port).list()).contains("calc-rmi"));
		Avalanche.main(new String[] { "-stop", "-config", config.getPath() });
		assertFalse(Arrays.asList(LocateRegistry.getRegistry("127.0.0.1", port).list()).contains("calc-rmi"));
	}

	@Test
	public void wrongArgumentsPrintTheUsageAndMissingLoggerFileIsReported() {
		String usage = "java -classpath JAR-libraries ru.miviza.avalanche.Avalanche [-stop] -config config-avalanche.xml [-logger config-log4j.xml]";
		assertEquals(usage, run());
		assertEquals(usage, run("-config"));
		assertEquals(usage, run("-config", "a.xml", "stray"));
		assertEquals("Log4j-2: File config missing.xml not exist.\n" + usage, run("-logger", "missing.xml"));
	}

	private static String run(String... arguments) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Standard output is restored in finally, so a failing main cannot leave later tests
		// writing into this buffer.
		System.setOut(new PrintStream(bytes, true));
		try {
			Avalanche.main(arguments);
		} finally {
			System.setOut(out);
		}
		// Trimming and removing carriage returns let the comparison hold whatever line endings the
		// platform uses.
		return bytes.toString().trim().replace("\r", "");
	}
}
