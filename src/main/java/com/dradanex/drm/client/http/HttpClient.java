package com.dradanex.drm.client.http;

import com.dradanex.utils.FileUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides a direct HTTP connection to the service
 * with optional POST parameters.
 */
public class HttpClient {

	//attributes
	private URLConnection conn = null;
	private URL serviceUrl;

	/** Constructor 
	 * @param uService is the service URL. 
	 */
	public HttpClient(URL uService) {
		serviceUrl = uService;
	}

	/** Return encapsulated URLConnection.
	 * @param path is the path appended to the service URL.
	 * @param params are POST parameters.
	 */
	protected SimpleHttpConnectionWrapper getConnectionFromService(String path, Map<String,String> params) {
		
		URL url;
		try {
			// The path is appended to the service URL's file part, including any query. For
			// example, "/api/" + "login" gives "/api/login".
			url = new URL(serviceUrl.getProtocol(),
					serviceUrl.getHost(),
					serviceUrl.getPort(),
					serviceUrl.getFile() + path);
		}
		catch (MalformedURLException e) {
			System.err.println(e);
			return null;
		}
		
		SimpleHttpConnectionWrapper conn = getConnectionFromURL(url, params);
		// The caller's map is emptied once the request has been sent or has failed, so it cannot
		// be reused for another call. A GET passes null.
		if (params != null) {
			params.clear();
		}
		return conn;
	}
	
	/** Return encapsulated URLConnection. */
	protected synchronized SimpleHttpConnectionWrapper getConnectionFromURL(URL url, Map<String,String> params) {
		OutputStreamWriter writerToClose = null;
		SimpleHttpConnectionWrapper wrapper;
		
		// Reset first so that a failure in openConnection leaves no earlier connection in the
		// returned wrapper.
		conn = null;
		try {
			conn = url.openConnection();
			conn.setUseCaches(false); 
			conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent",
		            String.format("Java-Net-HttpClient/%1$s (java %2$s) (%3$s %4$s)",
                    "release", System.getProperty("java.version"),
                    System.getProperty("os.name"), System.getProperty("os.version")));

			if (params != null) {
				conn.setDoOutput(true); //implies the POST method
				((HttpURLConnection)conn).setRequestMethod("POST");
				conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			}
			String sParams = null;
			if (params != null) {
				StringBuffer postBuf = new StringBuffer();
	            Map.Entry e;
	            // Only values are URL-encoded, keys are sent as given. For example, {q="a b"}
	            // becomes "q=a+b".
	            for (Iterator itr = params.entrySet().iterator(); itr.hasNext(); ) {
	                e = (Map.Entry)itr.next();
	                postBuf.append(e.getKey()).append('=');
	                postBuf.append(urlEncodeUTF8((String)e.getValue()));
	                postBuf.append('&');
	            }
	            //remove last ampersand only if it wrote at least ONE parameter
	            if (postBuf.length() > 0) {
	            	postBuf.setLength(postBuf.length()-1);
	            }
	            //send post buffer
	            sParams = postBuf.toString();
				// Bytes are counted in the platform default charset, the same one the writer
				// below uses, so the length matches what is written.
				conn.setRequestProperty( "Content-Length", Integer.toString(sParams.getBytes().length));
			}
			// Request properties must be set before connect.
			conn.connect();
			//send POST parameters only if input parameter is not NULL
			if (params != null) {
				//we need to keep a reference to may call flush and close
				OutputStreamWriter out;
				try {
		            out = new OutputStreamWriter(conn.getOutputStream());
		            writerToClose = out;
		            out.write(sParams);
		            out.flush();
				}
	            //propagate IOException
				catch (IOException e) {
					// Rethrown so that the outer catch logs it and releases the connection.
					throw e;
				}
	            finally {
		            //safe close writer
	            	FileUtil.tryClose(writerToClose);
	            	writerToClose = null;
	            }
			}
		}
		catch (Exception e) {
			// Any failure releases the connection and sets conn to null, so callers must check the
			// wrapped connection.
			System.out.println("HttpClient: " + e.getMessage());
			cleanMem();
		}
		finally {
			//a new SimpleHttpConnectionWrapper is always created
			wrapper = new SimpleHttpConnectionWrapper(conn, this);
		}
		return wrapper;
	}
	
    private String urlEncodeUTF8(String value) {
        String ret = null;
        try {
            // Every Java platform must support UTF-8, so this never returns null in practice.
            ret = URLEncoder.encode(value, "UTF-8");
        }
        catch(UnsupportedEncodingException e) {
        	e.printStackTrace();
        }
        return ret;
    }
	
    /** Releases the connection and its streams. */
	protected void cleanMem() {
		if (conn instanceof HttpURLConnection) {
			HttpURLConnection httpConn = (HttpURLConnection)conn;
			try {
				httpConn.disconnect();
			}
			catch (Exception e) {}
			
			// The streams may throw after disconnect; those errors are ignored.
			if (httpConn.getDoOutput()) {
	            try {
	            	FileUtil.tryClose(httpConn.getOutputStream());
	            }
				catch (Exception e) {}
			}
			if (httpConn.getDoInput()) {
	            try {
	            	FileUtil.tryClose(httpConn.getInputStream());
	            }
				catch (Exception e) {}
			}
		}
		conn = null;
		try {
			super.finalize();
		}
		catch (Throwable e) {}
	}
}
