/*
 * Runs the sharing side: two daemon accept threads, one for consumer connections on port 50000 and
 * one for sign-up connections on port 50001, each turning accepted sockets into SocketConnection
 * readers that report back to this singleton. Connections are tracked by remote IP, bindUser ties
 * accounts to addresses, and cacheModel keeps usage limits per account; hasValidSession and
 * getConsumerConnection read these maps. When a consumer connection drops, onConnectionClosed
 * records the time and a running count per address, and the next accept from that address uses
 * them to pick a longer read timeout. Outgoing messages go through sendTo on one background
 * executor.
 */
package io.left.idatashare.net;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import io.base.lib.core.util.Logger;
import io.left.idatashare.model.UsageStats;
import io.left.idatashare.net.listener.ServerEventListener;
import io.left.idatashare.net.listener.ShareEventListener;
import io.left.idatashare.util.AppUtils;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Socket server accepting client connections on port 50000
 * and sign-up connections on port 50001
 */
public final class SocketServer implements ShareEventListener {
    final String logTag = (getClass().getSimpleName() + "_status");
    private static SocketServer instance;
    public ServerEventListener listener;
    /**
     * Remote IP to (time of last consumer disconnect, disconnects counted while unstable); written
     * by onConnectionClosed, read by the consumer accept loop.
     */
    Map<String, Pair<Long, Integer>> retryHistory = new ConcurrentHashMap();
    /**
     * Consumer connections keyed by remote IP; a new connection from the same IP replaces and
     * closes the old one.
     */
    public Map<String, SocketConnection> connectedClients = new ConcurrentHashMap();
    /**
     * Below this limit each recent disconnect adds retryDelayMillis to the 15000 ms base timeout;
     * at or above it the timeout is fixed at 25000 ms.
     */
    private final int retryLimit = 2;
    private final long retryDelayMillis = 5000L;
    private ConnectionServer connectionServer;
    public SignupServer signupServer;
    /**
     * Sign-up connections keyed by remote IP, until bindUser or their close removes them.
     */
    Map<String, SocketConnection> signupClients = new ConcurrentHashMap();
    /**
     * Account id to IP, filled by bindUser; hasValidSession looks it up by value,
     * getConsumerConnection by key.
     */
    public Map<String, String> userIps = new ConcurrentHashMap();
    public Map<String, UsageStats> consumers = new ConcurrentHashMap();
    /**
     * One thread, so messages passed to sendTo go out in the order they were queued.
     */
    private Executor executor;

    private SocketServer() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Built lazily; closeAll clears it, so the next call builds a server with empty maps.
     */
    public static SocketServer getInstance() {
        if (instance == null) {
            instance = new SocketServer();
        }
        return instance;
    }

    @Override
    public final void onMessageText(SocketConnection client, String message) {
        Log.e(logTag, " Server Message =" + message);

        if (listener != null) {
            listener.onMessageText(client, message);
        }
    }

    @Override
    public final synchronized void onConnectionClosed(SocketConnection client, boolean reconnectOnError) {
        String id = client.remoteAddress;
        // the end of a connection that a newer one from the same address replaced is no news
        if (connectedClients.containsKey(id) && (reconnectOnError || connectedClients.get(id) == client)) {
            // Only one map loses the address: the sign-up entry if one exists, otherwise the
            // consumer entry.
            if (signupClients.remove(client.remoteAddress) == null) {
                connectedClients.remove(client.remoteAddress);
            }
            // Only consumer connections, built with reconnectOnError false, are reported and
            // counted; listener must be set, as it is called without a null check.
            if (!reconnectOnError) {

                Log.e(logTag,
                        " Server Disconnect client and restarted =" + client.remoteAddress);
                listener.onDisconnected(client);

                Pair retryEntry = retryHistory.get(client.remoteAddress);
                long currentTime = System.currentTimeMillis();
                // No entry gives (now, 1); an entry with count 1 becomes (now, 2).
                retryEntry =
                        retryEntry == null ?
                                new Pair(Long.valueOf(currentTime), Integer.valueOf(1)) :
                                new Pair(Long.valueOf(currentTime),
                                        Integer.valueOf(((Integer) retryEntry.second) + 1));

                retryHistory.put(client.remoteAddress, retryEntry);
            }
        }
    }

    /**
     * Checks if the client has unfinished session
     *
     * @param ip client ip
     * @return true if client has active stats
     */
    public final synchronized boolean hasValidSession(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        } else if (signupClients.get(ip) != null) {
            new StringBuilder("[Socket-time-out-Nora]::ipSignUpConnectionMap::").
                    append(signupClients.get(ip));
            return true;
        }

        // Reverse lookup from IP to account; an unbound IP has no session.
        String accountId = AppUtils.findKeyByValue(userIps, ip);
        new StringBuilder("[Socket-time-out-Nora]::userAccountId::")
                .append(accountId)
                .append("::host::").append(ip);
        if (TextUtils.isEmpty(accountId)) {
            return false;
        }

        UsageStats consumer = consumers.get(accountId);
        boolean hasValidSession = false;
        // Both limits must be positive: remainingData 0 or sessionTime 0 ends the session even
        // with stats cached.
        if (consumer != null && consumer.remainingData > 0 && consumer.sessionTime > 0) {
            hasValidSession = true;
        }
        new StringBuilder("[Socket-time-out-Nora]::consumer::")
                .append(consumer == null ? null : consumer.userAccountId)
                .append("::hasValidSession::").append(hasValidSession);
        return hasValidSession;
    }

    /**
     * Starts listening on port 50000
     * Every connection is treated as a new session
     */
    public final void startConnectionServer() {
        // A server whose thread ended has running false, so a fresh one is built; a running one is
        // left as is, so repeated calls start nothing extra.
        if (connectionServer == null ||
                !connectionServer.running) {
            connectionServer = new ConnectionServer();
            connectionServer.start();
        }
    }

    /**
     * Starts listening on port 50001 for sign-up connections
     */
    public final void startSignupServer() {
        if (signupServer == null ||
                !signupServer.running) {
            signupServer = new SignupServer();
            signupServer.start();
        }
    }

    /**
     * Returns the connection of the consumer bound to this account, or null
     *
     * @param userId userid of the consumer
     */
    public final synchronized SocketConnection getConsumerConnection(String userId) {
        // Null at each missing link: empty userId, no IP bound to it, or no consumer connection
        // from that IP.
        String ip = TextUtils.isEmpty(userId) ? null : userIps.get(userId);
        return ip == null ? null : connectedClients.get(ip);
    }

    /**
     * Keeps the server's answer for a consumer, which hasValidSession reads
     *
     * @param usageStats the consumer's limits, keyed by its userid
     */
    public final synchronized void cacheModel(UsageStats usageStats) {
        if (usageStats != null && !TextUtils.isEmpty(usageStats.userAccountId)) {
            // Replaces earlier stats for the same account; null stats or an empty id are ignored.
            consumers.put(usageStats.userAccountId, usageStats);
        }
    }

    /**
     * Adds an ip address in the user ip map against an account
     *
     * @param connection SocketConnection instance
     * @param accountId  userid of the incoming client
     */
    public final synchronized void bindUser(SocketConnection connection, String accountId) {
        if (userIps != null && connection != null &&
                !TextUtils.isEmpty(accountId)) {
            new StringBuilder("[Socket-time-out-Nora]::userId:")
                    .append(accountId)
                    .append("::ip::").append(connection.remoteAddress);
            // A later bind of the same account overwrites its IP.
            userIps.put(accountId, connection.remoteAddress);
            // Dropping the sign-up entry makes hasValidSession depend on cached stats from now on;
            // the sign-up connection itself stays open.
            signupClients.remove(connection.remoteAddress);
        }
    }

    /**
     * Stops the connection  server and removes all client sessions
     */
    public final void reset() {
        // Does nothing while no connection server exists; connections are not shut down here, and
        // signupClients and retryHistory keep their entries.
        if (connectionServer != null) {
            connectedClients.clear();
            userIps.clear();
            consumers.clear();
            connectionServer.stop();
            connectionServer = null;
        }
    }

    /**
     * Sends a message to client
     *
     * @param connection SocketConnection instance
     * @param message    message
     */
    public final void sendTo(final SocketConnection connection, final String message) {
        if (connection == null || TextUtils.isEmpty(message)) {
            return;
        }

        // Sends run off the caller's thread, one at a time.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                connection.send(message);
            }
        });
    }

    /**
     * Kills server and socket instances
     */
    public final synchronized void closeAll() {
        // Each shutdown makes its reader thread call onConnectionClosed, which waits for this
        // synchronized method and then finds connectedClients empty if reset cleared it.
        for (Map.Entry<String, SocketConnection> e : connectedClients.entrySet()) {
            e.getValue().shutdown();
        }
        for (Map.Entry<String, SocketConnection> e : signupClients.entrySet()) {
            e.getValue().shutdown();
        }
        reset();

        if (signupServer != null) {
            signupServer.stop();
            signupServer = null;
        }
        instance = null;
    }

    /**
     * Accepts sign-up connections on port 50001
     */
    public final class SignupServer implements Runnable {
        /**
         * Read by startSignupServer to decide whether a new server is needed.
         */
        public boolean running;
        private Thread thread = new Thread(this);
        ServerSocket serverSocket;

        public SignupServer() {
            thread.setDaemon(true);
        }

        /**
         * A failure leaves serverSocket null, so run skips the accept loop.
         */
        private boolean bindSocket() {
            try {
                this.serverSocket = new ServerSocket(50001);
                return true;
            } catch (BindException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        public final synchronized void start() {
            if (!running) {
                running = true;
                thread.start();
            }
        }

        final synchronized void stop() {
            if (running) {
                running = false;
                // Interrupting does not end a blocked accept; closing the server socket does, by
                // making accept throw. The close runs on its own thread, so stop returns without
                // waiting for it.
                thread.interrupt();
                if (serverSocket != null) {
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                serverSocket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }

        @Override
        public final void run() {
            try {
                bindSocket();

                SocketConnection socketConnection;
                while (running && serverSocket != null) {
                    Log.e(logTag, "Signup Server running");
                    Socket socket = serverSocket.accept();
                    String remoteAddress =
                            socket.getInetAddress().getHostAddress();
                    // Sign-up connections close after 120000 ms without a message and report
                    // closes with reconnectOnError true.
                    socketConnection = new SocketConnection(
                            SocketServer.this,
                            socket,
                            true,
                            120000L,
                            true);
                    socketConnection.start();
                    // A later sign-up from the same IP overwrites this entry while the earlier
                    // connection keeps running.
                    signupClients.put(remoteAddress, socketConnection);
                }
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                // Any IOException in the loop, including one from a single client's stream setup,
                // ends accepting.
                e.printStackTrace();
            }
            // a server that could not bind or stopped accepting is stopped, so it can start again
            stop();
        }
    }

    /**
     * Accepts client connections on port 50000
     */
    private final class ConnectionServer implements Runnable {
        boolean running;
        ServerSocket serverSocket;
        private Thread thread = new Thread(this);

        public ConnectionServer() {
            thread.setDaemon(true);
        }

        /**
         * Returns null on success, or a short reason that run passes to listener.onStatus.
         */
        private String bindSocket() {
            try {
                this.serverSocket = new ServerSocket(50000);
                return null;
            } catch (BindException e) {
                e.printStackTrace();
                return "port already in use";
            } catch (IOException e) {
                e.printStackTrace();
                return "IO error";
            }
        }

        final synchronized void start() {
            if (!running) {
                running = true;
                thread.start();
            }
        }

        final synchronized void stop() {
            if (running) {
                running = false;
                thread.interrupt();
                if (serverSocket != null) {
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            int counter = 0;
                            // Closes, waits a second and repeats while the socket still reports
                            // open, for at most six attempts as counter runs from 0 to 5.
                            do {
                                try {
                                    serverSocket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } while ((!serverSocket.isClosed()) && (counter++ < 5));
                        }
                    }).start();
                }
            }
        }

        @Override
        public final void run() {
            try {
                String bindError = bindSocket();

                Log.e(logTag, new StringBuilder("Before Connection Server running::")
                        .append(running).append("::")
                        .append(serverSocket == null ? null : serverSocket.getInetAddress()).toString());

                // A bind failure is reported once and the thread ends through the stop below.
                if (bindError != null) {
                    if (listener != null) {
                        listener.onStatus(bindError);
                    }
                } else {
                    SocketConnection connection;
                    Pair retryEntry;
                    // Besides running, the interrupt flag set by stop ends the loop between
                    // accepts.
                    while (running && serverSocket != null
                            && !thread.isInterrupted()) {
                        Log.e(logTag,
                                "Connection Server running" );
                        Socket socket = serverSocket.accept();
                        String remoteAddress =
                                socket.getInetAddress().getHostAddress();
                        Logger.close();


                        // Default consumer read timeout; HotspotClient's heartbeat every 10
                        // seconds fits inside it.
                        long retryDelay = 15000L;
                        retryEntry = retryHistory.get(remoteAddress);
                        if (retryEntry != null) {
                            // a client that disconnected within the last minute gets a longer read timeout
                            boolean isConnectionUnstable =
                                    (System.currentTimeMillis()
                                            - ((Long) retryEntry.first) < 60000L);
                            if (isConnectionUnstable) {
                                // Count 1 gives 15000 + 5000 = 20000 ms; count 2 or more is not
                                // below retryLimit, so 15000 + 10000 = 25000 ms.
                                long currentRetryCount = ((Integer) retryEntry.second).intValue();
                                retryDelay = 15000L +
                                        ((currentRetryCount < retryLimit) ?
                                                (retryDelayMillis * currentRetryCount) : 10000L);
                            } else {
                                // Over a minute since the last drop: the count restarts at 0 but
                                // the old time stays, so this client keeps the 15000 ms default
                                // until it drops again.
                                retryEntry = new Pair(retryEntry.first, Integer.valueOf(0));
                                retryHistory.put(remoteAddress, retryEntry);
                            }
                        }

                        // Consumer connections use reconnectOnError false, so their closes are
                        // counted in retryHistory and reported as disconnects.
                        connection = new SocketConnection(SocketServer.this, socket, true, retryDelay,
                                false);
                        connection.start();
                        // a client back before its old connection ended: the old one is closed
                        SocketConnection replaced = connectedClients.put(remoteAddress, connection);
                        if (replaced != null) {
                            replaced.shutdown();
                        }

                        new StringBuilder("Connected with::")
                                .append(remoteAddress).append("::timeout value is::")
                                .append(retryDelay / 1000L);
                        Logger.close();
                    }
                    // as the sign-up server does: a server stopped, even before it bound, lets
                    // its port go
                    serverSocket.close();
                }
            } catch (IOException e) {
                e.toString();
                e.printStackTrace();
            }
            // a server that could not bind or stopped accepting is stopped, so it can start again
            stop();
        }
    }
}
