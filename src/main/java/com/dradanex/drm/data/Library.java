/*
 * Singleton book library that extends the XML reader. It checks chapter files on disk, adds and
 * removes books while persisting through a platform-specific writer, and validates time hashes
 * against the stored hash list. getInstance must run first, because it records the ClientAdapter
 * that the constructor and most methods read. getCheckedLibrary chains checkForInvalidHashes,
 * getCurrentHashStack and checkForTimeOut, removing books whose hashes are unknown.
 * forceAndroidRequestedBooks frees storage for forced remote books, first by trimming local books
 * and then by deleting whole ones. The library list is guarded by locking the list itself.
 */
package com.dradanex.drm.data;

import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.drm.data.service.AbstractLibWriter;
import com.dradanex.drm.data.service.XmlBookReader;
import com.dradanex.drm.exception.CorruptedBooksIssue;
import com.dradanex.drm.exception.RemovedBooksIssue;
import com.dradanex.drm.toolkit.HashKit;
import com.dradanex.utils.FileUtil;
import com.dradanex.utils.Os;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Library
        extends XmlBookReader
{
    private static volatile Library INSTANCE;
    private static volatile ClientAdapter clientAdapterInstance;

    /**
     * Stays null until the app config has a user secret. initHashKit retries creating it on each
     * hash request.
     */
    private HashKit hK;

    private volatile AbstractLibWriter libWriter;
    private String writerImplementation = null;

    private Library()
    {
        // This reads the static clientAdapterInstance, so it may only run from getInstance after
        // that field is set.
        super(new File(clientAdapterInstance.getAppConfigInstance().getDataDir()
                + File.separator + "library.xml"), clientAdapterInstance.getHashKitInstance(),
                clientAdapterInstance.getAppConfigInstance()
        );

        this.initHashKit();

        try
        {
            clientAdapterInstance.getServiceClientInstance()
                    .setLibraryInstance(this);

            // The instance registers with the service client before the file check. A
            // CorruptedBooksIssue from the check does not stop construction.
            this.checkLibraryFiles();
        }
        catch (CorruptedBooksIssue e)
        {
            // Corrupted books are ignored at start-up
        }
    }

    /**
     * Builds the HashKit only once a user secret exists. A NoSuchAlgorithmException leaves it
     * null, so hash methods return null or an empty map.
     */
    private void initHashKit()
    {
        synchronized (HashKit.class)
        {
            if (hK == null
                    && clientAdapterInstance.getAppConfigInstance().getUserSecret() != null)
            {
                try
                {
                    hK = new HashKit(clientAdapterInstance.getAppConfigInstance().getUserSecret());
                }
                catch (NoSuchAlgorithmException e)
                {
                    hK = null;
                }
            }
        }
    }

    public final void checkLibraryFiles()
        throws CorruptedBooksIssue
    {
        List<BookInfo> lib = super.getLibrary();
        List<BookInfo> corruptedBooks;
        boolean corruptedFound = false;

        if (lib != null)
        {
            synchronized (lib)
            {
                corruptedBooks = new ArrayList<BookInfo>();

                // Each book's directory is recreated if missing. corruptedFound becomes true on
                // the first corrupted local, undeleted chapter and stays true for the rest of that
                // book.
                for (BookInfo book : lib)
                {
                    File bookFile = new File(book.getBookPath());

                    if (!bookFile.exists())
                    {
                        bookFile.mkdirs();
                    }

                    for (ChapterInfo chapter : book.getChapters())
                    {
                        if (chapter.isLocal()
                                && !chapter.isDeleted())
                        {
                            if (chapter.isCorruptedChapterFile()
                                    || corruptedFound)
                            {
                                corruptedFound = true;
                            }
                            else
                            {
                                corruptedFound = false;
                            }
                        }
                    }

                    // The flag is reset here, so it never carries over to the next book. The count
                    // is zeroed and recomputed, and only books that then report incomplete are
                    // collected for the exception.
                    if (corruptedFound)
                    {
                        corruptedFound = false;
                        book.setLocalChapterCount(0);
                        book.computeLocalChapterCount();

                        if (book.isIncomplete())
                        {
                            corruptedBooks.add(book);
                        }
                    }
                }

                if (corruptedBooks.size() > 0)
                {
                    throw new CorruptedBooksIssue(corruptedBooks);
                }
            }
        }
    }

    public static final Library getInstance()
    {
        return getInstance(null);
    }

    /**
     * The adapter is taken from the argument, or from ClientAdapter.getInstance when it is null,
     * only on the first call; later arguments are ignored. If construction throws, the trace is
     * printed, and because the adapter is already set, later calls return the same null without
     * retrying.
     */
    public static final Library getInstance(ClientAdapter instance)
    {
        synchronized (Library.class)
        {
            if (clientAdapterInstance == null)
            {
                try
                {
                    if (instance == null)
                    {
                        clientAdapterInstance = ClientAdapter.getInstance();
                    }
                    else
                    {
                        clientAdapterInstance = instance;
                    }

                    INSTANCE = new Library();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        return INSTANCE;
    }

    /**
     * The writer class is chosen by platform and instantiated reflectively once, then cached. If
     * instantiation fails, the message is printed and null is returned.
     */
    private synchronized AbstractLibWriter assureLibWriter()
    {
        if (writerImplementation == null)
        {
            if (Os.isAndroid())
            {
                writerImplementation = "android.impl.drm.data.service.LibWriter";
            }
            else
            {
                writerImplementation = "hotspot.impl.drm.data.service.LibWriter";
            }
        }

        if (libWriter == null)
        {
            try
            {
                libWriter = (AbstractLibWriter) Class.forName(writerImplementation).newInstance();
            }
            catch (Exception ex)
            {
                System.err.println(ex.getMessage());
            }
        }

        return libWriter;
    }

    /**
     * Writes the whole list to libFile together with the customer id and the checksum from
     * calculateCRC32Hash.
     */
    public synchronized boolean save()
    {
        AbstractLibWriter libWriter = assureLibWriter();
        List<BookInfo> lib = super.getLibrary();

        return libWriter.writeDocument(libFile, lib,
                clientAdapterInstance.getAppConfigInstance().getCustomerId(),
                super.calculateCRC32Hash());
    }

    public synchronized boolean addBookAndSave(BookInfo book)
    {
        boolean saved = false;
        File bookDir = new File(book.getBookPath());
        boolean addBook = true;

        // A book whose directory is missing is added without a duplicate check. Otherwise it is
        // added only when no book has the same id. The result is false for a duplicate or a failed
        // save.
        if (!bookDir.exists())
        {
            bookDir.mkdirs();
        }
        else
        {
            synchronized (super.getLibrary())
            {
                addBook = findBookIdx(book.getBookId()) == -1;
            }
        }

        if (addBook)
        {
            super.getLibrary().add(book);
            saved = save();
        }

        return saved;
    }

    public synchronized boolean removeBookAndSave(String bookId)
    {
        // This returns true when the id is not found, because nothing needed saving. The directory
        // is deleted under the list lock before the save.
        boolean save = true;
        int pos = findBookIdx(bookId);

        if (pos > -1)
        {
            List<BookInfo> bookList = super.getLibrary();
            BookInfo book;

            synchronized (bookList)
            {
                book = bookList.remove(pos);

                FileUtil.removeDir(new File(book.getBookPath()));
            }

            save = save();
        }

        return save;
    }

    public BookInfo findBook(String bookId)
    {
        BookInfo book = null;
        int pos = findBookIdx(bookId);

        if (pos > -1)
        {
            book = super.getLibrary().get(pos);
        }

        return book;
    }

    public File getBookPathAsFile(String bookId)
    {
        String path = getBookPath(bookId);

        return (path != null) ? new File(path) : null;
    }

    public String getBookPath(String bookId)
    {
        String path = null;
        int pos = findBookIdx(bookId);

        if (pos > -1)
        {
            path = super.getLibrary().get(pos).getBookPath();
        }

        return path;
    }

    public String getBookIdListAsString(char delimiter)
    {
        return getBookIdListAsString(delimiter, false);
    }

    /**
     * The first id is always included, even when withoutIncomplete is set. For example, ids A, B,
     * C with ';' give "A;B;C", or "A;C" if B is incomplete. An empty library gives "".
     */
    private String getBookIdListAsString(char delimiter, boolean withoutIncomplete)
    {
        String s;
        List<BookInfo> lib = super.getLibrary();

        if (lib.size() == 0)
        {
            s = "";
        }
        else
        {
            StringBuilder ids = new StringBuilder(lib.get(0).getBookId());

            if (withoutIncomplete)
            {
                synchronized (lib)
                {
                    for (int i = 1; i < lib.size(); ++i)
                    {
                        if (!lib.get(i).isIncomplete())
                        {
                            ids.append(delimiter).append(lib.get(i).getBookId());
                        }
                    }
                }
            }
            else
            {
                synchronized (lib)
                {
                    for (int i = 1; i < lib.size(); ++i)
                    {
                        ids.append(delimiter).append(lib.get(i).getBookId());
                    }
                }
            }

            s = ids.toString();
        }

        return s;
    }

    /**
     * Linear search under the list lock that returns the first match, or -1. bookId must not be
     * null.
     */
    private int findBookIdx(String bookId)
    {
        int pos = -1;
        List<BookInfo> l = super.getLibrary();

        synchronized (l)
        {
            for (int i = 0; i < l.size(); ++i)
            {
                if (bookId.equals(l.get(i).getBookId()))
                {
                    pos = i;
                    break;
                }
            }
        }

        return pos;
    }

    /**
     * Returns null when no HashKit exists or book is null. Locking the book keeps its state stable
     * while hashing.
     */
    public String generateBookTimeHash(BookInfo book)
    {
        String s = null;

        initHashKit();

        if (hK != null && book != null)
        {
            synchronized (book)
            {
                s = book.generateTimeHash(hK);
            }
        }

        return s;
    }

    /**
     * The map keeps library order, and a book whose hash repeats an earlier one replaces it. Books
     * with no hash or marked incomplete are passed to the service client for import only when
     * resumeDownload is set.
     */
    public Map<String, BookInfo> getCurrentHashStack(boolean resumeDownload)
    {
        String hash;
        ArrayList<BookInfo> incompleteBooks;
        Map<String, BookInfo> hashMap;

        this.initHashKit();
        hashMap = new LinkedHashMap<String, BookInfo>();

        if (hK != null)
        {
            incompleteBooks = new ArrayList<BookInfo>();

            for (BookInfo book : super.getLibrary())
            {
                synchronized (book)
                {
                    hash = book.generateTimeHash(hK);

                    if (hash != null)
                    {
                        hashMap.put(hash, book);
                    }

                    if (hash == null || book.isIncomplete())
                    {
                        incompleteBooks.add(book);
                    }
                }
            }

            hashMap.remove(null);

            if (resumeDownload && incompleteBooks.size() > 0)
            {
                clientAdapterInstance.getServiceClientInstance()
                        .importIncompleteBooks(incompleteBooks);
            }
        }

        return hashMap;
    }

    /**
     * Stored hashes found among the current ones are moved to the clean set, and the current
     * hashes left in the map are treated as invalid. For example, stored {a,b,c} and current
     * {a:B1,d:B2} give clean {a} and invalid {d:B2}, and {a} is saved because 1 < 3.
     */
    private Map<String, BookInfo> checkForInvalidHashes(boolean resumeDownload, AppConfig appInstance)
    {
        LinkedHashSet<String> cleanHashStack;
        Set<String> hashStack = clientAdapterInstance.getAppConfigInstance().getHashList();
        Map<String, BookInfo> invalidHashs = getCurrentHashStack(resumeDownload);
        Set<String> invalidHashStack = invalidHashs.keySet();

        if (hashStack.size() != 0)
        {
            cleanHashStack = new LinkedHashSet<String>();

            for (String hash : hashStack)
            {
                if (invalidHashStack.contains(hash))
                {
                    invalidHashs.remove(hash);
                    cleanHashStack.add(hash);
                }
            }

            if (cleanHashStack.size() < hashStack.size())
            {
                appInstance.saveHashList(cleanHashStack);
            }
        }
        else
        {
            // With no stored list, all current hashes are saved as the list and nothing counts as
            // invalid.
            appInstance.saveHashList(invalidHashStack);
            invalidHashs = new HashMap<String, BookInfo>(0);
        }

        return invalidHashs;
    }

    /**
     * Every invalid book loses its chapters and is reported. The current book is removed last,
     * after its play stream is closed. currentBookId must not be null.
     */
    private List<BookInfo> checkForTimeOut(String currentBookId, Map<String, BookInfo> invalidHashs, ClientAdapter caInstance)
    {
        BookInfo timedOut = null;
        List<BookInfo> removedBooks = new ArrayList<BookInfo>();

        for (BookInfo book : invalidHashs.values())
        {
            book.getChapters().clear();
            book.setChapters(null);
            removedBooks.add(book);

            if (currentBookId.equals(book.getBookId()))
            {
                timedOut = book;
            }
            else
            {
                removeBookAndSave(book.getBookId());
            }
        }

        if (timedOut != null)
        {
            if (caInstance != null)
            {
                caInstance.closePlayStream();
            }

            removeBookAndSave(timedOut.getBookId());
        }

        return removedBooks;
    }

    /**
     * Any book removed by the time-out check raises RemovedBooksIssue carrying the removed books
     * and the remaining library. Otherwise the library list is returned.
     */
    public List<BookInfo> getCheckedLibrary(String currentBookId, boolean resumeDownload, AppConfig appInstance, ClientAdapter caInstance)
            throws RemovedBooksIssue
    {
        List<BookInfo> library;
        Map<String, BookInfo> invalidHashs = checkForInvalidHashes(resumeDownload, appInstance);

        if (invalidHashs.size() == 0)
        {
            library = super.getLibrary();
        }
        else
        {
            List<BookInfo> removedBooks = checkForTimeOut(currentBookId, invalidHashs, caInstance);

            if (removedBooks.size() > 0)
            {
                throw new RemovedBooksIssue(removedBooks, super.getLibrary());
            }
            else
            {
                library = super.getLibrary();
            }
        }

        return library;
    }

    /**
     * Returns -1 when there are no forced books. Otherwise it returns the number of forced first
     * chapters marked requested, which is 0 when there are no local books. missingSpace
     * accumulates each forced first chapter's size and falls as space is freed.
     */
    public int forceAndroidRequestedBooks(List<BookInfo> lokalBookList, List<BookInfo> remoteForceBookList)
    {
        ChapterInfo firstChapter;
        BookInfo forceBook;
        long spaceRequested;
        long missingSpace;
        long spaceFreed;
        int cntRequested = -1;
        int cntLocal = 0;

        if (remoteForceBookList != null && remoteForceBookList.size() != 0)
        {
            cntRequested = 0;

            if (lokalBookList != null && lokalBookList.size() != 0)
            {
                missingSpace = 0l;

                // First free space by trimming chapters of local books
                for (int i = 0, j = remoteForceBookList.size(); i < j; ++i)
                {
                    forceBook = remoteForceBookList.get(i);
                    firstChapter = forceBook.getChapter(0);

                    if (firstChapter != null)
                    {
                        spaceRequested = firstChapter.getByteLength();
                        missingSpace += spaceRequested;

                        for (int m = cntLocal; m < lokalBookList.size(); ++m)
                        {
                            BookInfo localBook = lokalBookList.get(m);
                            // The last chapter's number and the requested size are passed to
                            // freeStorage, and a positive result is counted as bytes freed. After
                            // a request is covered, the search resumes at the next local book,
                            // wrapping to 0 past the end. With 3 local books, being covered at m=2
                            // gives cntLocal 3, which wraps to 0.
                            spaceFreed = localBook.freeStorage(localBook.getChapter(localBook.getChapterCount() - 1).getChapterNo(), spaceRequested);

                            if (spaceFreed > 0l)
                            {
                                save();
                                missingSpace -= spaceFreed;

                                if (missingSpace <= 0l)
                                {
                                    firstChapter.setRequested(true);

                                    ++cntRequested;
                                    cntLocal = m + 1;
                                    cntLocal = (cntLocal == lokalBookList.size()) ? 0 : cntLocal;

                                    break;
                                }
                            }
                        }
                    }
                }

                // Then remove whole local books for the remaining requests
                if (cntRequested != remoteForceBookList.size())
                {
                    // This pass only handles forced chapters that are still unrequested. It
                    // deletes whole local books in order and counts the smaller of the book's size
                    // and the free space now on its parent volume.
                    cntLocal = 0;

                    for (int i = 0, j = remoteForceBookList.size(); i < j; ++i)
                    {
                        forceBook = remoteForceBookList.get(i);
                        firstChapter = forceBook.getChapter(0);

                        if (firstChapter != null && !firstChapter.isRequested())
                        {
                            spaceRequested = firstChapter.getByteLength();

                            for (int m = cntLocal; m < lokalBookList.size(); ++m)
                            {
                                BookInfo localBook = lokalBookList.get(m);

                                File bookPath = new File(localBook.getBookPath());
                                long bookStorage = FileUtil.bytesTotalOfDir(bookPath);
                                FileUtil.removeDir(bookPath);
                                removeBookAndSave(localBook.getBookId());

                                spaceFreed = Math.min(bookStorage, bookPath.getParentFile().getFreeSpace());

                                if (spaceFreed != 0l)
                                {
                                    missingSpace -= spaceFreed;

                                    if (missingSpace <= 0l)
                                    {
                                        firstChapter.setRequested(true);

                                        ++cntRequested;
                                        cntLocal = m + 1;
                                        break;
                                    }
                                }
                            }

                            // No wrap happens here: once the last local book has been used, the
                            // remaining forced books are left unrequested.
                            if (cntLocal == lokalBookList.size())
                            {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return cntRequested;
    }
}
