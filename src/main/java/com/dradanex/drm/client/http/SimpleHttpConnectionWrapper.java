package com.dradanex.drm.client.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Contains
 * <ul>
 * <li>Server's response content or file;</li>
 * <li>Server's response code (if exception occurs returns -1);</li>
 * <li>Server's message (if exception occurs informs about exception).</li>
 * </ul>
 */
public final class SimpleHttpConnectionWrapper {
    private URLConnection urlConnection;
    private int responseCode = -1;
    private String responseMessage;
    private int contentLength = -1;
    private String fileName;
    private HttpClient client;

    protected SimpleHttpConnectionWrapper() {
    }

    /**
     * Reads code, message, length and Content-Disposition eagerly from HTTP connections. A
     * non-HTTP connection counts as 200. On IOException the message is kept and cleanMem releases
     * the client.
     */
    public SimpleHttpConnectionWrapper(URLConnection conn, HttpClient client) {
        this.client = client;
        this.urlConnection = conn;
        if (this.urlConnection instanceof HttpURLConnection) {
            try {
                HttpURLConnection con = (HttpURLConnection) conn;
                this.responseCode = con.getResponseCode();
                this.responseMessage = con.getResponseMessage();
                this.contentLength = con.getContentLength();
                this.fileName = null;

                String raw = conn.getHeaderField("Content-Disposition");
                // Takes the text after the last '=', strips quotes and URL-decodes it:
                // filename="a%20b.dat" gives "a b.dat".
                if (raw != null && raw.indexOf("=") != -1) {
                    String[] parts = raw.split("=");
                    if (parts.length > 1) {
                        fileName = URLDecoder.decode(parts[parts.length - 1].replace("\"", ""), "UTF-8");
                    }
                }
            } catch (IOException e) {
                this.responseMessage = e.getMessage();
                this.cleanMem();
            }
        } else if (this.urlConnection != null) {
            this.responseCode = 200;
        }
    }


    public URLConnection getURLConnection() {
        return urlConnection;
    }

    /**
     * Falls back to the error stream for non-200 HTTP responses. It decompresses per
     * Content-Encoding; Inflater(true) expects raw deflate with no zlib header. On failure it
     * returns null after cleanMem.
     */
    public InputStream getStream() {
        InputStream input = null;
        InputStream stream = null;
        try {
            try {
                input = urlConnection.getInputStream();
            } catch (IOException error) {
                if (this.getResponseCode() != HttpURLConnection.HTTP_OK && (urlConnection instanceof HttpURLConnection)) {
                    input = ((HttpURLConnection)urlConnection).getErrorStream();
                }
                if (input == null) {
                    throw error;
                }
            }

            String enc = urlConnection.getContentEncoding();
            if ("gzip".equalsIgnoreCase(enc)) {
                stream = new GZIPInputStream(input);
            } else if ("deflate".equalsIgnoreCase(enc)) {
                stream = new InflaterInputStream(input, new Inflater(true));
            } else {
                stream = input;
            }
        } catch (Exception e) {
            this.responseMessage = e.getMessage();
            this.cleanMem();
        }
        return stream;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getDownloadFilename() {
        return this.fileName;
    }

    public int getContentLength() {
        return this.contentLength;
    }

    protected void cleanMem() {
        // Also releases the HttpClient and clears the connection and filename, so later getters
        // see nulls.
        this.client.cleanMem();
        client = null;
        urlConnection = null;
        responseMessage = null;
        fileName = null;
        try {
            super.finalize();
        } catch (Throwable ignore) {
            //ignore
        }
    }
}
