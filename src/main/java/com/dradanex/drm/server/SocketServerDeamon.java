/*
 * Runs a loopback-only TCP listener as a daemon thread that takes short text messages from local
 * clients; a message starting with "file:/" is handed to an ImportFileListener and answered
 * "ACCEPTED", anything else gets "TRASHED". The constructor picks the port with getPortnum, which
 * offsets a base port by the current user's index in a shared properties file, so several users on
 * one machine can get distinct ports. On Mac and Android no socket is opened and run returns at
 * once. run loops on accept and hands each connection to a small pool that calls handleRequest.
 */
package com.dradanex.drm.server;

import com.dradanex.drm.client.listener.ImportFileListener;
import com.dradanex.utils.FileUtil;
import com.dradanex.utils.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SocketServerDeamon extends Thread {
	/**
	 * Stays null when no port is assigned, which run checks before listening.
	 */
	private ServerSocket listener = null;
	/**
	 * Exactly 3 worker threads and a queue of 2; with 3 busy and 2 waiting, CallerRunsPolicy runs
	 * the next request on the accepting thread, which stops accepting until that request finishes.
	 */
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2), new ThreadFactory() {
		// handler threads are daemons like the listener, so they do not keep the application alive
		public Thread newThread(Runnable r) {
			Thread handler = Executors.defaultThreadFactory().newThread(r);
			handler.setDaemon(true);
			return handler;
		}
	}, new ThreadPoolExecutor.CallerRunsPolicy());
	private ImportFileListener fileListener;

	/**
	 * Generate a new Socket Listener based on a user name.
	 * <p/>
	 *
	 * @param importListener [our desired {@link com.dradanex.drm.client.listener.ImportFileListener}
	 *                       implementation]
	 */
	public SocketServerDeamon(ImportFileListener importListener) {
		// -1 means this platform gets no listener.
		int nPort = getPortnum();

		if (nPort == -1) {
			try {
				super.finalize();
			}
			catch (Throwable ignore) {

			}
		}
		else {
			fileListener = importListener;

			try {
				// InetAddress.getByName(null) gives the loopback address, so only local
				// connections reach the socket; backlog 0 selects the implementation default.
				listener = new ServerSocket(nPort, 0, InetAddress.getByName(null));
			}
			catch (IOException e) {
				throw new RuntimeException("Socket " + nPort + " is in use already.", e);
			}
			setDaemon(true);
		}
	}

	public void run() {
		if (listener != null) {
			try {
				System.out.println("starting socket listener ...");
				while (true) {
					// accept blocks, so the loop only ends when accept throws an IOException.
					handleRequestThread(listener.accept());
				}
			}
			catch (IOException e) {
				System.err.println(e.getMessage());
			}
			finally {
				System.out.println("shutting down socket listener ...");
				try {
					if (listener != null) {
						listener.close();
					}
				}
				catch (IOException ignore) {
				}
			}
		}
	}

	protected void finalize() throws Throwable {
		System.out.println("shutting down socket listener ...");
		try {
			listener.close();
		}
		catch (IOException ignore) {
		}
		super.finalize();
	}

	/**
	 * Assign threads from the listener to handler threads.
	 * <p/>
	 *
	 * @param clientSocket
	 */
	private void handleRequestThread(final Socket clientSocket) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				handleRequest(clientSocket);
			}
		});
	}

	private void notifyFileListener(final String fileURI) {
		if (fileListener != null) {
			// The callback runs on its own thread so the client gets its reply without waiting for
			// the import.
			new Thread() {
				@Override
				public void run() {
					fileListener.importFileReceived(fileURI);
				}
			}
					.start();
		}
	}

	/**
	 * Handles a client request.
	 * <p/>
	 *
	 * @param clientSocket socket connection to the client
	 */
	private void handleRequest(Socket clientSocket) {

		InputStreamReader in = null;
		OutputStreamWriter out = null;

		try {
			// Connections from non-loopback peers are closed without a reply.
			if (clientSocket.getInetAddress().isLoopbackAddress()) {
				in = new InputStreamReader(clientSocket.getInputStream());
				StringBuilder sb = new StringBuilder();
				char[] cbuf = new char[clientSocket.getReceiveBufferSize()];
				int nr = 0;
				int r;
				// Before each read the loop checks whether fewer than 4096 chars have arrived, but
				// one read may add a whole receive buffer, e.g. 4000 read so far plus a read of
				// 3000 gives 7000. Otherwise the loop ends only when the client shuts down its
				// output.
				while ((nr <= 4095) && ((r = in.read(cbuf, 0, clientSocket.getReceiveBufferSize())) > 0)) {
					sb.append(cbuf, 0, r);
					nr += r;
				}
				if (sb.length() != 0) {
					out = new OutputStreamWriter(clientSocket.getOutputStream());
					String result = sb.toString();
					// The whole accumulated text, including any trailing newline, is passed to the
					// listener.
					if (result.startsWith("file:/")) {
						notifyFileListener(result);
						out.write("ACCEPTED");
					}
					else {
						out.write("TRASHED");
					}
					out.flush();
					// Shutting down output marks the end of the reply for a client reading to end
					// of stream.
					clientSocket.shutdownOutput();
				}
			}
		}
		catch (IOException ex) {
			System.err.println(ex.getMessage());
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException ignore) {
				}
			}
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException ignore) {
				}
			}
			try {
				clientSocket.close();
			}
			catch (IOException ignore) {
			}
		}

	}

	private String getWindowsPublicDir() {
		String publicDir = System.getenv("PUBLIC");
		if (publicDir == null) {
			publicDir = System.getenv("ALLUSERSPROFILE");
		}
		// Returned as an ASCII file: URI string, the same form as the Unix prefixes used in
		// getPortnum.
		return new File(publicDir).toURI().toASCIIString();
	}

	private int getPortnum() {
		// Base port; a matching user's index is added to it.
		int nPort = 9876;
		int portOffset;
		String allUserData = null;
		File portFile;
		FileInputStream inStream = null;
		FileOutputStream outStream = null;

		if (Os.isMac()) {
			return -1;
		}
		else if (Os.isAndroid()) {
			return -1;
		}
		else if (Os.isWindows()) {
			allUserData = getWindowsPublicDir();
		}
		else if (Os.isUnixLike()) {
			File testPath = new File("/var/tmp");
			// Falls back to /tmp when /var/tmp is not writable.
			if (!testPath.canWrite()) {
				allUserData = "file:/tmp/";
			}
			else {
				allUserData = "file:/var/tmp/";
			}
		}

		try {
			portFile = new File(new URI(allUserData + ".WeBaCom"));

			/*
			 *******************************************************************************************
			  Find the port out of an array based on user name.
			 *******************************************************************************************
			 */

			if (portFile.exists()) {
				Properties propPorts = new Properties();
				inStream = new FileInputStream(portFile);
				propPorts.load(inStream);
				inStream.close();
				inStream = null;

				/*
				 *******************************************************************************************
				  If ports are given, do the check.
				 *******************************************************************************************
				 */

				int nTotal = Integer.parseInt(propPorts.getProperty("item.count", "0"));
				// The file maps "item.count" to a count and keys "0", "1", ... to user names. With
				// item.count=3 and "1" equal to the current user, the port is 9876+1=9877; without
				// a match the base port stays.
				portOffset = -1;
				String sUName = System.getProperty("user.name");
				for (int ii = 0; ii < nTotal; ii++) {
					String sNum = Integer.toString(ii);
					if (sUName.equals(propPorts.getProperty(sNum))) {
						portOffset = ii;
						break;
					}
				}

				if (portOffset >= 0) {
					nPort += portOffset;
				}
			}

		}
		catch (URISyntaxException ex) {
			ex.printStackTrace();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		finally {
			// Closes the input stream if load failed before it was closed and cleared.
			FileUtil.tryClose(inStream, outStream);
		}

		return nPort;
	}
}
