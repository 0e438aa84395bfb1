// Stand-in for a Wi-Fi router's web login server (a captive portal), for tests and the start.
// The app's fixed URLs reach it through the JVM's http(s).proxyHost/proxyPort settings.
package routerstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Until a login succeeds, generate_204 answers 200 with a page whose meta refresh leads to the
 * login form at LOGIN_URL; a POST of the right user and password there logs in; from then on
 * generate_204 answers 204.
 */
public class RouterServer {
	public static final String LOGIN_URL = "http://webaaa.login/aaa/login.html";

	private final String m_user;
	private final String m_password;
	private volatile boolean m_loggedIn = false;
	private final HttpServer m_server;

	public RouterServer(String user, String password) throws IOException {
		m_user = user;
		m_password = password;
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", this::handle);
		m_server.start();
	}

	/** Points the JVM's HTTP and HTTPS proxies at this server (it tunnels no HTTPS). */
	public void useAsProxy() {
		for (String scheme : new String[]{"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(m_server.getAddress().getPort()));
		}
	}

	public boolean isLoggedIn() {
		return m_loggedIn;
	}

	public void stop() {
		m_server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.endsWith("/generate_204")) {
			if (m_loggedIn) {
				answer(ex, 204, null);
			} else {
				answer(ex, 200, "<html><head><meta http-equiv=\"Refresh\" content=\"0;url=" + LOGIN_URL
						+ "\"></head><body>redirecting</body></html>");
			}
		} else if (path.equals("/aaa/login.html") && ex.getRequestMethod().equals("POST")) {
			Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (m_user.equals(form.get("user")) && m_password.equals(form.get("password"))) {
				m_loggedIn = true;
				answer(ex, 200, "<html><body>login ok</body></html>");
			} else {
				answer(ex, 403, "<html><body>login failed</body></html>");
			}
		} else if (path.equals("/aaa/login.html")) {
			answer(ex, 200, "<html><head><title>Wi-Fi login</title></head><body>"
					+ "<form method=\"post\" action=\"/aaa/login.html\">"
					+ "<input type=\"text\" name=\"user\"><input type=\"password\" name=\"password\">"
					+ "<input type=\"submit\" value=\"login\"></form></body></html>");
		} else {
			answer(ex, 404, "not found");
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void answer(HttpExchange ex, int code, String body) throws IOException {
		if (body == null) {
			ex.sendResponseHeaders(code, -1);
		} else {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(code, b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		}
		ex.close();
	}
}
