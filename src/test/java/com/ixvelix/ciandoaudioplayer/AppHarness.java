package com.ixvelix.ciandoaudioplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.ixvelix.ciandoaudioplayer.activity.PlayerActivity;
import com.ixvelix.ciandoaudioplayer.activity.fragment.LibraryFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import drmservice.DrmService;

/**
 * Runs the app as a phone would: the DRM service stand-in on this machine, Wi-Fi connected, and
 * the services that the app starts run by the harness, as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRegisteredReceiver.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHarness {

	public static final String DEMO_USER = "demo@example.com";
	public static final String DEMO_PASSWORD = "demo";

	protected static DrmService service;

	/** The activity that launch() started last. */
	protected ActivityController<PlayerActivity> launched;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	/** Before the app starts: service.url points at the stand-in. */
	@BeforeClass
	public static void startDrmService() throws Exception {
		service = DrmService.start(0);
		System.setProperty("service.url", service.getUrl());
	}

	@AfterClass
	public static void stopDrmService() {
		service.stop();
	}

	/**
	 * As for a new process, the next test starts without the SDK's singletons and services, once
	 * the app's threads have ended their work.
	 */
	@After
	public void endProcess() throws Exception {
		waitFor("the app's threads to end", AppHarness::noAppThreadRuns);
		services.values().forEach(ServiceController::destroy);
		services.clear();
		String[][] singletons = { { "com.dradanex.drm.client.ClientAdapter", "INSTANCE" },
				{ "com.dradanex.drm.data.AppConfig", "INSTANCE" }, { "com.dradanex.drm.data.AppConfig", "clientAdapterInstance" },
				{ "android.impl.drm.data.AppConfig", "CONTEXT" }, { "com.dradanex.drm.data.Library", "INSTANCE" },
				{ "com.dradanex.drm.data.Library", "clientAdapterInstance" }, { "com.dradanex.drm.data.PlayStatus", "INSTANCE" },
				{ "com.dradanex.drm.data.PlayStatus", "caInstance" }, { "com.dradanex.drm.data.service.XmlBookReader", "appConfig" },
				{ "com.dradanex.drm.client.listener.ClientNotifier", "clientAdapter" } };
		for (String[] singleton : singletons) {
			Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	protected static PlayerApplication app() {
		return (PlayerApplication) RuntimeEnvironment.getApplication();
	}

	protected static void connectWifi() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Starts the app on Wi-Fi. */
	protected PlayerActivity launch() {
		if (System.getProperty("showlog") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		connectWifi();
		launched = Robolectric.buildActivity(PlayerActivity.class).setup();
		return launched.get();
	}

	/** Answers the register prompt. */
	protected static void answerRegisterPrompt(String userId, String password) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.register_user_id)).setText(userId);
		((EditText) dialog.findViewById(R.id.register_password)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app, registers the demo user and downloads both books. */
	protected PlayerActivity launchWithBooks() {
		PlayerActivity activity = launch();
		registerAndGetBooks();
		return activity;
	}

	/** Registers the demo user at the prompt and downloads both books, until the download service has also checked them. */
	protected void registerAndGetBooks() {
		answerRegisterPrompt(DEMO_USER, DEMO_PASSWORD);
		AlertDialog choice = waitForTheBooksOffered();
		for (int i = 0; i < choice.getListView().getCount(); i++) {
			shadowOf(choice.getListView()).performItemClick(i);
		}
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("both books on the device", () -> app().getLibraryProvider().getBooks().size() == 2
				&& !app().getSettings().isDownloading() && allChaptersLocal() && noAppThreadRuns());
	}

	/** Waits for the dialog that offers the books missing on the device. */
	protected AlertDialog waitForTheBooksOffered() {
		waitFor("the missing books", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView() != null);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static LibraryFragment libraryOf(PlayerActivity activity) {
		return (LibraryFragment) activity.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof LibraryFragment).findFirst().get();
	}

	/** The chapter as the app decrypts it for playing. */
	protected static byte[] playStream(String bookId, String chapterNo) throws Throwable {
		try (InputStream in = app().getClientAdapterInstance().getPlayStream(bookId, chapterNo).getInputStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Whether no thread but the test's runs the app's code; an idle pool or timer thread runs none,
	 * nor does a server that waits for a client (the services' destroy ends it).
	 */
	private static boolean noAppThreadRuns() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().equals("java.net.ServerSocket") && frame.getMethodName().equals("accept")) {
					break;
				}
				if (thread.getKey() != Thread.currentThread()
						&& frame.getClassName().matches("(com\\.dradanex|com\\.ixvelix|android\\.impl)\\..*")) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean allChaptersLocal() {
		for (com.dradanex.drm.data.BookInfo book : app().getLibraryInstance().getLibrary()) {
			if (book.getExistingChapterCount() < book.getChapterCount()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Lets the main looper, the app's threads and the services it starts work until the condition
	 * holds.
	 */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the services that the app started, each one instance as on a device. */
	@SuppressWarnings("unchecked")
	protected void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			try {
				if (controller == null) {
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
					services.put(name, controller);
				}
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	protected <T extends Service> T runningService(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : type.cast(controller.get());
	}
}
