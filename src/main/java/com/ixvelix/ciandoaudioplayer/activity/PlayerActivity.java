/*
 * Builds the main screen: three tab views switch among three fragments that live as long as the
 * activity, and a broadcast from the library list jumps to the play tab with the chosen book and
 * chapter. The activity registers as an app status listener on the shared client adapter;
 * registration runs through the service client, and its outcome comes back through
 * appStatusChanged or appStatusError, which both move their work onto the UI thread. At start it
 * may also ask the download service to import a book file opened with the app and, once
 * registered, to import missing chapters.
 */
package com.ixvelix.ciandoaudioplayer.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;

import com.ixvelix.ciandoaudioplayer.PlayerApplication;
import com.ixvelix.ciandoaudioplayer.R;
import com.ixvelix.ciandoaudioplayer.activity.fragment.IBaseFragment;
import com.ixvelix.ciandoaudioplayer.activity.fragment.InfoFragment;
import com.ixvelix.ciandoaudioplayer.activity.fragment.LibraryFragment;
import com.ixvelix.ciandoaudioplayer.activity.fragment.PlayFragment;
import com.ixvelix.ciandoaudioplayer.dialog.ProgressBarDialog;
import com.ixvelix.ciandoaudioplayer.service.DownloadService;
import com.ixvelix.ciandoaudioplayer.util.Toaster;
import com.ixvelix.ciandoaudioplayer.view.TabItemView;
import com.dradanex.drm.client.ClientAdapter;
import com.dradanex.drm.client.listener.AppStatusListener;
import com.dradanex.drm.exception.Issue;

/**
 * The main screen: the tabs Library, Play and Info over their fragments, and the register prompt
 * while the device is not registered.
 */
public class PlayerActivity extends FragmentActivity implements AppStatusListener {

	public static final String ACTION_DELETE_BOOK = "ACTION_DELETE_BOOK";
	public static final String ACTION_LIST_ITEM_SELECTED = "ACTION_LIST_ITEM_SELECTED";

	/**
	 * Tab numbers are indexes into fragments, tabs and the tab id list in onCreate, so all three
	 * must keep the same order.
	 */
	private static final int TAB_LIBRARY = 0;
	private static final int TAB_PLAY = 1;

	/**
	 * Created once per activity; each fragment's index is its tab number.
	 */
	private final Fragment[] fragments = { new LibraryFragment(), new PlayFragment(), new InfoFragment() };
	private final TabItemView[] tabs = new TabItemView[fragments.length];
	private int currentTab;

	private ClientAdapter clientAdapter;
	private ProgressBarDialog progressDialog;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it also fires while the activity is
	 * in the background.
	 */
	private final BroadcastReceiver listItemSelectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Switching first makes the play fragment added before it receives the play info,
			// since selectTab runs its transaction at once.
			selectTab(TAB_PLAY);
			((IBaseFragment) fragments[TAB_PLAY]).setPlayInfo(intent.getStringExtra("bookId"),
					intent.getStringExtra("chapterNo"), true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		PlayerApplication app = (PlayerApplication) getApplication();
		clientAdapter = app.getClientAdapterInstance();
		// Paired with the removal in onDestroy; otherwise the singleton adapter would keep a
		// reference to a destroyed activity.
		clientAdapter.addAppStatusListener(this);

		int[] tabIds = { R.id.tab_library, R.id.tab_play, R.id.tab_info };
		for (int i = 0; i < tabs.length; i++) {
			// A final copy of the index for the anonymous click listener to capture.
			final int tab = i;
			tabs[i] = (TabItemView) findViewById(tabIds[i]);
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(tab);
				}
			});
		}
		selectTab(TAB_LIBRARY);

		registerReceiver(listItemSelectedReceiver, new IntentFilter(ACTION_LIST_ITEM_SELECTED));

		// a book file opened with the app
		if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
			startService(downloadIntent(DownloadService.ACTION_IMPORT_BOOK_FROM_FILE).setData(getIntent().getData()));
		}

		if (app.getAppConfigInstance().isRegistered()) {
			startService(downloadIntent(DownloadService.ACTION_IMPORT_MISSING_CHAPTERS));
		} else {
			// The register dialog cannot be cancelled and keeps reappearing until registration
			// succeeds.
			showRegisterDialog();
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the two registrations of onCreate in reverse order before the activity goes.
		clientAdapter.getAppStatusListeners().remove(this);
		unregisterReceiver(listItemSelectedReceiver);
		super.onDestroy();
	}

	private Intent downloadIntent(String action) {
		Intent intent = new Intent(action);
		intent.setClass(this, DownloadService.class);
		return intent;
	}

	/**
	 * Shows the fragment of the tab; once it is started, it refreshes itself.
	 */
	private void selectTab(int tab) {
		currentTab = tab;
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == tab);
		}
		// Detached, not replaced: the other tabs' fragments live on with their receivers (PlayFragment
		// keeps its own until onDestroy), so PlayFragment hears ACTION_DELETE_BOOK from the Library.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			if (i != tab && fragments[i].isAdded()) {
				transaction.detach(fragments[i]);
			}
		}
		if (fragments[tab].isDetached()) {
			transaction.attach(fragments[tab]);
		} else if (!fragments[tab].isAdded()) {
			transaction.add(R.id.fragment_container, fragments[tab]);
		}
		transaction.commit();
		// commit only schedules the transaction; running it now makes isResumed below reflect this
		// switch.
		getSupportFragmentManager().executePendingTransactions();

		// During onCreate the activity is not resumed yet, so the first tab is not told to refresh
		// from here.
		if (fragments[tab].isResumed()) {
			((IBaseFragment) fragments[tab]).setRefreshing();
		}
	}

	@Override
	public void onBackPressed() {
		IBaseFragment fragment = (IBaseFragment) fragments[currentTab];
		// Back goes to the current fragment first; the activity handles it only when the fragment
		// has nothing to go back to.
		if (fragment.canGoBack()) {
			fragment.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Asks for user id and password until both are given, then registers while a progress dialog
	 * waits for the answer.
	 */
	private void showRegisterDialog() {
		final View layout = getLayoutInflater().inflate(R.layout.dialog_register, null);
		new AlertDialog.Builder(this)
				.setTitle(R.string.register_title)
				.setView(layout)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The user id is trimmed but the password is not, so spaces around a
						// password are kept.
						String userId = ((EditText) layout.findViewById(R.id.register_user_id)).getText().toString().trim();
						String password = ((EditText) layout.findViewById(R.id.register_password)).getText().toString();
						if (userId.length() == 0 || password.length() == 0) {
							// An empty field reopens the prompt with a freshly inflated layout, so
							// what was typed is lost.
							showRegisterDialog();
						} else {
							// Kept in a field so the status callbacks can dismiss it when the
							// answer arrives.
							progressDialog = new ProgressBarDialog.Builder(PlayerActivity.this).create();
							progressDialog.show();
							// The answer is handled in appStatusChanged or appStatusError under
							// the register context.
							clientAdapter.getServiceClientInstance().register(userId, password.toCharArray());
						}
					}
				}).show();
	}

	@Override
	public void appStatusChanged(String context) {
		// Other contexts are ignored; runOnUiThread runs the work at once on the UI thread and
		// posts it from any other thread.
		if (CONTEXT_DEVICE_REGISTER.equals(context)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog();
					IBaseFragment library = (IBaseFragment) fragments[TAB_LIBRARY];
					// The library is reloaded even when its tab is hidden, but only a resumed
					// fragment is told to refresh.
					library.reloadLibrary();
					if (fragments[TAB_LIBRARY].isResumed()) {
						library.setRefreshing();
					}
				}
			});
		}
	}

	@Override
	public void appStatusError(final Issue ex, String context) {
		if (CONTEXT_DEVICE_REGISTER.equals(context)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog();
					Toaster.getInstance().toast(PlayerActivity.this, ex.getLocalizedMessage());
					// After a failure the message is shown and the prompt reopened, so the user is
					// asked again.
					showRegisterDialog();
				}
			});
		}
	}

	private void dismissProgressDialog() {
		// Guards against a callback with no dialog shown; clearing the field makes a second call
		// do nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
