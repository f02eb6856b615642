// Stand-in for the meeting portal's two pages, which the server reads as Java properties:
// the config page (?COMMAND=GETINFO&MEETINGID=<id>) answers <meetings dir>/<id>.properties, and
// the user info page (the same with &USERID=<id>) answers <users dir>/<id>.properties.
// An unknown ID gets an empty answer. It listens on localhost, on the port given.
// Run: java stubs/PortalStandIn.java <port> <meetings dir> <users dir>

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class PortalStandIn
{
	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : (rawQuery == null ? "" : rawQuery).split("&"))
			{
				int i = pair.indexOf('=');
				if (i > 0)
					query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
			String userID = query.get("USERID");
			Path file = (userID == null)
					? Path.of(args[1], query.get("MEETINGID") + ".properties")
					: Path.of(args[2], userID + ".properties");
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
			System.out.println(exchange.getRequestURI() + " -> " + (body.length > 0 ? file : "empty"));
			exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("Portal stand-in listening on http://localhost:" + args[0] + "/");
	}
}
