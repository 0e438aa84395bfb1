/*
 * Forwards calls to a delegate made on first use. The delegate's view factory and onCreate run
 * before the framework's onCreate, while post-create, post-resume, stop and destroy reach it only
 * after the framework has handled them. Title changes are copied to it so the support bar shows
 * them, and a layout set by resource id goes through the delegate alone.
 */
package jp.tallaro.wifirouterweblogin;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * A PreferenceActivity with the support action bar: an AppCompatDelegate gets the lifecycle and
 * content-view calls it needs to show the bar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

	private AppCompatDelegate m_delegate;

	/**
	 * Created once and kept for the activity's life, so every forwarded call reaches the same
	 * delegate; the null argument gives it no AppCompat callback.
	 */
	private AppCompatDelegate getDelegate() {
		if (m_delegate == null) {
			m_delegate = AppCompatDelegate.create(this, null);
		}
		return m_delegate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate, so the delegate's view factory is in place before any
		// view of this activity is inflated.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	/**
	 * The framework's version is bypassed so the delegate can place the layout under the support
	 * action bar.
	 */
	@Override
	public void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().setTitle(title);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}
}
