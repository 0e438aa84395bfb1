/*
 * Each test gets a fresh local router server that accepts admin/secret and that the JVM's proxy
 * settings point at, and a fresh Device. Tests run the poller by hand with Device.poll and advance
 * to its next run with Device.alarmComesDue. They then read the main screen's log (newest row
 * first), status and provider, the widget's image and the router's login flag. The router is
 * stopped after each test, and some tests stop it earlier so that nothing is listening.
 */
package jp.tallaro.wifirouterweblogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import routerstub.RouterServer;

/** The poller and what it drives: plugin and manual login, the widget, the start at boot; and ConnectBodyDevel. */
@RunWith(RobolectricTestRunner.class)
public class PollTest {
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

	/**
	 * Installs the plugin, launches the main screen and stores the given user and password on the
	 * plugin's settings page; the poller has not run yet when this returns.
	 */
	private MainActivity mainWithPlugin(String user, String password) {
		device.installPlugin();
		MainActivity ma = device.launchMain();
		Map<String, String> settings = new HashMap<>();
		settings.put("user", user);
		settings.put("password", password);
		device.enterPluginSettings(settings);
		return ma;
	}

	@Test
	public void pluginLogsInThenPollSaysConnected() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(device.app));
		// The widget is created before the first poll so the test can see the image that poll
		// sets.
		int id = widgets.createWidget(Cwidget.class, R.layout.cwidget);
		MainActivity ma = mainWithPlugin("admin", "secret");
		// First poll: the router answers generate_204 with a refresh to its login form. The plugin
		// recognises that form and posts admin/secret, so the log names the plugin and the router
		// records the login.
		device.poll();
		assertEquals(R.drawable.widget_connected, shownImage(widgets, id));
		assertTrue(Device.log(ma).get(0).endsWith(":connected: okixwirelessplugin"));
		assertEquals("okixwirelessplugin", Device.provider(ma));
		assertTrue(router.isLoggedIn());

		// The first poll must have set the next alarm. After the login the router answers
		// generate_204 with 204, so the second poll logs plain connected with no plugin named.
		assertTrue(device.alarmComesDue());
		device.poll();
		assertTrue(Device.log(ma).get(0).endsWith(":connected"));
		assertEquals("connected", Device.status(ma));
	}

	@Test
	public void missingOrWrongSettingsAreLogged() {
		MainActivity ma = mainWithPlugin("", "");
		device.poll();
		// Empty user and password give this row instead of a login attempt.
		assertTrue(Device.log(ma).get(0).endsWith("no plugin parameter specified: okixwirelessplugin"));

		// enterPluginSettings sets only the keys in its map, so after these two calls the stored
		// pair is admin/wrong.
		device.enterPluginSettings(java.util.Collections.singletonMap("password", "wrong"));
		device.enterPluginSettings(java.util.Collections.singletonMap("user", "admin"));
		device.alarmComesDue();
		device.poll();
		// The router answers the wrong password with 403. The plugin's result is logged after the
		// failure row, so it is row 0 and the failure row 1.
		assertTrue(Device.log(ma).get(0).endsWith("log:HTTP 403"));
		assertTrue(Device.log(ma).get(1).endsWith("connect fail: okixwirelessplugin"));
		assertEquals("disconnected", Device.status(ma));
		assertFalse(router.isLoggedIn());
	}

	@Test
	public void nothingListeningSaysDisconnected() {
		// Stopped before launch, so the proxy port is closed and the poll's request fails.
		router.stop();
		MainActivity ma = device.launchMain();
		device.poll();
		assertTrue(Device.log(ma).get(0).endsWith("disconnected"));
		assertEquals("disconnected", Device.status(ma));
	}

	@Test
	public void unknownLoginPageOpensManualLogin() {
		MainActivity ma = device.launchMain();
		// a web view that OpenIntent opened, and that was closed, leaves room for the login page
		ma.OpenIntent();
		// Drains the activity that OpenIntent started, so the next intent read is the one the poll
		// starts.
		shadowOf(ma).getNextStartedActivity();
		// No plugin is installed here, so the login page is unknown. The poll opens it in
		// webviewActivity with the fetched HTML as an extra, logs "#2:no plugin detected" and
		// posts notification 2.
		device.poll();
		Intent wv = shadowOf(ma).getNextStartedActivity();
		assertEquals(webviewActivity.class.getName(), wv.getComponent().getClassName());
		assertEquals(RouterServer.LOGIN_URL, wv.getStringExtra("url"));
		assertTrue(wv.getStringExtra("html").contains("<form"));
		assertTrue(Device.log(ma).contains("#2:no plugin detected"));
		assertEquals("disconnected", Device.status(ma));
		NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(2));

		// back closes the page; the result lets a later login page open it again
		webviewActivity page = Robolectric.buildActivity(webviewActivity.class, wv).setup().get();
		page.onBackPressed();
		assertTrue(page.isFinishing());
		shadowOf(ma).receiveResult(wv, Activity.RESULT_CANCELED, null);
		device.alarmComesDue();
		device.poll();
		assertNotNull(shadowOf(ma).getNextStartedActivity());
	}

	@Test
	public void stopResidentIfActiveStopsThePoller() {
		device.launchMain();
		device.poll();
		// Called after a poll, so an alarm is pending; afterwards none is scheduled and a stop
		// request for the poller service is recorded.
		ConnectionPollBody.stopResidentIfActive(device.app);
		AlarmManager am = (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE);
		assertNull(shadowOf(am).peekNextScheduledAlarm());
		assertEquals(ConnectionPollBody.class.getName(), shadowOf(device.app).getNextStoppedService().getComponent().getClassName());
	}

	private ImageView widgetImage(ShadowAppWidgetManager widgets, int id) {
		return (ImageView) widgets.getViewFor(id).findViewById(R.id.widget_image);
	}

	/**
	 * getCreatedFromResId gives the drawable resource the image was set from, so it can be
	 * compared with R.drawable ids.
	 */
	private int shownImage(ShadowAppWidgetManager widgets, int id) {
		return shadowOf(widgetImage(widgets, id).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void widgetFollowsThePollAndOpensTheMainScreen() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(device.app));
		int id = widgets.createWidget(Cwidget.class, R.layout.cwidget);
		// Before any poll the widget already shows the disconnected image.
		assertEquals(R.drawable.widget_disconnected, shownImage(widgets, id));

		device.launchMain();
		device.poll();
		// With the router up and no plugin installed, the poll meets a login page it cannot handle
		// and the widget shows the login image.
		assertEquals(R.drawable.widget_login, shownImage(widgets, id));

		router.stop();
		device.alarmComesDue();
		device.poll();
		assertEquals(R.drawable.widget_disconnected, shownImage(widgets, id));

		// Cleared so that the intent read after the click comes from the click and not from an
		// earlier start.
		shadowOf(device.app).clearNextStartedActivities();
		widgetImage(widgets, id).performClick();
		Intent i = shadowOf(device.app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
	}

	@Test
	public void bootStartsThePollerWithoutTheMainScreen() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(device.app));
		int id = widgets.createWidget(Cwidget.class, R.layout.cwidget);
		// The boot broadcast is delivered through the main looper, so idle runs inside the lambda;
		// joinNewThreads then waits for any worker threads that started.
		Device.joinNewThreads(() -> {
			device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			Device.idle();
		});
		// peek leaves the start request queued, so device.poll reads the same intent.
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
		// get() blocks until the background login has finished, before the router's flag is
		// checked.
		new ConnectBodyDevel().execute(cfg).get();
		assertTrue(router.isLoggedIn());

		cfg.put("url", "webaaa.login/aaa/login.html");
		// A URL with no scheme is expected to give 0.
		assertEquals(0, new ConnectBodyDevel().execute(cfg).get());
	}
}
