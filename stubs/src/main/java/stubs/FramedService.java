package stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;

/**
 * Stand-in for the application server's framed service on a sub-port or on port 23. A leading
 * telnet negotiation (FF FD 00) is skipped; then each request, a ten-digit length and that many
 * ISO-8859-1 characters, is answered with a reply framed the same way that holds the request's
 * text followed by the text mark char 251.
 */
public class FramedService extends Thread {

   private static final char TM = 251;
   private ServerSocket server;

   public FramedService(int port) throws IOException {
	 this.server = new ServerSocket(port);
	 setDaemon(true);
	 start();
   }

   public void run() {
	 while (!server.isClosed()) {
	   try {
		 final Socket socket = server.accept();
		 Thread connection = new Thread() {
		   public void run() {
			 serve(socket);
		   }
		 };
		 connection.setDaemon(true);
		 connection.start();
	   } catch (IOException exc) {
	   }
	 }
   }

   private void serve(Socket socket) {
	 try {
	   DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	   OutputStream out = socket.getOutputStream();
	   in.mark(3);
	   if (in.read() == 0xFF)
		 in.readFully(new byte[2]);
	   else
		 in.reset();
	   while (true) {
		 out.write(reply(readText(in, Integer.parseInt(readText(in, 10)))).getBytes("ISO-8859-1"));
		 out.flush();
	   }
	 } catch (Exception exc) {
	 } finally {
	   try {
		 socket.close();
	   } catch (IOException exc) {
	   }
	 }
   }

   private static String readText(DataInputStream in, int length) throws IOException {
	 byte[] buffer = new byte[length];
	 in.readFully(buffer);
	 return new String(buffer, "ISO-8859-1");
   }

   /** The framed reply to a request's text: its ten-digit length, the text and the text mark. */
   static String reply(String text) {
	 return new DecimalFormat("0000000000").format(text.length() + 1) + text + TM;
   }

   public void close() throws Exception {
	 server.close();
	 join();
   }
}
