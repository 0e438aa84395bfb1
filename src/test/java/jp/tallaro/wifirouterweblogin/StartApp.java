package jp.tallaro.wifirouterweblogin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import routerstub.RouterServer;

/**
 * The start: the router stand-in (it accepts user "admin", password "secret"), the plugin app
 * installed, the main screen launched, then the resident poller for a few rounds. With
 * -Dlogin.user and -Dlogin.password, those are typed into the plugin's settings page first.
 * Run it with: mvn -B test -Dtest=StartApp [-Dlogin.user=admin -Dlogin.password=secret]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		RouterServer router = new RouterServer("admin", "secret");
		router.useAsProxy();
		Device device = new Device();
		device.installPlugin();
		MainActivity ma = device.launchMain();
		Map<String, String> settings = new LinkedHashMap<>();
		if (System.getProperty("login.user") != null) {
			settings.put("user", System.getProperty("login.user"));
			settings.put("password", System.getProperty("login.password", ""));
			device.enterPluginSettings(settings);
		}
		device.poll();
		for (int round = 1; ; round++) {
			System.out.println("=== round " + round + ": status " + Device.status(ma) + ", provider " + Device.provider(ma));
			for (String row : Device.log(ma)) {
				System.out.println("    " + row);
			}
			if (round == 3 || !device.alarmComesDue()) {
				break;
			}
			device.poll();
		}
		router.stop();
	}
}
