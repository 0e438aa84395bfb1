package jp.tallaro.wifirouterweblogin;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.tallaro.wrtp.okixwirelessplugin.OkixWirelessPlugin;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static CharSequence summaryOnPluginPage(String key) {
		CPluginSetting s = Robolectric.buildActivity(CPluginSetting.class).setup().get();
		PreferenceActivity.Header h = (PreferenceActivity.Header) s.getListAdapter().getItem(0);
		assertEquals(OkixWirelessPlugin.NAME, h.title);
		assertEquals(R.mipmap.ic_extension_black_24dp, h.iconRes);
		s.onHeaderClick(h, 0);
		Device.idle();
		PreferenceFragment f = (PreferenceFragment) s.getFragmentManager().getFragments().get(0);
		return f.findPreference(key + "_" + OkixWirelessPlugin.ID).getSummary();
	}

	@Test
	public void editIsStoredAndShownOnThePluginPage() {
		Device device = new Device();
		device.installPlugin();
		device.launchMain();
		assertEquals("Please input here", summaryOnPluginPage("user"));

		device.enterPluginSettings(Collections.singletonMap("user", "alice"));
		assertEquals("alice", new CDBcommon(device.app).getPluginConf(OkixWirelessPlugin.NAME).get("user"));
		assertEquals("alice", summaryOnPluginPage("user"));
	}
}
