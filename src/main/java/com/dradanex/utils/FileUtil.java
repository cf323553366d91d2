package com.dradanex.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Utility <code>static</code> methods for the file system
 *
 */
public final class FileUtil {

	/**
	 * This is a one byte pattern written 8192 times into the move probe file.
	 */
	private static byte[] data = new byte[1];
	/**
	 * The buffers are shared statics. captureStream locks the buffer it is given, so calls sharing
	 * a buffer run one at a time.
	 */
	private static byte[] bufOut = new byte[4096];
	private static byte[] bufErr = new byte[4096];
	private static byte[] buffer = new byte[1024];

	static {
		data[0] = 67;
	}
	
	/**
	 * Closes any input output Object
	 * @param closeables
	 */
	public static void tryClose( Object ... closeables ) {
		// Null and non-Closeable entries are skipped, and close failures are ignored.
		if ( closeables != null ) {
			for( Object cl : closeables ) {
				if ( cl instanceof Closeable ) {
					try {
						((Closeable)cl).close();
					} catch (IOException ioEr) {						
					}
				}
			}			
		}
	}

	
	public static String getLocalAppdata() {
		String home = System.getProperty("user.home");
		String appData;
		if (Os.isWindows()) {
			appData = System.getenv("APPDATA");
		} else if (Os.isMac()) {
			appData = (home + "/Library/Application Support");
		} else {
			appData = (home + "/.config");
		}
		return appData;
	}


	/**
	 * Attempts to return a private application data directory. If it does not already exist it is created.
	 * If we fail to create it, we return the absolute path ot the current working directory
	 * 
	 * @param appName specify the application name without spaces
	 * @return the preferred appData directory if it could successfully be created. 
	 * or the current working directory as the location where the application readily runs otherwise.
	 */
	public static String getAppDataDir( String appName ) { 
		String localAppdataLocation = getLocalAppdata() + File.separator + appName;
		File appDir = new File( localAppdataLocation );
		// mkdirs reports failure by returning false; then, as when it throws, the fallback is returned.
		try {
			if ( !appDir.exists() && !appDir.mkdirs() ) {
				return System.getProperty("user.dir");
			}
		} catch (Throwable e) {
			return System.getProperty("user.dir");
		}
		return appDir.getAbsolutePath();
	}


	/**
	 * Moves a file to the destination.
	 * This is intended for moving a file around on the same device. Of course
	 * it way also work between devices. This implementation can be a lot faster
	 * since the system <code>move (mv)</code> command is invoked. 
	 * 
	 * @param origin
	 * @param strDestination
	 * @return
	 */
	public static boolean move( File origin, String strDestination ) {
		return move(origin, new File( strDestination ) );
	}


	/**
	 * Copies until read returns 0 or less, then flushes. Neither stream is closed here.
	 */
	private static void captureStream(InputStream iS, OutputStream oS, byte[] buffer) throws IOException {
		synchronized (buffer) {
			for (;;) {
				int len = iS.read(buffer, 0, buffer.length);
				if (len <= 0) {
					break;
				}
				oS.write(buffer, 0, len);
			}
			oS.flush();
		}
	}

	/**
	 * Moves a file to the destination.
	 * This is intended for moving a file around on the same device. Of course
	 * it way also work between devices. This implementation can be a lot faster
	 * since a system <code>move (mv)</code> command is invoked first. 
	 * 
	 * @param origin the original file.
	 * @param destination the destination directory or a file path of the origin file in the destination directory
	 * @return whether the move method was successful
	 */
	public static boolean move( File origin, File destination ) {
		// This runs first: it deletes an existing destination file and creates its parent
		// directories.
		assureDestination( destination );

		boolean result = moveP( origin, destination );
		if (!result) {
			result = origin.renameTo(destination);
		}


		return result;
	}


	/**
	 * Ensures that a parent directory exists in the destination.
	 * @param destination a file or a directory
	 */
	private static void assureDestination(File destination) {
		String strDestination = destination.getAbsolutePath();
		File destDir = destination;

		if ( ! strDestination.endsWith(File.separator) ) {
			// An existing regular file at the destination is removed, so moves overwrite.
			if ( destination.exists() && destination.isFile() ) {
				destination.delete();
			}
			int sepIndex = strDestination.lastIndexOf( File.separatorChar );
			// Index 0 is the root separator, which leaves the destination itself as the directory.
			if ( sepIndex > 0 ) {
				destDir = new File( strDestination.substring( 0, sepIndex ) );
			}
		}

		if ( ! destDir.exists() ) {
			destDir.mkdirs();
		}
	}


	/**
	 * Escapes embedded single quotes so a path stays one argument inside a single quoted shell word.
	 */
	private static String quotedPath(String path, String quote) {
		if ( "'".equals( quote ) ) {
			// Each ' becomes '\'' (close, escaped quote, reopen), so a'b is passed as 'a'\''b'.
			return path.replace("'", "'\\''");
		}
		return path;
	}


	private static boolean moveP(File origin, File destination) {
		String[] cmd;
		boolean ok = true;
		int exitValue = -1;

		// On Android mv gets its paths as separate arguments, so no shell quoting is needed.
		if ( Os.isAndroid() ) {
			cmd = new String[]{"mv", origin.getAbsolutePath(), destination.getAbsolutePath()};
		} else {
			cmd = new String[]{"bash", "-c", "mv "}; 
			String quote = "'";
			// A separator other than "/" selects cmd /c move with double quotes.
			if ( ! "/".equals( File.separator ) ) {
				cmd = new String[]{"cmd", "/c", "move "};
				quote = "\"";
			}
			cmd[2] += quote + quotedPath(origin.getAbsolutePath(), quote) + quote + " " + quote
					+ quotedPath(destination.getAbsolutePath(), quote) + quote;
		}
		Process process = null;
		InputStream inErrStream = null;
		InputStream inOutStream = null;

		try {
			process = Runtime.getRuntime().exec( cmd );
			inErrStream = process.getErrorStream();
			// stderr is drained to its end before stdout is read.
			captureStream(inErrStream, System.err, bufErr);
			inOutStream = process.getInputStream();
			captureStream(inOutStream, System.out, bufOut);

			process.waitFor();
		} catch ( IOException ioEr ) {
			ioEr.printStackTrace();
		} catch ( Exception er ) {
			er.printStackTrace();
		} finally {
			if ( process != null ) {
				try {
					exitValue = process.exitValue();
				} catch ( IllegalThreadStateException ex ) {
				}
			}
			tryClose(inErrStream, inOutStream);
		}

		// Only exit code 0 counts as success. The initial -1 remains when the process could not be
		// run.
		if ( exitValue != 0 ) {
			ok = false;
		}

		return ok;
	}


	public static synchronized boolean removeDir(File dir) {
		boolean success = false;
		// Non-directories return false. Once the traversal ends, the result is true even if single
		// deletes failed.
		if (dir.isDirectory()) {
			try {
				FileTraversal<Object> ft = new FileTraversal<Object>() {
					
					@Override
					public void onFile(File f) {
						f.delete();
					}				
					
					@Override
					public void afterDirectory(File dir) {
						dir.delete();
					}
					
				};				
				ft.traverse(dir);
				success = true;						
			} catch (IOException iOEr) {
				iOEr.printStackTrace(System.err);
			}
		}		
		return success;
	}

	/**
	 * Moves the directory to a given Destination.
	 * This method tests once which move method works between the two directories
	 * and then uses it for every file.
	 *
	 * @param dirSource
	 * @param dirDest
	 * @return
	 */
	public static boolean moveDir(File dirSource, File dirDest) {
		boolean success = false;
		if ( ! dirSource.isDirectory() ) {
			throw new IllegalArgumentException("FileUtil#moveDir: ${dirSource} is not a directory: " + dirSource);
		}
		if ( ! dirDest.isDirectory() ) {
			throw new IllegalArgumentException("FileUtil#moveDir: ${dirDest} is not a directory: " + dirDest);
		}

		// One probe file picks the method, and that method is then used for every file.
		MoveMethodType moveType = null;

		synchronized (FileUtil.class) {
			moveType = testMoveMethod(dirSource, dirDest);
		}

		if ( Os.isAndroid() ) {
			System.out.println("FileUtil#moveDir: method is " + moveType );
		}

		if (moveType != MoveMethodType.None) {			

			final String sourcePath = dirSource.getAbsolutePath();
			final String destPath = dirDest.getAbsolutePath();
			final MoveMethodType thisMoveType = moveType;
			final int[] counters = new int[]{0, 0};
			// Locking the class serializes this with removeDir and the other directory operations.
			synchronized (FileUtil.class) {
				success = false;
				try {
					FileTraversal<Object> ft = new FileTraversal<Object>() {
						boolean r = false;

						@Override
						public void afterDirectory(File dir) {
							// Source directories are removed once emptied. delete leaves them in
							// place if anything remains.
							dir.delete();
						}


						@Override
						public void onFile(File f) {
							File target = new File(destPath + f.getAbsolutePath().substring(sourcePath.length()));
							assureDestination(target);

							r = false;
							if ( thisMoveType == MoveMethodType.System ) {
								r = moveP(f, target);
							} else if ( thisMoveType == MoveMethodType.File ) {
								r = f.renameTo( target );
							} else if ( thisMoveType == MoveMethodType.Copy ) {
								r = copyToAndDelete(f, target);
							}

							// Index 0 counts successes and index 1 failures. Success requires zero
							// failures.
							counters[ (r? 0 : 1) ]++;						
						}
					};

					ft.traverse( dirSource );

					if ( counters[1] == 0 ) {
						success = true;
					} else {
						success = false;
					}

				} catch (IOException iOEr) {
					System.err.println("FileUtil#moveDir: IOException " + iOEr.getMessage());
				}
			}
		}

		return success;
	}

	public static long bytesTotalOfDir(File dir) {			
		// The block size is 512 on Android and 4096 elsewhere.
		return bytesTotalOfDir(dir, Os.isAndroid() ? 512 : 4096);
	}

	private static long bytesTotalOfDir(File requested, final long blockSize) {		
		File dir = requested;
		// Walks up to the nearest existing directory, because a missing path is not a directory.
		while (dir != null && !dir.isDirectory()) {
			dir = dir.getParentFile();
		}

		if (dir == null) {
			throw new IllegalArgumentException("FileUtil#bytesTotalOfDir: ${dir} is not a directory: " + requested);
		}

		final long[] bytesTotal = {0};
		synchronized (FileUtil.class) {
			try {
				FileTraversal<Object> ft = new FileTraversal<Object>() {
					// Rounds up to whole blocks. With a 4096 block size, 5000 bytes count as 8192
					// and 0 stays 0.
					long getLengthOnStorage(long length) {
						long blocks = length / blockSize;
						long blockLength = blocks * blockSize;
						if (blockLength < length) {
							blockLength += blockSize;
						}
						return blockLength;
					}

					@Override
					public void afterDirectory(File dir) {
						// Every directory adds at least 8192 bytes.
						bytesTotal[0] += Math.max(8192, blockSize);
					}

					@Override 
					public void onFile(File f) {
						long length = getLengthOnStorage(f.length());
						bytesTotal[0] += length;
					}
				};

				ft.traverse(dir);
			} catch (IOException iOEr) {
				System.err.println("FileUtil#bytesTotalOfDir: IOException " + iOEr.getMessage());
			}
		}
		return bytesTotal[0];
	}

	private static FileUtil.MoveMethodType testMoveMethod(File dirSource, File dirDest) {
		// Writes an 8192 byte probe named testMoveToken, then tries system move, rename and copy
		// in that order.
		File origin = new File( dirSource.getAbsolutePath() + File.separator + "testMoveToken" );
		File destination = new File( dirDest.getAbsolutePath() + File.separator + "testMoveToken" );

		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(origin);
			for (int i = 0; i < 8192; i++) {
				outStream.write(data, 0, 1);
			}
			outStream.flush();
		} catch (IOException iOEr) {
			System.err.println("FileUtil#testMoveMethod: IOException " + iOEr.getMessage());
			// None is returned if the probe cannot be written.
			return FileUtil.MoveMethodType.None;
		} finally {
			tryClose( outStream );
		}
		assureDestination(destination);
		if ( moveP( origin, destination ) ) {
			destination.delete();
			return FileUtil.MoveMethodType.System;
		}

		if ( origin.renameTo( destination ) ) {
			destination.delete();
			return FileUtil.MoveMethodType.File;
		}

		if ( copyToAndDelete(origin, destination) ) {
			destination.delete();
			return FileUtil.MoveMethodType.Copy;
		}
		origin.delete();
		return FileUtil.MoveMethodType.None;
	}


	private static boolean copyToAndDelete(File origin, File destination) {
		FileOutputStream os = null;
		FileInputStream is = null;
		boolean r = false;
		try {
			try {
				os = new FileOutputStream(destination);
				is = new FileInputStream(origin);
				// The origin is deleted only after a copy without IOException. On failure it
				// stays.
				captureStream(is, os, buffer);
				r = true;
			} catch (IOException iOEr) {				
				System.err.println("FileUtil#copyToAndDelete: IOException " + iOEr.getMessage());				
				return r;
			}
		} finally {
			tryClose(is, os);			
		}
		origin.delete();		
		return r;
	}


	public static FileParts getFileParts(File f) {
		return new FileParts( splitName( f.getName() ) );
	}
	
	public static FileParts getFileParts(String s) {
		return new FileParts( splitName(s) );
	}
	
	/**
	 * @param sName the name of the file or any String to split
	 * @return [<code>String</code>: the base of the filename, <code>String</code>: the supposed suffix in lower case]
	 */
	private static String[] splitName( String sName ) {
		String[] val = {"", ""};		
		// An extension is kept only if at least two characters follow the last dot: "a.b" has none
		// and "a.bc" gives "bc".
		int limit = sName.length() - 2;
		int dotIndex = sName.lastIndexOf('.');
		
		// A leading dot, as in ".profile", keeps the whole name as the base.
		if ( dotIndex > 0 ) {
			val[0] = sName.substring(0, dotIndex);
			if ( dotIndex < limit ) {
				// The English locale keeps lowercasing independent of the default locale.
				val[1] = sName.substring(dotIndex + 1).toLowerCase(Locale.ENGLISH);
			}
		} else {
			val[0] = sName;
		}
		
		return val;
	}	
	
	/**
	 * The constants follow the order in which testMoveMethod tries the methods.
	 */
	private static enum MoveMethodType {
		System,File,Copy,None
	}	
	
	
}
