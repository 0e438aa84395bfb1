/*
 * Chooses which plugins should handle a captive portal page by combining two tests: plugins whose
 * registered SSID shows up in a Wi-Fi scan, and plugins whose Analyze returns nonzero for the page
 * HTML. execute returns the names both tests agree on, or the HTML matches alone when they share
 * none. The HTML test records each matching plugin's Analyze code in m_type, so getType holds data
 * only after execute has run.
 */
package jp.tallaro.wifirouterweblogin;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.tallaro.wrtp.intf.ICWRTPlugin;

public class CDetect {

    /**
     * Plugin name to the Integer code its Analyze returned; filled by phase2htmlsource.
     */
    public Map m_type = new HashMap();

    private CGlobals m_g = null;
    private String m_html = null;

    public CDetect(CGlobals g, String strHtml) {
        m_g = g;
        m_html = strHtml;
    }

    public Map getType() {
        return m_type;
    }

    public List execute() {
        List lstRet = new ArrayList();
        Set<String> setCandidate1 = phase1ssid();
        Set<String> setCandidate2 = phase2htmlsource();

        // Example: SSID test {A,B} and HTML test {B,C} give [B]; HTML test {C} alone gives [C].
        // List order follows HashSet iteration, not any ranking.
        Set<String> setRet = new HashSet<String>(setCandidate1);
        setRet.retainAll(setCandidate2);
        if (setRet.size() == 0) {
            lstRet = new ArrayList<String>(setCandidate2);
        } else {
            lstRet = new ArrayList<String>(setRet);
        }
        return lstRet;
    }

    private Set<String> phase1ssid() {
        Set<String> setRet = null;
        // With no registered activity the scan is skipped and this phase yields an empty set,
        // which forces the HTML-only fallback.
        if (CGlobals.getAct() == null) {
            setRet = new HashSet<String>();
        } else {
            Activity act = CGlobals.getAct();
            ListWifi insLF = new ListWifi(act);
            String[] ssids = insLF.Scan();
            setRet = new HashSet<String>();

            PluginManage insPM = m_g.getPM();
            Map<String, String> pluginssid = insPM.getSSID();
            for (String target : ssids) {
                // Scanned SSIDs with no plugin mapping are skipped.
                String pname = pluginssid.get(target);
                if (pname != null) {
                    setRet.add(pname);
                }
            }
        }
        return setRet;
    }

    private Set<String> phase2htmlsource() {
        Set<String> setRet = new HashSet<String>();

        PluginManage insPM = m_g.getPM();
        if (insPM != null) {
            Map<String, ICWRTPlugin> mapP = insPM.getPluginList();
            System.out.println(mapP);
            for (Map.Entry<String, ICWRTPlugin> p : mapP.entrySet()) {
                String strPname = p.getKey();
                ICWRTPlugin insP = p.getValue();
                System.out.println("Trying to analyzing by :" + strPname);
                // A plugin that throws while analyzing is logged and left out; the remaining
                // plugins are still tried.
                try {
                    int ret = insP.Analyze(m_html);
                    System.out.println(ret);
                    if (ret != 0) {
                        m_type.put(strPname, ret);
                        System.out.println("Login page Detected:(" + ret + ")" + strPname);
                        setRet.add(strPname);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return setRet;
    }
}
