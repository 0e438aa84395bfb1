/*
 * Checks whether the network intercepts web traffic, and follows HTML meta refresh redirects to
 * find the login page. call probes a URL that is expected to answer 204. Any other code stores the
 * body and URL, and FindLoginPage then follows the meta refresh targets. m_resp and m_url end up
 * holding the last page that answered 200.
 */
package jp.tallaro.wifirouterweblogin;

import android.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MyCaptivePortal
{
	public String m_resp = "";
	public String m_url = "";
	/**
	 * URLs already requested by FindLoginPage. add returns false for a repeat, which ends a cycle
	 * such as A→B→A.
	 */
	private Set<String> m_visited = new HashSet<String>();

	public String getResponseMessage()
	{
		return m_resp;
	}
	public String getUrl()
	{
		return m_url;
	}
	/**
	 * Only a 200 response updates m_resp and m_url and follows the next redirect. Any other code
	 * ends the chain and keeps the previous page. A failed request gives a null code, which throws
	 * and is caught.
	 */
	public void FindLoginPage(String strUrl)
	{
		if( !m_visited.add( strUrl ) ) return;
		try {
			Crequest insReq = new Crequest(
					 "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 " +
					 "(KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19" );
			Map<String ,String> mapRet = insReq.get( strUrl ,"");
			Log.d("WifiRouter:FLP", mapRet.get("code") );
			if( mapRet.get("code").equals("200") )
			{
				m_resp = mapRet.get("content");
				m_url = strUrl;
				strUrl = GetMetaEquivRedirectURL(m_resp);
				Log.d("WifiRouter:FLP", "Meta-equiv URL:" + strUrl);
				if( !strUrl.equals("") ) FindLoginPage(strUrl);
			}
		}
		catch( Exception e ){
			e.printStackTrace();
		}
	}

	public String GetMetaEquivRedirectURL(String strHtml)
	{
		Document doc = Jsoup.parse( strHtml );
		String strRet = "";
		Elements elements = doc.select("head > meta[http-equiv=Refresh]");
		try {
			strRet = elements.attr( "content").split( ";" )[1].split("=", 2)[1];
		}
		catch( Exception e )
		{
		}
		return strRet;
	}

	/**
	 * Returns 0 for a 204, -1 when no status code came back, and 1 otherwise. In the last case
	 * m_resp and m_url are filled first, with m_url taken from the connection rather than the
	 * probe string.
	 */
	public Integer call() throws Exception
	{
		// SSLをtrustall
		HttpsTrustManager.allowAllSSL();

		Crequest insReq = new Crequest(
				"Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 " +
						"(KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19"
		);

		Map<String ,String> mapRet = insReq.get( "http://www.google.com/generate_204","");
		String strCode = mapRet.get("code");
		// no response code means the request failed
		if( strCode == null ) strCode = "";
		Log.d("WifiRouter:MyCaptive", strCode );
		Integer intRet;
		if( strCode.equals( "204" ) ){
			intRet = 0;
		}
		else if ( strCode.equals( "" ) ){
			intRet = -1;
		}
		else{
			m_resp = mapRet.get("content");
			// m_url is not added to m_visited, so a meta refresh that points back to this page is
			// requested once more.
			m_url = insReq.getUrl();
			System.out.println( m_resp );
			System.out.println( m_url );
			String strUrl = GetMetaEquivRedirectURL(m_resp);
			System.out.println( "First MetaEquivURL:" + strUrl );
			if( !strUrl.equals("") ) FindLoginPage(strUrl);
			System.out.println( "Final MetaEquivURL:" + m_url );
			intRet = 1;
		}

		return intRet;
	}
}
