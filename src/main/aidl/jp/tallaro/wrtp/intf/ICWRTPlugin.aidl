// The interface that each login plugin app (package jp.tallaro.wrtp.*) serves to this app.
package jp.tallaro.wrtp.intf;

interface ICWRTPlugin {
	// nonzero when the plugin recognises the login page; the value is handed to Connect as "type"
	int Analyze(String html);
	// the plugin's settings, each a map of type, key and label
	List getSetting();
	String getName();
	// numeric id under which the settings are stored
	String getID();
	// SSID to plugin name
	Map getSSIDmap();
	// 1 logged in, 0 failed, -1 settings missing
	int Connect(in Map conf, String url);
	String getResult();
}
