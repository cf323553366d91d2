/*
 * Reads the outcome of one HTTP exchange held by a SimpleHttpConnectionWrapper. The status is
 * copied at construction, and for any status other than 200 the error body is read at once into
 * the service message. For a 200 reply the caller then takes the body through getBody, saveBody or
 * consumeBody, each of which pulls a stream from the connection wrapper and adds the bytes read to
 * consumedLength. cleanMem releases the connection wrapper, after which methods that use it must
 * not be called.
 */
package com.dradanex.drm.client.http;

import com.dradanex.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

/**
 * Contains
 * <ul>
 * <li>Server's response content or file;</li>
 * <li>Server's response code (if exception occurs returns -1);</li>
 * <li>Server's message (if exception occurs informs about exception).</li>
 * </ul>
 */
public final class ServiceResponseWrapper {
    private SimpleHttpConnectionWrapper con;
    private String serviceMessage;
    /**
     * Stays -1 when no connection is given; saveBody sets -200 when writing fails.
     */
    private int responseCode = -1;
    /**
     * Bytes taken from the body so far, compared with the content length by isContentConsumed.
     */
    private int consumedLength = 0;

    protected ServiceResponseWrapper() {
    }

    /**
     * A null wrapper leaves the code at -1 and no message; without an error stream the message
     * becomes code and reason, e.g. "404: Not Found".
     */
    public ServiceResponseWrapper(SimpleHttpConnectionWrapper connWrapper) {
        this.con = connWrapper;
        if (this.con == null) {
            return;
        }

        this.responseCode = connWrapper.getResponseCode();

        if (this.con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            InputStream inS = this.con.getStream();
            synchronized (this) {
                if (inS != null)
                    this.serviceMessage = readResponseBody(inS);
                else
                    this.serviceMessage = "" + this.con.getResponseCode() + ": " +
                            this.con.getResponseMessage();
            }
        }
    }

    /**
     * Joins lines with '\n', so the final line break is dropped and "\r\n" endings become '\n'; on
     * an IOException the exception text is appended to whatever was read.
     */
    private String readResponseBody(InputStream inS) {
        InputStreamReader isr = null;
        StringBuilder sb = new StringBuilder();
        try {
            isr = new InputStreamReader(inS, Charset.forName("UTF-8"));
            BufferedReader br = new BufferedReader(isr);
            String sLine = br.readLine();
            if (sLine != null)
                sb.append(sLine);

            while ((sLine = br.readLine()) != null)
                sb.append("\n").append(sLine);

        } catch (IOException e) {
            e.printStackTrace();
            sb.append(e.getMessage());
        } finally {
            FileUtil.tryClose(isr, sb, inS);
        }

        String retVal = sb.toString();
        // Counts the decoded text in default-charset bytes, not the raw bytes received.
        this.consumedLength = retVal.getBytes().length;
        return retVal;
    }

    /**
     * Reads all bytes from {@link InputStream} buffer leaving empty
     * in cases when caller isn't interested in response body.
     */
    public void consumeBody() {
        // Counts bytes in reads of up to 4096 bytes until the end of the stream. The stream is
        // closed either way.
        InputStream inS = this.con.getStream();
        byte[] buffer = new byte[4096];
        try {
            int read;
            do {
                read = inS.read(buffer, 0, 4096);
                if (read <= 0) {
                    break;
                }
                consumedLength += read;
            } while (true);
        } catch (IOException e) {
            this.serviceMessage = e.getMessage();
        } finally {
            FileUtil.tryClose(inS);
        }
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public String getResponseMessage() {
        return this.con.getResponseMessage();
    }

    public String getServiceMessage() {
        return serviceMessage;
    }

    public int getContentLength() {
        return this.con.getContentLength();
    }

    /**
     * With an unknown content length of -1 this is true even before any read, since the count
     * starts at 0.
     */
    public boolean isContentConsumed() {
        return this.consumedLength >= this.con.getContentLength();
    }

    /**
     * Non-200 returns the stored service message; a 200 reply with a download file name is drained
     * and null returned; otherwise the text body is read.
     */
    public String getBody() {
        String body = null;
        if (this.getResponseCode() != HttpURLConnection.HTTP_OK) {
            body = this.getServiceMessage();
        } else if (this.con.getDownloadFilename() != null) {
            this.consumeBody();
        } else {
            body = readResponseBody(this.con.getStream());
        }

        return body;
    }

    /**
     * Tries to save bytes from {@code InputStream} into passed
     * file object. If {@code path} is directory and server provides
     * header with proper file name, file is saved as path/filename.
     * If wrong directory passed - returns null. If filepath exists,
     * without warnings file is overwritten.
     *
     * @param path The file to save to
     * @return The file finally saved
     */
    public File saveBody(File path) {
        File outFile;
        // For a directory the name comes from the server header and must resolve inside it, so a
        // name like "../x" is rejected and the body drained, returning null.
        if (path.isDirectory()) {
            if (this.con.getDownloadFilename() != null) {
                outFile = new File(path.getAbsolutePath() + File.separator +
                        this.con.getDownloadFilename());
                if (!isWithinDirectory(path, outFile)) {
                    outFile = null;
                }
            } else {
                outFile = null;
            }
        } else {
            outFile = path;
        }

        if (outFile == null) {
            this.consumeBody();
        } else {
            FileOutputStream outS = null;
            byte[] buffer = new byte[4096];

            InputStream inS = this.con.getStream();
            try {
                outS = new FileOutputStream(outFile);
                int read;
                do {
                    read = inS.read(buffer, 0, 4096);
                    if (read <= 0)
                        break;
                    consumedLength += read;
                    outS.write(buffer, 0, read);
                } while (true);
                outS.flush();
            } catch (IOException e) {
                this.serviceMessage = e.getMessage();
                this.responseCode = -200;
                System.err.println("ServiceResponseWrapper saveBody IOException:" + e.getMessage());
            } finally {
                FileUtil.tryClose(outS, inS);
            }
        }
        return outFile;
    }

    private static boolean isWithinDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            // Appending the separator keeps /data/book1 from accepting /data/book10/x.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Releases the connection and clears the service message.
     */
    protected void cleanMem() {
        if (this.con != null) {
            this.con.cleanMem();
        }
        con = null;
        serviceMessage = null;
        try {
            super.finalize();
        } catch (Throwable ignore) {
            //ignore
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("serviceMessage: ");
        sb.append(this.serviceMessage)
                .append(" responseCode: ").append(this.responseCode)
                .append(" consumedLength: ").append(this.consumedLength)
                .append(" connection: ");
        if (this.con == null)
            sb.append("null");
        else
            sb.append("ok");

        return sb.toString();
    }
}
