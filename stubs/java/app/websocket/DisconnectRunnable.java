// Stand-in for the disconnect task of android-websockets' WebSocketClient (see SocketClient): run
// on the client's handler, it starts the close handshake of the current connection and forgets
// the connection.
package app.websocket;

import org.java_websocket.client.WebSocketClient;

public class DisconnectRunnable implements Runnable {
    public final SocketClient client;

    public DisconnectRunnable(SocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        WebSocketClient socket = client.socket;
        client.socket = null;
        if (socket != null) {
            socket.close();
        }
    }
}
