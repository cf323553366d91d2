package com.dradanex.drm.client.http;

import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.drm.client.listener.ClientNotifier;
import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.drm.data.Library;
import com.dradanex.drm.data.service.XmlBookReader;
import com.dradanex.drm.exception.Issue;
import com.dradanex.utils.FileUtil;
import com.dradanex.utils.Os;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs service client downloads and imports on a thread pool
 * and reports their results through ClientNotifier.
 */
public class MultiThreadedServiceClient {

	/** Hold import status. */
	private Map<String,Boolean> isImporting = new HashMap<String,Boolean>();
	
	//attributes
	private ServiceClient serviceClient;
	private ThreadPoolExecutor executor;
	private int poolSize = 4; //use 4 Threads by default
	private Library lib = null;
	private ClientAdapter clientAdapter;
	private int preferredLargeCoverSize = Os.isAndroid() ? 720 : 360;

	/**
	 * Constructor for components notification.
	 * @param serviceURL - URL: url for the HTTP client connection
	 * @param caInstance - ClientAdapter: adapter for client components
	 */
	public MultiThreadedServiceClient(URL serviceURL, ClientAdapter caInstance) {
		if (Os.isAndroid()) {
			poolSize = 2;
		}
		// Fixed-size pool with a queue of 100. When the queue is full, CallerRunsPolicy runs the
		// task on the submitting thread, which then blocks.
		executor = new ThreadPoolExecutor(
				poolSize,
				poolSize,
				30L,
				TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(100),
				//when the queue is full the calling thread runs the task
				new ThreadPoolExecutor.CallerRunsPolicy());
		// Idle threads end after 30 seconds, so a client that is no longer used holds none.
		executor.allowCoreThreadTimeOut(true);
		clientAdapter = caInstance;
		serviceClient = new ServiceClient(serviceURL, caInstance);
	}

	public void register(final String userId, final char[] pwd) {
		
		// Runs on the pool; an Issue is reported through ClientNotifier instead of being thrown.
		executor.execute(new Runnable() {
			public void run() {
				try {
					serviceClient.register(userId, pwd);
				} catch (Issue e) {
					// The lock is held during the 300 ms pause, which spaces out notifications
					// sent under the same lock.
					synchronized(userId) {
						new ClientNotifier(e, "userDeviceRegister").start();
						try {
							Thread.sleep(300);
						} catch (InterruptedException e2) {
						}
					}
				}
			}});
	}
	
	/** Brings the decision of big or small cover to the caller. */
	protected Callable<Boolean> downloadCover(final BookInfo book, final boolean extended) {
		return new Callable<Boolean>() {
			// Yields true only when the download returned a file; an Issue yields false after
			// notifying.
			public Boolean call() throws Exception {
				boolean isCoverOk = false;
				try {
					if (extended) {
						File largeCover = serviceClient.downloadExtendedCover(book, preferredLargeCoverSize);
						isCoverOk = largeCover != null ? true : false;
					}
					else {
						File cover = serviceClient.downloadCover(book);
						isCoverOk = cover != null ? true : false;
					}
				} catch (Issue e) {
					//signal the issue
                    synchronized(book) {
						new ClientNotifier(e, "coverDownload", null).start();
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e2) {
                        }
					}
					isCoverOk = false;
				}
				return isCoverOk;
			}};
	}
	
	/** 
	 * Creates a task downloading a chapter after a delay
	 * staggered by rank and chapter number.
	 * @param rank
	 */
	protected Callable<Boolean> downloadChapter(final ChapterInfo chapter, final int rank) {
		
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				boolean isChapterOk = false;
				// Staggers the start by rank and last digit. For example, rank 1 and chapter "23"
				// give 5+15=20, so the task sleeps 200 ms. chapterNo must parse as an int,
				// otherwise the task fails.
				int sleep = rank * 5 + (Integer.parseInt(chapter.getChapterNo()) % 10) * 5;
				try {
					if (sleep > 0) {
					    try {
					    	Thread.sleep(sleep*10);
					    } catch (InterruptedException e3) {}
					}
					File chapterFile = serviceClient.downloadChapter(chapter);
					isChapterOk = chapterFile != null;
				} catch (Issue e) {
					//signal the issue
                    synchronized(chapter.getBookInfo()) {
						new ClientNotifier(e, "chapterDownload", chapter.deepClone()).start();
						try {
							Thread.sleep(300);
						} catch (InterruptedException e2) {
						}
					}
					isChapterOk = false;
				}
				return isChapterOk;
			}};
	}
	
	/** Import an existing XML manifest file and delete it afterwards.
	 * It invokes notification of its result.
	 */
	public void importBookFromFile(final File bookFile) {
		
			XmlBookReader bookR = new XmlBookReader(bookFile, clientAdapter.getHashKitInstance());
			if (Os.isAndroid()) {
				bookR.markAndroidRequestedChapters(bookR.getLibrary(), -1);
			}
			//delete xml file
            bookFile.delete();
			if (bookR.getError() == null) {
				new Thread() {
					public void run() {
						//import books
						importBooks(bookR.getLibrary());
			    	}
				}.start();
			}
			else {
				//notify the reader error
				new ClientNotifier(bookR.getError(), "importLibraryFromFile", null).start();
			}
	}

	/**
	 * Imports the given incomplete books in a new thread.
	 * A notification is sent at once if there are no books.
	 */
	public void importIncompleteBooks(final Collection<BookInfo> books) {
		
		// books must not be null.
		if (books.size() == 0) {
			//signal that there is nothing to import
			new ClientNotifier(null, 0, 0).start();
		}
		else {
			new Thread() {
				public void run() {
					importBooks(books);
				}
			}.start();
		}
	}

	/** Requests chapters of a book starting at chapterNo, frees
	 * storage if needed and imports them. A notification is sent
	 * when nothing is imported.
	 */
	public void forceImportOfChapters(final BookInfo book, final String chapterNo, final int maxCount) {

		// Stays 0 on the early returns and on exceptions. In those cases, finally sends the
		// nothing-imported notification, and any exception still propagates.
		long totalFreeStorage = 0;
		try {
			//acceptance tests
			if (book == null) {
				throw new IllegalArgumentException("book cannot be [null]");
			}
			if (chapterNo == null) {
				throw new IllegalArgumentException("chapterNo cannot be [null]");
			}
			//nothing to do here
			if (book.isInvalid() || !book.isIncomplete()) {
				return;
			}
			long requiredBytes = book.requestChapters(chapterNo, maxCount);
			if (requiredBytes == 0) {
				return;
			}
			long availableBytes = new File(book.getBookPath()).getFreeSpace();
			long freedBytes = 0;
			if (availableBytes < requiredBytes) {
				// Only the shortfall is freed. For example, 500 required and 200 available asks
				// for 300.
				freedBytes = book.freeStorage(chapterNo, requiredBytes - availableBytes);
			}
			totalFreeStorage = freedBytes + availableBytes;
		}
		finally {
			if (totalFreeStorage == 0) {
				//nothing to import
				new ClientNotifier(book, 0, 0).start();
			}
			else {
				//persist the current library
				lib.save();
				new Thread() {
					public void run() {
						importBooks(Arrays.asList(new BookInfo[] {book}));
					}
				}.start();
			}
		}
	}
	
	/** 
	 * Fetches the books missing from the local library and
	 * imports them in a new thread. Notification is sent for it.
	 */
	public void importMissingBooks() {
		
		Collection<BookInfo> missingBooks;
		try {
			missingBooks = getMissingBookInfoEx(lib.getBookIdListAsString('+')).getLibrary();
			if (missingBooks.size() == 0) {
				//signal no missing books exist
				new ClientNotifier(null, 0, 0).start();
				return;
			}
			new Thread() {
				public void run() {
					importBooks(missingBooks);
				}
			}.start();
		}
		//signal no library has been fetched
		catch (Issue e) {
			if (e.getMessage().startsWith("xml-import") || 
					"media-file.manipulated".equals(e.getMessage())) {
				new ClientNotifier(e, "fetchUserLibrary", null).start();
			}
			else {
				new ClientNotifier(e, "fetchUserLibrary", null).start();
			}
		}
	}
	
	public Collection<BookInfo> getMissingBookInfo() {
	
		try {
			return getMissingBookInfoEx(lib.getBookIdListAsString('+')).getLibrary();
		}
		catch (Issue e) {
		}
		return new ArrayList<BookInfo>(0);
	}

	/** Retrieves from the server the books missing
	 * from the given id list.
	 */
	public XmlBookReader getMissingBookInfoEx(String existingIdList) throws Issue {
	
		Callable<XmlBookReader> task = new Callable<XmlBookReader>() {

			@Override
			public XmlBookReader call() throws Exception {
		
				ByteArrayInputStream memFile = null;
				XmlBookReader bookReader;
				try {
						memFile = new ByteArrayInputStream(serviceClient.getUserLibraryInfo(existingIdList));
						bookReader = new XmlBookReader(memFile, clientAdapter.getHashKitInstance());
				} catch (Issue e) {
					throw new Exception(e);
				}
				finally {
					FileUtil.tryClose(memFile);
					memFile = null;
				}
				return bookReader;
			}
		};
		// At most three causes are searched. The Issue usually sits at depth 2:
		// ExecutionException, then the wrapping Exception, then the Issue.
		int cnt = 3;
		Issue issue = null;
		XmlBookReader ret = null;
		try {
			ret = executor.submit(task).get();
		}
		catch (Exception e) {
			//look for a wrapped Issue in the first causes
			Throwable t = e;
			while ((t = t.getCause()) != null && cnt > 0) {
				cnt--;
				if (t instanceof Issue) {
					issue =(Issue) t; 
					break;
				}
			}
			if (issue != null) {
				throw issue;
			}
			// Failures without an Issue, such as an interrupted wait, are thrown as an Issue too.
			e.printStackTrace();
			throw new Issue("connection.attempt.failed", e);
		}
		
		// A parse error in the reader is thrown as an Issue.
		if (ret.getError() != null) {
			throw ret.getError();
		}
		return ret;
	}

	/** Default import operation. Notification is sent for it. */
	private void importBooks(Collection<BookInfo> books) {

		if (books == null || books.size() == 0) {
			new ClientNotifier(null, 0, 0).start();
			return;
		}
		List<Callable<Boolean>> tasks = new ArrayList<Callable<Boolean>>();
		for (BookInfo book : books) {
			
			String bookId;
			// The check and the set happen under one lock, so concurrent import threads skip a
			// book that is already being imported.
			synchronized(isImporting) {
				bookId = book.getBookId();
				if (isImporting.containsKey(bookId)) {
   	           		if (isImporting.get(bookId).equals(true)) {
   	           			continue;
   	           		}
    			}
				isImporting.put(bookId, true);
				// The library's instance replaces the given one, so downloads update the stored
				// book.
				BookInfo bInLib = lib.findBook(bookId);
				if (bInLib != null) {
					//get an instance from the permanent table
					book = bInLib;
				}
			}
			// The cover URLs must not be null. A cover is downloaded only when no local file
			// exists and a remote URL is known.
			if (!isCoverUrlLocal(book.getCoverUrl()) && (book.getRemoteCoverUrl() == null) == false) {
				tasks.add(downloadCover(book, false));
			}
			
			if (!isCoverUrlLocal(book.getExtendedCoverUrl()) && (book.getRemoteExtendedCoverUrl() == null) == false) {
				tasks.add(downloadCover(book, true));
			}
			int cnt = 0;
			for (ChapterInfo chapter : book.getChapters()) {
				if (chapter.canDownload()) {
					// Ranks cycle per book, for example 0,1,2,3,0 with a pool of 4, so the first
					// chapters start at different times.
					tasks.add(downloadChapter(chapter, cnt++ % poolSize));
				}
			}
			synchronized(isImporting) {
				// tasks is cleared after each book, so the size counts only this book's tasks.
				isImporting.put(book.getBookId(), tasks.size() > 0);
			}
				  try {
					//may raise Interrupted Exceptions
					List<Future<Boolean>> futureResult = executor.invokeAll(tasks);
					int successCount = 0;
					int failCount = 0;
					for (Future<Boolean> future : futureResult) {
						try {
							if (future.get().booleanValue()) {
								successCount++;
							}
							else {
								failCount++;
							}
						} catch (InterruptedException ie) {
							//neither counted as success nor as failure
						}
						catch (ExecutionException ee) {
							//neither counted as success nor as failure
						}
					}
				    synchronized(book) {
						new ClientNotifier(book, successCount, failCount).start();
						synchronized(isImporting) {
							// Reset after notifying, so the book can be imported again later.
							isImporting.put(bookId, false);
						}
				        try {
				            Thread.sleep(200);
				        } catch (InterruptedException e2) {
				        }
					}
				  }
                  catch (InterruptedException e) {
                	  //signal the interruption and drop the book
				      synchronized(book) {
                		  new ClientNotifier(new Issue("download.interrupted"), "importLibraryFromFile", null).start();
                		  // An interrupted book is removed and the library saved. The remaining
                		  // books are skipped and no completion notification is sent.
                		  lib.removeBookAndSave(bookId);
                          try {
                              Thread.sleep(200);
                          } catch (InterruptedException e2) {
                          }
                      }
                      book = null;
                      synchronized(isImporting) {
                		  isImporting.put(bookId, false);
                	  }
                      return;
                  }
                  finally {
                	  tasks.clear();
                  }
		}
		//signal completion of all imports
		new ClientNotifier(null, 0, 0).start();
	}
	
	/** Sets internal library for later serialization. */
	public void setLibraryInstance(Library libRef) {
		//do NOT allow library update
		if (lib == null && libRef != null) {
			lib = libRef;
		}
	}
	
	public Library getLibrayInstance() {
		return lib;
	}
	
	public void setPreferredLargeCoverSize(int size) {
		preferredLargeCoverSize = size;
	}
	
	@Override
	protected void finalize() throws Throwable {
		
		// Repeats until terminated, waiting up to 5 minutes per round.
		while (!executor.isTerminated()) {
			executor.shutdown();
			executor.awaitTermination(5, TimeUnit.MINUTES);
		}
		super.finalize();
	}
	
	private boolean isCoverUrlLocal(String coverUrl) {
		// Only a file URL can be local, and it counts only when the file exists. An unparsable URI
		// counts as not local.
		boolean isCoverLocal = coverUrl.startsWith("file:");
        URI coverURI;
        try {
            coverURI = new URI(coverUrl);
        }
        catch (URISyntaxException e1) {
            return false;
        }
        //test existence uses the file protocol
        if (isCoverLocal && !new File(coverURI).exists()) {
            isCoverLocal = false;
        }
        return isCoverLocal;
	}
}
