/*
 * Sends simple HTTP GET and POST requests and returns the result as a map with "code" (the status
 * as a string) and "content" (the body). Each request opens a new connection into the shared field
 * m_con. getUrl, getConnection and ReadFromBuffer read that field, so they only give useful
 * results after a get or post. Any error is printed, and the returned map is then missing its
 * keys.
 */
package jp.tallaro.wifirouterweblogin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Crequest
{
	private HttpURLConnection m_con = null;

	/**
	 * This sets the process-wide http.agent property, so the agent string also applies to
	 * connections made later elsewhere. An empty string leaves any earlier value in place.
	 */
	Crequest(String strUserAgent)
	{
		if( strUserAgent.length() > 0 )
			System.setProperty("http.agent", strUserAgent);

	}

	/**
	 * Returns null if the URL is malformed or cannot be opened. In that case the next call in get
	 * or post throws, that exception is caught, and the caller gets an empty map.
	 */
	private HttpURLConnection SetupConnection(String strUrl)
	{
		try {
			URL url = new URL(strUrl);
			m_con = (HttpURLConnection)url.openConnection();
			// Both timeouts are 4000 ms, so a host that is unreachable fails after a few seconds
			// instead of hanging.
			m_con.setConnectTimeout(4000);
			m_con.setReadTimeout(4000);
		} catch (IOException e) {
			System.out.println("connection error: " + e);
			return null;
		}

		return m_con;
	}
	public String getUrl()
	{
		return m_con.getURL().toString();
	}
	public HttpURLConnection getConnection()
	{
		return m_con;
	}
	/**
	 * For codes 200 to 299 it reads the input stream, and for any other code it reads the error
	 * stream, so error pages are still returned. Lines are joined with their line breaks dropped.
	 * Any exception gives "".
	 */
	public String ReadFromBuffer()
	{
		try {
			BufferedReader br;
			if (200 <= m_con.getResponseCode() && m_con.getResponseCode() <= 299) {
				br = new BufferedReader(new InputStreamReader(m_con.getInputStream()));
			} else {
				br = new BufferedReader(new InputStreamReader(m_con.getErrorStream()));
			}

			StringBuilder sb = new StringBuilder();
			while (true) {
				String output = br.readLine();
				if( output == null ) break;
				sb.append(output);
			}
			return sb.toString();
		}
		catch( Exception e ){
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Builds key=value pairs joined by '&' and then trims the final '&'. For example, {a=1, b=2}
	 * gives "a=1&b=2", in the map's iteration order. Values are not URL-encoded.
	 */
	private String Param2String( Map<String, String> mapData )
	{
		StringBuilder sb = new StringBuilder();
		
		for( Map.Entry<String, String> e: mapData.entrySet() ) {
			sb.append( e.getKey() + "=" + e.getValue() )
			.append( "&" );
		}
		return sb.substring( 0, sb.length()-1 );
	}

	public Map get(String strUrl,String strParam)
	{
		Map<String ,String> mapRet = new HashMap<String ,String>();

		if( strParam.length() != 0 )	strUrl = strUrl + "?" + strParam;

		try{
			m_con = SetupConnection( strUrl );
			m_con.connect();

			mapRet.put( "code", String.valueOf(m_con.getResponseCode()) );
			mapRet.put( "content", ReadFromBuffer() );

		} catch ( Exception e ) {
			System.out.println( e );
		} finally {
			// The connection is released even after a failure. m_con still holds it, so getUrl can
			// be called after the request returns.
			if(m_con != null) m_con.disconnect();
		}

		return mapRet;
	}

	public Map post( String strUrl, String strParam )
	{
		Map<String ,String> mapRet = new HashMap<String ,String>();

		m_con = null;
		try{
			m_con = SetupConnection( strUrl );

			// Output must be enabled and the method set before getOutputStream is called. strParam
			// is sent as raw UTF-8 text, so the caller must do any encoding.
			m_con.setDoOutput(true);
			m_con.setRequestMethod("POST");

			BufferedWriter outio = new BufferedWriter(new OutputStreamWriter(m_con.getOutputStream(), StandardCharsets.UTF_8));
			outio.write(strParam);
			outio.flush();
			outio.close();

			m_con.connect();

			mapRet.put( "code", String.valueOf(m_con.getResponseCode() ) );
			mapRet.put( "content", ReadFromBuffer() );
		} catch( Exception e ){
			System.out.println( e );
		} finally {
			if(m_con != null) m_con.disconnect();
		}

		return mapRet;
	}

	public int delete()
	{
		return 0;
	}
}
