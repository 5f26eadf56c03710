/*
 * Starts the token stub as a child JVM and points token.url at it. Each test then runs
 * RequestService.main on a free port in a daemon thread. It sends "token|id|secret" lines with
 * writeUTF and expects JSON replies with data and status fields.
 */
package com.bj58.fang.hugopenapi.sdk.TokenService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RequestServiceTest {
	private static Process tokenServer;

	@BeforeClass
	public static void startTokenServer() throws Exception {
		// Port 0 lets the stub bind any free port; "id:secret" registers the only client it
		// accepts.
		tokenServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TokenServer.java", "0", "id:secret").start();
		// The stub's first stdout line ends in ":port", so split(":")[1] yields the port; the
		// property must be set before any test fetches.
		String line = new BufferedReader(new InputStreamReader(tokenServer.getInputStream())).readLine();
		System.setProperty("token.url", "http://localhost:" + line.split(":")[1] + "/token");
	}

	@AfterClass
	public static void stopTokenServer() {
		tokenServer.destroy();
	}

	@Test
	public void tokenIsServedAndSavedByDefault() throws Exception {
		int port = startService("");
		String first = request(port, "token|id|secret");
		assertTrue(first, first.matches("\\{\"data\":\"[0-9a-f-]{36}\", \"status\":200}"));
		assertEquals(first, request(port, "token|id|secret"));
	}

	@Test
	public void wrongSecretAnswersErrorEvenWhileATokenIsSaved() throws Exception {
		// The port and args are joined and split on spaces, so " 600000" gives two arguments, e.g.
		// "5000" and "600000", while "" gives only the port.
		int port = startService(" 600000");
		assertTrue(request(port, "token|id|secret").endsWith("\"status\":200}"));
		assertEquals("{\"data\":\"error\", \"status\":500}", request(port, "token|id|wrong"));
	}

	@Test
	public void saveTimeZeroAsksTheEndpointAgain() throws Exception {
		int port = startService(" 0");
		String first = request(port, "token|id|secret");
		assertTrue(first, first.endsWith("\"status\":200}"));
		// With save time 0 every request reaches the stub, which mints a new UUID each time, so
		// the two replies differ.
		assertNotEquals(first, request(port, "token|id|secret"));
	}

	private static int startService(String args) throws Exception {
		int port;
		// The probe socket is closed at once so the service can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Thread thread = new Thread(() -> RequestService.main((port + args).split(" ")));
		thread.setDaemon(true);
		thread.start();
		return port;
	}

	private static String request(int port, String line) throws Exception {
		// The service starts asynchronously, so refused connections are retried up to 51 times,
		// 100 ms apart, before the error is rethrown.
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				new DataOutputStream(socket.getOutputStream()).writeUTF(line);
				return new DataInputStream(socket.getInputStream()).readUTF();
			} catch (java.net.ConnectException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
