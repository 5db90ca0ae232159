/*
 * Wraps one socket in a thread that reads length-prefixed UTF strings and hands each to a
 * ShareEventListener. Each read failure, including the one caused by shutdown or by the optional
 * inactivity timer closing the socket, closes the socket and reports onConnectionClosed with the
 * reconnectOnError flag given at construction. send writes on the caller's thread through the same
 * socket's object stream.
 */
package io.left.idatashare.net;

import android.text.TextUtils;
import android.util.Log;

import io.base.lib.core.util.HandlerUtils;
import io.base.lib.core.util.Logger;
import io.left.idatashare.net.listener.ShareEventListener;
import io.left.idatashare.util.AppUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Socket reader thread exchanging UTF text messages
 */
public final class SocketConnection extends Thread {
    private final String tag = getClass().getSimpleName();
    /**
     * Both tasks close the socket, which makes the blocked readUTF throw so run ends through its
     * catch.
     */
    private final Runnable closeTask = new Runnable() {
        @Override
        public final void run() {
            AppUtils.closeSocket(socket);
        }
    };//disconnect task
    /**
     * Posted before each read and removed after it, so it fires only when a single read waits
     * longer than timeoutMillis.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public final void run() {
            AppUtils.closeSocket(socket);
        }
    };
    private ShareEventListener listener;
    private final Socket socket;
    private long timeoutMillis;
    private boolean useTimeout;
    private boolean reconnectOnError;
    public String remoteAddress;
    private boolean running;
    private ObjectOutputStream output;
    private ObjectInputStream input;


    public SocketConnection(ShareEventListener 
    listener,Socket socket,
                            boolean useTimeout,
                            long timeoutMillis,
                            boolean reconnectOnError)
            throws IOException {
        this.listener = listener;
        this.socket = socket;
        this.useTimeout = useTimeout;
        this.timeoutMillis = timeoutMillis;
        this.reconnectOnError = reconnectOnError;
        try {
            // ObjectInputStream's constructor blocks until it reads the peer's stream header, so
            // this end's output stream, which writes its own header, is made first.
            output =
                    new ObjectOutputStream(socket.
                            getOutputStream());
            input = new ObjectInputStream(socket.getInputStream());
            running = true;
            this.socket.setKeepAlive(true);
            remoteAddress = socket.getInetAddress().getHostAddress();
        } catch (IOException e) {
            // On a setup failure the socket is closed here and the exception passed on, so callers
            // get no half-built connection.
            AppUtils.closeSocket(socket);
            throw e;
        }
    }

    /**
     * disconnects from server and kills the thread
     */
    public final void shutdown() {
        running = false;
        interrupt();
        // the read blocked in run() ends only when the socket closes
        closeTask.run();
    }

    /**
     * Sends a text message to the server
     *
     * @param message text message
     * @return true if success, false otherwise
     */
    public final boolean send(String message) {
        boolean sent = false;
        try {
            // A null or empty message is not written and returns false; writeUTF throws an
            // IOException for strings over 65535 encoded bytes, which also returns false.
            if (!TextUtils.isEmpty(message)) {
                output.writeUTF(message);
                output.flush();
                sent = true;
            }
        } catch (IOException e) {
            new StringBuilder().append("Client IOException = ").append(e.toString());
            Logger.flush();
            sent = false;
        }
        return sent;
    }

    /**
     * Continuously listens for messages from the client
     */
    @Override
    public final void run() {
        try {
            while (running && !Thread.interrupted()) {
                // closes the socket if no message arrives within the timeout
                if (useTimeout) {
                    HandlerUtils.postToBackgroundDelayed(
                            timeoutTask,
                            timeoutMillis
                    );
                }
                // Reads a two-byte length and then that many bytes; a peer closing the stream
                // makes it throw EOFException, an IOException.
                String message = input.readUTF();
                if (useTimeout) {
                    // Removing the task after each message rearms the timer per read: with 120000
                    // ms, two minutes of silence closes the socket.
                    HandlerUtils.
                            removeFromBackground(timeoutTask);
                }

                if (listener != null) {
                    listener.onMessageText(this, message);
                }
            }
        } catch (IOException e) {
            Log.e("Web_socket", "Server Io Exception");
            e.printStackTrace();
            AppUtils.closeSocket(socket);
            if (listener != null) {
                // The only path to onConnectionClosed; a loop that ends because running was
                // cleared, without an exception, reports nothing.
                listener.onConnectionClosed(this, reconnectOnError);
            }
        }
    }

}
