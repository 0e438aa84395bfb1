// Stand-in for the login plugin app jp.tallaro.wrtp.okixwirelessplugin: the binder its service
// hands to the app, written from the app's calls. It recognises the router's login form and posts
// the stored user and password to it.
package jp.tallaro.wrtp.okixwirelessplugin;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.tallaro.wrtp.intf.ICWRTPlugin;

public class OkixWirelessPlugin extends ICWRTPlugin.Stub {
	public static final String PACKAGE = "jp.tallaro.wrtp.okixwirelessplugin";
	public static final String NAME = "okixwirelessplugin";
	public static final String ID = "1";
	public static final String SSID = "okix-wireless";

	private String m_result = "";

	@Override
	public int Analyze(String html) {
		boolean form = html != null && html.contains("<form") && html.contains("name=\"user\"")
				&& html.contains("name=\"password\"");
		return form ? 1 : 0;
	}

	@Override
	public List getSetting() {
		List<Map<String, String>> lst = new ArrayList<>();
		lst.add(setting("user", "User"));
		lst.add(setting("password", "Password"));
		return lst;
	}

	private static Map<String, String> setting(String key, String label) {
		Map<String, String> m = new HashMap<>();
		m.put("type", "EditTextPreference");
		m.put("key", key);
		m.put("label", label);
		return m;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public Map getSSIDmap() {
		Map<String, String> m = new HashMap<>();
		m.put(SSID, NAME);
		return m;
	}

	@Override
	public int Connect(Map conf, String url) {
		String user = conf == null ? null : (String) conf.get("user");
		String password = conf == null ? null : (String) conf.get("password");
		if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
			m_result = "user or password missing";
			return -1;
		}
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(4000);
			con.setReadTimeout(4000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			String body = "user=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
					+ "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
			try (OutputStream os = con.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int code = con.getResponseCode();
			m_result = "HTTP " + code;
			con.disconnect();
			return code == 200 ? 1 : 0;
		} catch (Exception e) {
			m_result = e.toString();
			return 0;
		}
	}

	@Override
	public String getResult() {
		return m_result;
	}
}
