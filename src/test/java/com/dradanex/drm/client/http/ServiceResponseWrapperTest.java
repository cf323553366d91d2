/*
 * Tests the HTTP response wrapper and client against a loopback HttpServer started fresh on a free
 * port for each test. The default handler echoes the URL query back as the Content-Disposition
 * filename, so each test chooses the download name through its URL. The cases cover saving a body
 * under that name, refusing a name that climbs out of the target folder, turning a failed
 * connection into code -1 while the client keeps working for the next request, and reading a gzip
 * body to its end.
 */
package com.dradanex.drm.client.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

public class ServiceResponseWrapperTest {

	/**
	 * Five known bytes, compared byte for byte with the saved file.
	 */
	private static final byte[] BODY = { 1, 2, 3, 4, 5 };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;

	/** Answers BODY as a download named by the query, e.g. /caf?001.abc. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and backlog 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Disposition",
					"attachment; filename=\"" + exchange.getRequestURI().getRawQuery() + "\"");
			exchange.sendResponseHeaders(200, BODY.length);
			exchange.getResponseBody().write(BODY);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private ServiceResponseWrapper download(String filename) throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/caf?" + filename);
		return new ServiceResponseWrapper(new HttpClient(url).getConnectionFromURL(url, null));
	}

	@Test
	public void savesTheDownloadUnderItsNameInTheFolder() throws Exception {
		File book = tmp.newFolder("101");

		// The saved file must carry the query as its name, inside the given folder.
		File saved = download("001.0123456789abcdef").saveBody(book);

		assertEquals(new File(book, "001.0123456789abcdef"), saved);
		assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void refusesANameOutsideTheFolder() throws Exception {
		File book = tmp.newFolder("101");

		// null means the name was refused, and no file may appear beside the folder either.
		assertNull(download("../x").saveBody(book));
		assertFalse(new File(tmp.getRoot(), "x").exists());
	}

	@Test
	public void aFailedRequestIsReportedAndTheClientGetsFromTheServiceAgain() throws Exception {
		int closedPort;
		// The port is bound and released at once, so nothing listens on it and the connection
		// fails.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		// The client's base URL points at the live server, so getConnectionFromService below
		// reaches it.
		HttpClient client = new HttpClient(new URL("http://127.0.0.1:" + server.getAddress().getPort()));

		SimpleHttpConnectionWrapper failed = client.getConnectionFromURL(new URL("http://127.0.0.1:" + closedPort + "/caf"), null);
		ServiceResponseWrapper response = new ServiceResponseWrapper(failed);
		assertEquals(-1, response.getResponseCode());
		// The service message starts with the code -1 and a colon; the message itself is the
		// assertion's text.
		assertTrue(response.getServiceMessage(), response.getServiceMessage().startsWith("-1: "));
		assertNull(failed.getStream());

		SimpleHttpConnectionWrapper get = client.getConnectionFromService("/caf?001.abc", null);
		assertEquals(200, get.getResponseCode());
		assertEquals("001.abc", get.getDownloadFilename());
	}

	/** Inflating gives reads shorter than 4096 bytes long before the end. */
	@Test
	public void aGzipDownloadIsDrainedToItsEnd() throws Exception {
		// Byte values only reach 15, so the data compress; the fixed seed makes every run
		// identical.
		byte[] body = new byte[65536];
		Random random = new Random(17);
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) random.nextInt(16);
		}
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
			out.write(body);
		}
		server.createContext("/gz", exchange -> {
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"001.abc\"");
			exchange.sendResponseHeaders(200, zipped.size());
			exchange.getResponseBody().write(zipped.toByteArray());
			exchange.close();
		});
		URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/gz");
		ServiceResponseWrapper response = new ServiceResponseWrapper(new HttpClient(url).getConnectionFromURL(url, null));

		// The wrapper keeps no body for this download, yet it must have read the inflated stream
		// to its end.
		assertNull(response.getBody());
		assertTrue(response.toString(), response.isContentConsumed());
	}
}
