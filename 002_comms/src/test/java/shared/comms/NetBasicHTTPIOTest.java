/*
 * Checks NetBasicHTTPIO against HTTP servers on local ports, each serving /unique/ADM.uni:
 * HttpService on 8080 for a whole session, and bare handlers on 8082 and 8081 that split their
 * reply or leave out the Session header.
 */
package shared.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubs.HttpService;

public class NetBasicHTTPIOTest {

   @Test
   public void sessionRoundTripThenEndedSessionIsRefused() throws Exception {
	 HttpService service = new HttpService(8080);
	 try {
	   EventLog log = new EventLog();
	   NetBasicHTTPIO httpIO = new NetBasicHTTPIO("localhost:8080");
	   httpIO.connect(log);
	   assertEquals("Hello", httpIO.writeLength("Hello", log));
	   // The accented character must survive the service's ISO-8859-1 decoding and come back in
	   // the reply.
	   assertEquals("Café", httpIO.writeLength("Café", null));
	   httpIO.disconnect(log);
	   // The same sequence as over TCP, write 15 again being ten length digits plus Hello.
	   assertEquals(Arrays.asList("connecting", "connect", "send", "write 15", "receive 100", "disconnecting", "disconnect"), log.events);
	   try {
		 // After disconnect the session is ended, so a later write must fail with
		 // ConnectException.
		 httpIO.writeLength("Hello", null);
		 fail();
	   } catch (ConnectException exc) {
	   }
	 } finally {
	   service.close();
	 }
   }

   @Test
   public void replySplitAcrossReadsIsJoined() throws Exception {
	 HttpServer server = HttpServer.create(new InetSocketAddress(8082), 0);
	 server.createContext("/unique/ADM.uni", new HttpHandler() {
	   public void handle(HttpExchange exchange) throws IOException {
		 exchange.getResponseHeaders().set("Session", "1");
		 // Length 0 makes HttpServer use chunked encoding, so the parts can be sent with pauses
		 // between them.
		 exchange.sendResponseHeaders(200, 0);
		 SplitReply.send(exchange.getResponseBody(), "00000", "00002hi");
		 exchange.close();
	   }
	 });
	 server.start();
	 try {
	   NetBasicHTTPIO httpIO = new NetBasicHTTPIO("localhost:8082");
	   httpIO.connect(null);
	   assertEquals("hi", httpIO.writeLength("hi", null));
	 } finally {
	   server.stop(0);
	 }
   }

   @Test
   public void missingSessionHeaderFailsWithoutConnectEvent() throws Exception {
	 HttpServer server = HttpServer.create(new InetSocketAddress(8081), 0);
	 server.createContext("/unique/ADM.uni", new HttpHandler() {
	   public void handle(HttpExchange exchange) throws IOException {
		 // -1 means no body, and no Session header is set.
		 exchange.sendResponseHeaders(200, -1);
		 exchange.close();
	   }
	 });
	 server.start();
	 EventLog log = new EventLog();
	 try {
	   new NetBasicHTTPIO("localhost:8081").connect(log);
	   fail();
	 } catch (Exception exc) {
	   assertEquals("Unable to Get Session Id", exc.getMessage());
	 } finally {
	   server.stop(0);
	 }
	 // A failed session lookup must not report a connect event.
	 assertFalse(log.events.contains("connect"));
   }
}
