// Stand-in for the host server: its log, its detail-file store, and a main that loads the plug-in
// and serves its HTTP paths, as the host does.
package myspeedserver.server;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import lorlalor.voip.voip;

public class Boot
{
	private static final Database s_database = new Database(System.getProperty("detailsdir", "details/"));

	public static void appLog(String line)
	{
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + line);
	}

	/** The host refreshes its status page here; the stand-in has none. */
	public static void updateServerStatus()
	{
	}

	public static Database getDatabase()
	{
		return s_database;
	}

	/**
	 * Takes the server config line (for example allowvoiptest=yes&voipdownstreamport=20001); the
	 * bind address and HTTP port come from the settings "bindaddress" and "httpport".
	 */
	public static void main(String[] args) throws Exception
	{
		IPlugin plugin = new voip();
		plugin.setServerConfig(new KeyValueLine(args.length > 0 ? args[0] : ""));
		plugin.startup();
		plugin.startServer();
		Object[][] options = plugin.getMSSOptions();
		for ( int i = 0; options != null && i < options[0].length; i++ )
			appLog("MSS option " + options[0][i] + "=" + options[1][i]);

		String bindip = INI.getServerAddress();
		int port = Integer.parseInt(System.getProperty("httpport", "8080"));
		HttpServer http = HttpServer.create(bindip == null ? new InetSocketAddress(port) : new InetSocketAddress(bindip, port), 10);
		http.createContext("/", exchange -> {
			HttpResponse response = plugin.getHttpResponse(new MySpeedClient(), exchange.getRequestURI().getPath(),
				new KeyValueLine(exchange.getRequestURI().getRawQuery()), new Vector(), new Vector(), false);
			if ( response == null )
				response = new HttpResponse(404);
			if ( response.contentType != null )
				exchange.getResponseHeaders().set("Content-Type", response.contentType);
			exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
			try ( OutputStream out = exchange.getResponseBody() ) { out.write(response.body); }
		});
		http.start();
		appLog("HTTP server started (port=" + port + ")");

		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			http.stop(0);
			plugin.stopServer();
			plugin.shutdown();
		}));
	}
}
