/*
 * Application object holding process-wide shared state: the plugin manager on the instance, plus
 * static references to the current activity and to the handler that background code posts screen
 * updates through. Each getter returns null until its setter has run.
 */
package jp.tallaro.wifirouterweblogin;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.util.Log;

public class CGlobals extends Application {
    // this object has lifecycle equivalent to app
    private PluginManage m_pm;
    /**
     * Static so code holding no Application reference, such as CDetect and the poller, can still
     * reach them.
     */
    private static Activity m_Act = null;
    private static Handler m_Handler = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ContentValues", "onCreate");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d("ContentValues", "onTerminate");
    }

    public void setPM(PluginManage pm) {
        m_pm = pm;
    }

    public PluginManage getPM() {
        return m_pm;
    }

    public static void setAct(Activity c) {
        m_Act = c;
    }

    public static Activity getAct() {
        return m_Act;
    }

    public static void setHandler(Handler c) {
        m_Handler = c;
    }

    public static Handler getHandler() {
        return m_Handler;
    }
}
