package jp.tallaro.wifirouterweblogin;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the login page of the "url" extra, with the "html" extra as its content when given, so
 * that the user can log in by hand.
 */
public class webviewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView wv = new WebView(this);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient());
		setContentView(wv);

		String strUrl = getIntent().getStringExtra("url");
		String strHtml = getIntent().getStringExtra("html");
		if (strHtml != null) {
			wv.loadDataWithBaseURL(strUrl, strHtml, "text/html", "UTF-8", strUrl);
		} else if (strUrl != null) {
			wv.loadUrl(strUrl);
		}
	}
}
