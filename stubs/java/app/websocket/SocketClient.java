// Stand-in for android-websockets' WebSocketClient (com.codebutler.android_websockets, not served),
// which the app carries renamed as app.websocket.SocketClient. The RFC 6455 work (opening
// handshake, framing, masking, close handshake) is handed on to Java-WebSocket's client: the
// connect thread (ConnectRunnable) runs one org.java_websocket connection with its read loop, and
// frames are sent and the connection closed (DisconnectRunnable) on this client's handler thread.
package app.websocket;

import android.os.Handler;
import android.os.HandlerThread;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.Opcode;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ServerHandshake;

public class SocketClient {

    /**
     * Connection events; they arrive on the connect thread, not on the main thread.
     */
    public interface Listener {
        void onReady();

        void onTextMessage(String message);

        void onBinaryMessage(byte[] data);

        void onSocketClosed(int code, String reason);

        void onSocketError(Exception error);
    }

    /**
     * Builds the frames handed to sendFrame.
     */
    public static class FrameParser {
        /**
         * opcode is the RFC 6455 number: 1 for a text frame, 2 for a binary one. errorCode is the
         * status code of a close frame (-1 for none), so it is not used for data frames.
         */
        public Framedata frame(String data, int opcode, int errorCode) {
            FramedataImpl1 frame;
            if (opcode == 1) {
                frame = FramedataImpl1.get(Opcode.TEXT);
            } else if (opcode == 2) {
                frame = FramedataImpl1.get(Opcode.BINARY);
            } else {
                throw new IllegalArgumentException("Unsupported opcode: " + opcode);
            }
            frame.setPayload(ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)));
            return frame;
        }
    }

    /**
     * The connect thread; it stays alive as long as its connection is open.
     */
    public Thread thread;
    /**
     * The connection of the latest connect; null before the first one and after a disconnect.
     */
    public volatile WebSocketClient socket;
    public Handler handler;
    public FrameParser frameParser;

    final URI uri;
    final Listener listener;
    final Map<String, String> headers = new HashMap<>();

    public SocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        for (BasicNameValuePair header : extraHeaders) {
            headers.put(header.getName(), header.getValue());
        }
        frameParser = new FrameParser();

        HandlerThread handlerThread = new HandlerThread("websocket-thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * A new, not yet opened connection to uri whose events go to the listener.
     */
    WebSocketClient newSocket() {
        return new WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onReady();
            }

            @Override
            public void onMessage(String message) {
                listener.onTextMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onBinaryMessage(data);
            }

            /**
             * android-websockets reports only the server's closing as a disconnect. A connection
             * that never opened (its error is already reported) or that this side closed ends its
             * read loop there in an exception, reported as an error.
             */
            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (remote) {
                    listener.onSocketClosed(code, reason);
                } else if (code != CloseFrame.NEVER_CONNECTED) {
                    listener.onSocketError(new SocketException("Socket closed"));
                }
            }

            @Override
            public void onError(Exception ex) {
                listener.onSocketError(ex);
            }
        };
    }

    /**
     * Sends the frame on the handler thread. Without an open connection the frame is dropped and
     * reported to the listener as an error.
     */
    public void sendFrame(final Framedata frame) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                WebSocketClient connection = socket;
                if (connection != null && connection.isOpen()) {
                    connection.sendFrame(frame);
                } else {
                    listener.onSocketError(new WebsocketNotConnectedException());
                }
            }
        });
    }
}
