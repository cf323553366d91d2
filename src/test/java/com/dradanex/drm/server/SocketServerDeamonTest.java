/*
 * Starts one SocketServerDeamon for the whole class and talks to it over loopback. A file: URI is
 * answered ACCEPTED and handed to the listener; any other text is answered TRASHED. The daemon's
 * threads must not keep the JVM alive. With the OS type forced to Android, a new daemon's run
 * returns without listening. The received queue is shared between the daemon's listener call and
 * the tests.
 */
package com.dradanex.drm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeFalse;

import com.dradanex.utils.Os;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's desktop side: runs in the surefire execution "desktop", where Os.isAndroid() is false.
 * The daemon listens on 9876 (no /var/tmp/.WeBaCom here) and cannot be stopped, so one per JVM.
 */
public class SocketServerDeamonTest {

	private static final int PORT = 9876;
	/**
	 * The daemon adds each accepted text from its own thread, so tests poll with a timeout rather
	 * than read at once.
	 */
	private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	/**
	 * Threads alive before the daemon starts, so a later test can single out those the daemon
	 * made.
	 */
	private static final Set<Thread> before = new HashSet<>();

	@BeforeClass
	public static void startDeamon() {
		// On the Android side, assumeFalse skips the class instead of failing it.
		assumeFalse("desktop side: run by the surefire execution \"desktop\"", Os.isAndroid());
		before.addAll(Thread.getAllStackTraces().keySet());
		new SocketServerDeamon(received::add).start();
	}

	/**
	 * shutdownOutput marks the end of the request so the daemon can answer. The answer is read
	 * until the daemon closes the socket, and the 10-second timeout ends the wait if it never
	 * answers.
	 */
	private static String send(String text) throws IOException {
		try (Socket socket = new Socket(InetAddress.getByName(null), PORT)) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
			socket.shutdownOutput();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			socket.getInputStream().transferTo(answer);
			return answer.toString(StandardCharsets.UTF_8);
		}
	}

	@Test
	public void acceptsAFileUriAndHandsItToTheListener() throws Exception {
		assertEquals("ACCEPTED", send("file:/tmp/book%20one.wp1"));
		assertEquals("file:/tmp/book%20one.wp1", received.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void trashesAnythingElse() throws Exception {
		// Drops URIs left by other tests, since their order is not fixed.
		received.clear();
		assertEquals("TRASHED", send("http://example.com/book.wp1"));
		assertEquals("TRASHED", send("/tmp/book.wp1"));
		// A null after the short poll shows that neither rejected text reached the listener.
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void leavesNoThreadThatKeepsTheJvmAlive() throws Exception {
		assertEquals("ACCEPTED", send("file:/tmp/book%20two.wp1"));
		assertEquals("file:/tmp/book%20two.wp1", received.poll(10, TimeUnit.SECONDS));

		// Threads new since start that are not daemon threads must be none.
		Set<Thread> kept = new HashSet<>(Thread.getAllStackTraces().keySet());
		kept.removeAll(before);
		kept.removeIf(Thread::isDaemon);
		assertEquals(Set.of(), kept);
	}

	@Test
	public void staysInertOnAndroid() throws Exception {
		// Swaps the private static OS type to Android by reflection and restores it in finally, so
		// later tests see the desktop again.
		Field osType = Os.class.getDeclaredField("THIS_OS_TYPE");
		osType.setAccessible(true);
		Object desktop = osType.get(null);
		osType.set(null, Os.OS_TYPE_ANDROID);
		try {
			// port 9876 is taken by the daemon above: a second one that tried to listen would throw
			SocketServerDeamon inert = new SocketServerDeamon(received::add);
			// run is called on this thread, so the test passes only if it returns without
			// throwing.
			inert.run();
		} finally {
			osType.set(null, desktop);
		}
	}
}
