package com.bratetix.websocket.handshake;

/**
 * The server's answer to the opening handshake (the served Java-WebSocket's, wrapped).
 */
public class ServerHandshake {

    private final org.java_websocket.handshake.ServerHandshake mHandshake;

    public ServerHandshake(org.java_websocket.handshake.ServerHandshake handshake) {
        mHandshake = handshake;
    }
}
