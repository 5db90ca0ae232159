/*
 * Runs a background loop that pulls the client list from a ClientSource, records every address
 * seen, and keeps clients without a valid SocketServer session as suspects. Each suspect is
 * rechecked after a waiting period. Once a suspect has been flagged twice without gaining a
 * session, the BadClientListener is called and the suspect map is reset. start() sets the source
 * and either launches the loop or takes a single snapshot of addresses. stop() ends the loop and
 * drops the shared instance, so getInstance() builds a fresh scanner.
 */
package io.left.idatashare.hotspot;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang3.tuple.MutablePair;

import io.base.lib.core.util.Logger;
import io.base.lib.core.util.TimeUtils;
import io.base.lib.core.util.ValueUtils;
import io.left.idatashare.net.SocketServer;
import io.left.idatashare.listener.BadClientListener;
import io.left.idatashare.model.ConnectionInfo;

public class ClientScanner {

    private final String tag = getClass().getSimpleName();

    private static ClientScanner instance;

    private ClientSource clientSource;

    private volatile ScanThread scanThread;

    /**
     * Replaced by an empty set on each effective start(); every address a scan returns is added,
     * and nothing here removes one.
     */
    public CopyOnWriteArraySet<String> knownIps;

    private volatile boolean running = false;

    public BadClientListener listener;

    /**
     * Owns its own daemon thread, and a Java thread can run only once, so the outer start()
     * creates a new ScanThread when the previous one has stopped.
     */
    private final class ScanThread implements Runnable {

        // minimum interval between two client scans
        private final long RESCAN_DELAY = 15 * 1000;

        // the second chance delay. after that the ip will be considered bad
        private final long RESCAN_SECOND_CHANCE_WAIT_TIME = 10 * 1000;

        // suspicious connections mapped to last detection time and detection count
        private Map<ConnectionInfo, MutablePair<Long, Integer>> suspects;

        private Thread thread;

        private long lastScanTime;

        private volatile boolean running;

        ScanThread() {
            thread = new Thread(this);
            thread.setDaemon(true);
            suspects = new ConcurrentHashMap<>();
            lastScanTime = 0;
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
            }
        }

        /**
         * A first detection inserts the pair (0, 0). Every call then stamps the current time and
         * adds one to the count, so a new suspect ends at count 1 and its next mark brings it to
         * 2.
         */
        private void markSuspicious(ConnectionInfo item) {
            if (!suspects.containsKey(item)) {
                suspects.put(item, MutablePair.of(0L, 0));
            }
            MutablePair<Long, Integer> value = suspects.get(item);
            value.left = TimeUtils.currentTimeMillis();
            value.right = value.right + 1;
            new StringBuilder("Possible bad ip: ").append(item.address).append("  detected: ").append(value.right);
            Logger.flush();
        }

        private boolean isScanDue() {
            return isElapsed(lastScanTime, RESCAN_DELAY);
        }

        private boolean isElapsed(long timeToCheck, long elapsedGivenTime) {
            return TimeUtils.currentTimeMillis() - timeToCheck >= elapsedGivenTime;
        }

        @Override
        @SuppressWarnings("InfiniteLoopStatement")
        public final void run() {
            running = true;
            try {
                while (running) {

                    Logger.flush();

                    // clientSource is set by start() before the thread is launched. Because
                    // lastScanTime starts at 0, the first pass scans at once, and later scans run
                    // at least 15 s apart.
                    if (isScanDue()) {
                        final List<ConnectionInfo> deviceList = clientSource.getClients();
                        addNewAddresses(knownIps, deviceList);

                        new StringBuilder("Scan result = ").append(deviceList.size());
                        Logger.flush();
                        if (!ValueUtils.isEmpty(deviceList)) {
                            final SocketServer socketServer = SocketServer.getInstance();
                            for (final ConnectionInfo item : deviceList) {
                                if (!socketServer.hasValidSession(item.address)) {
                                    markSuspicious(item);
                                } else {
                                    new StringBuilder("Not Bad detected: ").append(item.address);
                                    Logger.flush();
                                }
                            }
                        }

                        lastScanTime = TimeUtils.currentTimeMillis();
                    }

                    final SocketServer socketServer = SocketServer.getInstance();
                    // Because the map is concurrent, entries can be removed or marked again while
                    // it is being iterated. For example, a client flagged at t=0 with count 1 is
                    // rechecked on the first pass after t=10 s. If it still has no session, it
                    // reaches count 2 and is reported.
                    for (Map.Entry<ConnectionInfo, MutablePair<Long, Integer>> entry : suspects.entrySet()) {
                        final String ip = entry.getKey().address;
                        if (isElapsed(entry.getValue().left, RESCAN_SECOND_CHANCE_WAIT_TIME)) {
                            if (socketServer.hasValidSession(ip)) {
                                suspects.remove(entry.getKey());
                            } else {
                                markSuspicious(entry.getKey());
                            }
                        } else {
                            Logger.flush();
                        }

                        int MAX_SUSPICIOUS_OF_SAME_CONNECTION = 2;
                        if (entry.getValue().right >= MAX_SUSPICIOUS_OF_SAME_CONNECTION) {
                            if (listener != null) {
                                listener.onBadClient(entry.getKey());
                            }
                            // Setting lastScanTime to 0 forces a new scan on the next pass.
                            // Clearing suspects and breaking out restarts the count at zero for
                            // every other client.
                            lastScanTime = 0;
                            suspects.clear();
                            break;
                        }
                    }
                    // Waits 2.5 s between passes. An interrupt from stop() breaks this sleep,
                    // which ends the loop.
                    Thread.sleep(2500);
                }
            } catch (InterruptedException ignored) {

            }
            running = false;
        }
    }

    public interface ClientSource {
        List<ConnectionInfo> getClients();
    }

    /**
     * Returns true if at least one address was not yet in the set. The add is evaluated before the
     * OR, so every address is still added after a new one has been found.
     */
    private static boolean addNewAddresses(CopyOnWriteArraySet<String> allAddresses, final List<ConnectionInfo> list) {
        boolean newFound = false;
        for (ConnectionInfo item : list) {
            newFound = allAddresses.add(item.address) || newFound;
        }
        return newFound;
    }

    /**
     * Only the first call after construction or stop() has any effect. Without a scan thread, the
     * source is queried once on the caller's thread to fill knownIps.
     */
    public final synchronized void start(ClientSource source, boolean withScanThread) {
        if (!running) {
            knownIps = new CopyOnWriteArraySet<>();
            Log.e(tag, "Start client scanner");
            clientSource = source;
            if (withScanThread) {
                if (scanThread == null || !scanThread.running) {
                    scanThread = new ScanThread();
                    scanThread.start();
                }
            } else {
                addNewAddresses(knownIps, source.getClients());
            }
            running = true;
        }
    }

    /**
     * Clearing instance means a later getInstance() returns a new scanner rather than restarting
     * this one.
     */
    public final void stop() {
        if (scanThread != null && scanThread.running) {
            scanThread.stop();
        }
        instance = null;
        running = false;
    }

    public static synchronized ClientScanner getInstance() {
        if (instance == null) {
            synchronized (ClientScanner.class) {
                if (instance == null) {
                    instance = new ClientScanner();
                }
            }
        }
        return instance;
    }
}
