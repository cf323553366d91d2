/*
 * Registers the demo user, opens the Info tab and checks its user, device id and version texts. It
 * then clicks the device id and checks that the id reaches the clipboard and a toast is shown.
 */
package com.ixvelix.ciandoaudioplayer.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.ixvelix.ciandoaudioplayer.AppHarness;
import com.ixvelix.ciandoaudioplayer.R;
import com.ixvelix.ciandoaudioplayer.activity.PlayerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class InfoTest extends AppHarness {

	@Test
	public void showsUserDeviceAndVersionAndCopiesTheDeviceId() {
		PlayerActivity activity = launch();
		answerRegisterPrompt(DEMO_USER, DEMO_PASSWORD);
		waitFor("registration", () -> app().getAppConfigInstance().isRegistered());
		activity.findViewById(R.id.tab_info).performClick();

		// no IMEI and no ANDROID_ID on the host: the id comes from the other values
		String deviceId = app().getClientAdapterInstance().getDeviceId();
		// The id must be 32 lowercase hex characters, and the id itself is the failure message so
		// a failure shows it.
		assertTrue(deviceId, deviceId.matches("[0-9a-f]{32}"));
		assertEquals(DEMO_USER, text(activity, R.id.info_user_email));
		assertEquals("Device ID: " + deviceId, text(activity, R.id.info_device_id));
		assertEquals("Version 1.0.6", text(activity, R.id.info_version));

		// Clicking the device id row copies only the id, without its "Device ID: " prefix, as the
		// first item of the primary clip.
		activity.findViewById(R.id.info_device_id).performClick();
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(deviceId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(activity.getString(R.string.appinfo_deviceinfo_copied), ShadowToast.getTextOfLatestToast());
	}

	private static String text(PlayerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
