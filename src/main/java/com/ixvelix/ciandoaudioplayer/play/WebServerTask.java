/*
 * Runs a local HTTP server on a background thread that serves one chapter's decrypted audio at the
 * path /bookId/chapterNo through a StreamHandler. doInBackground binds to the local host, starting
 * at a given port and stepping up after bind failures, with any free port as the fallback. It
 * reports the chosen port to the listener, then accepts one connection at a time until stop() or
 * cancellation. setupChapter and stop lock on the shared httpService object, and listener
 * callbacks run on new threads. When serving ends, the port is released and the listener is told
 * of any error.
 */
package com.ixvelix.ciandoaudioplayer.play;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.utils.FileUtil;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpException;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class WebServerTask extends AsyncTask<Integer, Void, Void> {

    private static final String TAG = "WebServerTask";
    /**
     * Becomes true only after a socket is bound. stop() clears it from another thread while the
     * accept loop reads it, which is why it is volatile.
     */
    private volatile boolean isServing = false;
    private ServerSocket serverSocket = null;
    /**
     * The first port tried when doInBackground gets no argument.
     */
    private int serverPort = 10010;
    /**
     * The current client connection. The worker thread writes it, and either thread can close it
     * through closeSocket.
     */
    private volatile Socket socket = null;
    private Context context;
    private ClientAdapter caInstance;
    private StreamHandler streamHandler;
    private BasicHttpProcessor httpproc;
    private BasicHttpContext httpContext;
    private HttpService httpService;
    private StreamingListener streamingListener;
    /**
     * The registered path of the current chapter, or null once stop() has unregistered it.
     */
    private String expectedPattern;
    private HttpRequestHandlerRegistry registry;

    public WebServerTask(Context ctx, ClientAdapter ca, StreamingListener sL, ChapterInfo chapterInfo) {
        context = ctx;
        caInstance = ca;
        streamingListener = sL;

        // These interceptors add the Date, Server, content length or encoding, and Connection
        // headers to every response.
        httpproc = new BasicHttpProcessor();
        httpContext = new BasicHttpContext();
        httpproc.addInterceptor(new ResponseDate());
        httpproc.addInterceptor(new ResponseServer());
        httpproc.addInterceptor(new ResponseContent());
        httpproc.addInterceptor(new ResponseConnControl());
        httpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
        registry = new HttpRequestHandlerRegistry();
        // httpService must already exist at this point, because setupChapter locks on it.
        setupChapter(chapterInfo);
        httpService.setHandlerResolver(registry);
    }

    private void setupChapter(ChapterInfo chapterInfo) {
        synchronized (httpService) {
            // For example, book id B12 and chapter 3 give the path /B12/3, the URL path a player
            // must request.
            expectedPattern = "/" + chapterInfo.getBookInfo().getBookId() + "/" + chapterInfo.getChapterNo();
            Log.i(TAG, "setupChapter: expectedPattern=" + expectedPattern);
            // One handler instance serves every registered path, and it always streams the latest
            // chapter.
            if (streamHandler == null) {
                streamHandler = new StreamHandler(context, caInstance, chapterInfo);
            } else {
                streamHandler.setChapterInfo(chapterInfo);
            }
            registry.register(expectedPattern, streamHandler);
        }
    }

    public void stop() {
        // Does nothing unless the server is serving, so a second call is a no-op. Closing the
        // server socket makes a blocked accept fail, and the loop then exits on the cleared flag.
        if (isServing) {
            isServing = false;
            synchronized (httpService) {
                httpService.notifyAll();
                closeSocket();
                Log.i(TAG, "stop, close serverSocket");
                FileUtil.tryClose(serverSocket);
                if (expectedPattern != null) {
                    Log.i(TAG, "stop: REMOVE expectedPattern=" + expectedPattern);
                    registry.unregister(expectedPattern);
                    expectedPattern = null;
                }
            }
            try {
                // At 900 ms, the pause is longer than the 800 ms accept timeout, which gives the
                // worker loop time to see the cleared flag.
                Thread.sleep(900);
            } catch (InterruptedException e) {
            }
        }
    }

	/*
	 * param 1: the first port number to try binding to
	 */

    @Override
    protected Void doInBackground(Integer... params) {
        // Reset so that a stop() during binding does nothing. A port argument replaces the
        // default.
        isServing = false;
        if (null != params && 0 < params.length) {
            serverPort = params[0];
        }
        Exception ex = null;
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            // Tries up to five consecutive ports. For example, if 10010 and 10011 are busy, the
            // socket binds to 10012.
            for (int cnt = 5; cnt > 0; --cnt) {
                try {
                    serverSocket = new ServerSocket();
                    serverSocket.setReuseAddress(true);
                    Log.i(TAG, "try bind " + serverPort);
                    serverSocket.bind(new InetSocketAddress(localhost, serverPort), 10);
                    break;
                } catch (BindException exc) {
                    Log.e(TAG, "doInBackground: BindException: " + exc.getMessage());
                    serverPort++;
                }
            }

            // After five bind failures the socket is unbound, so port 0 lets the system pick any
            // free port, which is then read back.
            if (!serverSocket.isBound() || serverSocket.isClosed()) {
                serverSocket = new ServerSocket(0, 10, localhost);
                serverPort = serverSocket.getLocalPort();
            }
            isServing = true;
            Log.i(TAG, "port=" + serverPort);
            // The port is reported before the first accept. A client that connects early waits in
            // the backlog of 10.
            postPort();
            int eCount = 0;
            socket = null;
            while (isServing && !isCancelled()) {
                try {
                    Log.i(TAG, "doInBackground: accept socket data");
                    serverSocket.setReuseAddress(true);
                    // The timeout keeps accept from blocking forever, so the loop keeps rechecking
                    // isServing and cancellation.
                    serverSocket.setSoTimeout(800);
                    socket = serverSocket.accept();
                    socket.setTcpNoDelay(true);
                    socket.setKeepAlive(false);
                    DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();
                    serverConnection.bind(socket, new BasicHttpParams());
                    Log.i(TAG, "doInBackground: handleRequest");
                    // Serves one request per connection and then shuts the connection down.
                    httpService.handleRequest(serverConnection, httpContext);
                    serverConnection.shutdown();
                    Log.i(TAG, "doInBackground: shutdown");
                } catch (SocketTimeoutException e) {
                    // no client within 800 ms, e.g. between two requests of the player: accept again while serving
                } catch (IOException e) {
                    Log.e(TAG, "doInBackground: IOException: " + (isServing ? e.getMessage() : e.getMessage() + " - after stop"));
                    // tolerate up to two socket errors
                    if ((e instanceof SocketException)
                            && (2 >= ++eCount)
                            ) {
                        continue;
                    }
                    throw e;
                } catch (HttpException e) {
                    // A protocol error drops only the current connection, and serving continues.
                    e.printStackTrace();
                } finally {
                    // Runs after every accept attempt. After a timeout the socket is already null,
                    // so nothing is closed.
                    closeSocket();
                }
            }
        } catch (IOException e) {
            // An error is reported only if it happened while serving. After stop() it is the
            // expected result of closing the socket, and an error before binding completes is also
            // reported as null.
            ex = isServing ? e : null;
        } finally {
            Log.i(TAG, "doInBackground: finally stop");
            // Do not keep the port - even in case of an exception
            stop();
            cancel(true);
            Log.i(TAG, "doInBackground: end");
            postStreamFinished(ex);
        }
        return null;

    }

    /**
     * Shutting down input and output before closing ends any read or write that is blocked in the
     * request handler.
     */
    private synchronized void closeSocket() {
        if (null != socket) {
            Log.i(TAG, "close Socket");
            try {
                socket.shutdownInput();
            } catch (IOException e) {
                /*NOP*/
            }
            try {
                socket.shutdownOutput();
            } catch (IOException e) {
                /*NOP*/
            }
            FileUtil.tryClose(socket);
            socket = null;
        }
    }

    /**
     * Callbacks run on new threads, so listeners must not touch views directly and may run
     * alongside the server loop.
     */
    private void postPort() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                streamingListener.onPortSelected(serverPort);
            }
        }).start();
    }

    private void postStreamFinished(final Exception e) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                streamingListener.onStreamFinished(e);
            }
        }).start();
    }

    /**
     * Gets the chosen port once serving starts, and at the end the error that stopped serving, or
     * null.
     */
    public interface StreamingListener {
        void onPortSelected(int port);

        void onStreamFinished(Exception e);
    }
}
