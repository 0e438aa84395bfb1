/*
 * Finds installed plugin apps by package name prefix and tracks the AIDL interfaces bound from
 * them. InitPlugins builds the bind intents, and the caller does the binding. Connect and
 * Disconnect, called from the service connection, add and remove plugins keyed by a short name.
 * Connect also merges each plugin's SSID map into m_ssid and stores its ID through CDBcommon.
 */
package jp.tallaro.wifirouterweblogin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.tallaro.wrtp.intf.ICWRTPlugin;

public class PluginManage
{
	/**
	 * Keyed by the package name with everything up to "wrtp." removed. For example,
	 * "jp.tallaro.wrtp.okixwirelessplugin" becomes "okixwirelessplugin".
	 */
	private Map<String,ICWRTPlugin> m_Plugins = new HashMap<String,ICWRTPlugin>();
	/**
	 * Merged from every plugin that connects. A later plugin overwrites an equal key, and
	 * Disconnect does not remove entries.
	 */
	private Map<String,String> m_ssid =  new HashMap<String,String>();
	Activity m_Act;
	PluginManage(Activity activity)
	{
		m_Act = activity;
	}

	public List<Intent> InitPlugins()
	{
		final PackageManager insPM = m_Act.getPackageManager();

		List<Intent> lstRet = new ArrayList<Intent>();

		for( ApplicationInfo info: insPM.getInstalledApplications(PackageManager.GET_META_DATA) )
		{
			// In the regex each '.' matches any character. The test runs on processName, and the
			// same string is used as the target package and as the prefix of the bind action.
			Pattern pat = Pattern.compile("^jp.tallaro.wrtp");
			Matcher m = pat.matcher(info.processName);
			if( m.find() )
			{
				// パッケージ名に接頭辞が一致
				System.out.println("INITPLUGIN" + insPM.getApplicationLabel(info));
				System.out.println("INITPLUGIN" + info.processName );
				Intent service = new Intent( info.processName + ".ACTION_BIND");
				service.setPackage( info.processName );
				lstRet.add( service );
			}
		}
		return lstRet;
	}

	public Map<String,ICWRTPlugin> getPluginList()
	{
		System.out.println( m_Plugins );
		return m_Plugins;
	}

	public ICWRTPlugin getPlugin(String name)
	{
		System.out.println( m_Plugins );
		return m_Plugins.get( name );
	}

	public Map<String,String> getSSID()
	{
		return m_ssid;
	}

	public Integer Connect(ComponentName name, IBinder service)
	{
		ICWRTPlugin plugin = ICWRTPlugin.Stub.asInterface(service);
		String pkg = name.getPackageName();
		System.out.println( "PackageName:" + pkg );
		// The greedy match removes everything up to the last "wrtp" and the character after it,
		// which gives the same key that Disconnect derives.
		pkg = pkg.replaceAll("^.*wrtp.","");

		m_Plugins.put(pkg, plugin);
		try{
			// A failure here is only printed, and the plugin stays registered.
			m_ssid.putAll( plugin.getSSIDmap() );
		}
		catch( Exception e ){
			System.out.println( e );
		}

		String strPid = "";
		try {
			strPid = plugin.getID();
		}catch(Exception e){
			System.out.println( e );
			// The plugin stays in m_Plugins, but no ID is stored for it.
			return -1;
		}
		CDBcommon insDB = new CDBcommon( m_Act.getApplicationContext() );
		insDB.setPluginID( pkg,strPid );
		insDB.close();

		return 0;
	}

	public Integer Disconnect(ComponentName name)
	{
		m_Plugins.remove( name.getPackageName().replaceAll("^.*wrtp.","") );

		return 0;
	}


}
