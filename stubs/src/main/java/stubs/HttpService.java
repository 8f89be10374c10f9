package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the application server's HTTP gateway that NetBasicHTTPIO talks to, at
 * /unique/ADM.uni. No query starts a session, named in the "Session" header; Session and
 * RequestData is answered with the framed reply FramedService would give to the request, or 401
 * for a session it does not know; Logoff ends the session.
 */
public class HttpService implements HttpHandler {

   private HttpServer server;
   private Set<String> sessions = new HashSet<String>();

   public HttpService(int port) throws IOException {
	 server = HttpServer.create(new InetSocketAddress(port), 0);
	 server.createContext("/unique/ADM.uni", this);
	 server.start();
   }

   public synchronized void handle(HttpExchange exchange) throws IOException {
	 Map<String, String> query = new HashMap<String, String>();
	 String rawQuery = exchange.getRequestURI().getRawQuery();
	 if (rawQuery != null) {
	   String[] pairs = rawQuery.split("&");
	   for (int i = 0; i < pairs.length; i++) {
		 int equals = pairs[i].indexOf('=');
		 if (equals > 0)
		   query.put(pairs[i].substring(0, equals), URLDecoder.decode(pairs[i].substring(equals + 1), "ISO-8859-1"));
	   }
	 }
	 int status = 200;
	 String body = "";
	 if (query.containsKey("Logoff")) {
	   sessions.remove(query.get("Logoff"));
	 } else if (query.containsKey("RequestData")) {
	   if (sessions.contains(query.get("Session"))) {
		 String data = query.get("RequestData");
		 int length = Integer.parseInt(data.substring(0, 10));
		 body = FramedService.reply(data.substring(10, 10 + length));
	   } else {
		 status = 401;
	   }
	 } else {
	   String sessionId = UUID.randomUUID().toString();
	   sessions.add(sessionId);
	   exchange.getResponseHeaders().set("Session", sessionId);
	 }
	 byte[] bytes = body.getBytes("ISO-8859-1");
	 exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
	 OutputStream out = exchange.getResponseBody();
	 out.write(bytes);
	 out.close();
   }

   public void close() {
	 server.stop(0);
   }
}
