/*
 * Captures the status, reason, content length and download file name of a connection once at
 * construction, then supplies its body stream on request. getStream falls back to the error stream
 * for non-200 HTTP replies and unwraps gzip or deflate encoding. A connection that is not an
 * HttpURLConnection is treated as status 200. cleanMem releases the owning HttpClient and drops
 * the connection, which ServiceClient.callServiceFunc reads as a failed attempt.
 */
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
     * If reading the status or headers throws, the connection is released and the exception text
     * kept as the message; the code stays -1 when the status itself could not be read.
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
                // Takes the filename parameter up to the next ';', strips quotes (and the charset''
                // of the extended filename*) and URL-decodes it, keeping '+':
                // filename="a%20b+c.dat"; size=5 gives "a b+c.dat".
                int at = raw == null ? -1 : raw.indexOf("filename");
                if (at != -1 && raw.indexOf("=", at) != -1) {
                    String value = raw.substring(raw.indexOf("=", at) + 1).split(";", 2)[0].replace("\"", "").trim();
                    if (raw.startsWith("filename*", at)) {
                        value = value.substring(value.lastIndexOf('\'') + 1);
                    }
                    // URLDecoder turns '+' into a space, hence the escape before decoding.
                    fileName = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
                }
            } catch (IOException e) {
                this.cleanMem();
                this.responseMessage = e.getMessage();
            }
        } else if (this.urlConnection != null) {
            this.responseCode = HttpURLConnection.HTTP_OK;
        }
    }


    public URLConnection getURLConnection() {
        return urlConnection;
    }

    public InputStream getStream() {
        InputStream input = null;
        InputStream stream = null;
        try {
            try {
                input = urlConnection.getInputStream();
            } catch (IOException error) {
                // The error stream is used only for a non-200 HTTP status; otherwise, or when it
                // is null, the original exception goes to the outer catch.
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
                // Inflater(true) reads raw deflate data without the zlib header.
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
        if (this.client != null) {
            this.client.cleanMem();
        }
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
