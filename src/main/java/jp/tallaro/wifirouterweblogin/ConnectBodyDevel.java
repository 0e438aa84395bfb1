/*
 * Posts the "user" and "password" entries of the config map to its "url" entry off the main thread
 * and logs the reply map; the result is always 0.
 */
package jp.tallaro.wifirouterweblogin;

import android.os.AsyncTask;

import java.util.Map;

public class ConnectBodyDevel extends AsyncTask<Map, Map, Object> {

	/**
	 * バックグラウンドで重い処理を実行する部分
	 */
	@Override
	protected Integer doInBackground(Map... arrCfg) {
		// このメソッド内でUIに触れると例外起きるよ
		Map<String, String> mapCfg=arrCfg[0];
		Crequest insReq=new Crequest("");
		String strParam="user="+mapCfg.get("user")+"&password="+mapCfg.get("password");
		Map mapRet=insReq.post(mapCfg.get("url"), strParam);
		System.out.println(mapRet);
		return 0;
	}


}
