/*
 * Tests the plugin settings screen CPluginSetting. They check that its header list shows the
 * installed plugin, that its preference keys join the setting key, an underscore and the plugin
 * id, that an edit reaches the settings table and the summary, and that only the app's own
 * fragment class is accepted.
 */
package jp.tallaro.wifirouterweblogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import jp.tallaro.wrtp.okixwirelessplugin.OkixWirelessPlugin;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Opens a new settings screen, checks the plugin's header and the Up item, and returns the
	 * summary of the preference for key on the plugin page; building a new activity each call
	 * means the summary reflects what is stored at that moment.
	 */
	private static CharSequence summaryOnPluginPage(String key) {
		CPluginSetting s = Robolectric.buildActivity(CPluginSetting.class).setup().get();
		// Item 0 is expected to be the header of the only installed plugin.
		PreferenceActivity.Header h = (PreferenceActivity.Header) s.getListAdapter().getItem(0);
		assertEquals(OkixWirelessPlugin.NAME, h.title);
		assertEquals(R.mipmap.ic_extension_black_24dp, h.iconRes);
		s.onHeaderClick(h, 0);
		Device.idle();
		PreferenceFragment f = (PreferenceFragment) s.getFragmentManager().getFragments().get(0);
		// Up, shown in the support action bar, leads back to the header list
		assertNotNull(s.getSupportActionBar());
		f.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(CPluginSetting.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// For key user and ID 1 the preference key is user_1.
		return f.findPreference(key + "_" + OkixWirelessPlugin.ID).getSummary();
	}

	@Test
	public void editIsStoredAndShownOnThePluginPage() {
		Device device = new Device();
		device.installPlugin();
		device.launchMain();
		// With nothing stored the summary shows this prompt.
		assertEquals("Please input here", summaryOnPluginPage("user"));

		device.enterPluginSettings(Collections.singletonMap("user", "alice"));
		// Read back from the settings table by plugin name, not from the shared preferences.
		assertEquals("alice", new CDBcommon(device.app).getPluginConf(OkixWirelessPlugin.NAME).get("user"));
		assertEquals("alice", summaryOnPluginPage("user"));

		// a setting key with "_" keeps it; a key of no plugin is not stored
		PreferenceManager.getDefaultSharedPreferences(device.app).edit()
				.putString("login_id_" + OkixWirelessPlugin.ID, "bob").putString("theme", "dark").commit();
		// commit writes synchronously, so the settings table is expected to hold the value when it
		// is read here, without the settings screen being open.
		assertEquals("bob", new CDBcommon(device.app).getPluginConf(OkixWirelessPlugin.NAME).get("login_id"));
	}

	@Test
	public void onlyTheAppsOwnFragmentsAreShown() {
		new Device().launchMain();
		CPluginSetting s = Robolectric.buildActivity(CPluginSetting.class).setup().get();
		// The nested GeneralPreferenceFragment is accepted and any other class name, here the
		// framework's base Fragment, is refused.
		assertTrue(s.isValidFragment(CPluginSetting.GeneralPreferenceFragment.class.getName()));
		assertFalse(s.isValidFragment(android.app.Fragment.class.getName()));
	}
}
