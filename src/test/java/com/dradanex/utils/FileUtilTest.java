/*
 * Exercises FileUtil in a TemporaryFolder: splitting file names, moving a file into missing
 * folders and over an existing target, deleting a folder tree, and moving a folder.
 */
package com.dradanex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Joins base name and extension with "|", so an empty extension shows as nothing after the
	 * bar.
	 */
	private static String parts(FileParts parts) {
		return parts.getBaseName() + "|" + parts.getExtension();
	}

	@Test
	public void fileNamesSplitAtTheLastDotWithALowerCaseExtension() {
		// Only the last dot splits, and dots in the folder path are ignored. The extension comes
		// back lower case.
		assertEquals("001.part|0123456789abcdef", parts(FileUtil.getFileParts(new File("/data/book.v2/001.part.0123456789ABCDEF"))));
		assertEquals("cover|", parts(FileUtil.getFileParts("cover.p")));
		// The only dot is the leading one, and it does not split.
		assertEquals(".profile|", parts(FileUtil.getFileParts(".profile")));
	}

	@Test
	public void moveCreatesTheFolderAndReplacesTheTarget() throws Exception {
		File origin = tmp.newFile("download.tmp");
		Files.writeString(origin.toPath(), "new");
		// Both folders of the target are missing, and the path holds a space and an apostrophe.
		File target = new File(tmp.getRoot(), "book 101/it's/001.eaf");

		assertTrue(FileUtil.move(origin, target));
		File again = tmp.newFile("again.tmp");
		Files.writeString(again.toPath(), "newer");
		// The second move lands on an existing file and must replace it.
		assertTrue(FileUtil.move(again, target));

		assertFalse(origin.exists() || again.exists());
		assertEquals("newer", Files.readString(target.toPath()));
	}

	@Test
	public void removeDirDeletesAWholeTreeButNoFile() throws Exception {
		File book = tmp.newFolder("101", "covers");
		Files.writeString(new File(book, "cover.png").toPath(), "png");
		Files.writeString(new File(book.getParentFile(), "001.eaf").toPath(), "audio");
		File file = tmp.newFile("settings.xml");

		// Removes the folder with its subfolder and files.
		assertTrue(FileUtil.removeDir(book.getParentFile()));
		assertFalse(book.getParentFile().exists());
		// A plain file gives false and is left in place.
		assertFalse(FileUtil.removeDir(file));
		assertTrue(file.exists());
	}

	@Test
	public void moveDirTakesTheFolderNameAsItIs() throws Exception {
		File book = tmp.newFolder("books (old)", "101");
		Files.writeString(new File(book, "001.eaf").toPath(), "audio");
		File dest = tmp.newFolder("books");

		// The content lands under dest/101, so what is inside "books (old)" moves into dest rather
		// than a folder of that name.
		assertTrue(FileUtil.moveDir(book.getParentFile(), dest));
		assertEquals("audio", Files.readString(new File(dest, "101/001.eaf").toPath()));
	}
}
