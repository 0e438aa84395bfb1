/*
 * Settings screen that appends one header per loaded plugin after the resource-defined headers,
 * each opening GeneralPreferenceFragment with the plugin's name as "pname". The fragment asks that
 * plugin for its setting list, builds a text field for each "EditTextPreference" entry, and seeds
 * the shared preferences from the values stored through CDBcommon. A shared-preference listener
 * then writes each change back to the database under the plugin id, which is where the connection
 * code reads settings from. A static listener keeps list, ringtone and plain preference summaries
 * in step with their values.
 */
package jp.tallaro.wifirouterweblogin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.tallaro.wrtp.intf.ICWRTPlugin;

public class CPluginSetting extends AppCompatPreferenceActivity {
    /**
     * Rewrites a preference's summary to show its current value; returning true lets the new value
     * be stored.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for a value not among the entries, which clears the
                // summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    // getRingtone can return null when the URI cannot be resolved, handled just
                    // below.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    private CGlobals m_g = null;
    private String m_pname = "";
    public Activity lthis = this;

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks out the screen-size bits of screenLayout; the comparison is true only for the
        // xlarge size class or above.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Attaches the listener and fires it once with the stored string (empty when unset) so the
     * summary is right before any edit; the preference's stored value must be a string, as
     * getString is used.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        m_g = (CGlobals) getApplication();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        return isXLargeTablet(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // Resource headers come first; plugin headers are appended after them.
        loadHeadersFromResource(R.xml.pref_headers, target);

        m_g = (CGlobals) getApplication();
        PluginManage insPM = m_g.getPM();
        // The plugin manager must have been set in CGlobals before this screen opens, as its list
        // is read directly here.
        Map<String, ICWRTPlugin> mapPlugins = insPM.getPluginList();

        System.out.println(mapPlugins);
        //リソースでHeader項目を確定してプラグイン情報分追加する
        for (Map.Entry<String, ICWRTPlugin> e : mapPlugins.entrySet()) {
            Bundle b = new Bundle();
            b.putString("pname", e.getKey());

            Header h = new Header();
            h.title = e.getKey();
            // The "$" form is the nested class's binary name, the same string isValidFragment
            // compares against through getName(), so these headers pass that check.
            h.fragment = CPluginSetting.class.getCanonicalName() + "$GeneralPreferenceFragment";
            h.fragmentArguments = b;

            h.iconRes = R.mipmap.ic_extension_black_24dp;

            target.add(h);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        m_g = (CGlobals) getApplication();
        PluginManage insPM = m_g.getPM();
        Map<String, ICWRTPlugin> mapPlugins = insPM.getPluginList();
        System.out.println(PreferenceFragment.class.getName().equals(fragmentName) || mapPlugins.get(fragmentName) != null);

        // Only the base PreferenceFragment and this activity's nested fragment may be instantiated
        // from headers.
        return (PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up in the action bar closes the activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {

        /**
         * Kept in a field so it can be unregistered in onDestroy and so a strong reference exists,
         * since SharedPreferences holds registered listeners weakly.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener listener;

        /**
         * Application context, set in onCreate and used by the listener and onDestroy to reach the
         * database and the preferences.
         */
        public Context m_context;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Fields from pref_general come first; plugin fields are added below them.
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            Bundle b = getArguments();
            // "pname" is set by onBuildHeaders; the fragment reads it from its arguments without
            // checking for a missing bundle.
            String pname = (String) b.get("pname");
            CGlobals g = (CGlobals) getActivity().getApplication();
            PluginManage insPM = g.getPM();
            ICWRTPlugin insP = insPM.getPlugin(pname);

            // プラグインから設定項目の一覧を取得
            List<Map<String, String>> lstSetting = new ArrayList<Map<String, String>>();
            try {
                // If the plugin throws, the list stays empty and the screen shows only the
                // resource items.
                lstSetting = insP.getSetting();
            } catch (Exception e) {
                System.out.println(e);
            }
            // Registered before the seeding below, so commits made on this thread that change a
            // stored value also reach the listener, which writes that value back through
            // SafeInsert.
            createListener();

            getActivity().getApplicationContext().setTheme(R.style.AppTheme);
            m_context = this.getActivity().getApplicationContext();
            CDBcommon insDB = new CDBcommon(m_context);

            // 現在の状態をHashmapにして後で参照
            Map<String, String> mapConf = new HashMap<String, String>();
            try {
                // Settings are looked up by plugin name through the pid join; on an exception
                // mapConf stays empty and every field starts without a stored value.
                mapConf = insDB.getPluginConf(insP.getName());
            } catch (Exception e) {
                System.out.println(e);
            }
            insDB.close();

            PreferenceScreen ps = getPreferenceScreen();
            // Only entries of type "EditTextPreference" produce a field; each entry needs a "type"
            // value, as it is compared with equals.
            for (Map<String, String> s : lstSetting) {
                String strType = s.get("type");
                String strLabel = s.get("label");
                // typeによってかきかえる
                if (strType.equals("EditTextPreference")) {
                    // 無条件でテキスト入力形式
                    EditTextPreference etp = new EditTextPreference(getActivity());
                    etp.setTitle(strLabel);

                    String strID = null;
                    try {
                        // If getID throws, strID stays null and the key ends in "_null".
                        strID = insP.getID();
                    } catch (Exception e) {
                        System.out.println(e);
                    }

                    // Key format is "<setting key>_<plugin id>". The listener splits at the last "_"
                    // to recover both parts.
                    String strKeyID = s.get("key") + "_" + strID;
                    etp.setKey(strKeyID);
                    // The database stores bare setting keys, so the lookup uses the key without
                    // the plugin id suffix.
                    if (mapConf.get(s.get("key")) == null) {
                        // key(val)がない場合
                        System.out.println("no db entry");
                        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
                        // Overwriting the preference with an empty string makes the field start
                        // from the database state rather than any value left in the preferences
                        // file.
                        e.putString(strKeyID, "");
                        e.commit();

                        etp.setSummary("Please input here");
                    } else {
                        // keyval(entry)がある場合
                        System.out.println("found db entry");
                        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
                        // Copies the stored value into the preferences file so the edit dialog
                        // opens with it.
                        e.putString(strKeyID, mapConf.get(s.get("key")));
                        e.commit();

                        etp.setSummary(mapConf.get(s.get("key")));
                    }
                    ps.addPreference(etp);
                }
            }
        }

        private void createListener() {
            listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Before the last "_" is the setting key, after it the plugin id; a key
                    // with no "_" is none of a plugin's.
                    String[] kk = key.split("_(?=[^_]*$)");
                    if (kk.length < 2) return;
                    String k = kk[0];
                    String pid = kk[1];
                    String val = sharedPreferences.getString(key, "");
                    CDBcommon insDB = new CDBcommon(m_context);
                    // The plugin id from the key becomes pid_id, so the row is inserted or updated
                    // for that plugin.
                    insDB.SafeInsert(pid, k, val);
                    insDB.close();
                    // The listener hears every default-preference change, so any key containing an
                    // underscore is stored even when no field on this screen has it; the summary
                    // is updated only when one does.
                    Preference etp = findPreference(key);
                    if (etp != null) {
                        etp.setSummary(val);
                    }

                }
            };
            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .registerOnSharedPreferenceChangeListener(listener);
        }

        @Override
        public void onDestroy() {
            // Uses the same listener instance and the application context, so it reaches the same
            // preferences it was registered on.
            PreferenceManager.getDefaultSharedPreferences(m_context)
                    .unregisterOnSharedPreferenceChangeListener(listener);
            super.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            System.out.println("###################onSaveINstanceState called");
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up from the fragment starts a new settings activity instead of closing this one.
                startActivity(new Intent(getActivity(), CPluginSetting.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
