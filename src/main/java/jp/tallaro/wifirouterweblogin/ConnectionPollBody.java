/*
 * Periodic connection check run by the ConnectionPoll base: each execTask probes for a captive
 * portal on a new thread and schedules the next run 10 seconds on. The probe result is 0 when
 * online, 1 for a login page, and -1 when disconnected or when the probe throws. For a login page
 * it asks CDetect for candidate plugins and tries each one's Connect with its stored settings
 * until one reports success; with no candidate it shows the page in MainActivity and posts a
 * notification asking for manual login. Screen updates are posted through the handler held by
 * CGlobals, and the home-screen widget is set to match each outcome.
 */
package jp.tallaro.wifirouterweblogin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.util.List;
import java.util.Map;

public class ConnectionPollBody extends ConnectionPoll {

    private CGlobals m_g = null;
    private MainActivity m_ma = null;
    private Intent m_wbintent = null;

    /**
     * The poller that last ran a task, so stopResidentIfActive can reach it from any context; null
     * until execTask first runs in this process.
     */
    static public ConnectionPollBody activeService=null;

    @Override
    protected long getIntervalMS() {
        // Fixed 10-second gap between checks.
        return 10000L;
    }

    @Override
    protected void execTask() {
        activeService=this;
        final Application lApp = this.getApplication();
        new Thread(new Runnable() {
            @Override
            public void run() {
                m_g = (CGlobals) lApp;
                // Read again on every run so updates go to the current activity; null when none is
                // registered.
                m_ma = (MainActivity) CGlobals.getAct();

                // -1 >>どこにも接続してない 0 >>インターネットに接続してる 1>>ログイン画面だし
                Integer intRet = -1;

                MyCaptivePortal insCP = new MyCaptivePortal();

                try {
                    // The probe blocks only this worker thread, not the caller of execTask.
                    intRet = insCP.call();
                } catch (Exception ee) {
                    intRet=-1;
                }

                switch (intRet) {
                    case 0:
                        // ログイン画面出ないままつながってる
                        localaddlvrow(getString(R.string.connected));
                        localshowStatus(true, getString(R.string.already_connected));
                        Cwidget.updateWidget(lApp,Cwidget.state.CONNECTED);
                        break;
                    case 1:
                        // ログイン画面あり>>プラグイン検出機能へ
                        localaddlvrow(getString(R.string.detect_captive_portal));

                        final String html = insCP.getResponseMessage();
                        final String url = insCP.getUrl();
                        CaptiveAction(url, html);

                        break;
                    case -1:
                        localaddlvrow(getString(R.string.disconnected));
                        localshowStatus(false, "");
                        Cwidget.updateWidget(lApp,Cwidget.state.DISCONNECTED);
                        break;

                }
            }
        }).start();
        // Scheduled right after starting the thread, not after the probe ends, so a probe slower
        // than the interval can overlap the next one.
        makeNextPlan();
    }

    /**
     * Runs on the probe's worker thread.
     */
    private void CaptiveAction(String strUrl, String strHtml) {
        System.out.println("Captive action started");
        String strProb = "";

        PluginManage insPM = m_g.getPM();
        CDetect insCD = new CDetect(m_g, strHtml);
        List<String> lstCandidate = insCD.execute();

        if (lstCandidate.size() != 0) {

            // Analyze codes keyed by plugin name, passed to Connect as the string setting "type";
            // example: a code of 2 adds type="2" next to the stored settings.
            Map<String, Integer> mapType = insCD.getType();
            CDBcommon insDB = new CDBcommon(m_g.getApplicationContext());

            // Candidates are tried in list order and the loop stops at the first Connect result of
            // 1; -1 (missing settings) and 0 (failure) move on to the next one.
            for (String s : lstCandidate) {
                Map<String, String> mapConf = insDB.getPluginConf(s);

                try {
                    localaddlvrow(getString(R.string.trying_to_connect_with) +s);

                    if (mapType.get(s) != null) {
                        mapConf.put("type", mapType.get(s).toString());
                    }
                    int intRet = insPM.getPlugin(s).Connect(mapConf, strUrl);
                    if (intRet == 1) {
                        // success
                        strProb = s;
                        localaddlvrow(getString(R.string.connected) + ": " + s);
                        localshowStatus(true, s);
                        Cwidget.updateWidget(getApplication(),Cwidget.state.CONNECTED);
                        break;
                    } else if (intRet == -1) {
                        // fail(設定情報が足りません)
                        localaddlvrow(getString(R.string.no_plugin_parameter_specified) + ": " + s);
                        continue;
                    } else if (intRet == 0) {
                        localaddlvrow(getString(R.string.connect_fail) + ": " + s);
                        localaddlvrow("log:" + insPM.getPlugin(s).getResult());
                    }

                } catch (Exception ee) {
                    localaddlvrow(getString(R.string.error_connecting_by_plugin)+" :" + ee);
                    localshowStatus(false, getString(R.string.error_connecting_by_plugin));
                }
            }
            insDB.close();
            // Posted after the loop, so it replaces any status posted inside it: connected only
            // when some plugin returned 1, otherwise not connected with an empty message.
            localshowStatus(!strProb.equals(""), strProb);

        } else {
            //ログイン画面だけど
            //別アイコン通知出す（手動ログインを促す）
            if (m_ma != null) {
                // posted like the other screen updates: views are touched on the handler's thread
                CGlobals.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        m_ma.showwevview(strUrl, strHtml);
                    }
                });
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setSmallIcon(R.drawable.widget_login);
            builder.setContentTitle(getString(R.string.disconnected)+":"+getString(R.string.waiting_for_manual_login));
            builder.setContentText("Wifi router web login app");
            NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
            // Notification id 2; a later notify with the same id replaces this one.
            manager.notify(2, builder.build());

            localshowStatus(false, getString(R.string.waiting_for_manual_login));

            Cwidget.updateWidget(getApplication(),Cwidget.state.CAPTIVE);

        }
    }

    /**
     * Posts to the UI handler so the list view is touched on the handler's thread; the message is
     * dropped when no handler is registered.
     */
    public void localaddlvrow(final String msg) {
        Handler h = CGlobals.getHandler();
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    m_ma.addlvrow(msg);
                }
            });
        }
    }

    public void localshowStatus(final boolean tf, final String msg) {
        Handler h = CGlobals.getHandler();
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    m_ma.showStatus(tf, msg);
                }
            });
        }
    }

    @Override
    public void makeNextPlan() {
        // Every run uses the same interval, whatever the probe found.
        scheduleNextTime(); // 毎回同じ時刻周期の設定
    }

    /**
     * Stops through the last poller that ran; does nothing if none has run in this process.
     */
    static public void stopResidentIfActive(Context context) {
        if (activeService != null) {
            activeService.stopResident(context);
        }
    }

}
