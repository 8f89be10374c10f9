/*
 * Speaks a length-prefixed text protocol over one TCP socket. Each message goes out as a ten-digit
 * zero-padded length followed by the text in ISO-8859-1, and each reply is read back the same way.
 * connect opens the socket and the streams, and writeLength and readLength then use those streams,
 * while an optional listener gets connect, progress and data events through the fire methods.
 * GetConnectionPort and ConnectSubPort work on top of this: they probe a fixed list of ports for a
 * port list, connect to one of them, and later move the same instance to another port by
 * disconnecting, re-initializing host and port, and connecting again.
 */
package shared.comms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CombinedSocketIO {

   private Socket socket;
   public   BufferedInputStream  in;
   public   BufferedOutputStream out;
   private String host;
   private int port;
   /**
    * Keeps the port given to initialize; setPort changes only port, so getPort keeps returning the
    * initialized value while connect uses the changed one.
    */
   private int controllerport;
   /**
    * Set to false in initialize only when the port is 23, in which case connect sends a fixed
    * three-byte sequence right after opening the streams.
    */
   public  boolean socketConn = false;
   private String localip;
   /**
    * Written by readBytes with the number of bytes it placed in the caller's buffer; readLength
    * zeroes it before each read so a failed read adds nothing to its running total.
    */
   private int    bytesRead;
   /**
    * Each initialize call wraps this object in a new dataEvent, which is then reused for every
    * send and receive notification.
    */
   private Object source = new Object();
   public boolean isCommunicating = false;
   private NumberFormat formatter = new DecimalFormat("0000000000");
   private SocketDataEvent dataEvent;
   /**
    * Character value 251, which readLength strips when it is the last character of a reply.
    */
   private static final char TM = 251;
   public  static final String SERVER_ENCODING = "ISO-8859-1";

   
   public CombinedSocketIO(String host, int port) {
		 initialize(host,port);
   }
   	
  /**Initialize sets up the resources needed to make a connection,
   *without actually connecting
   */
  private void initialize(String host, int port){
     // Also re-run by GetConnectionPort and ConnectSubPort to point the same instance at another
     // port; port and controllerport both take the new value, and socketConn and dataEvent are
     // recomputed.
     this.host       = host;
     this.port       = port;
     this.controllerport = port;
	 socket = null;
     if(port != 23)
       socketConn = true;
	 dataEvent = new SocketDataEvent(source);
  }
  
  public String getLocalAddress(){
		return localip;
  }

  public String getHost(){
    return this.host;		
  }

  public int getPort(){
    return this.controllerport;		
  }

  public void setPort(int port){
    this.port = port;		
  }

   public boolean IsConnected() {
     // disconnect keeps the socket object, so after a connection isClosed is what turns this
     // false; an instance that never connected has a null socket.
     if (socket != null)
		 return socket.isConnected() && !socket.isClosed();
	 else
		 return false;
   }

   public int available() throws IOException {
	 return in.available();
   }

   public void connect(SocketDataEventListener socketObject)throws Exception{
	 if(socketObject != null)
       fireConnectingEvent(socketObject);
     // Each call makes a new socket; the handshake may take at most 5000 ms and a failure throws
     // before any connect event is fired.
     socket = new Socket();
     socket.connect(new InetSocketAddress(this.host, this.port),5000);
     in  = new BufferedInputStream (socket.getInputStream());
     out = new BufferedOutputStream(socket.getOutputStream());
	 localip = socket.getLocalAddress().toString();
	 // InetAddress.toString begins with '/' when no host name is held, so the first character is
	 // dropped to keep just the address text.
	 localip = localip.substring(1);
	 // Only a port-23 instance sends these bytes, and with no listener, so no write event is fired
	 // for them.
	 if(!socketConn){
		byte[] sendbytes = {(byte)0xff,(byte)0xfd,0};
		writeBytes(sendbytes,null);
	 }
	 if(socketObject != null)
		fireConnectEvent(socketObject);
   }

   public void disconnect(SocketDataEventListener socketObject) throws IOException{
	 if(socketObject != null)
		fireDisconnectingEvent(socketObject);
     // Streams are closed before the socket and then set to null; the socket field stays set so
     // IsConnected can report it closed.
     if (socket != null) {
		if(in != null)
		   in.close();
		if(out != null)
		   out.close();
       socket.close();
       in  = null;
       out = null;
     }
	 if(socketObject != null)
		fireDisconnectEvent(socketObject);
   }

   public String writeLength(String requestData, SocketDataEventListener socketObject) throws Exception {
	 try {
	   this.isCommunicating = true;

	   // ISO-8859-1 turns each character into one byte, so the character count equals the bytes
	   // sent; for "Login" the wire text is "0000000005Login".
	   int iLength = requestData.length();
	   String requestLength = this.formatter.format(iLength);
	   String sendString    = requestLength + requestData;
	   if(socketObject != null) {
		  // The shared dataEvent gets the payload length and the full framed length before the
		  // send event fires.
		  dataEvent.CalcPercentage(iLength,sendString.length());
		  fireSendDataEvent(socketObject);
	   }
	   this.write(sendString,socketObject);          // Length + Message flow

	   // The reply is read on the same connection right after the write, so the call blocks until
	   // the framed answer arrives or a read fails.
	   return readLength(socketObject);
	 }
	 catch (Exception exc){
	   System.out.println("write error" + exc.getMessage());
	   throw exc;
	 } finally{
	   this.isCommunicating = false;
	 }
   }

   public String readLength(SocketDataEventListener socketObject) throws Exception {
	 try {
	   this.isCommunicating = true;

	   String returnStr   = "";
	   // The header can arrive split across reads, so the loop asks for the missing characters
	   // until ten are gathered or a read returns null, which ends the call with null.
	   String slenToRead  = this.read(10);
	   while(slenToRead != null && slenToRead.length() < 10) {
		 String restOfLength = this.read(10 - slenToRead.length());
		 slenToRead = (restOfLength == null) ? null : slenToRead + restOfLength;
	   }
	   if(slenToRead == null)
		  return slenToRead;
  	   // A non-numeric header throws NumberFormatException, which the catch logs and rethrows;
  	   // "0000000000" skips the body loop and returns an empty string.
  	   int lenToRead      = Integer.parseInt(slenToRead);
	   int lenReadSoFar   = 0;
   	   // The body is read with a 6,000,000 ms timeout, replacing any timeout the caller set for
   	   // the header, and each exit after this point resets it to 0, meaning no timeout.
   	   setTimeOut(6000000);
	   socket.setReceiveBufferSize(200000);
	   while(lenReadSoFar < lenToRead){
	     String retString = "";
	     int readCount    = lenToRead - lenReadSoFar;
	     // Reads are capped at 10000 bytes, so a 25000-byte body needs at least three reads asking
	     // for 10000, 10000 and 5000.
	     if(readCount >= 10000)
		    readCount = 10000;

	     bytesRead = 0;
	     retString = this.read(readCount);
	     // Progress is counted from bytesRead rather than from the returned string, and a read
	     // shorter than asked simply loops again for the rest.
	     lenReadSoFar += bytesRead;
	     if(socketObject != null) {
		   dataEvent.CalcPercentage(lenReadSoFar,lenToRead);
		   fireReceiveDataEvent(socketObject);
	     }
	     if(retString == null){
		   setTimeOut(0);
		   return retString;
	     }
	     returnStr += retString;
	   }
	   setTimeOut(0);
	   // At most one trailing character is removed, and only when it equals TM.
	   if(returnStr.endsWith(""+TM))
		  returnStr = returnStr.substring(0,returnStr.length()-1);
	   return returnStr;
	 }
	 catch (Exception exc){
	   System.out.print("read error" + exc.getMessage());
	   throw exc;
	 } finally {
	   this.isCommunicating = false;
	 }
   }

   public void write(String data, SocketDataEventListener socketObject) throws Exception {
	 byte[] b = data.getBytes(SERVER_ENCODING);
	 writeBytes(b,socketObject);
   }

   public void setTimeOut(int timeout) throws Exception {
	 socket.setSoTimeout(timeout);
   }

   public String read(int bytelen) {
	 try {
	   // When readBytes returns -1 the String constructor throws, so end of stream or a read error
	   // comes back as null.
	   byte buffer[] = new byte[bytelen];
	   int count = readBytes(buffer);
	   return new String(buffer,0,count,SERVER_ENCODING);
	 }
	 catch (Exception exc)   {
	   return null;
	 }
   }

   public void writeBytes(byte[] buffer, SocketDataEventListener socketObject) throws Exception {
	 try {
	   if(socketObject != null){
		 String sockStr = new String(buffer,0,buffer.length,SERVER_ENCODING);
		 fireWriteDataEvent(socketObject,sockStr);
	   }
	   out.write(buffer);
	   out.flush();
	 } catch(Exception exc) {
	   throw exc;
	 }
   }

   public int readBytes(byte[] returnBuffer) {
	 try {
	   // Blocks for the first byte only, then takes whatever is already buffered up to the space
	   // left in returnBuffer, so a call may return far fewer bytes than asked but at least one.
	   int readStatus = in.read();
	   if (readStatus < 0)
		  return -1;
	   byte first = (byte)readStatus;
	   int count = in.available();
	   if(count > (returnBuffer.length - 1))
		  count = returnBuffer.length - 1;
	   byte[] readbuffer = new byte[count];
	   count = in.read(readbuffer,0,count);
	   returnBuffer[0] = first;
	   System.arraycopy(readbuffer,0,returnBuffer,1,count);
	   count = count + 1;
	   bytesRead = count;
	   return count;
	 } catch (Exception exc) {
	   return -1;
	 }
   }

   private void fireConnectEvent(SocketDataEventListener socketObject) {
	     // The listener array is read as pairs of a class followed by its listener, which is why a
	     // match at i is cast at i+1.
	     Object[] listeners = socketObject.getSocketListeners();
	     // Notify only the first listener registered for this event type
	     for (int i = 0; i < listeners.length; i++) {
		   if (listeners[i]==SocketDataEventListener.class) {
			  ((SocketDataEventListener)listeners[i+1]).connectOccured();
			  break;
		   }
	     }
   }

   private void fireConnectingEvent(SocketDataEventListener socketObject) {
	     Object[] listeners = socketObject.getSocketListeners();
	     // Notify only the first listener registered for this event type
	     for (int i = 0; i < listeners.length; i++) {
		   if (listeners[i]==SocketDataEventListener.class) {
			  ((SocketDataEventListener)listeners[i+1]).connectingOccured();
			  break;
		   }
	     }
   }

   private void fireDisconnectEvent(SocketDataEventListener socketObject) {
	     Object[] listeners = socketObject.getSocketListeners();
	     // Notify only the first listener registered for this event type
	     for (int i = 0; i < listeners.length; i++) {
		   if (listeners[i]==SocketDataEventListener.class) {
			  ((SocketDataEventListener)listeners[i+1]).disconnectOccured();
			  break;
		   }
	     }
   }

   private void fireDisconnectingEvent(SocketDataEventListener socketObject) {
	     Object[] listeners = socketObject.getSocketListeners();
	     // Notify only the first listener registered for this event type
	     for (int i = 0; i < listeners.length; i++) {
		   if (listeners[i]==SocketDataEventListener.class) {
			  ((SocketDataEventListener)listeners[i+1]).disconnectingOccured();
			  break;
		   }
	     }
   }

   private void fireWriteDataEvent(SocketDataEventListener socketObject,String data) {
	     Object[] listeners = socketObject.getSocketListeners();
	     // Notify only the first listener registered for this event type
	     for (int i = 0; i < listeners.length; i++) {
		   if (listeners[i]==SocketDataEventListener.class) {
			  ((SocketDataEventListener)listeners[i+1]).writeOccured(data);
			  break;
		   }
	     }
   }

   private void fireReceiveDataEvent(SocketDataEventListener socketObject) {
	     Object[] listeners = socketObject.getSocketListeners();
	     // Notify only the first listener registered for this event type
	     for (int i = 0; i < listeners.length; i++) {
		   if (listeners[i]==SocketDataEventListener.class) {
			  ((SocketDataEventListener)listeners[i+1]).receiveDataOccurred(dataEvent);
			  break;
		   }
	     }
   }
   private void fireSendDataEvent(SocketDataEventListener socketObject) {
	     Object[] listeners = socketObject.getSocketListeners();
	     // Notify only the first listener registered for this event type
	     for (int i = 0; i < listeners.length; i++) {
		   if (listeners[i]==SocketDataEventListener.class) {
			  ((SocketDataEventListener)listeners[i+1]).sendDataOccurred(dataEvent);
			  break;
		   }
	     }
   }

   private void fireProgressEvent(SocketDataEventListener socketObject, int value, String data) {
	     Object[] listeners = socketObject.getSocketListeners();
	     // Notify only the first listener registered for this event type
	     for (int i = 0; i < listeners.length; i++) {
		   if (listeners[i]==SocketDataEventListener.class) {
			  ((SocketDataEventListener)listeners[i+1]).progressOccurred(data,value);
			  break;
              }
	     }
   }

public String GetConnectPorts(String appName) throws Exception {
	   
	   // The probe ports are tried in this order on the same host; the first one that accepts both
	   // a connection and the application name ends the loop.
	   int   ports[] =  { 2300, 2301, 2302, 2303, 2304, 2305, 2306, 2307, 2308, 2309 };
	   int   count   = 0;
	   CombinedSocketIO socketIO = null;
	   try {
		   for (int i = 0; i < ports.length; i++) {
			   int port = ports[i];
		       try {
		    	   // The probe uses a separate instance, so this object's socket and port stay as
		    	   // they were.
		    	   socketIO = new CombinedSocketIO(this.host,port);
		           socketIO.connect(null);
		           String data  = appName + '\n';
		           socketIO.write(data,null);
		       }
		       catch(Exception exc) {
		    	   socketIO.socket.close();
		    	   socketIO = null;
		    	   continue;
		       }
		       break;
		   }
		   if(socketIO==null)
			   throw new Exception("Unable to determine available ports");
		   String returnPorts = "";
	       byte[] b = new byte[16384];
		   int noTimes = 0;
		   int endChar = 0;	
		   // Keeps appending reads until a newline appears after position 0 or 201 passes have
		   // run; each read blocks, since the probe socket's timeout is never set.
		   while (true) {
		     int readCount = socketIO.in.read(b,count,b.length - count);
		     if(readCount > 0)
		        count += readCount;
		     endChar = new String(b,0,count,SERVER_ENCODING).indexOf('\n');
		     if(endChar > 0 || noTimes > 200) break;
		     noTimes++;
		   }
		   // Only the text before the first newline is returned; with no newline the whole
		   // received text is returned.
		   char[] readChar = new String(b,0,count,SERVER_ENCODING).toCharArray();
		   for(int j=0;j<readChar.length;j++) {
			  if(readChar[j] == '\n') break;
		      returnPorts = returnPorts + readChar[j]; 
		   }
	       return returnPorts;
	   } catch(Exception exc) {
		   throw new Exception(exc.getMessage());
	   } finally {
		   // A probe connection that survived the loop is closed here on both the success and the
		   // failure path.
		   if(socketIO != null)
		      socketIO.disconnect(null);
	   }
   }

	public void GetConnectionPort(String appName, SocketDataEventListener socketObject) throws Exception {
	   String connectPorts  = "";
	   String ports[]      = null;
	   // A non-zero port is tried first; a failed connect sets port to 0 so the code falls through
	   // to asking for a port list.
	   if(port != 0){
	     try {
		   UpdateProgress(30,"Attempting Connection\non Port " + port + "...",socketObject); 
   	       connect(null);
	     } catch(Exception exc) {
		   port = 0;
	     }
	   }
	   if(port == 0){
	     UpdateProgress(10,"Attempting to retrieve\navailable connection ports...",socketObject); 
	     connectPorts = GetConnectPorts(appName);
	     if(connectPorts.equals("0"))
		   throw new Exception("Unable to determine connection ports - Please try again later");
	     ports = connectPorts.split(String.valueOf('\u00FD'));
	     for(int i = 0;i < ports.length;i++) {
		   try {
			  port = Integer.parseInt(ports[i]);
			  UpdateProgress(20,"Attempting connection \non port " + port + "...",socketObject); 
			  initialize(host, port);
			  connect(null);
			  break;
		   } catch(Exception exc) {

		   }
	     }
	   }
	   // Only the final socket state decides success, so a list where every port failed ends here
	   // with an exception.
	   if(this.IsConnected()==false) {
	     throw new Exception("Unable to establish a connection - please try again later.");
	   }
	}

//-----------------------------------------------------------------------
//    This method connects to a requested port     
//-----------------------------------------------------------------------

	public String ConnectSubPort(int newPort, SocketDataEventListener socketObject) throws Exception {
	  String returnStr = "";
	  int attempts = 0;
	  // Each attempt closes any open socket before re-initializing to newPort; after ten failures,
	  // with a 500 ms sleep after each, the method gives up with "reconnect".
	  while(attempts < 10) {
		  UpdateProgress(10,"Attempt " + (attempts+1) + "\n on port " + newPort + "...",socketObject); 
		  try {
			  this.disconnect(null);
		      initialize(host,newPort);
		      this.connect(socketObject);
		  } catch(Exception excInner) {
			  attempts++;
			  Thread.sleep(500);
		      continue;
		  }
		  break;
	  }
	  if(attempts == 10){
	  	UpdateProgress(10,"Attempt Timeout...",socketObject); 
		return "reconnect";
	  }
	  
	  // The 5000 ms timeout covers reading the reply header; readLength switches to its own long
	  // timeout for the body and resets to 0 afterwards.
	  this.setTimeOut(5000);
	  returnStr = this.writeLength("Login",null);
      // A null reply, from a failed or timed-out read, is reported as "reconnect" rather than
      // thrown.
      if(returnStr == null) {
		  UpdateProgress(20,"Timeout receiving\n" +
		  					    "Response from Sub-Port...",socketObject);  
		  return "reconnect";
      }
      this.setTimeOut(0);
      this.port = newPort;
	  return returnStr;
  }

  private void UpdateProgress(int value, String data, SocketDataEventListener socketObject) {
	  if(socketObject != null)
		  fireProgressEvent(socketObject,value,data);
  }
}
