/*
 * Walks one host through each way of talking to it: a framed TCP session on a port found by
 * passing port 0, a move to another offered sub-port, a connection to port 23 and an HTTP session
 * on port 8080. The class is the listener for every call and prints each event as it comes, so
 * event lines interleave with the printed replies.
 */
import javax.swing.event.EventListenerList;

import shared.comms.CombinedSocketIO;
import shared.comms.NetBasicHTTPIO;
import shared.comms.SocketDataEvent;
import shared.comms.SocketDataEventListener;

/**
 * Talks to the application server (or the stand-ins in stubs/) over framed TCP and over HTTP,
 * printing each event and each reply. The host is the first argument.
 */
public class CommsExample implements SocketDataEventListener {

   private EventListenerList listenerList = new EventListenerList();

   public CommsExample() {
	 // This entry is what getSocketListeners hands back, so events reach this object.
	 listenerList.add(SocketDataEventListener.class, this);
   }

   public Object[] getSocketListeners() {
	 return listenerList.getListenerList();
   }

   public void connectingOccured() {
	 System.out.println("event: connecting");
   }

   public void connectOccured() {
	 System.out.println("event: connected");
   }

   public void disconnectingOccured() {
	 System.out.println("event: disconnecting");
   }

   public void disconnectOccured() {
	 System.out.println("event: disconnected");
   }

   public void writeOccured(String data) {
	 System.out.println("event: wrote " + data.length() + " characters");
   }

   public void sendDataOccurred(SocketDataEvent e) {
	 System.out.println("event: send " + e.getPercentage() + "%");
   }

   public void receiveDataOccurred(SocketDataEvent e) {
	 System.out.println("event: receive " + e.getPercentage() + "%");
   }

   public void progressOccurred(String data, int value) {
	 // Progress text can hold newlines, as in "Attempt 10\n" during sub-port retries, so they are
	 // flattened to keep each event on one line.
	 System.out.println("event: progress " + value + " " + data.replace('\n', ' '));
   }

   public static void main(String[] args) throws Exception {
	 String host = args.length > 0 ? args[0] : "localhost";
	 CommsExample listener = new CommsExample();

	 CombinedSocketIO socketIO = new CombinedSocketIO(host, 0);
	 socketIO.GetConnectionPort("CommsExample", listener);
	 System.out.println("connected to " + socketIO.getHost() + ":" + socketIO.getPort() + " from " + socketIO.getLocalAddress());
	 System.out.println("reply: " + socketIO.writeLength("Hello from CommsExample", listener));
	 StringBuilder longRequest = new StringBuilder();
	 // Appending ten characters at a time stops at exactly 25000, enough for a reply spread over
	 // several reads.
	 while (longRequest.length() < 25000)
	   longRequest.append("0123456789");
	 System.out.println("long reply length: " + socketIO.writeLength(longRequest.toString(), listener).length());
	 String[] ports = socketIO.GetConnectPorts("CommsExample").split(String.valueOf('\u00FD'));
	 // Takes whichever end of the list differs from the current port: on 2310 with offers 2310 and
	 // 2311 it picks 2311; a single offer is picked even if it is the current port.
	 int otherPort = Integer.parseInt(ports[0]) == socketIO.getPort() ? Integer.parseInt(ports[ports.length - 1]) : Integer.parseInt(ports[0]);
	 System.out.println("sub-port reply: " + socketIO.ConnectSubPort(otherPort, listener));
	 // getPort now reports the sub-port the connection moved to.
	 System.out.println("reply on port " + socketIO.getPort() + ": " + socketIO.writeLength("Hello on the sub-port", listener));
	 socketIO.disconnect(listener);

	 CombinedSocketIO telnetIO = new CombinedSocketIO(host, 23);
	 telnetIO.connect(listener);
	 System.out.println("reply on port 23: " + telnetIO.writeLength("Hello on port 23", listener));
	 telnetIO.disconnect(listener);

	 NetBasicHTTPIO httpIO = new NetBasicHTTPIO(host + ":8080");
	 httpIO.connect(listener);
	 System.out.println("HTTP session: " + httpIO.sessionId);
	 System.out.println("HTTP reply: " + httpIO.writeLength("Hello over HTTP", listener));
	 httpIO.disconnect(listener);
   }
}
