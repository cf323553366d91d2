/*
 * Client side of the service calls for device registration, cover downloads, chapter downloads and
 * the user library listing. Registration, chapter and library calls build a parameter map, sign it
 * with signRequest and send it through callServiceFunc; covers are fetched straight from the
 * book's remote URL through HttpClient. Replies are read via ServiceResponseWrapper and released
 * with cleanMem once used. Registration stores the user id, both secrets and the customer id in
 * the app configuration, and the later signed calls read the customer id and stored secret back
 * from it. Downloads record file locations in the shared library, save it, and start a
 * ClientNotifier while holding a lock on the book or user id.
 */
package com.dradanex.drm.client.http;

import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.drm.client.listener.ClientNotifier;
import com.dradanex.drm.data.AppConfig;
import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.data.Library;
import com.dradanex.drm.data.service.CoverMakerFactory;
import com.dradanex.drm.data.service.ICoverMaker;
import com.dradanex.drm.exception.ChapterIssue;
import com.dradanex.drm.exception.CoverIssue;
import com.dradanex.drm.exception.Issue;
import com.dradanex.drm.toolkit.HashKit;
import com.dradanex.utils.FileParts;
import com.dradanex.utils.FileUtil;
import com.dradanex.utils.Os;
import com.dradanex.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceClient {
    private ClientAdapter clientAdapter;
    /**
     * Base address of the service; every HttpClient created here is built from it.
     */
    private URL uService;
    /**
     * Token generator taken from the adapter and used by signRequest.
     */
    private HashKit hk;
    /**
     * Wall-clock time in ms when the last library request was actually sent; zero until then, so
     * the first call is never throttled.
     */
    private volatile long lastInvokedGetUserLibraryInfo = 0;

    /**
     * Uses the address from getURL, so an invalid service.url property makes construction throw.
     */
    public ServiceClient(ClientAdapter clientAdapter) throws MalformedURLException {
        this(getURL(), clientAdapter);
    }

    public ServiceClient(URL uService, ClientAdapter clientAdapter) {
        this.uService = uService;
        this.clientAdapter = clientAdapter;
        this.hk = clientAdapter.getHashKitInstance();
    }

    /**
     * Reads the service.url system property and falls back to a plain HTTP local default on port
     * 5080 when it is unset.
     */
    public static URL getURL() throws MalformedURLException {
        String serviceURL = System.getProperty("service.url");
        if (serviceURL == null) return new URL("http", "localhost", 5080, "/ixvelix");
        return new URL(serviceURL);
    }

    /**
     * Registers this device for the user and stores the returned secrets; the password array is
     * zeroed when already registered or once hashing starts, while a null or blank id returns
     * before that point.
     */
    public void register(String userId, char[] pwd) throws Issue {
        if (userId == null) return;

        if (getAppConfigInstance().isRegistered()) {
            for (int i = 0; i < pwd.length; i++) pwd[i] = 0;
            return;
        }

        String uId = userId.trim();
        if (uId.length() == 0) return;

        String clientSecret;
        StringBuilder pw = new StringBuilder();
        // Copies the password into a builder while zeroing each char of the caller's array.
        for (int i = 0; i < pwd.length; i++) {
            pw.append(pwd[i]);
            pwd[i] = 0;
        }
        try {
            HashKit hKit = new HashKit("");
            // The client secret is a hash of the trimmed id and the trimmed password, in that
            // order; the request parameters and stored config still use userId as passed,
            // untrimmed.
            clientSecret = hKit.createPrimitiveParameterHash(Arrays.asList(new Object[]{uId, pw.toString().trim()}));
        } catch (NoSuchAlgorithmException e) {
            throw new Issue(e.getMessage());
        } finally {
            // Overwrites the builder's chars with the now zeroed array, then truncates, pads with
            // NUL chars and truncates again, so the password text is no longer held in the
            // builder's buffer.
            for (int i = 0; i < pwd.length; i++) {
                pw.setCharAt(i, pwd[i]);
            }
            pw.setLength(0);
            pw.setLength(pwd.length);
            pw.setLength(0);
        }

        Map<String, String> params = new HashMap<>(5);
        if (userId != null) params.put("uid", userId);
        params.put("s", clientSecret);
        params.put("did", clientAdapter.getDeviceId());
        params.put("dos", System.getProperty("os.name"));
        params.put("dinf", new StringBuilder(String.valueOf(System.getProperty("os.version")))
                .append("+").append(System.getProperty("os.arch"))
                .append("+").append(System.getProperty("java.version"))
                .append("+").append(System.getProperty("java.class.version"))
                .append("+").append(System.getProperty("java.home"))
                .append("+").append(System.getProperty("java.vm.name"))
                .append("+").append(System.getProperty("java.vm.version"))
                .toString());
        // Register signs the five device fields without a secret, since none is stored yet.
        this.signRequest(new String[]{"uid", "s", "did", "dos", "dinf"}, null, params);

        // Any status other than 200 is raised as an Issue carrying the service message and status.
        ServiceResponseWrapper result = callServiceFunc("/user/auth", params);
        if (result.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String msg = result.getServiceMessage();
            int rCode = result.getResponseCode();
            result.cleanMem();
            throw new Issue(msg, rCode);
        }

        // The body is colon-separated: a body "S:C" saves S as the server secret, and C as the
        // customer id only if no customer id is stored yet.
        String[] parts = result.getBody().split(":");
        result.cleanMem();

        if (parts == null || parts.length == 0) return;
        String serverSecret = parts[0];
        getAppConfigInstance().saveUserIdAndSecrets(userId, clientSecret, serverSecret);

        // The lock on the user id is held for 200 ms after the notifiers are started.
        synchronized (userId) {
            new ClientNotifier("userDeviceRegister").start();

            if (parts.length > 1 && getAppConfigInstance().getCustomerId() == null) {
                // this part is relevant only once when no cid exists
                getAppConfigInstance().saveCustomerId(parts[1]);
                new ClientNotifier("brandClient").start();
            }

            try {
                Thread.sleep(200L);
            } catch (InterruptedException ignore) {
            }
        }
    }

    /**
     * Returns null when the book has no usable cover URL or is marked invalid.
     */
    public File downloadCover(BookInfo book) throws Issue {
        return downloadOneCover(false, book);
    }

    /**
     * Downloads the large cover and resizes it with coverSideLength as both dimensions; if the
     * download raises an Issue, a bundled default image is recorded and returned without resizing.
     */
    public File downloadExtendedCover(BookInfo book, int coverSideLength) throws Issue {
        File img;
        try {
            img = downloadOneCover(true, book);
        } catch (Issue issue) {
            //fallback case in case no real image up on the server
            try {
                // A missing resource leaves url null, so toURI throws NullPointerException; new
                // File(uri) throws for a resource inside a jar, which the second catch handles the
                // same way, clearing the URL and rethrowing the original Issue.
                URL url = ClassLoader.getSystemResource("resources/default-cover.png");
                URI uri = url.toURI();
                book.setExtendedCoverUrl(uri.toString());
                img = new File(uri);
            } catch (NullPointerException e) {
                book.setExtendedCoverUrl("");
                throw issue;
            } catch (Exception e) {
                book.setExtendedCoverUrl("");
                throw issue;
            }

            // Persists the default cover URL just set on the book.
            getLibraryInstance().save();
            return img;
        }

        // Resize failures are reported as a CoverIssue with code -1.
        ICoverMaker cm = CoverMakerFactory.getCoverMakerInstance(coverSideLength, coverSideLength);
        try {
            cm.resizeImg(img);
        } catch (IOException e) {
            throw new CoverIssue("cover.image.resize.failed", e.getMessage(), -1, book);
        }
        return img;
    }

    /**
     * Fetches one cover into the book's folder, records its local file URI on the library's copy
     * of the book and saves the library; a missing or malformed remote URL yields null before any
     * network access.
     */
    private File downloadOneCover(boolean extended, BookInfo book) throws Issue {
        URL coverUrl;
        String coverFileName;
        try {
            if (extended) {
                coverUrl = new URL(book.getRemoteExtendedCoverUrl());
                coverFileName = "large-cover";
            } else {
                coverUrl = new URL(book.getRemoteCoverUrl());
                coverFileName = "cover";
            }
        } catch (NullPointerException e) {
            return null;
        } catch (MalformedURLException e) {
            return null;
        }

        //use the library's instance of the book if one exists
        BookInfo libraryBook = getLibraryInstance().findBook(book.getBookId());
        // An unknown book is added to the library first, and a different instance with the same id
        // is swapped for the library's one, so the URL set below lands on the object that gets
        // saved.
        if (libraryBook == null) {
            //a book is automatically saved in library
            getLibraryInstance().addBookAndSave(book);
        } else if (libraryBook != book) {
            book = libraryBook;
        }

        if (book.isInvalid()) //no cover if audio not found
            return null;

        HttpClient hClient = new HttpClient(this.uService);
        SimpleHttpConnectionWrapper shcw = hClient.getConnectionFromURL(coverUrl, null);
        ServiceResponseWrapper wrapper = new ServiceResponseWrapper(shcw);

        File file;
        FileParts fileParts = FileUtil.getFileParts(coverUrl.getPath());
        // Target is cover or large-cover in the book path, with the extension FileUtil derives
        // from the URL path.
        File target = new File(book.getBookPath() + File.separator + coverFileName + "." + fileParts.getExtension());

        // Nothing is written on a non-200 reply; the path is only computed.
        if (wrapper.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String msg = wrapper.getServiceMessage();
            int rCode = wrapper.getResponseCode();
            wrapper.cleanMem();
            throw new CoverIssue("cover.not.found", msg, rCode, book);
        }

        // saveBody gets a file rather than a directory here, so any server-provided file name is
        // ignored.
        file = wrapper.saveBody(target);
        wrapper.cleanMem();

        if (extended) {
            book.setExtendedCoverUrl(file.toURI().toString());
        } else {
            book.setCoverUrl(file.toURI().toString());
        }
        getLibraryInstance().save();

        // The book's lock is held for 200 ms after the notifier is started.
        synchronized (book) {
            new ClientNotifier(file, "coverDownload", null).start();

            try {
                Thread.sleep(200L);
            } catch (InterruptedException ignore) {
            }
        }

        return file;
    }

    /**
     * Downloads one requested chapter and moves it to the chapter's own file; returns null for an
     * invalid book or a chapter not marked downloadable, and the existing file when an intact copy
     * is already present.
     */
    public File downloadChapter(ChapterInfo chapter) throws Issue {
        BookInfo book = chapter.getBookInfo();
        if (book.isInvalid())
            return null;

        String bookId;
        String chapterKey;
        long fileLength;
        // The checks and the downloading flag happen under the chapter's lock, and key and length
        // are copied out so the request uses one snapshot.
        synchronized (chapter) {
            bookId = chapter.getBookInfo().getBookId();
            if (!chapter.canDownload())// not requested: protection from odd request origin
                return null;
            if (chapter.exists() && !chapter.isCorruptedChapterFile()) {
                return chapter.getChapterFile();
            }

            chapterKey = chapter.getKey();
            fileLength = chapter.getByteLength();

            chapter.setDownloading(true);
        }
        Map<String, String> params = new HashMap<String, String>(3);
        params.put("cid", getAppConfigInstance().getCustomerId());
        params.put("bid", String.valueOf(bookId));
        params.put("key", chapterKey);
        // Signs customer id, book id and key, followed by the stored secret.
        this.signRequest(new String[]{"cid", "bid", "key"}, getAppConfigInstance().getSecret(), params);
        try {
            //there is no warranty that book will be unpacked;
            //here doubling space for an unpacking variant
            long usableSpace = new File(getAppConfigInstance().getExternalDataDir()).getUsableSpace();
            // A 300 MB chapter needs 600 MB free; with 500 MB usable no request is sent and the
            // ChapterIssue carries the usable space as its code.
            if (2 * fileLength > usableSpace) {
                // On Android the requested flag is cleared and the library saved before failing.
                if (Os.isAndroid() && !book.isInvalid()) {
                    chapter.setRequested(false);
                    getLibraryInstance().save();
                }

                throw new ChapterIssue("no.space.left.on.device", (int) usableSpace, chapter);
            }

            ServiceResponseWrapper result = callServiceFunc("/download/caf", params);
            if (result.getResponseCode() != HttpURLConnection.HTTP_OK) {
                synchronized (book) {
                    //to avoid the case when no audio so when -> no chapter -> full loop
                    book.incrementChapterRequestCount();

                    // Only the exact message "audio not found" marks the whole book invalid, after
                    // which chapter and cover downloads for it return null.
                    if ("audio not found".equals(result.getServiceMessage())) {
                        book.setInvalid(true);
                    }

                    String msg = result.getServiceMessage();
                    int rCode = result.getResponseCode();
                    result.cleanMem();
                    throw new ChapterIssue(msg, rCode, chapter);
                }
            }

            // The book can have been marked invalid since the first check; the body is then
            // drained and discarded.
            if (book.isInvalid()) {
                result.consumeBody();
                result.cleanMem();
                return null;
            }

            // Saves into the book directory under the server-provided file name; the result is
            // null when the reply has no name or the name resolves outside the directory.
            File chapterFile = result.saveBody(getLibraryInstance().getBookPathAsFile(bookId));
            result.cleanMem();

            // The request count is raised on success as well as on failure.
            synchronized (book) {
                book.incrementChapterRequestCount();
            }

            if (chapterFile == null) {
                System.err.println("wrong.chapter.size: chapterFile=null; path=" +
                        getLibraryInstance().getBookPathAsFile(bookId));
                throw new ChapterIssue("wrong.chapter.size", -1, chapter);
            }

            // A known length that differs from the saved size deletes the file; a length of zero
            // or less skips this check and is filled in from the file below.
            if (fileLength > 0 && fileLength != chapterFile.length()) {
                if (Os.isAndroid()) {
                    chapter.setRequested(false);
                    getLibraryInstance().save();
                }

                System.err.println("wrong.chapter.size: chapterFile.size=" + chapterFile.length() +
                        "; serverFile.size=" + fileLength + "; file=" + chapterFile);
                chapterFile.delete();
                throw new ChapterIssue("wrong.chapter.size", -1, chapter);
            }

            FileParts fileParts = FileUtil.getFileParts(chapterFile);

            File chap = chapter.getChapterFile();
            Boolean changed = false;
            // If another download already produced the chapter file, this copy is deleted and the
            // existing file returned without saving the library.
            synchronized (chapter) {
                if (!chapter.exists()) {
                    if (fileLength <= 0)
                        chapter.setByteLength(chapterFile.length());

                    FileUtil.move(chapterFile, chap);
                    //the crypt param is taken from the downloaded file's extension
                    chapter.setCryptParam(fileParts.getExtension());
                    chapter.setRequested(false);
                    chapter.setDeleted(false);
                    changed = true;
                } else {
                    chapterFile.delete();
                }
            }
            if (!changed) return chap;

            getLibraryInstance().save();
            // After the library is saved, notifies listeners and stores a fresh time hash for the
            // book, holding the book's lock for 200 ms.
            synchronized (book) {
                new ClientNotifier(chap, "chapterDownload", chapter).start();
                String bookHash = getLibraryInstance().generateBookTimeHash(book);
                getAppConfigInstance().saveNewHash(bookHash);

                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ignore) {
                }
            }

            return chap;
        } finally {
            // Clears the downloading flag on every exit from the try block, thrown issues
            // included.
            chapter.setDownloading(false);
        }
    }

    /**
     * Requests library info for the ids in the local library, joined with '+'.
     */
    public byte[] getUserLibraryInfo() throws Issue {
        return this.getUserLibraryInfo(getLibraryInstance().getBookIdListAsString('+'));
    }

    byte[] getUserLibraryInfo(String existingIdList) throws Issue {
        // Calls within 1500 ms of the last sent request get an empty <media /> document without
        // contacting the service. E.g. last sent at 10000: a call at 11400 gets the empty
        // document, a call at 11500 is sent.
        // The check and the stamp happen under one lock, so of two callers at once only one sends.
        synchronized (this) {
            if (lastInvokedGetUserLibraryInfo + 1500 > System.currentTimeMillis())
                return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<media />").getBytes();

            lastInvokedGetUserLibraryInfo = System.currentTimeMillis();
        }

        byte[] bytes;
        Map<String, String> params = new HashMap<String, String>(3);
        params.put("cid", getAppConfigInstance().getCustomerId());
        params.put("bids", existingIdList);
        this.signRequest(new String[]{"cid", "bids"}, getAppConfigInstance().getSecret(), params);

        ServiceResponseWrapper result = callServiceFunc("/user/lib", params);
        if (result.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String msg = result.getServiceMessage();
            int rCode = result.getResponseCode();
            result.cleanMem();
            throw new Issue(msg, rCode);
        }
        // The body is returned as UTF-8 bytes.
        bytes = StringUtil.getBytes(result.getBody(), Charset.forName("UTF-8"));

        result.cleanMem();
        return bytes;
    }

    /**
     * Adds a "token" parameter signing the values of the named fields in the given order, then
     * serverSecret when non-null; a field absent from the map contributes null, and parameters
     * added after this call are not covered.
     */
    private void signRequest(String[] fields, String serverSecret, Map<String, String> params) {
        List<Object> validatorValues = new ArrayList<Object>(fields.length);

        for (int i = 0; i < fields.length; i++)
            validatorValues.add(params.get(fields[i]));

        if (serverSecret != null)
            validatorValues.add(serverSecret);

        // The token is stamped with the current epoch second minus 149, e.g. 851 at second 1000.
        String token = hk.createTimeValidTokenForTime((System.currentTimeMillis()/1000) - 149,
                0.083, validatorValues, false);

        params.put("token", token);
    }

    /**
     * Sends the parameters to the named service function through a fresh HttpClient and wraps the
     * reply; a NullPointerException while connecting becomes an Issue with the same key as a
     * missing connection.
     */
    private ServiceResponseWrapper callServiceFunc(String func, Map<String, String> postParams) throws Issue {
        try {
            HttpClient hClient = new HttpClient(uService);
            SimpleHttpConnectionWrapper shcw = hClient.getConnectionFromService(func, postParams);
            // A request that could not be sent or answered leaves the wrapper without a connection.
            if (shcw.getURLConnection() == null)
                throw new Issue("connection.attempt.failed");
            return new ServiceResponseWrapper(shcw);
        } catch (NullPointerException e) {
            System.err.println("connection attempt failed");
            throw new Issue("connection.attempt.failed", e);
        }
    }

    private AppConfig getAppConfigInstance() {
        return this.clientAdapter.getAppConfigInstance();
    }

    private Library getLibraryInstance() {
        return this.clientAdapter.getLibraryInstance();
    }
}
