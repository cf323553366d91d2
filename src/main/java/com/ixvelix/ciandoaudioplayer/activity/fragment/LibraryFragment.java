/*
 * Shows the library as a pull-to-refresh list whose SimpleAdapter reads the book maps held by the
 * application's LibraryProvider, and turns user actions into broadcasts and service starts. A tap,
 * or a chapter picked from the context menu, broadcasts a play request with a book id and chapter
 * number; the delete entry asks for confirmation, then removes the book through the provider and
 * broadcasts the deletion. A pull, or an empty library on resume, asks the provider to look for
 * books not yet downloaded when the network is up. Its callback offers them in a multi-choice
 * dialog, and OK sends the chosen books to DownloadService. selectedBook carries the book from a
 * click or context menu to the dialog listeners, and a flag guarded by the fragment's monitor
 * keeps only one download dialog pending.
 */
package com.ixvelix.ciandoaudioplayer.activity.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ixvelix.ciandoaudioplayer.PlayerApplication;
import com.ixvelix.ciandoaudioplayer.R;
import com.ixvelix.ciandoaudioplayer.activity.PlayerActivity;
import com.ixvelix.ciandoaudioplayer.data.Book;
import com.ixvelix.ciandoaudioplayer.data.LibraryDownloadListener;
import com.ixvelix.ciandoaudioplayer.data.LibraryProvider;
import com.ixvelix.ciandoaudioplayer.service.DownloadService;
import com.ixvelix.ciandoaudioplayer.service.MusicService;
import com.ixvelix.ciandoaudioplayer.util.NetworkHelper;
import com.ixvelix.ciandoaudioplayer.util.SettingsUtil;
import com.ixvelix.ciandoaudioplayer.util.Toaster;
import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.drm.data.AppConfig;
import com.dradanex.drm.data.BookInfo;
import com.dradanex.drm.data.ChapterInfo;
import com.dradanex.utils.StringUtil;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshBaseListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Extends the pull-to-refresh list fragment rather than BaseFragment, so it implements
 * IBaseFragment itself and repeats getPlayerApplication. As a LibraryDownloadListener it receives
 * the provider's callbacks.
 */
public class LibraryFragment extends PullToRefreshBaseListFragment<PullToRefreshListView> implements 
	PullToRefreshBase.OnRefreshListener<ListView>,LibraryDownloadListener,IBaseFragment {

	private static final String TAG = LibraryFragment.class.getSimpleName();

	/**
	 * Obtained from the application in onCreate. Its book list is the adapter's data, and it also
	 * holds the pending set of books ticked in the download dialog.
	 */
	private LibraryProvider libraryProvider;
	private NetworkHelper networkHelper;
	/**
	 * Built over the provider's book list and registered back with the provider through
	 * setAdapter.
	 */
	private SimpleAdapter mAdapter;

	private AppConfig appConf;
	private ClientAdapter clientAdapter;

	private SettingsUtil settings;
	/**
	 * Set by a row click and by onCreateContextMenu, and read by the chapter and delete dialog
	 * listeners, so those act on the book that was touched last.
	 */
	private Book selectedBook;

	// Processing chapter selection
	private AtomicReference<AlertDialog.Builder> chapterChooseDialog;

	// Processing book delete process
	private AtomicReference<AlertDialog.Builder> deleteConfirmDialog;

	// Processing download process
	private AtomicReference<AlertDialog.Builder> downloadChooseDialog;
	/**
	 * Allows only one download choice dialog at a time. It is set when the dialog is posted, and
	 * cleared by either button or by cancel.
	 */
	private volatile Boolean isDownlaodChooseDialogShowing = false;

	// Processing to complete the update
	private Runnable refreshComplete = new Runnable() {
		@Override
		public void run(){
			// Ends the list's refreshing state. Every use in this class posts it to the Toaster
			// handler rather than running it in place.
			getPullToRefreshListView().onRefreshComplete();
		}
	};	

	// At the time of download dialog multi-selection
	private DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			// Records each tick or untick by item index. The index follows the order of the titles
			// array passed to setMultiChoiceItems.
			libraryProvider.willDownloadLibraryClicked(which, isChecked);
		}
	};

	// When a download dialog button is clicked
	private DialogInterface.OnClickListener downloadChooseDialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			// Only OK starts a download. Cancel skips this block but still falls through to reset
			// the flag and clear the selection.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Intent intent = new Intent();
				intent.setAction("ACTION_REMOTE_LIBARY");
				// Unlike downloadLibrary, which starts the same service with no action, this
				// intent carries an action and the chosen books.
				intent.setClass(getActivity(), DownloadService.class);
				List<BookInfo> chosenBooks = libraryProvider.getWillDownloadLibrary();
				// Marks the chosen books before handing a copy of them to the service.
				clientAdapter.getLibraryInstance().markAndroidRequestedChapters(chosenBooks, -1);
				// Wrapping the list in an ArrayList gives putExtra a Serializable value, which a
				// plain List reference would not match.
				intent.putExtra("library", new ArrayList<BookInfo>(chosenBooks));
				getActivity().startService(intent);
			}
			// Reset the download dialog shown flag
			synchronized (LibraryFragment.this) {
				// Locks the fragment, the same monitor checkNotDownloadLibraryFinished holds while
				// it tests the flag.
				isDownlaodChooseDialogShowing = false;
			}
			// The pending selection is cleared after both OK and Cancel, once the intent has taken
			// its copy of the list.
			libraryProvider.clearWillDownloadLibrary();
		}
	};

	// When a delete confirmation button is clicked
	private DialogInterface.OnClickListener deleteConfirmDialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// selectedBook is the book whose context menu was opened, because
				// onCreateContextMenu set it before the delete item could be picked.
				libraryProvider.removeLibrary(selectedBook);

				Intent intent = new Intent(PlayerActivity.ACTION_DELETE_BOOK);
				intent.putExtra("bookId", selectedBook.getBookId());

				getActivity().sendBroadcast(intent);
			}
		}
	};

	// When we press the button to pick the chapter
	private DialogInterface.OnClickListener chapterChooseDialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the row index in the array from getChapterTitles and is passed to
			// getChapter as a chapter index, so both must list chapters in the same order.
			sendPlayAction(selectedBook, selectedBook.getChapter(which));
		}
	};

	// List long push processing
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

			// Returning true consumes the long press, so no context menu opens while playback is
			// active; returning false lets the registered context menu appear. The receiver
			// installs this listener only on play start, pause or progress broadcasts.
			if (settings.isPlaying()) {
				Toaster.getInstance().toast(getActivity(), R.string.play_msg_cannot_select_book);
				return true;
			}

			return false;
		}
	};

	// Life cycle - the initial creation
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appConf = getPlayerApplication().getAppConfigInstance();
		clientAdapter = getPlayerApplication().getClientAdapterInstance();

		libraryProvider = getPlayerApplication().getLibraryProvider();
		settings = getPlayerApplication().getSettings();
		// Each book map supplies values under the keys title, author and cover, which are bound in
		// that order to the title, author and cover views of the row layout.
		mAdapter = new SimpleAdapter(getActivity(), libraryProvider.getBooks(),
				R.layout.fragment_library_list_item, new String[] { "title", "author", "cover" },
				new int[] { R.id.title, R.id.author , R.id.cover});
		libraryProvider.setAdapter(mAdapter);
		// Registers this fragment so the provider can call the LibraryDownloadListener methods
		// below.
		libraryProvider.setDownloadListener(this);
		networkHelper = getPlayerApplication().getNetworkHelper();
	}

	// Life Cycle - at the time of the start
	@Override
	public void onStart() {
		super.onStart();

		setEmptyText(getText(R.string.msg_no_library));
		// The adapter from onCreate is reused, so the list keeps the same data source each time
		// the fragment restarts.
		setListAdapter(mAdapter);

		getPullToRefreshListView().setBackgroundResource(R.drawable.splash_background);

		// Pulling the list calls onRefresh below.
		getPullToRefreshListView().setOnRefreshListener(this);

		getPullToRefreshListView().setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				Toast.makeText(getActivity(), getActivity().getString(R.string.library_msg_end_of_list), Toast.LENGTH_SHORT).show();
			}
		});

		// A long press on a row opens library_context_menu through onCreateContextMenu, unless the
		// long-click listener installed during playback consumes it.
		registerForContextMenu(getListView());

		// Click on the list processing
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row click plays from the first chapter, because sendPlayAction receives null
				// for the chapter.
				selectedBook = (Book) parent.getItemAtPosition(position);
				sendPlayAction(selectedBook, null);
			}
		});

		// Paired with unregisterReceiver in onDestroyView.
		registerIntentReceiver();
	}

	@Override
	public void onResume() {

		super.onResume();

		Log.i(TAG, "LibraryFragment.onResume");

		// Called with false here and in notifyLibraryChanged, while the IBaseFragment
		// reloadLibrary passes true.
		libraryProvider.reloadLibrary(false);

		// Start refreshing when the library is empty
		if (libraryProvider.getBooks().size() == 0) {

			// setRefreshing shows the spinner and calls onRefresh directly, so an empty list
			// triggers a check for books without a pull.
			setRefreshing();

		}
	}

	// Subsequent processing after the creation of the context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only menus created for the list view itself are filled.
		if (v.getId() == android.R.id.list) {
			getActivity().getMenuInflater().inflate(R.menu.library_context_menu, menu);

			// For an AdapterView the menu info is an AdapterContextMenuInfo carrying the
			// long-pressed row position.
			int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

			selectedBook = (Book) getListView().getItemAtPosition(position);

			// Append the book title to the delete item
			for (int idx = 0; idx < menu.size(); idx++) {
				MenuItem menuItem = menu.getItem(idx);
				if (menuItem != null) {
					if (menuItem.getItemId() == R.id.action_delete_book) {
						// For example, an item labelled L on a book titled T becomes L "T". This
						// full title later becomes the confirm dialog's message.
						menuItem.setTitle(menuItem.getTitle() + " \"" + selectedBook.get("title") + "\"");
					}
				}
			}

		}
	}

	// When a context menu item is selected
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_choose_chapter) {
			// Each builder is made on first use and kept.
			if (chapterChooseDialog == null || chapterChooseDialog.get() == null) {
				initChapterChooseDialog();
			}
			// setItems runs on every use because the builder is kept while selectedBook may
			// change; show() builds a new dialog from the builder each time.
			chapterChooseDialog.get().setItems(selectedBook.getChapterTitles(getResources()), chapterChooseDialogClickListener);
			chapterChooseDialog.get().show();
		} else if (item.getItemId() == R.id.action_delete_book) {

			// Deleting the book that settings report as playing is refused with a toast. Any other
			// book, or any book while nothing plays, gets the confirm dialog.
			if (settings.isPlaying() && selectedBook != null && selectedBook.getBookId().equals(settings.getPlayingBookId())) {
				Toaster.getInstance().toast(getActivity(), StringUtil.formatMessage(getString(R.string.msg_playing_can_not_delete), selectedBook.getTitle()), Toast.LENGTH_LONG);
			} else {
				if (deleteConfirmDialog == null || deleteConfirmDialog.get() == null) {
					initDeleteConfirmDialog();
				}
				deleteConfirmDialog.get().setMessage(item.getTitle());
				deleteConfirmDialog.get().show();
			}
		}

		// Returns true for every item, so the selection always counts as handled here.
		return true;
	}

	// Life Cycle - destruction of the view
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Undoes the registration made in onStart.
		getActivity().unregisterReceiver(mIntentReceiver);

	}

	// Process that will occur following the update
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {

		// Is the network connection.
		if (!networkHelper.isConnected()) {
			// Without a network, the spinner is ended by posting refreshComplete, because
			// checkNotDownloadLibrary is not called on this path. When connected, the spinner ends
			// only once the provider reports back through checkNotDownloadLibraryFinished.
			Toaster.getInstance().toast(getActivity(), R.string.msg_network_not_connect);
			Toaster.getInstance().getHandler().post(refreshComplete);
		} else {
			// Check for books not yet downloaded
			libraryProvider.checkNotDownloadLibrary();
		}
	}

	/**
	 * Null titles toast the message; an empty array shows nothing; any other array feeds the
	 * download dialog. The spinner is ended in every case, even when a dialog is already pending.
	 */
	@Override
	public synchronized void checkNotDownloadLibraryFinished(String[] libraryTitles, final String message) {

		// Treatment of the refresh operation of the completion
		Toaster.getInstance().getHandler().post(refreshComplete);

		// The method is already synchronized on this; Java monitors are reentrant, so this inner
		// lock does not block.
		synchronized (this) {
			// Skip if the download dialog is already showing
			if (isDownlaodChooseDialogShowing) {
				return;
			}

			if (libraryTitles == null) {
				Toaster.getInstance().toast(getActivity(), message);
			} else if (libraryTitles.length == 0) {
				return;
			} else {
				// A final copy lets the anonymous Runnable capture the titles.
				final String[] finalLibraryTitles = libraryTitles;
				// Set here, not once the dialog shows, so a result that comes before then is skipped.
				isDownlaodChooseDialogShowing = true;
				Runnable alertResult = new Runnable() {
					@Override
					public void run() {
						// The builder and its buttons are made once and reused for later results.
						if (downloadChooseDialog == null || downloadChooseDialog.get() == null) {
							initDownloadChooseDialog();
						}
						// A null checked-state array means every title starts unchecked; ticks go
						// to multiChoiceClickListener.
						downloadChooseDialog.get().setMultiChoiceItems(finalLibraryTitles, null, multiChoiceClickListener);
						downloadChooseDialog.get().show();

					}
				};
				// The dialog is built and shown on the Toaster handler, not inline.
				Toaster.getInstance().getHandler().post(alertResult);
			}
		}
	}

	@Override
	public void notifyLibraryChanged() {
		libraryProvider.reloadLibrary(false);
		// Starts DownloadService with an intent that has no action and no extras.
		downloadLibrary();
	}

	@Override
	public void notifyCoverDownloaded(final BookInfo bookInfo) {
		// Reloading the single book is posted to the Toaster handler, so it runs there rather than
		// on the calling thread.
		Toaster.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				libraryProvider.reloadLibrary(bookInfo);
			}
		});
	}

	@Override
	public void notifyCoverDownloaded(String bookId) {
		// Unknown ids are ignored; only a book the provider still knows triggers a reload.
		BookInfo b = libraryProvider.getBookInfo(bookId);
		if (b != null) {
			notifyCoverDownloaded(b);
		}
	}

	@Override
	public void libraryExpired(Collection<BookInfo> expiredItems) {
		libraryProvider.removeLibrary(expiredItems);
	}

	@Override
	protected PullToRefreshListView onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState) {
		// Supplies the pull-to-refresh list view this fragment hosts, with default attributes.
		return new PullToRefreshListView(getActivity());
	}

	// Initialization processing
	private synchronized void initDownloadChooseDialog(){
		// Synchronized on the fragment, like the updates to the dialog flag. Both buttons share
		// one listener, which tells them apart by its which argument.
		downloadChooseDialog = new AtomicReference<>(new AlertDialog.Builder(getActivity()));
		downloadChooseDialog.get().setTitle(R.string.library_title_download);
		downloadChooseDialog.get().setIcon(android.R.drawable.ic_dialog_info);
		downloadChooseDialog.get().setNegativeButton(android.R.string.cancel, downloadChooseDialogClickListener);
		downloadChooseDialog.get().setPositiveButton(android.R.string.ok, downloadChooseDialogClickListener);
		
		// Back or a touch outside cancels the dialog instead of clicking a button, so this repeats
		// the button listener's cleanup: clear the selection and lower the flag.
		downloadChooseDialog.get().setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				libraryProvider.clearWillDownloadLibrary();
				synchronized (LibraryFragment.this) {
					isDownlaodChooseDialogShowing = false;
				}
			}
		});
		
	}
	
	private void initDeleteConfirmDialog(){
		deleteConfirmDialog = new AtomicReference<>(new AlertDialog.Builder(getActivity()));
		deleteConfirmDialog.get().setTitle(R.string.library_title_delete);
		deleteConfirmDialog.get().setIcon(android.R.drawable.ic_dialog_alert);
		// Cancel has no listener and only dismisses; selectedBook stays as it was.
		deleteConfirmDialog.get().setNegativeButton(android.R.string.cancel, null);
		deleteConfirmDialog.get().setPositiveButton(android.R.string.ok, deleteConfirmDialogClickListener);	
	}
	
	private void initChapterChooseDialog(){
		chapterChooseDialog = new AtomicReference<>(new AlertDialog.Builder(getActivity()));
		chapterChooseDialog.get().setTitle(R.string.library_action_choose_chapter);
		// No items are set here; onContextItemSelected sets them from the selected book each time.
		chapterChooseDialog.get().setIcon(android.R.drawable.ic_dialog_info);
		
	}


	// When you perform a download
	private void downloadLibrary(){
		Intent intent=new Intent();
		intent.setClass(getActivity(), DownloadService.class);
		getActivity().startService(intent);
	}
	
	// Play processing
	// If chapterInfo is null, playback starts from the first chapter
	private void sendPlayAction(Book book, ChapterInfo chapterInfo){
		Intent intent = new Intent(PlayerActivity.ACTION_LIST_ITEM_SELECTED);

		intent.putExtra("bookId", book.getBookId());
		// For example, a row tap sends the chapterNo of getChapter(0), while a pick in the chapter
		// dialog sends that chapter's own number.
		intent.putExtra("chapterNo", (chapterInfo == null ? book.getChapter(0).getChapterNo() : chapterInfo.getChapterNo()));

		// Playback is only requested by broadcast; nothing starts playing in this fragment.
		getActivity().sendBroadcast(intent);
	}
	
	
	/**
	 * A stop broadcast removes the long-click guard so long presses open the context menu again.
	 * Play start, pause and progress broadcasts install the guard.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Done cover download
			if ("NOTIFY_COVER_DOWNLOADED".equals(intent.getAction())) {
				// A cover broadcast without a bookId extra is ignored.
				if (intent.getExtras() != null && intent.getExtras().get("bookId") != null) {
					notifyCoverDownloaded(intent.getExtras().getString("bookId"));
				}
			}

			// Stop Play
			else if (MusicService.NOTIFY_STOPED.equals(intent.getAction())){
				getListView().setOnItemLongClickListener(null);

			} else if (MusicService.NOTIFY_PLAY_START.equals(intent.getAction()) || MusicService.NOTIFY_PAUSE.equals(intent.getAction()) || MusicService.NOTIFY_PROGRESS.equals(intent.getAction())) {
				getListView().setOnItemLongClickListener(longClickListener);
			}


		}
	};

    /**
     * Listens for the same five actions the receiver handles. It registers on the activity, so the
     * fragment must be attached.
     */
    private void registerIntentReceiver() {

		IntentFilter filter = new IntentFilter();

        // Cover an image
		filter.addAction("NOTIFY_COVER_DOWNLOADED");
		filter.addAction(MusicService.NOTIFY_PLAY_START);
		filter.addAction(MusicService.NOTIFY_PROGRESS);
		filter.addAction(MusicService.NOTIFY_STOPED);
		filter.addAction(MusicService.NOTIFY_PAUSE);
		getActivity().registerReceiver(mIntentReceiver, filter);
	}
	
	@Override
	public boolean canGoBack() {
		// This fragment never consumes back presses, and goBack does nothing.
		return false;
	}

	@Override
	public void goBack() {
		
	}
	
	@Override
	public void setPlayInfo(String bookId, String chapterNo, boolean autoPlay) {
		// nothing to do
		
	}
	
	@Override
	public void setRefreshing() {
		// false shows the refreshing state without scrolling the header into view; the served
		// library's setRefreshing does not call the listener, so the refresh is started here.
		getPullToRefreshListView().setRefreshing(false);
		// onRefresh checks the network and either ends the spinner at once or asks the provider to
		// check for books.
		onRefresh(getPullToRefreshListView());
	}
	
	@Override
	public void reloadLibrary() {
		// Passes true, unlike onResume and notifyLibraryChanged, which pass false.
		libraryProvider.reloadLibrary(true);
		
	}


	@Override
	public PlayerApplication getPlayerApplication() {

		// Same cast as in BaseFragment, which this class does not extend. It needs an attached
		// activity.
		return (PlayerApplication) getActivity().getApplication();
	}
}
