/*
 * Reads the ARP table file line by line, turning each row whose fourth column looks like a MAC
 * address into a ConnectionInfo of IP, MAC, device and reachability, and serves that list to
 * ClientScanner as its client source. A row is dropped when its flags column is not 0x2 and its IP
 * also fails a 500 ms reachability probe.
 */
package io.left.idatashare.hotspot;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.left.idatashare.model.ConnectionInfo;

public final class ArpTableReader implements ClientScanner.ClientSource {

    private final String tag = getClass().getSimpleName();
    private final String completeFlag = "0x2";

    /**
     * The table read: the kernel's on a device; runs and tests point it at a file of their own.
     */
    public static String arpTablePath = "/proc/net/arp";

    private List<ConnectionInfo> readArpTable() {

        final List<ConnectionInfo> connectionInfoList = new ArrayList<>();

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(arpTablePath));
            String line;
            new StringBuilder("\nARP Scanning::").append(new Date(System.currentTimeMillis()).toString());
            while ((line = bufferedReader.readLine()) != null) {
                String[] delims = line.split(" +");
                if (delims != null && delims.length >= 4 && delims[3].matches("..:..:..:..:..:..")) {
                    // The probe runs for each matching row before the flag test, so one scan can
                    // wait up to 500 ms per entry.
                    boolean isReachable = InetAddress.getByName(delims[0]).isReachable(500);
                    if (!completeFlag.equals(delims[2]) && !isReachable) {
                        continue;
                    }
                    ConnectionInfo connectionInfo = new ConnectionInfo(delims[0],
                            delims[3],
                            delims[5],
                            isReachable);
                    connectionInfoList.add(connectionInfo);
                    new StringBuilder("\nIP::").append(delims[0]).append("::HW typ::").append(delims[1])
                            .append("::Flags::").append(delims[2]).append("::HW address::")
                            .append(delims[3]).append("::Mask::").append(delims[4]).append("::Device::")
                            .append(delims[5]).append("::isReachable::").append(isReachable);
                }
            }
        } catch (Exception e) {
            // Any failure, including a file that cannot be opened, ends the read and returns the
            // rows gathered so far, which may be none.
            Log.e(this.getClass().toString(), e.toString());
        } finally {

            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ex) {
                Log.e(this.getClass().toString(), ex.getMessage());
            }


        }
        return connectionInfoList;
    }


    @Override
    public List<ConnectionInfo> getClients() {
        return readArpTable();
    }
}
