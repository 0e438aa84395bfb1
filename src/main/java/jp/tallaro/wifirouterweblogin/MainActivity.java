/*
 * The main screen: it shows the connection status and a short log, starts resident polling, and
 * binds plugin services while it is in the foreground. onCreate stores a PluginManage on the
 * CGlobals application and registers this activity and a Handler there. onResume binds every
 * plugin service found by InitPlugins, AidlConnection passes each binder on to PluginManage, and
 * onPause unbinds them all. showwevview opens a web view at most once until its result comes back.
 */
package jp.tallaro.wifirouterweblogin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.tallaro.wrtp.intf.ICWRTPlugin;

public class MainActivity extends AppCompatActivity implements View.OnCreateContextMenuListener
{

	public static int OVERLAY_PERMISSION_REQ_CODE = 1000;

	/**
	 * Log lines, newest first. addlvrow caps the list at 11 entries.
	 */
	private ArrayList<String> m_lstLog = new ArrayList<String>();
	/**
	 * Counter for the "#n:" prefix of log lines. It starts at 1 and only increases.
	 */
	private int m_logid = 1;
	private boolean m_status = false;
	private String m_provider = "";

	private ConnectionPoll m_ConPoll;
	/**
	 * Connections bound in onResume. onPause releases them.
	 */
	private List<AidlConnection> m_IPCcons = new ArrayList<>();

	public CGlobals m_g;
	Handler m_Handler;

	public AppCompatActivity m_this = this;

	/**
	 * Non-null while a web view started by showwevview is open. It blocks a second launch until
	 * onActivityResult clears it.
	 */
	private Intent m_wbintent;
	private ConnectionPoll m_cp;

	/**
	 * The provider text is shown only when connected. In the disconnected state it is cleared.
	 */
	public void showStatus( boolean bConnection, String strProb )
	{
		m_status = bConnection;
		TextView tvStatus = findViewById(R.id.ConStatus);
		TextView tvProb = findViewById(R.id.provider);
		if( bConnection ){
			tvStatus.setText( R.string.connected );
			tvProb.setText( strProb );
		}		else {
			tvStatus.setText( R.string.disconnected );
			tvProb.setText("");
		}
	}
	/**
	 * Example: the first call shows "#1:text" at the top. Inserting a 12th entry drops the oldest
	 * one, so the list stays at 11. The adapter is rebuilt on every call.
	 */
	public void addlvrow(String strLog)
	{
		m_lstLog.add(0,"#" + m_logid + ":" + strLog);
		m_logid++;
		if(m_lstLog.size() == 12){
			m_lstLog.remove(11);
		}
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this,R.layout.smalltextview,m_lstLog);
		ListView lv = findViewById(R.id.mainlv);
		lv.setAdapter(aa);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );

		Button btnDcm = findViewById(R.id.dcm);
		btnDcm.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DontClickMe(v);
					}
				}
		);
		Button btnDcm1 = findViewById(R.id.dcm1);
		btnDcm1.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DontClickMe1(v);
					}
				}
		);

		// The application object must be a CGlobals. The PluginManage is kept there so that
		// AidlConnection callbacks and other code reach the same instance.
		m_g = (CGlobals)getApplication();
		PluginManage insPM = new PluginManage(this);
		m_g.setPM(insPM);

		CGlobals.setAct( this );
		m_Handler = new Handler();
		CGlobals.setHandler(m_Handler);

		TextView tvStatus = findViewById(R.id.ConStatus);
		tvStatus.setText(R.string.init);

		m_cp = new ConnectionPollBody();
		m_cp.startResident(getApplication());


	}

	@Override
	public void onResume()
	{
		super.onResume();

		PluginManage insPM = m_g.getPM();
		// Each intent targets one plugin package, and BIND_AUTO_CREATE starts that service if it
		// is not running. The same AidlConnection object is kept so onPause can unbind it.
		for (Intent i : insPM.InitPlugins())
		{
			AidlConnection a = new AidlConnection();
			bindService(i, a, Context.BIND_AUTO_CREATE);
			m_IPCcons.add(a);
		}
	}

	@Override
	public void onPause() {

		for (AidlConnection a : m_IPCcons)
		{
			unbindService(a);
		}
		// Clearing the list after unbinding means the next onResume starts fresh and no connection
		// is unbound twice.
		m_IPCcons.clear();
		super.onPause();
	}

	protected void DontClickMe(View v){
		Intent i = new Intent(getApplicationContext(),webviewActivity.class);
		i.putExtra("url","https://www.vendor.example");
		startActivity(i);
	}
	/**
	 * The plugin is looked up by key "okixwirelessplugin", which is a package name after
	 * PluginManage.Connect has stripped everything up to "wrtp.". If that plugin is not bound,
	 * insP is null and both try blocks only print the exception. The database is closed before
	 * Connect is called.
	 */
	protected void DontClickMe1(View v){
		ICWRTPlugin insP = m_g.getPM().getPlugin("okixwirelessplugin");
		CDBcommon insDB = new CDBcommon(getApplicationContext());
		Map<String,String> mapConf = null;
		System.out.println(insP);
		try{
			mapConf = insDB.getPluginConf(insP.getName() );
		}
		catch(Exception e){
			e.printStackTrace();
		}
		insDB.close();
		System.out.println(mapConf );
		try{
			insP.Connect(mapConf ,"https://webaaa.login/aaa/login.html?wbaredirect=http://www.yahoo.co.jp/" );
		}
		catch(Exception e){
			System.out.println(e);
		}

	}

	/**
	 * Logs a line and launches the web view with request code 1000. Later calls do nothing until
	 * that activity returns.
	 */
	public void showwevview(String strUrl, String strHtml)
	{
		if( m_wbintent == null ){
			addlvrow( getString(R.string.no_plugin_detected) );
			m_wbintent = new Intent(getApplicationContext(),webviewActivity.class);
			m_wbintent.putExtra("url",strUrl);
			m_wbintent.putExtra("html",strHtml);

			startActivityForResult(m_wbintent,1000);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		Log.d("MAINACTIVITY","onActivityResult()" + requestCode);
		// Clears the guard for any result code, so showwevview can launch again.
		if( requestCode == 1000 )
		{
			m_wbintent = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if( drawer.isDrawerOpen( GravityCompat.START ) ){
			drawer.closeDrawer( GravityCompat.START );
		}	else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.main, menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();

		if( id == R.id.action_settings ){
			Intent i = new Intent(getApplicationContext(),CPluginSetting.class);
			startActivity(i);
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	/**
	 * m_wbintent is reset right after the launch, so the guard only stops this method while a
	 * showwevview launch is still open.
	 */
	public void OpenIntent()
	{
		if( m_wbintent == null ){
			m_wbintent = new Intent(getApplicationContext(),webviewActivity.class);
			m_wbintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(m_wbintent);
			m_wbintent = null; // no result comes back to reset it
		}
	}

	/**
	 * Passes bind and unbind events to the shared PluginManage, which keys plugins by a shortened
	 * package name.
	 */
	private class AidlConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			PluginManage insPM = m_g.getPM();
			insPM.Connect(name, service);
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			PluginManage insPM = m_g.getPM();
			insPM.Disconnect(name);
		}
	}

}
