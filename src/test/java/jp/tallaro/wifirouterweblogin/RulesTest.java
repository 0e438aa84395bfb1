/*
 * Three groups of rule tests: which registered plugins CDetect picks for a page given the scanned
 * SSIDs, how MyCaptivePortal follows meta refreshes, and how CDBcommon stores per-plugin settings.
 * The detection test registers anonymous OkixWirelessPlugin subclasses directly through
 * PluginManage.Connect. The refresh test points the JVM's HTTP proxy at a local server that
 * answers for any host.
 */
package jp.tallaro.wifirouterweblogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.tallaro.wrtp.okixwirelessplugin.OkixWirelessPlugin;

/** Plugin detection, following a login page and the settings store. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/** A plugin named name that serves ssid and knows the login page or not. */
	private static OkixWirelessPlugin plugin(final String name, final String ssid, final boolean knowsPage) {
		// Only the SSID map and Analyze are overridden; getName, getID and the rest are inherited.
		return new OkixWirelessPlugin() {
			@Override
			public Map getSSIDmap() {
				return Collections.singletonMap(ssid, name);
			}

			@Override
			public int Analyze(String html) {
				return knowsPage ? 7 : 0;
			}
		};
	}

	@Test
	public void detectionPrefersSsidAndHtmlThenHtmlNeverSsidOnly() {
		Device device = new Device();
		MainActivity ma = device.launchMain();
		PluginManage pm = ma.m_g.getPM();
		// a and b recognise any page and c recognises none, and each serves its own SSID.
		pm.Connect(new ComponentName("jp.tallaro.wrtp.a", "S"), plugin("a", "A", true));
		pm.Connect(new ComponentName("jp.tallaro.wrtp.b", "S"), plugin("b", "B", true));
		pm.Connect(new ComponentName("jp.tallaro.wrtp.c", "S"), plugin("c", "C", false));

		device.setScanResults(Arrays.asList("A", "C"));
		// With A and C in range, a matches both SSID and page, c only the SSID and b only the
		// page. Only a is returned, and its Analyze value 7 is recorded under its name.
		CDetect both = new CDetect(ma.m_g, "<html/>");
		assertEquals(Collections.singletonList("a"), both.execute());
		assertEquals(7, both.getType().get("a"));

		device.setScanResults(Collections.singletonList("C"));
		// With only C in range no plugin matches both. The result falls back to the plugins that
		// recognise the page, a and b, and c's SSID match alone is not enough.
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(new CDetect(ma.m_g, "<html/>").execute()));
	}

	/** Pages a and b refresh to each other, by URLs with a query that the portal needs. */
	@Test
	public void metaRefreshIsFollowedWithItsQueryAndEachPageOnce() throws Exception {
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/", ex -> {
			// /a refreshes to /b and any other path to /a, each with ?p=1. Only generate_204 or a
			// request carrying p=1 gets 200, so a follower that dropped the query would see 404.
			String next = ex.getRequestURI().getPath().equals("/a") ? "/b" : "/a";
			byte[] b = ("<html><head><meta http-equiv=\"Refresh\" content=\"0; url=http://portal.example" + next
					+ "?p=1\"></head></html>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders("/generate_204".equals(ex.getRequestURI().getPath()) || "p=1".equals(ex.getRequestURI().getQuery()) ? 200 : 404, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		portal.start();
		// Only the HTTP proxy is set, so MyCaptivePortal's plain HTTP requests reach this server
		// whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
		MyCaptivePortal cp = new MyCaptivePortal();
		// The expected path: generate_204 leads to /a, /a to /b, and /b back to /a, which was
		// already fetched. So the follow ends with 1 and its URL is /b with its query.
		assertEquals(1, (int) cp.call());
		assertEquals("http://portal.example/b?p=1", cp.getUrl());
		portal.stop(0);
	}

	@Test
	public void settingsStore() {
		CDBcommon db = new CDBcommon(RuntimeEnvironment.getApplication());
		db.setPluginID("first", "5");
		// first and okix are both given id 5. The assertions below expect the later mapping to
		// win, so settings under 5 belong to okix and first has none.
		db.setPluginID("okix", "5");
		db.setPluginID("other", "6");
		db.SafeInsert("5", "user", "alice");
		// A second SafeInsert for the same id and key is expected to update the row: one row for
		// id 5, holding bob.
		db.SafeInsert("5", "user", "bob");
		db.SafeInsert("6", "user", "carol");

		assertEquals(Collections.singletonMap("user", "bob"), db.getPluginConf("okix"));
		assertTrue(db.getPluginConf("first").isEmpty());
		assertEquals(1, db.SQLWrapper("select * from wifiroutertool where pid_id=5;").size());
		// Deleted through a second CDBcommon on the same database. Row 1 is the user row of id 5,
		// so okix then has no settings.
		assertTrue(new CDBcommon(RuntimeEnvironment.getApplication()).deleteTupple(1));
		assertTrue(db.getPluginConf("okix").isEmpty());
	}
}
