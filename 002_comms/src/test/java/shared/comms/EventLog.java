/*
 * Turns each listener callback into a short string appended to events, so a test can compare the
 * whole sequence with one list; sends log no percentage, receives log theirs, writes log the data
 * length and progress logs its text unchanged.
 */
package shared.comms;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

/**
 * Records each event the library reports, in order, the way a caller's listener receives them.
 */
public class EventLog implements SocketDataEventListener {

   private EventListenerList listenerList = new EventListenerList();
   public List<String> events = new ArrayList<String>();

   public EventLog() {
	 // getSocketListeners returns this one registration, which is how the library reaches this
	 // log.
	 listenerList.add(SocketDataEventListener.class, this);
   }

   public Object[] getSocketListeners() {
	 return listenerList.getListenerList();
   }

   public void connectingOccured() {
	 events.add("connecting");
   }

   public void connectOccured() {
	 events.add("connect");
   }

   public void disconnectingOccured() {
	 events.add("disconnecting");
   }

   public void disconnectOccured() {
	 events.add("disconnect");
   }

   public void writeOccured(String data) {
	 events.add("write " + data.length());
   }

   public void sendDataOccurred(SocketDataEvent e) {
	 events.add("send");
   }

   public void receiveDataOccurred(SocketDataEvent e) {
	 events.add("receive " + e.getPercentage());
   }

   public void progressOccurred(String data, int value) {
	 events.add(data);
   }
}
