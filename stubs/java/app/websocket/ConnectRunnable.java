// Stand-in for the connect thread body of android-websockets' WebSocketClient (see SocketClient):
// opens a new Java-WebSocket connection and runs its handshake and read loop on the calling
// thread, which therefore stays alive until the connection ends.
package app.websocket;

import org.java_websocket.client.WebSocketClient;

public class ConnectRunnable implements Runnable {
    public final SocketClient client;

    public ConnectRunnable(SocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        WebSocketClient socket = client.newSocket();
        client.socket = socket;
        socket.run();
    }
}
