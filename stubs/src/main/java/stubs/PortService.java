package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the application server's port service, which CombinedSocketIO.GetConnectPorts asks
 * for connection ports. Each connection sends an app name line and is answered with the sub-ports
 * this service serves, separated by char 253, then a newline; "0" when it serves none.
 */
public class PortService extends Thread {

   private ServerSocket server;
   private int[] subPorts;

   public PortService(int port, int[] subPorts) throws IOException {
	 this.server   = new ServerSocket(port);
	 this.subPorts = subPorts;
	 setDaemon(true);
	 start();
   }

   public void run() {
	 while (!server.isClosed()) {
	   try {
		 Socket socket = server.accept();
		 BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		 if (reader.readLine() != null) {
		   String answer = "";
		   for (int i = 0; i < subPorts.length; i++)
			 answer += (i > 0 ? String.valueOf('\u00FD') : "") + subPorts[i];
		   OutputStream out = socket.getOutputStream();
		   out.write(((subPorts.length == 0 ? "0" : answer) + '\n').getBytes("ISO-8859-1"));
		   out.flush();
		 }
		 socket.close();
	   } catch (IOException exc) {
	   }
	 }
   }

   public void close() throws Exception {
	 server.close();
	 join();
   }
}
