/*
 * Runs SyriousMPClient against a server socket on loopback, whose side is written by hand in a
 * thread as length-delimited protobuf Events. The first test follows the handshake (the server's
 * accept, the client's bind with its stored session id, the server's bind with a new id), then a
 * ping sent from the client, a chat message pushed from the server and the disconnect when the
 * server closes the link. The second checks that a disconnect and reconnect leave a live session
 * with one disconnect reported. Listener callbacks feed queues, latches and counters, so the test
 * thread waits on them with timeouts.
 */
package com.zendedex.mp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendedex.mp.common.event.EventProtobuf.BindSession;
import com.zendedex.mp.common.event.EventProtobuf.Event;
import com.zendedex.mp.common.event.EventProtobuf.PingInfo;
import com.zendedex.poker.common.PokerProtobuf;
import com.zendedex.poker.common.PokerUtils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SyriousMPClientTest {

	/**
	 * Events delivered to the client's listener, in arrival order.
	 */
	private final BlockingQueue<Event> received = new LinkedBlockingQueue<Event>();
	private final CountDownLatch connected = new CountDownLatch(1);
	private final CountDownLatch disconnected = new CountDownLatch(1);

	/**
	 * Waits at most ten seconds, so a stalled link fails the test instead of hanging it.
	 */
	private Event next(BlockingQueue<Event> queue) throws InterruptedException {
		Event event = queue.poll(10, TimeUnit.SECONDS);
		assertTrue("no event in time", event != null);
		return event;
	}

	@Test
	public void handshakeFramingAndDisconnectOverLoopback() throws Exception {
		// Port 0 asks for any free port; the client is later given the real one through
		// getLocalPort.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final BlockingQueue<Event> serverReceived = new LinkedBlockingQueue<Event>();
		Thread serverThread = new Thread() {
			@Override
			public void run() {
				try (Socket socket = server.accept()) {
					Event.newBuilder().setType(0).build().writeDelimitedTo(socket.getOutputStream());
					// The bind is parsed without an extension registry; the later read passes the
					// poker registry so that extensions on the client's event are parsed too.
					serverReceived.add(Event.parseDelimitedFrom(socket.getInputStream()));
					Event.newBuilder().setType(3).setBindSession(BindSession.newBuilder().setSessionId(99))
							.build().writeDelimitedTo(socket.getOutputStream());
					serverReceived.add(Event.parseDelimitedFrom(socket.getInputStream(), PokerUtils.POKER_PROTOBUF_REGISTRY));
					// The chat goes out right after the ping is read, and leaving the try block
					// closes the socket, which is what ends the client's session.
					Event.newBuilder().setType(116).setAppType(1000).setExtension(PokerProtobuf.chatMessage,
							PokerProtobuf.ChatMessage.newBuilder().setPlayerId(3).setChatText("nice").build())
							.build().writeDelimitedTo(socket.getOutputStream());
				} catch (Exception e) {
					// A failure on the server side is queued as type -1, so the test's next read
					// sees the wrong type at once instead of waiting out its timeout.
					serverReceived.add(Event.newBuilder().setType(-1).build());
				}
			}
		};
		serverThread.start();

		// The first argument is the session id the client presents in its bind; after the server's
		// bind, getSessionId returns 99 instead.
		SyriousMPClient client = new SyriousMPClient(42, new MPListener() {
			public void onConnect() { connected.countDown(); }
			public void onDisconnect() { disconnected.countDown(); }
			public void onEvent(Event event) { received.add(event); }
			public void onError(Exception e) {}
		}, PokerUtils.POKER_PROTOBUF_REGISTRY, new SyriousMPClient.Server("127.0.0.1", server.getLocalPort()));
		client.connect();

		// The client answers the server's accept (0) with its stored session id (3).
		Event bind = next(serverReceived);
		assertEquals(3, bind.getType());
		assertEquals(42, bind.getBindSession().getSessionId());
		assertTrue(connected.await(10, TimeUnit.SECONDS));
		assertEquals(99, client.getSessionId());
		// Both handshake events also reach the listener, in the order they arrived.
		assertEquals(0, next(received).getType());
		assertEquals(3, next(received).getType());

		client.send(Event.newBuilder().setType(5).setAppType(1)
				.setPingInfo(PingInfo.newBuilder().setClientPingTimestamp(1234)).build());
		Event ping = next(serverReceived);
		assertEquals(5, ping.getType());
		assertEquals(1234, ping.getPingInfo().getClientPingTimestamp());

		Event chat = next(received);
		assertEquals(116, chat.getType());
		assertEquals("nice", chat.getExtension(PokerProtobuf.chatMessage).getChatText());
		// The server closed the link: the client ends the session.
		assertTrue(disconnected.await(10, TimeUnit.SECONDS));
		assertTrue(!client.isConnected());
		server.close();
	}

	@Test
	public void disconnectThenConnectKeepsTheNewSession() throws Exception {
		// The backlog of 2 lets both connections of the connect, disconnect and connect sequence
		// wait for accept.
		final ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		final List<Socket> sockets = new ArrayList<Socket>();
		Thread serverThread = new Thread() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < 2; i++) {
						Socket socket = server.accept();
						// Sockets are kept and never closed by the server, so any disconnect seen
						// here comes from the client side.
						sockets.add(socket);
						Event.newBuilder().setType(0).build().writeDelimitedTo(socket.getOutputStream());
						// The client's bind is read and discarded; every connection gets the same
						// session id, 99.
						Event.parseDelimitedFrom(socket.getInputStream());
						Event.newBuilder().setType(3).setBindSession(BindSession.newBuilder().setSessionId(99))
								.build().writeDelimitedTo(socket.getOutputStream());
					}
				} catch (Exception e) {
				}
			}
		};
		serverThread.start();
		final Semaphore connects = new Semaphore(0);
		final AtomicInteger disconnects = new AtomicInteger();
		SyriousMPClient client = new SyriousMPClient(42, new MPListener() {
			public void onConnect() { connects.release(); }
			public void onDisconnect() { disconnects.incrementAndGet(); }
			public void onEvent(Event event) {}
			public void onError(Exception e) {}
		}, PokerUtils.POKER_PROTOBUF_REGISTRY, new SyriousMPClient.Server("127.0.0.1", server.getLocalPort()));
		client.connect();
		assertTrue(connects.tryAcquire(10, TimeUnit.SECONDS));
		// As the app does on pause and resume: the old listener's read then fails on its closed socket.
		client.disconnect();
		client.connect();
		assertTrue(connects.tryAcquire(10, TimeUnit.SECONDS));
		// The pause gives the first connection's reader time to fail; after it, exactly one
		// disconnect must have been reported and the client must still be connected.
		Thread.sleep(1000);
		assertEquals(1, disconnects.get());
		assertTrue(client.isConnected());
		client.disconnect();
		server.close();
	}
}
