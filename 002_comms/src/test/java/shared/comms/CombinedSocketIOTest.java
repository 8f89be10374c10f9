/*
 * Checks CombinedSocketIO against local servers: a FramedService on 2310 kept up for the whole
 * class, PortService on 2300 for port discovery, SplitReply for replies that arrive in pieces and
 * a plain ServerSocket on 23. EventLog records the listener's events so their order and
 * percentages can be asserted.
 */
package shared.comms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.FramedService;
import stubs.PortService;

public class CombinedSocketIOTest {

   private static FramedService subPort;

   @BeforeClass
   public static void startSubPort() throws Exception {
	 subPort = new FramedService(2310);
   }

   @AfterClass
   public static void stopSubPort() throws Exception {
	 subPort.close();
   }

   @Test
   public void framedRoundTripReportsEventsInOrder() throws Exception {
	 EventLog log = new EventLog();
	 CombinedSocketIO socketIO = new CombinedSocketIO("localhost", 2310);
	 socketIO.connect(log);
	 assertTrue(socketIO.IsConnected());
	 assertEquals("127.0.0.1", socketIO.getLocalAddress());
	 assertEquals("Hello", socketIO.writeLength("Hello", log));
	 socketIO.disconnect(log);
	 assertFalse(socketIO.IsConnected());
	 // write 15 is the framed request, ten length digits plus the five characters of Hello; the
	 // reply returns as Hello without the char 251 FramedService appends.
	 assertEquals(Arrays.asList("connecting", "connect", "send", "write 15", "receive 100", "disconnecting", "disconnect"), log.events);
   }

   @Test
   public void longReplyIsReadInChunks() throws Exception {
	 char[] request = new char[25000];
	 Arrays.fill(request, 'x');
	 EventLog log = new EventLog();
	 CombinedSocketIO socketIO = new CombinedSocketIO("localhost", 2310);
	 socketIO.connect(null);
	 assertEquals(new String(request), socketIO.writeLength(new String(request), log));
	 socketIO.disconnect(null);
	 // Besides send and write, at least three receive events mean the 25000-character reply came
	 // over several reads, and the last one reaches 100.
	 assertTrue(log.events.size() >= 5);
	 assertEquals("receive 100", log.events.get(log.events.size() - 1));
   }

   @Test
   public void repliesSplitAcrossReadsAreJoined() throws Exception {
	 // The reply comes as 00000 then 00002hi after pauses, so even the ten length digits are split
	 // between reads.
	 SplitReply framed = new SplitReply(2313, "00000", "00002hi");
	 CombinedSocketIO socketIO = new CombinedSocketIO("localhost", 2313);
	 socketIO.connect(null);
	 assertEquals("hi", socketIO.writeLength("hi", null));
	 socketIO.disconnect(null);
	 framed.join();
	 // The port answer 2310 arrives as 23 and then 10 with its newline, and must be joined.
	 SplitReply ports = new SplitReply(2300, "23", "10\n");
	 assertEquals("2310", socketIO.GetConnectPorts("Test"));
	 ports.join();
   }

   @Test
   public void connectionPortIsDiscoveredWhenPortIsZeroOrDead() throws Exception {
	 // The dead 2399 is offered before the live 2310, so discovery must try past a refused port.
	 PortService ports = new PortService(2300, new int[] { 2399, 2310 });
	 try {
	   CombinedSocketIO zero = new CombinedSocketIO("localhost", 0);
	   zero.GetConnectionPort("Test", null);
	   assertEquals(2310, zero.getPort());
	   assertTrue(zero.IsConnected());
	   zero.disconnect(null);
	   // Nothing listens on 2398, so this fixed port also falls back to the port service.
	   CombinedSocketIO dead = new CombinedSocketIO("localhost", 2398);
	   dead.GetConnectionPort("Test", null);
	   assertEquals(2310, dead.getPort());
	   assertEquals("Hello", dead.writeLength("Hello", null));
	   dead.disconnect(null);
	 } finally {
	   ports.close();
	 }
   }

   @Test
   public void connectionPortFailsWhenNoneIsOfferedOrNoneConnects() throws Exception {
	 // No offers make PortService answer 0 and give the first message; an offer nobody listens on
	 // gives the second.
	 assertConnectionPortFails(new int[0], "Unable to determine connection ports - Please try again later");
	 assertConnectionPortFails(new int[] { 2399 }, "Unable to establish a connection - please try again later.");
   }

   private void assertConnectionPortFails(int[] subPorts, String message) throws Exception {
	 PortService ports = new PortService(2300, subPorts);
	 try {
	   new CombinedSocketIO("localhost", 0).GetConnectionPort("Test", null);
	   fail();
	 } catch (Exception exc) {
	   assertEquals(message, exc.getMessage());
	 } finally {
	   ports.close();
	 }
   }

   @Test
   public void subPortLogsInOnTheTenthAttemptAndAsksToReconnectAfterTen() throws Exception {
	 final FramedService[] late = new FramedService[1];
	 EventLog log = new EventLog() {
	   public void progressOccurred(String data, int value) {
		 super.progressOccurred(data, value);
		 try {
		   // A server appears on 2311 only when the tenth attempt is announced, so that attempt's
		   // login is the one that works.
		   if (data.startsWith("Attempt 10\n"))
			 late[0] = new FramedService(2311);
		 } catch (Exception exc) {
		 }
	   }
	 };
	 CombinedSocketIO socketIO = new CombinedSocketIO("localhost", 2310);
	 socketIO.connect(null);
	 try {
	   assertEquals("Login", socketIO.ConnectSubPort(2311, log));
	   assertEquals(2311, socketIO.getPort());
	 } finally {
	   // This stops new accepts only; the open connection to 2311 keeps its own thread.
	   late[0].close();
	 }
	 // Nothing listens on 2312, so the attempts run out and the client answers reconnect after a
	 // timeout message.
	 assertEquals("reconnect", socketIO.ConnectSubPort(2312, log));
	 assertEquals("Attempt Timeout...", log.events.get(log.events.size() - 1));
   }

   @Test
   public void port23SendsTelnetNegotiationOnConnect() throws Exception {
	 ServerSocket server = new ServerSocket(23);
	 CombinedSocketIO socketIO = new CombinedSocketIO("localhost", 23);
	 socketIO.connect(null);
	 Socket accepted = server.accept();
	 byte[] negotiation = new byte[3];
	 InputStream in = accepted.getInputStream();
	 assertEquals(3, in.readNBytes(negotiation, 0, 3));
	 // Once connected on port 23, the client must send FF FD 00 before any request.
	 assertArrayEquals(new byte[] { (byte)0xFF, (byte)0xFD, 0 }, negotiation);
	 OutputStream out = accepted.getOutputStream();
	 // A ten-digit length of 2 and hi, with no char 251, still reads back as hi.
	 out.write("0000000002hi".getBytes("ISO-8859-1"));
	 out.flush();
	 assertEquals("hi", socketIO.readLength(null));
	 socketIO.disconnect(null);
	 accepted.close();
	 server.close();
   }
}
