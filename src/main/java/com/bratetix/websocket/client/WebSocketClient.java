package com.bratetix.websocket.client;

import com.bratetix.websocket.drafts.Draft_17;
import com.bratetix.websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * A WebSocket client over Java-WebSocket: connect() opens the connection on its own thread,
 * send(String) writes a text frame, close() ends it; the on* callbacks run on the connection's
 * thread.
 */
public abstract class WebSocketClient extends org.java_websocket.client.WebSocketClient {

    public WebSocketClient(URI serverUri, Draft_17 draft) {
        super(serverUri, draft);
    }

    @Override
    public final void onOpen(org.java_websocket.handshake.ServerHandshake handshakedata) {
        onOpen(new ServerHandshake(handshakedata));
    }

    public abstract void onOpen(ServerHandshake handshakedata);
}
