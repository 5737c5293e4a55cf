// Part of the game server stand-in (the real game server cannot be had): see the class comment below.
package com.zendedex.standin.server;

import com.google.protobuf.ExtensionRegistryLite;
import com.zendedex.mp.common.EventUtils;
import com.zendedex.mp.common.event.EventProtobuf;
import com.zendedex.mp.common.event.EventProtobuf.Event;
import com.zendedex.poker.common.PokerProtobuf;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for one client link of the game server (part of the game server stand-in): the
 * handshake, then length-delimited {@link Event}s read on this connection's own thread and handed
 * to the server, table actions to the table's thread.
 */
final class ClientConnection implements Runnable {
    private static final Logger LOG = Logger.getLogger(ClientConnection.class.getSimpleName());

    private final GameServerStandIn server;
    private final Socket socket;
    private final OutputStream out;
    private final ExtensionRegistryLite registry;
    private long sessionId;

    // Set under the server's lock
    volatile Account account;
    volatile TableRoom room;

    ClientConnection(GameServerStandIn server, Socket socket, ExtensionRegistryLite registry) throws IOException {
        this.server = server;
        this.socket = socket;
        this.registry = registry;
        this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    @Override
    public void run() {
        try {
            InputStream in = socket.getInputStream();
            send(EventUtils.buildEvent(0));
            Event event;
            while ((event = Event.parseDelimitedFrom(in, registry)) != null) {
                if (event.getType() == 3) {
                    long requested = event.getBindSession().getSessionId();
                    sessionId = requested != 0 ? requested : server.newSessionId();
                    send(Event.newBuilder().setType(3)
                            .setBindSession(EventProtobuf.BindSession.newBuilder().setSessionId(sessionId)).build());
                } else if (sessionId == 0) {
                    LOG.warning("Event " + event.getType() + " before the session was bound; ignored");
                } else {
                    dispatch(event);
                }
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "Connection ended", e);
        } finally {
            close();
            server.onDisconnect(this);
        }
    }

    private void dispatch(Event event) {
        int type = event.getType();
        if (type == 5) {
            send(event); // ping: echoed unchanged
            return;
        }
        if (type == 30) {
            server.login(this, event.getExtension(PokerProtobuf.loginRequest));
            return;
        }
        if (type == 83) {
            server.logout(this);
            send(EventUtils.buildEvent(84, 1000));
            return;
        }
        if (account == null) {
            send(Event.newBuilder().setType(4).setI18NMessage(EventProtobuf.I18NMessage.newBuilder()
                    .setMessageType(EventProtobuf.I18NMessageType.MESSAGE_NOT_LOGGED_IN_VALUE)).build());
            return;
        }
        TableRoom r = room;
        switch (type) {
        case 80:
            if (r != null) {
                r.post(() -> {
                    TableRoom.Member m = r.findMember(this);
                    if (m != null) {
                        r.table.notifyPlayerOfCurrentState(m.player);
                    }
                });
            }
            break;
        case 39:
            PokerProtobuf.SitRequest sit = event.getExtension(PokerProtobuf.sitRequest);
            if (r != null) {
                r.post(() -> r.sit(this, sit.getSeatIdx(), sit.getBuyInAmount()));
            }
            break;
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
            if (r != null) {
                r.post(() -> act(r, event));
            }
            break;
        case 81:
            server.leaveRoom(this);
            break;
        case 115:
            PokerProtobuf.ChatMessage chat = event.getExtension(PokerProtobuf.chatMessage);
            if (r != null) {
                r.post(() -> r.chat(this, chat));
            }
            break;
        default:
            server.handleLobbyEvent(this, event);
        }
    }

    private void act(TableRoom r, Event event) {
        TableRoom.Member m = r.findMember(this);
        if (m == null) {
            return;
        }
        switch (event.getType()) {
        case 41: r.table.fold(m.player); break;
        case 42: r.table.check(m.player); break;
        case 43: r.table.call(m.player); break;
        case 44: r.table.allIn(m.player); break;
        case 45: r.table.bet(m.player, event.getExtension(PokerProtobuf.betRequest).getAmount()); break;
        case 46: r.table.raise(m.player, event.getExtension(PokerProtobuf.raiseRequest).getRaiseToAmount()); break;
        }
    }

    void send(Event event) {
        synchronized (out) {
            try {
                event.writeDelimitedTo(out);
                out.flush();
            } catch (IOException e) {
                LOG.log(Level.FINE, "Send failed", e);
                close();
            }
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }
}
