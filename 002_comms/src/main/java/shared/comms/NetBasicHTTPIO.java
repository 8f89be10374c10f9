/*
 * Carries the same ten-digit length-prefixed text protocol over HTTP GET requests to one fixed
 * path on the host. connect requests the bare URL once and keeps the "Session" response header.
 * Each writeLength then opens a new request whose query holds that session id and the URL-encoded
 * framed message, and readLength reads the framed reply from that response body. Every request
 * replaces the shared url, connection and input stream, and CloseConnection closes them after the
 * reply. disconnect sends a Logoff query with the session id and closes the last connection, and
 * listener events go out through the fire methods.
 */
package shared.comms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class NetBasicHTTPIO {

   private URL url;
   private HttpURLConnection connection;
   private URLConnection urlConnection;
   private BufferedInputStream  in;
   private BufferedOutputStream out;
   /**
    * Null until connect stores the header value; write calls equals on it, so connect must run
    * before any write.
    */
   public  String sessionId = null;
   private String host;
   private String urlString ; 
   private String localip;
   private boolean isConnected;
   private int    bytesRead;
   private Object source = new Object();
   public boolean isCommunicating = false;
   private NumberFormat formatter = new DecimalFormat("0000000000");
   private SocketDataEvent dataEvent;
   /**
    * Character value 251, which readLength strips when it ends a reply.
    */
   private static final char TM = 251;
   public  static final String SERVER_ENCODING = "ISO-8859-1";

   
   public NetBasicHTTPIO(String hostName) {
	 this.host       = hostName;
	 urlString = "http://" + host + "/unique/ADM.uni";
	 initialize();
   }
   	
  /**Initialize sets up the resources needed to make a connection,
   *without actually connecting
   */
  private void initialize(){
	 dataEvent = new SocketDataEvent(source);
  }
  
  public String getLocalAddress(){
		return localip;
  }

  public String getHost(){
    return this.host;		
  }

   public boolean IsConnected() {
     // True once any request has opened a stream; CloseConnection closes but does not clear
     // connection or in, so this stays true afterwards.
     if (connection != null && in != null)
		 return true;
	 else
		 return false;
   }

   public int available() throws IOException {
	 return in.available();
   }

   /**
    * Fetches the base URL once to obtain a session id, then closes that request.
    */
   public void connect(SocketDataEventListener socketObject)throws Exception{
	 if(socketObject != null)
       fireConnectingEvent(socketObject);
	 InetAddress ownIP = InetAddress.getLocalHost();
	 localip = ownIP.getHostAddress();
	 this.OpenConnection(urlString);
	 sessionId = connection.getHeaderField("Session");
	 this.CloseConnection();
	 // Checked after the connection is closed, so a missing or empty session header throws with
	 // nothing left open and no connect event fired.
	 if(sessionId==null || sessionId.equals("")) 
		throw new Exception("Unable to Get Session Id");
	 if(socketObject != null)
		fireConnectEvent(socketObject);
   }

   private void OpenConnection(String data) throws Exception {
	   this.url = new URL(data);
       this.urlConnection = url.openConnection();
       // Both caching switches and the two no-cache request headers are set so each request goes
       // to the server instead of being answered from a cache.
       this.urlConnection.setDefaultUseCaches(false);
       this.urlConnection.setUseCaches(false);
       this.urlConnection.setRequestProperty("Cache-Control","max-age=0,no-cache");
       this.urlConnection.setRequestProperty("Pragma","no-cache");
       // The query carries the session id, so it is left out of the log
       int queryStart = data.indexOf('?');
       System.out.println("Connecting to URL - " + (queryStart < 0 ? data : data.substring(0, queryStart)));
       this.urlConnection.connect();
       connection = (HttpURLConnection)urlConnection;
       // getResponseCode sends the request and waits for the status; a 401 throws ConnectException
       // before any stream opens, and other error statuses throw from getInputStream.
       if(connection.getResponseCode()==401)
    	 throw new ConnectException("HTTP Authorization failure");
	   in  = new BufferedInputStream (connection.getInputStream());
	   isConnected = true;
   }
   
   private void CloseConnection() {
		 // Close errors are swallowed, so this can be called unconditionally on both success and
		 // failure paths.
		 try {
		   if(in != null)
			  in.close();
		   if(connection != null)
		      connection.disconnect();
		 } catch(Exception exc) {
			 
		 }
 		isConnected = false;
   }
   
   public void disconnect(SocketDataEventListener socketObject) throws IOException{
	 if(socketObject != null)
		fireDisconnectingEvent(socketObject);
     try  {
   	   // The logoff request uses the stored session id and any failure is ignored, so disconnect
   	   // goes on to close even when the server cannot be reached.
   	   OpenConnection(urlString + "?Logoff=" + this.sessionId);
     } catch(Exception exc) {
    	 
     }
     this.CloseConnection();
 	 if(socketObject != null)
		fireDisconnectEvent(socketObject);
   }

   public String writeLength(String requestData, SocketDataEventListener socketObject) throws Exception {
	 try {
	   this.isCommunicating = true;

	   int iLength = requestData.length();
	   String requestLength = this.formatter.format(iLength);
	   // The framed text, for example "0000000005Login", is what write URL-encodes into the
	   // RequestData parameter.
	   String sendString    = requestLength + requestData;
	   if(socketObject != null) {
		  dataEvent.CalcPercentage(iLength,sendString.length());
		  fireSendDataEvent(socketObject);
	   }
	   this.write(sendString,socketObject);          // Length + Message flow

	   // readLength closes the input stream in its finally block, and CloseConnection then
	   // disconnects the HTTP connection, on both the normal and the error path.
	   String returnString = readLength(socketObject);
	   this.CloseConnection();
	   return returnString;
	 }
	 catch (Exception exc){
	   System.out.println("write error" + exc.getMessage());
	   this.CloseConnection();
	   throw exc;
	 } finally{
	   this.isCommunicating = false;
	 }
   }

   public String readLength(SocketDataEventListener socketObject) throws Exception {
	 try {
	   this.isCommunicating = true;

	   String returnStr   = "";
	   String slenToRead  = this.read(10);
	   // The header can arrive split across reads, so the loop asks for the missing characters
	   // until ten are gathered or a read returns null.
	   while(slenToRead != null && slenToRead.length() < 10) {
		 String restOfLength = this.read(10 - slenToRead.length());
		 slenToRead = (restOfLength == null) ? null : slenToRead + restOfLength;
	   }
	   if(slenToRead == null)
		  return slenToRead;
  	   // A non-numeric header throws NumberFormatException, logged and rethrown by the catch;
  	   // "0000000000" returns an empty string.
  	   int lenToRead      = Integer.parseInt(slenToRead);
	   int lenReadSoFar   = 0;
	   // setTimeOut has an empty body in this class, so no read timeout applies and reads wait on
	   // the HTTP stream alone.
	   while(lenReadSoFar < lenToRead){
	     String retString = "";
	     int readCount    = lenToRead - lenReadSoFar;
	     if(readCount >= 10000)
		    readCount = 10000;

	     bytesRead = 0;
	     retString = this.read(readCount);
	     // Progress uses bytesRead from readBytes, zeroed just before, so a failed read adds
	     // nothing and a short read loops for the rest.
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
	   if(returnStr.endsWith(""+TM))
		  returnStr = returnStr.substring(0,returnStr.length()-1);
	   return returnStr;
	 }
	 catch (Exception exc){
	   System.out.print("read error" + exc.getMessage());
	   throw exc;
	 } finally {
	   this.isCommunicating = false;
	   // The stream is closed on every path, so each response body serves exactly one readLength
	   // call.
	   if(in != null)
		 in.close();
	 }
   }

   public void write(String data, SocketDataEventListener socketObject) throws Exception {
	 if(socketObject != null)
		fireWriteDataEvent(socketObject,data);
	 String sendUrlString = urlString;
	 // With an empty session id or empty data the bare URL is requested with no query.
	 if(!sessionId.equals("") && !data.equals("")) {
      sendUrlString = sendUrlString + "?Session=" + sessionId;
      // Encoding with ISO-8859-1 maps each character to one byte, percent-escaped where needed, so
      // the framed text reaches the server as the RequestData value.
      sendUrlString = sendUrlString + "&RequestData=" + URLEncoder.encode(data,SERVER_ENCODING);
	 }
	 OpenConnection(sendUrlString);
   }

   public void setTimeOut(int timeout) throws Exception {
   }

   public String read(int bytelen) {
	 try {
   	   System.out.println("Reading...");
	   byte buffer[] = new byte[bytelen];
	   int count = readBytes(buffer);
	   // When readBytes returns -1 the String constructor throws and the method returns null;
	   // otherwise the received text is printed before it is returned.
	   String bufferstr = new String(buffer,0,count,SERVER_ENCODING);
	   System.out.println("Read " + bufferstr);
  	   return bufferstr;
	 }
	 catch (Exception exc)   {
	   return null;
	 }
   }

   public int readBytes(byte[] returnBuffer) {
	 try {
	   // Blocks for the first byte only, then takes whatever is already buffered up to the space
	   // left in returnBuffer, so at least one byte is returned on success.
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

  private void UpdateProgress(int value, String data, SocketDataEventListener socketObject) {
	  // With a null listener no progress event is fired.
	  if(socketObject != null)
		  fireProgressEvent(socketObject,value,data);
  }
}
