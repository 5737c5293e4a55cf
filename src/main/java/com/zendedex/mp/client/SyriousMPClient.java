/*
 * Keeps one plain TCP or TLS connection to a multiplayer server, reads length-delimited protobuf
 * Events on a listener thread, and exchanges them through two queues drained by a sender thread
 * and a receiver thread. connect starts all three daemon threads. The listener thread tries each
 * Server endpoint in order until one connects, then passes every parsed event to dispatchMessage,
 * which runs the bind-session handshake and queues events for delivery through onEvent. send only
 * queues while connected, and the sender thread writes those events once binding has succeeded.
 * disconnect interrupts the threads, closes the socket on its own thread and calls onDisconnect.
 */
package com.zendedex.mp.client;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zendedex.mp.common.ProtobufFormatter;
import com.zendedex.mp.common.ProtobufUtils;
import com.zendedex.mp.common.event.EventProtobuf;
import com.zendedex.mp.common.event.EventProtobuf.BindSession;
import com.zendedex.mp.common.event.EventProtobuf.Event;
import com.zendedex.mp.common.event.EventProtobuf.I18NMessage;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SyriousMPClient{
	private static final Logger LOG = Logger.getLogger(SyriousMPClient.class.getSimpleName());
	private static final int CONNECT_TIMEOUT = 1000 * 10;
	/**
	 * Static, so a value set here applies to every client instance; when positive, dispatchMessage
	 * sleeps this long before handling each incoming event.
	 */
	private static int emulateLagMillis = 0;

	/**
	 * Volatile because the listener thread replaces it when the server binds a nonzero session id,
	 * while other threads read it.
	 */
	private volatile long sessionId;
	private MPListener listener;
	private volatile Socket socket;
	private volatile OutputStream socketOut;
	private volatile InputStream socketIn;

	/**
	 * The Queue is used to move the socket
	 * sends off to a separate thread
	 */
	private LinkedBlockingQueue<Event> sendQueue = 
			new LinkedBlockingQueue<Event>();
	
	/**
	 * The Queue is used to move the socket
	 * receives off to a separate thread
	 */
	private LinkedBlockingQueue<Event> receiveQueue = 
			new LinkedBlockingQueue<Event>();
	
	/**
	 * When true, the sender and receiver threads idle in 100 ms sleeps instead of draining their
	 * queues, while incoming events keep accumulating; connect and disconnect both reset it.
	 */
	private volatile boolean quiesced = false;
	/**
	 * Becomes true only when a bind-session reply carries a nonzero id; send and the sender thread
	 * wait on it.
	 */
	private volatile boolean connected;
	/**
	 * Set by disconnect; ends the sender and receiver loops, and connect clears it again before
	 * starting new threads.
	 */
	private volatile boolean disconnected;
	/**
	 * Each background loop compares itself with these fields, and disconnect nulls them, so
	 * replaced threads stop rather than act on the client's current session.
	 */
	private volatile Thread listenerThread;
	private volatile Thread senderThread;
	private volatile Thread receiverThread;
	private ProtobufFormatter protobufFormatter = new ProtobufFormatter();
	private boolean useSSL = false;
	private TrustStoreStreamGenerator trustStoreStreamGenerator = null;
	private String trustStoreFormat = "JKS";
	private String trustStoreProtocol = "SunX509";
	private String trustStorePassword = null;
	private boolean debug = false;
	/**
	 * Checked after the read loop ends: when true, the socket is closed and the listener thread
	 * starts another connection attempt; each attempt first resets it to false.
	 */
	private boolean redirect;
	private Server[] servers;
	/**
	 * Index into servers of the endpoint being tried; host and port hold that entry's values.
	 */
	private int serverAttemptIdx = 0;
	private String host;
	private int port;
	private ExtensionRegistryLite protobufExtensionRegistry;
	
	/**
	 * Constructs a client that connects to the multiplayer server and 
	 * communicates using protobuf Event objects.
	 * @param sessionId Your identification to the server.
	 * @param listener The listener that processes protobuf messages from the server.
	 * @param protobufExtensionRegistry Registry used when parsing incoming events.
	 * @param servers Server endpoints, tried in order.
	 */
	public SyriousMPClient(long sessionId, 
			MPListener listener, 
			ExtensionRegistryLite protobufExtensionRegistry,
			Server ... servers){
		this.servers = servers;
		this.listener = listener;
		this.sessionId = sessionId;
		this.protobufExtensionRegistry = protobufExtensionRegistry;
		
		// Within this class the formatter is used only for FINE-level debug logging of sent and
		// received events.
		this.protobufFormatter
				.registerExtensions(EventProtobuf.class)
				.registerFormatHandler(Event.class, "type", ProtobufUtils.getEventTypeFormatHandler())
				.registerFormatHandler(Event.class, "appType", ProtobufUtils.getAppTypeFormatHandler());
	}
	
	public static void setEmulateLagMillis(int emulateLagMillis){
		SyriousMPClient.emulateLagMillis = emulateLagMillis;
	}
	
	public static final class Server{
		public String hostName;
		public int port;
		
		public Server(String hostName, int port){
			this.hostName = hostName;
			this.port = port;
		}
	}
	
	/**
	 * Takes effect at the next connect or endpoint failover, the points where entries are read
	 * from the array.
	 */
	public void setServers(Server [] servers){
		this.servers = servers;
	}
	
	public long getSessionId(){
		return sessionId;
	}
	
	public void setSessionId(long sessionId){
		this.sessionId = sessionId;
	}
	
	public ProtobufFormatter getProtobufFormatter(){
		return protobufFormatter;
	}
	
	public boolean isUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public void setTrustStoreStreamGenerator(
			TrustStoreStreamGenerator trustStoreStreamGenerator) {
		this.trustStoreStreamGenerator = trustStoreStreamGenerator;
	}

	public void setTrustStoreFormat(String trustStoreFormat) {
		this.trustStoreFormat = trustStoreFormat;
	}

	public void setTrustStoreProtocol(String trustStoreProtocol) {
		this.trustStoreProtocol = trustStoreProtocol;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Pauses queue draining in both directions without closing the socket; the listener thread
	 * keeps reading.
	 */
	public void quiesce(){
		this.quiesced = true;
	}
	
	public void unquiesce(){
		this.quiesced = false;
	}
	
	/**
	 * Does nothing while connected. Otherwise it restarts from the first endpoint, clears both
	 * queues so events from an earlier session are dropped, and starts the threads. It returns at
	 * once: success is reported later through onConnect, and failure on every endpoint through
	 * onError followed by onDisconnect.
	 */
	public synchronized void connect(){
		if(connected){
			return;
		}
		
		quiesced = false;
		serverAttemptIdx = 0;
		
		host = servers[0].hostName;
		port = servers[0].port;
		
		listenerThread = new Thread("MPClientListener"){
			@Override
			public void run(){
				// A true return means another endpoint or a redirect should be tried; false ends
				// the thread.
				while (connectAndReadInBackground()) {
					// Try connect to another endpoint
				}
			}
		};
		listenerThread.setDaemon(true);
		
		senderThread = new Thread("MPClientSender"){
			@Override
			public void run(){
				processSendQueue();
			}
		};
		senderThread.setDaemon(true);
		
		receiverThread = new Thread("MPClientReceiver"){
			@Override
			public void run(){
				processReceiveQueue();
			}
		};
		receiverThread.setDaemon(true);
		
		// Cleared before the threads start, because the sender and receiver loops exit as soon as
		// disconnected is true.
		this.connected = false;
		this.disconnected = false;
		this.sendQueue.clear();
		this.receiveQueue.clear();
		
		listenerThread.start();
		senderThread.start();
		receiverThread.start();
	}
	
	/**
	 * Returns true when the caller should try again with the updated host and port, and false when
	 * this thread is finished.
	 */
	protected boolean connectAndReadInBackground(){
		if(debug){
			LOG.info("Connecting to " + host + ":" + port);
		}
		
		redirect = false;

		// The identity check stops a listener thread that disconnect or a newer connect has
		// replaced from opening a socket; the lock keeps disconnect from running while the socket
		// fields are being set.
		synchronized (this) {
			if (Thread.currentThread() != listenerThread) {
				return false;
			}
			try {
				socket = createSocket();
				// The 30-second read timeout makes blocked reads wake periodically; those timeouts
				// are caught and ignored below.
				socket.setSoTimeout(1000 * 30);
				socket.setTcpNoDelay(true);
				socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
				socketOut = socket.getOutputStream();
				socketIn = socket.getInputStream();
			} catch (Exception ex) {
				// Example with three servers: failures at index 0 and 1 each return true with the
				// next endpoint; a failure at index 2 makes serverAttemptIdx 3, equal to the
				// length, so onError and disconnect run.
				LOG.log(Level.SEVERE, "Error connecting to " + host + ":" + port, ex);

				// Check if we have more server endpoints
				serverAttemptIdx++;
				if (serverAttemptIdx < servers.length) {
					host = servers[serverAttemptIdx].hostName;
					port = servers[serverAttemptIdx].port;
					return true;
				}

				// Tried all server endpoints, now give up
				listener.onError(ex);
				disconnect();
				return false;

			}
		}

		if (debug) {
			LOG.info("Connection to " + host + ":" + port + " accepted");
		}

		// Clears any pending interrupt flag so the read loop below does not end before its first
		// read.
		Thread.interrupted();

		// The loop ends when dispatchMessage sets the interrupt flag on a rejection, or when a
		// catch falls through to break.
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Event event = Event.parseDelimitedFrom(socketIn, protobufExtensionRegistry);
				// A null result means the stream ended before a new message, so the loop falls
				// through to break.
				if (event == null) {
					LOG.info("Connection closed");
				} else {
					if (debug && LOG.isLoggable(Level.FINE)) {
						LOG.fine("Recvd: " + protobufFormatter.format(event));
					}
					
					dispatchMessage(event);
					continue;
				}
			} catch (SocketTimeoutException ex) {
				// this is okay - so far we can't get a message
				continue;
			} catch (InvalidProtocolBufferException ex) {
				// Read timeouts can arrive wrapped in this exception and are recognised by their
				// message and skipped. Other parse errors on an open socket are logged and
				// followed by a 5-second pause before reading again; once the socket is closed the
				// loop stops.
				if (socket != null && !socket.isClosed()) {
					if (!"Read timed out".equalsIgnoreCase(ex.getMessage())) {
						LOG.log(Level.WARNING, "Protocol buffer got a non-timeout error.", ex);
						sleep(1000 * 5);
					}
					continue;
				}
				LOG.warning("Socket closed - Disconnecting.");
			} catch (SocketException ex) {
				LOG.info("Connection closed");
			} catch (EOFException eof) {
			} catch (Exception ex) {
				// Errors on a still-open socket are reported and reading continues; after the
				// socket is closed they end the loop.
				if (socket != null && !socket.isClosed()) {
					listener.onError(ex);
					continue;
				}
			}
			break;
		}
		
		if(redirect){
			closeSocket();
			return true;
		} else {
			// Only the current listener thread disconnects, so a thread superseded by a newer
			// connect does not tear down the newer session.
			synchronized (this) {
				if (Thread.currentThread() == listenerThread) {
					disconnect();
				}
			}
			return false;
		}
	}
	
	/**
	 * Returns an unconnected socket. With SSL on, it builds a TLS context whose trust managers
	 * come from the keystore supplied by the generator, loaded with the configured format,
	 * password and algorithm, so the generator and password must be set before connecting. The
	 * stream is closed in the finally block and close errors are ignored.
	 */
	private Socket createSocket() throws Exception {
		if (useSSL) {
			InputStream trustStoreStream = null;
			try {
				KeyStore trustStore = KeyStore.getInstance(trustStoreFormat);
				trustStoreStream = trustStoreStreamGenerator.getTrustStoreStream();
				trustStore.load(trustStoreStream, trustStorePassword.toCharArray());
				TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(trustStoreProtocol);
				trustFactory.init(trustStore);
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustFactory.getTrustManagers(), null);
				SSLSocketFactory factory = sslContext.getSocketFactory();
				return (SSLSocket) factory.createSocket();
			} finally {
				if (trustStoreStream != null) {
					try {
						trustStoreStream.close();
					} catch (IOException ex) {}
				}
			}
		}
		return new Socket();
	}
	
	/**
	 * Runs on the listener thread. The server sends type 0, and the client answers with a bind
	 * session carrying its current id. A type 3 reply with a nonzero id replaces the stored id and
	 * marks the client connected. Type 2 is handed straight to the listener and ends reading.
	 * Every other event, including types 0 and 3, goes to the receive queue.
	 */
	private void dispatchMessage(Event event){
		if (SyriousMPClient.emulateLagMillis > 0){
			try {
				Thread.sleep(emulateLagMillis);
			} catch (InterruptedException e) {
			}
		}

		switch (event.getType()){
		case 3: // bind session
			long updatedSessionId = event.getBindSession().getSessionId();
			if(updatedSessionId != 0){
				this.sessionId = updatedSessionId;
				this.connected = true;
				listener.onConnect();
			}
			break;
		case 2: // connection rejected
			I18NMessage errMsg = event.getI18NMessage();
			LOG.severe("Connection Rejected: " + errMsg.getMessageType());
			listener.onEvent(event);
			// The flag ends the read loop at its next check, and since redirect is false the
			// client then disconnects.
			Thread.currentThread().interrupt();
			return;
		case 0: // connection accepted
			if (debug) {
				LOG.info("Connection accepted - binding session");
			}
			// Written directly instead of queued, because the sender thread waits for connected,
			// which this bind must first bring about.
			sendInBackground(Event.newBuilder()
					.setType(3)
					.setBindSession(
							BindSession.newBuilder().setSessionId(sessionId))
					.build());
			break;
		}
		receive(event);
	}
	
	/**
	 * Delivers events in arrival order on the receiver thread; the 500 ms poll lets the loop
	 * recheck disconnected and thread identity.
	 */
	private void processReceiveQueue(){
		while(!disconnected && Thread.currentThread() == receiverThread){
			if(quiesced){
				sleep(100);
				continue;
			}
			
			try{
				Event event = receiveQueue.poll(500, TimeUnit.MILLISECONDS);
				if(event != null){
					listener.onEvent(event);
				}
			} catch(InterruptedException e){}
		}
	}
	
	/**
	 * Waits until binding has succeeded and the client is not quiesced, then writes events queued
	 * by send in order.
	 */
	private void processSendQueue(){
		while(!disconnected && Thread.currentThread() == senderThread){
			if(!isConnected() || quiesced){
				sleep(100);
				continue;
			}

			try{
				Event event = sendQueue.poll(500, TimeUnit.MILLISECONDS);
				if(event != null){
					sendInBackground(event);
				}
			} catch(InterruptedException e){
			}
		}
	}
	
	/**
	 * Swallows the interrupt and clears the flag; the loops rely on disconnected and the thread
	 * fields to stop.
	 */
	private void sleep(long millis){
		try{
			Thread.sleep(millis);
		} catch(InterruptedException e){}
	}
	
	/**
	 * Called by the sender thread and, during the handshake, by the listener thread. Locking on
	 * the client keeps two writers from interleaving the bytes of length-prefixed messages. A
	 * failed write goes to onError and is not retried.
	 */
	private void sendInBackground(Event event){
		if(socketOut != null){
			if(debug && LOG.isLoggable(Level.FINE)){
				LOG.fine("Sending: " + protobufFormatter.format(event));
			}
			try {
				synchronized(this){
					event.writeDelimitedTo(socketOut);
				}
			} catch (Exception e) {
				listener.onError(e);
			}
		} else {
			listener.onError(new Exception("socket not open yet"));
		}
	}
	
	public synchronized boolean isConnected(){
		return connected;
	}
	
	/**
	 * Marks the client disconnected, interrupts all three threads and starts an asynchronous
	 * socket close. The finally block resets the fields even if interrupting throws, and
	 * onDisconnect is then called while the lock is held. Both queues are left as they are;
	 * connect clears them.
	 */
	public void disconnect(){
		synchronized (this) {
			this.disconnected = true;
			synchronized(this){
				try{
					interruptThread(listenerThread);
					interruptThread(senderThread);
					interruptThread(receiverThread);
					closeSocket();
				} finally {
					this.connected = false;
					this.listenerThread = null;
					this.senderThread = null;
					this.receiverThread = null;
					this.socket = null;
					this.socketIn = null;
					this.socketOut = null;
					this.quiesced = false;
				}
			}

			listener.onDisconnect();
		}
	}
	
	/**
	 * Closing on its own thread keeps the caller from blocking; the closed socket makes a blocked
	 * read fail, which ends the listener loop.
	 */
	private void closeSocket(){
		if(socket != null){
			final Socket socketLocal = socket;
			new Thread(new Runnable(){
				public void run() {
					try {socketLocal.shutdownInput(); socketLocal.shutdownOutput();} catch (Exception e) {}
					try {socketLocal.close();} catch (Exception e) {}
				}
			}, "ShutdownSocket").start();
		}
	}
	
	private void interruptThread(Thread thread){
		if(thread != null){
			thread.interrupt();
		}
	}
	
	/**
	 * While not connected, the event is dropped and onError is called. The queue has no set
	 * capacity, so offer fails only at Integer.MAX_VALUE elements.
	 */
	public void send(Event event){
		if(isConnected()){
			if(!sendQueue.offer(event)){
				throw new IllegalStateException("Client failed to offer to send queue");
			}
		} else {
			listener.onError(new Exception("Not connected yet"));
		}
	}
	
	/**
	 * Called on the listener thread; the receiver thread takes events from this queue.
	 */
	private void receive(Event event){
		if(!receiveQueue.offer(event)){
			throw new IllegalStateException("Client failed to offer to receive queue");
		}
	}

	/**
	 * Supplies the keystore stream that createSocket reads each time it builds an SSL socket;
	 * createSocket closes the stream afterwards.
	 */
	public interface TrustStoreStreamGenerator {

		InputStream getTrustStoreStream();
	
	}
}
