package com.bratetix.websocket.drafts;

/**
 * The RFC 6455 protocol draft, as served by Java-WebSocket.
 */
public class Draft_17 extends org.java_websocket.drafts.Draft_17 {

    public Draft_17() {
        super();
    }
}
