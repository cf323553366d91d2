/*
 * Tests how the app config stores its settings in settings.xml under the data dir, using the
 * shared app harness. Each test writes through the config, rereads the file with forceReloadProps
 * or a new instance, and checks what survived.
 */
package com.dradanex.drm.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvelix.ciandoaudioplayer.AppHarness;

import org.junit.Before;
import org.junit.Test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

public class AppConfigTest extends AppHarness {

	private AppConfig config;
	private Path settings;

	@Before
	public void appConfig() {
		config = app().getAppConfigInstance();
		settings = Paths.get(config.getDataDir(), "settings.xml");
	}

	@Test
	public void aTamperedSettingsFileLosesItsSecrets() throws Exception {
		// Registering stores the user id together with both secrets.
		config.saveUserIdAndSecrets(DEMO_USER, "user-secret", "device-secret");
		config.forceReloadProps();
		assertTrue(config.isRegistered());

		// Only the stored user id is changed on disk; after reloading, the secrets are gone while
		// the edited id is kept.
		Files.writeString(settings, Files.readString(settings).replace(DEMO_USER, "other@example.com"));
		config.forceReloadProps();

		assertFalse(config.isRegistered());
		assertNull(config.getUserSecret());
		assertEquals("other@example.com", config.getUserId());
	}

	@Test
	public void theFirstCustomerIdWins() {
		// The second save does not replace the first stored customer id.
		config.saveCustomerId("4711");
		config.saveCustomerId("0815");
		config.forceReloadProps();

		assertEquals("4711", config.getCustomerId());
	}

	@Test
	public void theHashListIsStoredAndGrowsWithoutRepeats() throws Exception {
		config.saveHashList(new LinkedHashSet<>(List.of("h1", "h2")));

		// A new instance has to read the stored list from the file, as after a restart.
		AppConfig restarted = new android.impl.drm.data.AppConfig();
		assertEquals(List.of("h1", "h2"), new ArrayList<>(restarted.getHashList()));
		restarted.saveNewHash("h3");
		restarted.saveNewHash("h2");

		Properties stored = new Properties();
		try (InputStream in = new FileInputStream(settings.toFile())) {
			stored.loadFromXML(in);
		}
		// The list is stored joined by '+' in insertion order, and the repeated h2 is not added
		// again.
		assertEquals("h1+h2+h3", stored.getProperty("x"));
		assertEquals(List.of("h1", "h2", "h3"), new ArrayList<>(new android.impl.drm.data.AppConfig().getHashList()));
	}
}
