/*
 * Handles download and import requests, each on a new thread, choosing the work by intent action:
 * check local files, import a remote library, fetch the next chapters of a book, or import a book
 * file. Each thread first calls beforeHandleIntent, and a request is dropped when no network is
 * available. The remote library, repair and next-chapter paths start an import through the client
 * adapter's service client, set running, then poll it every 300 ms until a base-class listener
 * callback clears it, so the thread lasts as long as the import. A book file comes from a file
 * URI, or from an http URL that is first downloaded into the cache directory.
 */
package com.ixvelix.ciandoaudioplayer.service;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.ixvelix.ciandoaudioplayer.R;
import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.exception.CorruptedBooksIssue;
import com.dradanex.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class DownloadService extends DownloadBaseService {
    private static final String TAG = DownloadService.class.getSimpleName();
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Every start gets its own thread, so concurrent requests run in parallel and share the
        // running flag.
        new Thread(new Runnable() {
            public void run() {
                onHandleIntent(intent);
            }
        }).start();
        // The system does not recreate the service with these intents after killing it.
        return Service.START_NOT_STICKY;
    }
    
    protected void onHandleIntent(Intent intent) {
        try {
            super.beforeHandleIntent();
        } catch (RuntimeException e) {
            if (DownloadBaseService.NOTIFY_NO_CONNECTION.equals(e.getMessage())) {
                return;
            }
        }
        
        if (DownloadService.ACTION_IMPORT_MISSING_CHAPTERS.equals(intent.getAction())) { 
            Log.i(TAG, "ACTION_MISSING_CHAPTERS");
            importMissingBooks();
        } else if (DownloadService.ACTION_IMPORT_REMOTE_LIBRARY.equals(intent.getAction())) {
            // The "library" extra is a serializable list of BookInfo; it is imported only when
            // present, but the repair runs either way.
            if (intent.getSerializableExtra("library") != null) {
                @SuppressWarnings("unchecked")
                List<BookInfo> books = (List<BookInfo>) intent.getSerializableExtra("library");
                this.importRemoteLib(books);
            }
            this.repairIncompleteBooks();
        } else if (DownloadService.ACTION_IMPORT_NEXT_CHAPTERS.equals(intent.getAction())) {
            // Book id and chapter number come from the URI scheme and authority, in the form built
            // in the base class's chapter notification.
            String bookId = intent.getData().getScheme();
            String chapterNo = intent.getData().getAuthority();
            BookInfo book = this.library.findBook(bookId);
            if (book != null) {
                this.importNextChapters(book, chapterNo);
            }
        } else if (DownloadService.ACTION_IMPORT_BOOK_FROM_FILE.equals(intent.getAction())) {
            this.importBookFromFile(intent.getDataString());
        }
    }
    
    private void importMissingBooks() {
        try {
            // checkLibraryFiles reports damaged books by throwing CorruptedBooksIssue; only then
            // is running set and a re-import started, and this path does not wait for it.
            this.clientAdapter.getLibraryInstance().checkLibraryFiles();
            Log.i(TAG, "checkLibraryFiles");
        } catch (CorruptedBooksIssue corruptedBooks) {
            this.setRunning(true);
            Log.i(TAG, "CorruptedBooks size: " + corruptedBooks.getCorruptedBooks().size());
            this.clientAdapter.getServiceClientInstance().importIncompleteBooks(corruptedBooks.getCorruptedBooks());
        }
    }

    private void importRemoteLib(Collection<BookInfo> remoteLib) { 
        // running becomes true only for a non-empty list, so a null or empty list starts nothing
        // and skips the wait.
        this.setRunning(remoteLib != null && remoteLib.size() > 0);
        if (running) {
            Log.i(TAG, "handleIntent: import remote Books");
            this.clientAdapter.getServiceClientInstance().importIncompleteBooks(remoteLib);
            // Waits until a listener callback clears running; an interrupted sleep is logged and
            // the loop goes on.
            while (running) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Log.d(TAG, "sleep interrupted", e);
                }
            }	
        }
	}

    private void repairIncompleteBooks() {
        Log.i(TAG, "repairIncompleteBooks");
        try {
            // Runs after any remote import, so it sees the files that import wrote, and waits
            // again if damaged books are re-imported.
            this.clientAdapter.getLibraryInstance().checkLibraryFiles();
        } catch (CorruptedBooksIssue corruptedBooks) {
            this.setRunning(true);
            this.clientAdapter.getServiceClientInstance().importIncompleteBooks(corruptedBooks.getCorruptedBooks());
            while (running) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Log.d(TAG, "sleep interrupted", e);
                }
            }
        }
    }
    
    private void importNextChapters(BookInfo book, String chapterNo) {
        this.setRunning(true);
        Log.i(TAG, "importNextChapters: import NEXT Book chapters");
        Log.i(TAG, "importNextChapters: book.isInvalid="+book.isInvalid()+", book.isIncomplete="+book.isIncomplete());
        String text = StringUtil.formatMessage(
                this.getString(R.string.msg_download_started),
                book.getTitle());
        // A bar of 0 out of 1 is shown until chapter callbacks replace it with real chapter
        // counts.
        super.notify(DOWNLOAD_NOTIFICATION + Integer.parseInt(book.getBookId()),
                android.R.drawable.stat_sys_download, text,
                1, 0, true, null);
        // The number of chapters fetched comes from the user's download amount setting.
        this.clientAdapter.getServiceClientInstance().forceImportOfChapters(book, chapterNo, settings.getDownloadAmount());
        while (running) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.d(TAG, "sleep interrupted", e);
            }
        }
        Log.i(TAG, "importNextChapters: finished import NEXT Book chapters");
    }
    
    private void importBookFromFile(String filename) { 
        try {
            URI uri = null;
            File file;
            // Anything starting with "http" is downloaded first; otherwise the string must be an
            // absolute file URI, or new File(uri) throws IllegalArgumentException, which is caught
            // and printed.
            if (filename.startsWith("http")) {
                file = downloadWP1(filename);
                // A failed download gives no file, and nothing is imported.
                if (file == null) {
                    return;
                }
            } else {
                uri = new URI(filename);
                file = new File(uri);
            }
            System.out.println(uri);
            System.out.println(file.exists());
            this.clientAdapter.getServiceClientInstance().importBookFromFile(file);
        } catch (URISyntaxException e) {
            // A string that does not parse as a URI is ignored without notice.
            return;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the downloaded file, or null when the URL is malformed or an IOException occurs
     * while connecting, reading or writing.
     */
    private File downloadWP1(String url) {
        URL u;
        HttpURLConnection urlConn = null;
        try {
            u = new URL(url);
            urlConn = (HttpURLConnection) u.openConnection();
            List<String> cDisValues = urlConn.getHeaderFields().get(CONTENT_DISPOSITION);
            // Only the first Content-Disposition value is used.
            String cDis = cDisValues != null ? cDisValues.get(0) : null;
            String fileName = null;
            File f = null;
            if (cDis != null && cDis.contains(FILE_NAME)) {
                // The value after "filename=" up to the next ';', without quotes, and of it only the
                // name, so the file stays in the cache directory: filename="book.wp1" and
                // filename=book.wp1; size=5 yield book.wp1.
                fileName=cDis.substring(cDis.indexOf(FILE_NAME)+FILE_NAME.length()+1).split(";")[0].trim().replace("\"", "");
                fileName=new File(fileName).getName();
            }
            if(fileName == null) {
                // With no usable header the name is the current time in milliseconds followed by
                // ".wp1".
                fileName = new StringBuilder().append(new Date().getTime()).append(".wp1").toString();
            }
                
            // An existing cache file with the same name is overwritten, since FileOutputStream
            // truncates it.
            f = new File(new StringBuilder().append(getCacheDir().getAbsolutePath()).append(File.separator).append(fileName).toString());
            write2File(f, urlConn.getInputStream());
            if(f != null) {
                return f;
            } else {
                return null;
            }
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // Closes the connection, whether the download succeeded or not.
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
    }
    
    /** A failed read or write is thrown, so no partial file is taken for a whole one. */
    private void write2File(File f, InputStream inputStream ) throws IOException {
        FileOutputStream output = null;
        try {
            if (!f.exists()) {
                f.createNewFile();
            }
            System.out.println(f.exists());
            
            output = new FileOutputStream(f);
            byte[] buffer = new byte[BUFFER_SIZE];
            int size;
            // Copies in BUFFER_SIZE-byte chunks until read returns 0 or -1.
            while((size = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
            output.flush();
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                // The input stream is closed here as well, and errors while closing are ignored.
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }
}
