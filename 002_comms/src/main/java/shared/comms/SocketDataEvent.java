package shared.comms;

import java.util.EventObject;

/**
 * Carries the progress of a send or a receive, as a percentage, to a SocketDataEventListener.
 */
public class SocketDataEvent extends EventObject {

   private int percentage;

   public SocketDataEvent(Object source) {
	 super(source);
   }

   public void CalcPercentage(int done, int total) {
	 percentage = (int)((long)done * 100 / total);
   }

   public int getPercentage() {
	 return percentage;
   }
}
