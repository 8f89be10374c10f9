package shared.comms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts one connection, reads the client's request, then answers in parts with a pause before
 * each, the way a slow network delivers a reply over several reads.
 */
public class SplitReply extends Thread {

   private ServerSocket server;
   private String[] parts;

   public SplitReply(int port, String... parts) throws IOException {
	 this.server = new ServerSocket(port);
	 this.parts  = parts;
	 setDaemon(true);
	 start();
   }

   public void run() {
	 try {
	   Socket socket = server.accept();
	   socket.getInputStream().read(new byte[100]);
	   send(socket.getOutputStream(), parts);
	   socket.close();
	   server.close();
	 } catch (Exception exc) {
	 }
   }

   public static void send(OutputStream out, String... parts) throws IOException {
	 for (int i = 0; i < parts.length; i++) {
	   try {
		 Thread.sleep(200);
	   } catch (InterruptedException exc) {
	   }
	   out.write(parts[i].getBytes("ISO-8859-1"));
	   out.flush();
	 }
   }
}
