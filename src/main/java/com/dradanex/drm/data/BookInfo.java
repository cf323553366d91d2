/*
 * Holds one audiobook's metadata and its ordered chapter list, and derives storage and licence
 * figures from those chapters. localChapterCount caches how many chapters are on the device:
 * addChapter raises it, computeLocalChapterCount recounts it, and isIncomplete compares it with
 * the chapter total. requestChapters walks forward from a chapter number marking missing chapters
 * for download, while freeStorage walks backward deleting local files; both return a byte sum.
 * generateTimeHash folds the time hashes of local chapters into one value.
 */
package com.dradanex.drm.data;

import com.dradanex.drm.toolkit.HashKit;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An audiobook of the library with its chapters. The chapter files lie in the book path.
 */
public class BookInfo
        implements Serializable
{
    /**
     * Fixed so that books serialized earlier stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 4127839917215330721L;

    private String bookId;
    private String title;
    private String author;
    private String publisher;
    private String isbn13;
    private String speaker;
    private String director;
    private String composer;
    private Boolean ageLimit;
    private long releaseDate;
    private String coverUrl;
    private String extendedCoverUrl;
    private String remoteCoverUrl;
    private String remoteExtendedCoverUrl;
    private long datePlayed;
    private boolean invalid = false;
    /**
     * A cached count, not a live one: setChapters does not refresh it, so after replacing the list
     * call computeLocalChapterCount or isIncomplete compares against a stale number.
     */
    private int localChapterCount = 0;
    /**
     * Only grows here; nothing in this class resets it.
     */
    private int chapterRequestCount = 0;
    /**
     * List order is the chapter order: getChapter, findNextChapter, requestChapters and
     * freeStorage all work by index.
     */
    private List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();

    public String getBookId()
    {
        return bookId;
    }

    public void setBookId(String bookId)
    {
        this.bookId = bookId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public String getPublisher()
    {
        return publisher;
    }

    public void setPublisher(String publisher)
    {
        this.publisher = publisher;
    }

    public String getIsbn13()
    {
        return isbn13;
    }

    public void setIsbn13(String isbn13)
    {
        this.isbn13 = isbn13;
    }

    public String getSpeaker()
    {
        return speaker;
    }

    public void setSpeaker(String speaker)
    {
        this.speaker = speaker;
    }

    public String getDirector()
    {
        return director;
    }

    public void setDirector(String director)
    {
        this.director = director;
    }

    public String getComposer()
    {
        return composer;
    }

    public void setComposer(String composer)
    {
        this.composer = composer;
    }

    public Boolean getAgeLimit()
    {
        return ageLimit;
    }

    public void setAgeLimit(Boolean ageLimit)
    {
        this.ageLimit = ageLimit;
    }

    public long getReleaseDate()
    {
        return releaseDate;
    }

    public void setReleaseDate(long releaseDate)
    {
        this.releaseDate = releaseDate;
    }

    public String getCoverUrl()
    {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl)
    {
        this.coverUrl = coverUrl;
    }

    public String getExtendedCoverUrl()
    {
        return extendedCoverUrl;
    }

    public void setExtendedCoverUrl(String extendedCoverUrl)
    {
        this.extendedCoverUrl = extendedCoverUrl;
    }

    public String getRemoteCoverUrl()
    {
        return remoteCoverUrl;
    }

    public void setRemoteCoverUrl(String remoteCoverUrl)
    {
        this.remoteCoverUrl = remoteCoverUrl;
    }

    public String getRemoteExtendedCoverUrl()
    {
        return remoteExtendedCoverUrl;
    }

    public void setRemoteExtendedCoverUrl(String remoteExtendedCoverUrl)
    {
        this.remoteExtendedCoverUrl = remoteExtendedCoverUrl;
    }

    public boolean isInvalid()
    {
        return invalid;
    }

    public void setInvalid(boolean invalid)
    {
        this.invalid = invalid;
    }

    public void updateDatePlayed()
    {
        datePlayed = System.currentTimeMillis();
    }

    /**
     * The folder of the chapter files: the external data dir and the book id.
     */
    public String getBookPath()
    {
        // Reads the global AppConfig on every call, so the path follows the current external data
        // dir; with dir /data and book id 101 on a system using '/', the result is /data/101.
        return AppConfig.getInstance().getExternalDataDir() + File.separator + bookId;
    }

    public List<ChapterInfo> getChapters()
    {
        return chapters;
    }

    /**
     * null leaves an empty list.
     */
    public void setChapters(List<ChapterInfo> chapters)
    {
        // A non-null list is kept by reference, so later changes to it show here, and
        // localChapterCount is not recounted.
        this.chapters = (chapters == null ? new ArrayList<ChapterInfo>() : chapters);
    }

    public void addChapter(ChapterInfo chapter)
    {
        chapters.add(chapter);

        // Counts the chapter only if its file exists at the moment it is added.
        if (chapter.exists())
        {
            ++localChapterCount;
        }
    }

    /**
     * @return null when idx is out of range
     */
    public ChapterInfo getChapter(int idx)
    {
        return (idx >= 0 && idx < chapters.size()) ? chapters.get(idx) : null;
    }

    public ChapterInfo findChapter(String chapterNo)
    {
        for (ChapterInfo chapter : chapters)
        {
            // The first chapter with an equal number wins; a chapter whose number is null would
            // throw here.
            if (chapter.getChapterNo().equals(chapterNo))
            {
                return chapter;
            }
        }

        return null;
    }

    /**
     * @return the chapter after chapterNo, null after the last
     */
    public ChapterInfo findNextChapter(String chapterNo)
    {
        ChapterInfo chapter = findChapter(chapterNo);

        // With chapters 001, 002, 003, asking after 002 gives index 1 + 1 = 2, chapter 003; after
        // 003 getChapter(3) is out of range and gives null.
        return chapter == null ? null : getChapter(chapters.indexOf(chapter) + 1);
    }

    public int getChapterCount()
    {
        return chapters.size();
    }

    /**
     * Sums every chapter in the list, whether it is on the device or not.
     */
    public long getByteLength()
    {
        long bytes = 0;

        for (ChapterInfo chapter : chapters)
        {
            bytes += chapter.getByteLength();
        }

        return bytes;
    }

    public long getDurationMillis()
    {
        long millis = 0;

        for (ChapterInfo chapter : chapters)
        {
            millis += chapter.getDurationMillis();
        }

        return millis;
    }

    public int getLocalChapterCount()
    {
        return localChapterCount;
    }

    public void setLocalChapterCount(int localChapterCount)
    {
        this.localChapterCount = localChapterCount;
    }

    public void computeLocalChapterCount()
    {
        localChapterCount = getExistingChapterCount();
    }

    public int getExistingChapterCount()
    {
        int count = 0;

        for (ChapterInfo chapter : chapters)
        {
            if (chapter.exists())
            {
                ++count;
            }
        }

        return count;
    }

    public boolean isIncomplete()
    {
        // Three chapters with two local give 2 < 3, so the book counts as incomplete.
        return localChapterCount < getChapterCount();
    }

    public int getChapterRequestCount()
    {
        return chapterRequestCount;
    }

    public void incrementChapterRequestCount()
    {
        ++chapterRequestCount;
    }

    /**
     * Marks up to max chapters from chapterNo on that are not on the device as requested.
     *
     * @return the bytes of the requested chapters
     */
    public long requestChapters(String chapterNo, int max)
    {
        long bytes = 0;
        int count = 0;
        // an unknown chapterNo gives index -1: nothing is requested
        for (int i = chapters.indexOf(findChapter(chapterNo)); i >= 0 && i < chapters.size() && count < max; ++i)
        {
            ChapterInfo chapter = chapters.get(i);

            if (!chapter.exists())
            {
                chapter.setRequested(true);
                bytes += chapter.getByteLength();
                ++count;
            }
        }

        return bytes;
    }

    /**
     * Deletes local chapter files from chapterNo backwards until bytes are freed, keeping one.
     *
     * @return the bytes freed
     */
    public long freeStorage(String chapterNo, long bytes)
    {
        long freed = 0;

        // The existing count is rechecked on every pass, so the last local file is never deleted;
        // with three local 100-byte chapters, freeing 150 bytes from 003 deletes 003 and 002 (200
        // bytes) and keeps 001.
        for (int i = chapters.indexOf(findChapter(chapterNo)); i >= 0 && freed < bytes
                && getExistingChapterCount() > 1; --i)
        {
            ChapterInfo chapter = chapters.get(i);

            if (chapter.exists())
            {
                // The delete result is not checked; the chapter is marked deleted and its length
                // counted either way.
                chapter.getChapterFile().delete();
                chapter.setDeleted(true);
                freed += chapter.getByteLength();
            }
        }

        // Deletions changed which chapters exist, so the cached count is recomputed before
        // returning.
        computeLocalChapterCount();

        return freed;
    }

    /**
     * @return one hash over the time hashes of the local chapters, null when none is local
     */
    public String generateTimeHash(HashKit hK)
    {
        List<Object> hashes = new ArrayList<Object>();

        for (ChapterInfo chapter : chapters)
        {
            // isLocal, not exists: a chapter only marked deleted (a damaged file awaiting repair)
            // keeps its licence, so it must not make the book look expired.
            if (chapter.isLocal())
            {
                hashes.add(chapter.generateTimeHash(hK));
            }
        }

        return hashes.isEmpty() ? null : hK.createParameterHash(hashes);
    }

    /**
     * A copy of the fields without the chapters.
     */
    public BookInfo flatClone()
    {
        // The clone gets a fresh empty chapter list and starts with both counters at zero.
        BookInfo clone = new BookInfo();

        clone.bookId = bookId;
        clone.title = title;
        clone.author = author;
        clone.publisher = publisher;
        clone.isbn13 = isbn13;
        clone.speaker = speaker;
        clone.director = director;
        clone.composer = composer;
        clone.ageLimit = ageLimit;
        clone.releaseDate = releaseDate;
        clone.coverUrl = coverUrl;
        clone.extendedCoverUrl = extendedCoverUrl;
        clone.remoteCoverUrl = remoteCoverUrl;
        clone.remoteExtendedCoverUrl = remoteExtendedCoverUrl;
        clone.datePlayed = datePlayed;
        clone.invalid = invalid;

        return clone;
    }
}
