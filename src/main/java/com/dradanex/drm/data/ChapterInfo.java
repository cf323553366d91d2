/*
 * Holds one chapter's metadata: chapter number, key, expected byte length and crypt parameter. It
 * also tracks the chapter's file on disk and volatile status flags. A chapter counts as local only
 * while its crypt parameter is a valid hex string. Attaching a BookInfo fixes the file path, and
 * the file is then checked against the expected length. isCorruptedChapterFile, canDownload,
 * canPlay and exists combine these flags with the file check to decide whether the chapter is
 * fetched, replayed or marked deleted.
 */
package com.dradanex.drm.data;

import com.dradanex.drm.toolkit.HashKit;
import com.dradanex.utils.Os;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

public class ChapterInfo
        implements Serializable
{
    private static final long serialVersionUID = -5897493239101727539L;

    private BookInfo bookInfo;
    /**
     * These flags are volatile so that a change made by a download or check thread is seen by
     * other threads. Together with isLocal, they decide the results of canDownload, canPlay and
     * exists.
     */
    private volatile boolean downloading = false;
    private long durationMillis = 0;
    private volatile boolean requested = false;
    private volatile boolean deleted = false;
    /**
     * Only initChapterFile sets this. It stays null until a BookInfo with a non-null path is
     * attached, and isInvalideChapterFile dereferences it.
     */
    private volatile File chapterFile = null;

    private String chapterNo;
    private String key;
    private long byteLength;
    private String cryptParam;

    /**
     * The crypt parameter is stored without a check here, unlike in setCryptParam. isLocal and
     * generateTimeHash validate it each time they read it.
     */
    public ChapterInfo(String chNo, String chKey, long chByteLen, String chParam)
    {
        this.chapterNo = chNo;
        this.key = chKey;
        this.byteLength = chByteLen;
        this.cryptParam = chParam;
    }

    public final String getChapterNo()
    {
        return chapterNo;
    }

    public final void setChapterNo(String chapterNo)
    {
        this.chapterNo = chapterNo;
    }

    public final String getKey()
    {
        return key;
    }

    public final void setKey(String key)
    {
        this.key = key;
    }

    public final long getByteLength()
    {
        return byteLength;
    }

    public final void setByteLength(long byteLength)
    {
        this.byteLength = byteLength;
    }

    public final boolean isLocal()
    {
        return isValidCryptParam(cryptParam);
    }

    public final String getCryptParam()
    {
        return cryptParam;
    }

    /**
     * Accepts only hex strings of length 8, 16 or 24. For example, "0A1B2C3D" is valid, but a
     * 10-character hex string or one containing 'G' is not.
     */
    private boolean isValidCryptParam(String cryptParam)
    {
        return cryptParam != null
                && Arrays.asList(new Integer[] { 8, 16, 24 }).contains(cryptParam.length())
                && cryptParam.matches("[0-9A-Fa-f]+");
    }

    /**
     * Invalid values are ignored and the old parameter is kept. After a valid value is stored, the
     * file is rechecked and the book recounts its local chapters, so bookInfo and chapterFile must
     * already be set.
     */
    public final void setCryptParam(String cryptParam)
    {
        if (isValidCryptParam(cryptParam))
        {
            this.cryptParam = cryptParam;
            isCorruptedChapterFile();
            getBookInfo().computeLocalChapterCount();
        }
    }

    @Override
    public final String toString()
    {
        return "Kapitel " + chapterNo;
    }

    /**
     * Returns null while the chapter is not local. Otherwise the hash is derived from the crypt
     * parameter plus the byte length and chapter number.
     */
    public final String generateTimeHash(HashKit hK)
    {
        if (!isValidCryptParam(cryptParam))
        {
            return null;
        }

        return hK.createAdjustedTimeValidSecret(cryptParam, Arrays.asList(new Object[] { byteLength, chapterNo }));
    }

    public final BookInfo getBookInfo()
    {
        return bookInfo;
    }

    public final void setBookInfo(BookInfo bookInfo)
    {
        this.bookInfo = bookInfo;

        if (bookInfo != null)
        {
            initChapterFile(bookInfo.getBookPath());
        }
    }

    /**
     * Builds the path bookPath/chapterNo.eaf. With a null path, any previous file is left
     * unchanged.
     */
    protected void initChapterFile(String bookPath)
    {
        if (bookPath != null)
        {
            this.chapterFile = new File(bookPath + File.separator + chapterNo + ".eaf");
        }
    }

    public File getChapterFile()
    {
        return chapterFile;
    }

    /**
     * When the file is missing or has the wrong size, the chapter is marked deleted and requested
     * if it existed, or on non-Android if it is not local; true is then returned. For example,
     * with byteLength 1000, a 900-byte file and a local, undeleted chapter, the result is true. A
     * valid file clears the deleted flag on non-Android only.
     */
    public boolean isCorruptedChapterFile()
    {
        boolean wasLost = false;

        if (isInvalideChapterFile())
        {
            if ((wasLost = exists())
                    || (!Os.isAndroid() && !isLocal()))
            {
                setDeleted(true);
                setRequested(true);
                wasLost = true;
            }
        }
        else if (!Os.isAndroid())
        {
            setDeleted(false);
        }

        return wasLost;
    }

    /**
     * Requires bookInfo. The copy gets a flat clone of the book and the same four constructor
     * values, and its file path is recomputed from the cloned book. The flags and duration start
     * at their defaults.
     */
    public final ChapterInfo deepClone()
    {
        BookInfo clonedBook = getBookInfo().flatClone();
        ChapterInfo clonedChapter = new ChapterInfo(chapterNo, key, byteLength, cryptParam);

        clonedChapter.setBookInfo(clonedBook);

        return clonedChapter;
    }

    public final boolean isDownloading()
    {
        return downloading;
    }

    public final void setDownloading(boolean downloading)
    {
        this.downloading = downloading;
    }

    public long getDurationMillis()
    {
        return durationMillis;
    }

    public void setDurationMillis(long durationMillis)
    {
        this.durationMillis = durationMillis;
    }

    // On Android only requested chapters are downloaded
    public boolean canDownload()
    {
        // Never true while downloading. On Android, the chapter must be requested and either not
        // local or deleted. Elsewhere, any non-local chapter qualifies, and so does one that is
        // both deleted and requested.
        boolean can = false;

        if (!isDownloading())
        {
            if (Os.isAndroid())
            {
                can = isRequested() && (!isLocal() || isDeleted());
            }
            else
            {
                can = !isLocal() || (isDeleted() && isRequested());
            }
        }

        return can;
    }

    public boolean canPlay()
    {
        boolean can = isLocal();
        can = can && !isDeleted() && !isDownloading();

        return can;
    }

    public boolean exists()
    {
        return isLocal() && !isDeleted();
    }

    public boolean isRequested()
    {
        return requested;
    }

    public void setRequested(boolean requested)
    {
        this.requested = requested;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    /**
     * A file is invalid when it is absent or its length differs from byteLength.
     */
    protected boolean isInvalideChapterFile()
    {
        return !(chapterFile.exists() && chapterFile.length() == getByteLength());
    }
}
