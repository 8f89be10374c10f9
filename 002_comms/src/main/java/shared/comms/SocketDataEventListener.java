package shared.comms;

import java.util.EventListener;

/**
 * Implemented by the caller of CombinedSocketIO and NetBasicHTTPIO. getSocketListeners returns
 * class and listener pairs, as javax.swing.event.EventListenerList.getListenerList gives them; the
 * first SocketDataEventListener among them is told of each event.
 */
public interface SocketDataEventListener extends EventListener {

   public Object[] getSocketListeners();

   public void connectingOccured();

   public void connectOccured();

   public void disconnectingOccured();

   public void disconnectOccured();

   public void writeOccured(String data);

   public void sendDataOccurred(SocketDataEvent e);

   public void receiveDataOccurred(SocketDataEvent e);

   public void progressOccurred(String data, int value);
}
