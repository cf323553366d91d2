/*
 * Runs MediaHelper on a downloaded book. PrepareMediaFileTask writes the first chapter's decrypted
 * audio to a file in the cache dir and passes that file to a callback, and createPlayFile must
 * return null for a chapter marked deleted.
 */
package com.ixvelix.ciandoaudioplayer.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.ixvelix.ciandoaudioplayer.AppHarness;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

public class MediaHelperTest extends AppHarness {

	@Test
	public void writesTheDecryptedChapterIntoATempFile() throws Exception {
		launchWithBooks();
		BookInfo book = app().getLibraryInstance().getLibrary().get(0);
		MediaHelper helper = new MediaHelper(app(), app().getCacheDir(), app().getClientAdapterInstance());
		AtomicReference<File> prepared = new AtomicReference<>();
		new PrepareMediaFileTask(helper, prepared::set).execute(book.getChapter(0));
		waitFor("the play file", () -> prepared.get() != null);
		assertArrayEquals(service.audio(book.getBookId(), "001"), Files.readAllBytes(prepared.get().toPath()));

		ChapterInfo second = book.getChapter(1);
		second.setDeleted(true);
		// Marking the chapter deleted changes only the in-memory ChapterInfo, and createPlayFile
		// must then give no file.
		assertNull(helper.createPlayFile(second));
	}
}
