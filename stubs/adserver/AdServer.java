/*Stand-in ad server for the tests and the example, not the real one: HTTPS on 127.0.0.1:443 with the key
 * that the build makes (target/stand-in.p12, also the test JVM's trust store). stubs/hosts points the ad
 * server, tracking and analytics names at it. It answers each load with a VAST 3.0 ad of a fresh id built from
 * the placeholder creatives in stubs/, serves those files, answers 200 to tracking, error and analytics hits,
 * and keeps each request.*/
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer
{
	public static final String SERVER = "https://ads-server.example";
	public static final String TRACKING = "https://ads-tracking.example/v1/track";
	
	/*One received request; url is host, path and query*/
	public record Request(String method, String url, String body)
	{
		public String toString()
		{
			return method + " " + url + (body.isEmpty() ? "" : " " + body);
		}
	}
	
	private static HttpsServer server;
	private static boolean fill = true;
	private static boolean serve_creatives = true;
	private static int ad_count = 0;
	private static final List<Request> requests = new ArrayList<Request>();
	
	public static synchronized void start() throws Exception
	{
		if(server != null)
			return;
		
		char[] _password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore _key_store = KeyStore.getInstance("PKCS12");
		try(FileInputStream _input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
		{
			_key_store.load(_input, _password);
		}
		KeyManagerFactory _keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		_keys.init(_key_store, _password);
		SSLContext _ssl = SSLContext.getInstance("TLS");
		_ssl.init(_keys.getKeyManagers(), null, null);
		
		/*No Nagle delay between the headers and the body*/
		System.setProperty("sun.net.httpserver.nodelay", "true");
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(_ssl));
		server.createContext("/", AdServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}
	
	/*Off: loads answer an empty VAST*/
	public static void setFill(boolean _fill)
	{
		fill = _fill;
	}
	
	/*Off: creatives answer 404*/
	public static void setServeCreatives(boolean _serve)
	{
		serve_creatives = _serve;
	}
	
	public static List<Request> requests()
	{
		synchronized(requests)
		{
			return new ArrayList<Request>(requests);
		}
	}
	
	/*The first request from index _from on whose text holds all the parts, waiting up to 10 s for it; null when none came*/
	public static Request waitForRequest(int _from, String... _parts) throws InterruptedException
	{
		for(int _try = 0; _try < 200; _try++)
		{
			List<Request> _requests = requests();
			for(Request _request : _requests.subList(Math.min(_from, _requests.size()), _requests.size()))
			{
				boolean _match = true;
				for(String _part : _parts)
					_match = _match && _request.toString().contains(_part);
				if(_match)
					return _request;
			}
			Thread.sleep(50);
		}
		return null;
	}
	
	private static void handle(HttpExchange _exchange) throws IOException
	{
		String _path = _exchange.getRequestURI().getPath();
		String _query = _exchange.getRequestURI().getRawQuery();
		String _body = new String(_exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		synchronized(requests)
		{
			requests.add(new Request(_exchange.getRequestMethod(), _exchange.getRequestHeaders().getFirst("Host") + _path + (_query != null ? "?" + _query : ""), _body));
		}
		
		byte[] _answer = new byte[0];
		int _status = 200;
		
		if(_path.startsWith("/v1/load/"))
		{
			_answer = (fill ? vast(_path.substring("/v1/load/".length())) : "<VAST version=\"3.0\"/>").getBytes(StandardCharsets.UTF_8);
			_exchange.getResponseHeaders().set("Content-Type", "application/xml");
		}
		else if(_path.startsWith("/creative/"))
		{
			File _file = new File("stubs", new File(_path).getName());
			if(serve_creatives && _file.isFile())
				_answer = Files.readAllBytes(_file.toPath());
			else
				_status = 404;
		}
		
		_exchange.sendResponseHeaders(_status, _answer.length == 0 ? -1 : _answer.length);
		OutputStream _output = _exchange.getResponseBody();
		_output.write(_answer);
		_output.close();
	}
	
	/*A VAST 3.0 ad of a fresh id for the type: interstitial, video or playable*/
	private static synchronized String vast(String _type)
	{
		int _id = ++ad_count;
		String _track = TRACKING + "?ad=" + _id + "&amp;event=";
		String _click = SERVER + "/click?ad=" + _id;
		
		String _linear = "";
		if(!_type.equals("interstitial"))
		{
			String _media = _type.equals("video") ? "video/mp4\">" + SERVER + "/creative/video.mp4" : "application/zip\">" + SERVER + "/creative/playable.zip";
			_linear = "<Creative><Linear><Duration>00:00:04</Duration><TrackingEvents>"
				+ tracking(_track, "ad_loaded", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "mute", "fullscreen")
				+ "</TrackingEvents><VideoClicks><ClickThrough>" + _click + "</ClickThrough><ClickTracking>" + _track + "click</ClickTracking></VideoClicks>"
				+ "<MediaFiles><MediaFile delivery=\"progressive\" width=\"160\" height=\"240\" type=\"" + _media + "</MediaFile></MediaFiles></Linear></Creative>";
		}
		
		String _companion = "";
		if(!_type.equals("playable"))
		{
			_companion = "<Creative><CompanionAds><Companion width=\"320\" height=\"480\"><TrackingEvents>" + (_linear.isEmpty() ? tracking(_track, "ad_loaded") : "")
				+ "</TrackingEvents><StaticResource creativeType=\"image/png\">" + SERVER + "/creative/image.png</StaticResource>"
				+ "<CompanionClickThrough>" + _click + "</CompanionClickThrough><CompanionClickTracking>" + _track + "click</CompanionClickTracking></Companion></CompanionAds></Creative>";
		}
		
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"><Ad id=\"" + _id + "\"><InLine><AdSystem>stand-in</AdSystem><AdTitle>" + _type + "</AdTitle>"
			+ "<Error>" + _track + "error</Error><Impression>" + _track + "impression</Impression>"
			+ "<Creatives>" + _linear + _companion + "</Creatives>"
			+ "<Extensions><Extension type=\"click_through_alternative\">" + SERVER + "/store?ad=" + _id + "</Extension></Extensions>"
			+ "</InLine></Ad></VAST>";
	}
	
	private static String tracking(String _track, String... _events)
	{
		String _tracking = "";
		for(String _event : _events)
			_tracking = _tracking + "<Tracking event=\"" + _event + "\">" + _track + _event + "</Tracking>";
		return _tracking;
	}
}
