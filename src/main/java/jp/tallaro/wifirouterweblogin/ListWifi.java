/*
 * Lists the SSIDs that the Wi-Fi manager reports for nearby access points, asking the given
 * activity for location permission when needed.
 */
package jp.tallaro.wifirouterweblogin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

public class ListWifi {
	Activity mAct;
	ListWifi(Activity act)
	{
		mAct = act;
	}
	/**
	 * Returns an empty array when Wi-Fi is not enabled. The permission request is asynchronous, so
	 * this call goes on and reads whatever results exist. getScanResults returns the latest
	 * completed scan, which need not be the scan just started. There is one entry per scan result.
	 */
	public String[] Scan()
	{
		WifiManager wifi = (WifiManager) mAct.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
		String[] items = {};
		if( wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED )
		{
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			{
				if( mAct.checkSelfPermission( android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ){
					mAct.requestPermissions(
							new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION }, 1 );
				}
			}

			System.out.println( wifi.startScan() );
			List<ScanResult> lstAPs = wifi.getScanResults();
			System.out.println("result size:" + lstAPs.size());
			items = new String[lstAPs.size()];
			for( int i=0;i<lstAPs.size();i++){
				String s = lstAPs.get(i).SSID;
				System.out.println(s);
				items[i] = s;
			}


		}
		return items;
	}
}
