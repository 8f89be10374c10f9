package stubs;

/**
 * Starts the stand-ins for the application server on this machine: the port service, the framed
 * service on two sub-ports and on port 23, and the HTTP gateway. The ports may be given as
 * arguments, in that order.
 */
public class StubServers {

   public static void main(String[] args) throws Exception {
	 int portService = port(args, 0, 2300);
	 int subPort1    = port(args, 1, 2310);
	 int subPort2    = port(args, 2, 2311);
	 int telnetPort  = port(args, 3, 23);
	 int httpPort    = port(args, 4, 8080);
	 new FramedService(subPort1);
	 new FramedService(subPort2);
	 new FramedService(telnetPort);
	 new HttpService(httpPort);
	 System.out.println("Stand-in servers: port service " + portService + ", sub-ports " + subPort1 + " and " + subPort2
		 + ", port " + telnetPort + ", HTTP " + httpPort);
	 new PortService(portService, new int[] { subPort1, subPort2 }).join();
   }

   private static int port(String[] args, int index, int defaultPort) {
	 return args.length > index ? Integer.parseInt(args[index]) : defaultPort;
   }
}
