package com.ixvelix.ciandoaudioplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvelix.ciandoaudioplayer.activity.PlayerActivity;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start: with the DRM service stand-in on this machine, launches PlayerApplication +
 * PlayerActivity under Robolectric, writes target/screens/start.png, then registers the demo user,
 * gets the missing books and writes target/screens/library.png, then plays the first book and writes
 * target/screens/play.png, printing the texts on each screen.
 * Left out of the normal test run.
 */
public class StartApp extends AppHarness {

	@Test
	public void start() throws Exception {
		PlayerActivity activity = launch();
		screenshot(activity.getWindow().getDecorView(), "start");
		registerAndGetBooks();
		screenshot(activity.getWindow().getDecorView(), "library");

		// the host's media player needs to be told what it plays
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		waitFor("playing", () -> activity.findViewById(R.id.btn_pause) != null
				&& activity.findViewById(R.id.btn_pause).getVisibility() == View.VISIBLE);
		screenshot(activity.getWindow().getDecorView(), "play");
	}

	/** Writes the view as target/screens/NAME.png and prints the texts it shows. */
	static void screenshot(View root, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + file + ":");
		printTexts(root);
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
