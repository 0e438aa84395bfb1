package jp.tallaro.wifirouterweblogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import routerstub.RouterServer;

/** The home-screen widget, the start at boot and ConnectBodyDevel's form post. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndBootTest {
	private RouterServer router;
	private Device device;

	@Before
	public void setUp() throws Exception {
		router = new RouterServer("admin", "secret");
		router.useAsProxy();
		device = new Device();
	}

	@After
	public void tearDown() {
		router.stop();
	}

	private ImageView widgetImage(ShadowAppWidgetManager widgets, int id) {
		return (ImageView) widgets.getViewFor(id).findViewById(R.id.widget_image);
	}

	private int shownImage(ShadowAppWidgetManager widgets, int id) {
		return shadowOf(widgetImage(widgets, id).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void widgetFollowsThePollAndOpensTheMainScreen() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(device.app));
		int id = widgets.createWidget(Cwidget.class, R.layout.cwidget);
		assertEquals(R.drawable.widget_disconnected, shownImage(widgets, id));

		device.launchMain();
		device.poll();
		assertEquals(R.drawable.widget_login, shownImage(widgets, id));

		router.stop();
		device.alarmComesDue();
		device.poll();
		assertEquals(R.drawable.widget_disconnected, shownImage(widgets, id));

		shadowOf(device.app).clearNextStartedActivities();
		widgetImage(widgets, id).performClick();
		Intent i = shadowOf(device.app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
	}

	@Test
	public void widgetShowsConnectedAfterPluginLogin() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(device.app));
		int id = widgets.createWidget(Cwidget.class, R.layout.cwidget);
		device.installPlugin();
		device.launchMain();
		Map<String, String> settings = new HashMap<>();
		settings.put("user", "admin");
		settings.put("password", "secret");
		device.enterPluginSettings(settings);
		device.poll();
		assertEquals(R.drawable.widget_connected, shownImage(widgets, id));
	}

	@Test
	public void bootStartsThePollerWithoutTheMainScreen() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(device.app));
		int id = widgets.createWidget(Cwidget.class, R.layout.cwidget);
		Device.joinNewThreads(() -> {
			device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			Device.idle();
		});
		assertEquals(ConnectionPollBody.class.getName(), shadowOf(device.app).peekNextStartedService().getComponent().getClassName());
		device.poll();
		assertEquals(R.drawable.widget_login, shownImage(widgets, id));
	}

	@Test
	public void connectBodyDevelPostsTheLoginForm() throws Exception {
		Map<String, String> cfg = new HashMap<>();
		cfg.put("url", RouterServer.LOGIN_URL);
		cfg.put("user", "admin");
		cfg.put("password", "secret");
		new ConnectBodyDevel().execute(cfg).get();
		assertTrue(router.isLoggedIn());
	}
}
