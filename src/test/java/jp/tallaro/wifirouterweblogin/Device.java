package jp.tallaro.wifirouterweblogin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.tallaro.wrtp.okixwirelessplugin.OkixWirelessPlugin;

/**
 * The device's part, for the start and the tests: installs a plugin app, gives Wi-Fi scan
 * results, runs the service the app asked to start, lets its alarm come due. Nothing more.
 */
public class Device {
	public final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<ConnectionPollBody> m_poller;
	private int m_startId = 0;

	public Device() {
		// a new device: nothing is left of an earlier run in this JVM
		CGlobals.setAct(null);
		CGlobals.setHandler(null);
		ConnectionPollBody.activeService = null;
		setScanResults(Collections.<String>emptyList());
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public void setScanResults(List<String> ssids) {
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids) {
			ScanResult sr = new ScanResult();
			sr.SSID = ssid;
			results.add(sr);
		}
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		shadowOf(wm).setScanResults(results);
	}

	/** Installs the plugin app, its bindable service and an access point with its SSID. */
	public OkixWirelessPlugin installPlugin() {
		String pkg = OkixWirelessPlugin.PACKAGE;
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.processName = pkg;
		shadowOf(app.getPackageManager()).installPackage(pi);
		OkixWirelessPlugin plugin = new OkixWirelessPlugin();
		Intent bind = new Intent(pkg + ".ACTION_BIND").setPackage(pkg);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(pkg, pkg + ".PluginService"), plugin);
		setScanResults(Collections.singletonList(OkixWirelessPlugin.SSID));
		return plugin;
	}

	public MainActivity launchMain() {
		MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return ma;
	}

	/** Runs the poller for the start that was asked for last (by the app or its alarm). */
	public void poll() {
		Intent i = shadowOf(app).getNextStartedService();
		if (m_poller == null) {
			m_poller = Robolectric.buildService(ConnectionPollBody.class, i).create();
		}
		joinNewThreads(() -> m_poller.withIntent(i).startCommand(0, ++m_startId));
	}

	/** Runs r, then waits for the worker threads it started and for what they posted. */
	public static void joinNewThreads(Runnable r) {
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		r.run();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && !t.isDaemon()) {
				try {
					t.join(20000);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		idle();
	}

	/** Lets the time pass to the poller's next alarm and fires it; false when none is set. */
	public boolean alarmComesDue() {
		ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm a = sam.peekNextScheduledAlarm();
		if (a == null) {
			return false;
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, a.triggerAtTime - SystemClock.elapsedRealtime())));
		sam.fireAlarm(a);
		return true;
	}

	/** Types the given settings into the plugin's page of the settings screen. */
	public void enterPluginSettings(Map<String, String> settings) {
		CPluginSetting headers = Robolectric.buildActivity(CPluginSetting.class).setup().get();
		ListAdapter la = headers.getListAdapter();
		for (int i = 0; i < la.getCount(); i++) {
			PreferenceActivity.Header h = (PreferenceActivity.Header) la.getItem(i);
			if (OkixWirelessPlugin.NAME.equals(h.title)) {
				headers.onHeaderClick(h, i);
			}
		}
		idle();
		PreferenceFragment f = (PreferenceFragment) headers.getFragmentManager().getFragments().get(0);
		for (Map.Entry<String, String> e : settings.entrySet()) {
			((EditTextPreference) f.findPreference(e.getKey() + "_" + OkixWirelessPlugin.ID)).setText(e.getValue());
		}
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String status(MainActivity ma) {
		return ((TextView) ma.findViewById(R.id.ConStatus)).getText().toString();
	}

	public static String provider(MainActivity ma) {
		return ((TextView) ma.findViewById(R.id.provider)).getText().toString();
	}

	/** The log rows, newest first, as the main screen shows them. */
	public static List<String> log(MainActivity ma) {
		List<String> rows = new ArrayList<>();
		ListAdapter la = ((ListView) ma.findViewById(R.id.mainlv)).getAdapter();
		for (int i = 0; la != null && i < la.getCount(); i++) {
			rows.add(String.valueOf(la.getItem(i)));
		}
		return rows;
	}
}
