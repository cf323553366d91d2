/*
 * Checks the registration prompt that PlayerActivity shows on launch. Each test launches through
 * AppHarness, answers the prompt with answerRegisterPrompt, then reads the app config, the latest
 * dialog and the latest toast. A right answer must mark the config registered and show the user on
 * the Info tab. A wrong password or an empty field must leave the config unregistered and put up a
 * fresh prompt that is showing.
 */
package com.ixvelix.ciandoaudioplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.ixvelix.ciandoaudioplayer.AppHarness;
import com.ixvelix.ciandoaudioplayer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppHarness {

	@Test
	public void registersTheDeviceAndShowsTheUserOnInfo() {
		PlayerActivity activity = launch();
		answerRegisterPrompt(DEMO_USER, DEMO_PASSWORD);
		// Registration completes asynchronously, so the test polls isRegistered rather than
		// asserting right after the answer.
		waitFor("registration", () -> app().getAppConfigInstance().isRegistered());

		activity.findViewById(R.id.tab_info).performClick();
		assertEquals(DEMO_USER, ((TextView) activity.findViewById(R.id.info_user_email)).getText().toString());
		assertEquals("4711", app().getAppConfigInstance().getCustomerId());
	}

	@Test
	public void wrongPasswordShowsTheServiceMessageAndAsksAgain() {
		launch();
		Dialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		answerRegisterPrompt(DEMO_USER, "wrong");
		waitFor("the service's answer", () -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("The password is wrong.", ShadowToast.getTextOfLatestToast());
		// assertNotSame shows that the old prompt was replaced by a new dialog, not left as it
		// was.
		assertNotSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(app().getAppConfigInstance().isRegistered());
	}

	@Test
	public void anEmptyFieldAsksAgain() {
		launch();
		Dialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		answerRegisterPrompt(DEMO_USER, "");

		// There is no waitFor here: the new prompt must already be up as soon as the empty answer
		// is given.
		assertNotSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(app().getAppConfigInstance().isRegistered());
	}
}
