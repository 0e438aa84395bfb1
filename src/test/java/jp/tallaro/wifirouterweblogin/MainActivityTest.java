/*
 * Robolectric tests of the main screen. One checks that launching it with the plugin app installed
 * registers the plugin by name, SSID and database id and requests the poller service. Another
 * checks that the settings item opens CPluginSetting, and a third that the two debug buttons open
 * a web view on a fixed URL and hand the stored settings to the plugin's Connect.
 */
package jp.tallaro.wifirouterweblogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import jp.tallaro.wrtp.okixwirelessplugin.OkixWirelessPlugin;
import routerstub.RouterServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void opensAndRegistersEveryInstalledPlugin() {
		Device device = new Device();
		OkixWirelessPlugin plugin = device.installPlugin();
		MainActivity ma = device.launchMain();
		assertEquals("init", ((TextView) ma.findViewById(R.id.ConStatus)).getText().toString());
		assertNotNull(ma.getSupportActionBar());
		// getNextStartedService removes the start request it returns from Robolectric's queue of
		// started services.
		assertEquals(ConnectionPollBody.class.getName(), shadowOf(device.app).getNextStartedService().getComponent().getClassName());

		PluginManage pm = ma.m_g.getPM();
		assertEquals(plugin, pm.getPlugin("okixwirelessplugin"));
		assertEquals("okixwirelessplugin", pm.getSSID().get(OkixWirelessPlugin.SSID));
		// The plugin's name is expected in the pid table under id 1, the value of
		// OkixWirelessPlugin.ID.
		List<Map<String, String>> pid = new CDBcommon(device.app).SQLWrapper("select name from pid where id=1;");
		assertEquals("okixwirelessplugin", pid.get(0).get("name"));
	}

	@Test
	public void settingsItemOpensPluginSettings() {
		MainActivity ma = new Device().launchMain();
		ma.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		assertEquals(CPluginSetting.class.getName(), shadowOf(ma).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void debugButtons() throws Exception {
		RouterServer router = new RouterServer("admin", "secret");
		// Sends the JVM's HTTP and HTTPS requests to the local router server, so the app's fixed
		// URLs reach it.
		router.useAsProxy();
		Device device = new Device();
		OkixWirelessPlugin plugin = device.installPlugin();
		MainActivity ma = device.launchMain();

		ma.findViewById(R.id.dcm).performClick();
		Intent wv = shadowOf(ma).getNextStartedActivity();
		assertEquals(webviewActivity.class.getName(), wv.getComponent().getClassName());
		assertEquals("https://www.vendor.example", wv.getStringExtra("url"));

		// dcm1 hands the stored settings to the plugin's Connect: it then tries the fixed URL
		ma.findViewById(R.id.dcm1).performClick();
		// With nothing stored, Connect returns -1 and records this text before opening any
		// connection.
		assertEquals("user or password missing", plugin.getResult());
		Map<String, String> settings = new HashMap<>();
		settings.put("user", "admin");
		settings.put("password", "secret");
		device.enterPluginSettings(settings);
		ma.findViewById(R.id.dcm1).performClick();
		// With user and password stored, Connect gets as far as the HTTP attempt, so its result
		// becomes an HTTP status or an exception text.
		assertNotEquals("user or password missing", plugin.getResult());
		router.stop();
	}
}
