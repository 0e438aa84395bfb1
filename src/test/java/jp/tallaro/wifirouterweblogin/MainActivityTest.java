package jp.tallaro.wifirouterweblogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void opens() {
		MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("init", ((TextView) ma.findViewById(R.id.ConStatus)).getText().toString());
		assertNotNull(ma.getSupportActionBar());
	}
}
